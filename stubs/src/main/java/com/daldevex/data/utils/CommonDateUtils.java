// Stand-in for the maker's com.daldevex data utilities library, which no registry serves:
// holds only what this project calls.
package com.daldevex.data.utils;

import java.util.Calendar;
import java.util.Date;

public final class CommonDateUtils {

    public static Date nextNMinutes(Date date, int n) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MINUTE, n);
        return c.getTime();
    }

    public static boolean isDateInTheFuture(Date date) {
        return date.after(new Date());
    }

    public static boolean isDateInThePast(Date date) {
        return date.before(new Date());
    }

    public static Date nextFullMinute() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 1);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
