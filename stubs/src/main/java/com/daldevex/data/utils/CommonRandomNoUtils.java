// Stand-in for the maker's com.daldevex data utilities library, which no registry serves:
// holds only what this project calls.
package com.daldevex.data.utils;

import java.security.SecureRandom;

public final class CommonRandomNoUtils {

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generateKey(int length) {
        StringBuilder key = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            key.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return key.toString();
    }
}
