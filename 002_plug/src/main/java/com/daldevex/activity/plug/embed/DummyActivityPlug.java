/*
 * Runs a sample plug that prints its progress through an opening and closing time. It sets those
 * times one and two minutes ahead with nextNMinutes, pauses until each, then pauses to the next
 * full minute and asks to be refreshed.
 */
package com.daldevex.activity.plug.embed;

import com.daldevex.activity.plug.AbstractSpikeActivityPlug;
import com.daldevex.activity.plug.SpikeActivityPlugExecutorModel;
import com.daldevex.data.utils.CommonDateUtils;

import java.util.Date;

import javax.swing.ImageIcon;

public class DummyActivityPlug extends AbstractSpikeActivityPlug {

	private String plugName;
	private int n;

	public DummyActivityPlug(int n, String plugName) {
		// Passes n as text to the superclass.
		super(true, "" + n);
		this.plugName = plugName;
		this.n = n;

	}

	@Override
	public void computeUpdate(SpikeActivityPlugExecutorModel eventTableModel, int row, int col) throws Exception {
            // Set first so that a second startPlug call skips this plug.
            setStarted(true);
            System.out.println("This is an activity monitor plug " +plugName);

            Date now = new Date();
             Date openingTime = CommonDateUtils.nextNMinutes(now, 1);
            Date closingTime = CommonDateUtils.nextNMinutes(now, 2);
            System.out.println("Now: " + now);
            System.out.println("openingTime: "+openingTime);
            System.out.println("closingTime: "+closingTime);

            // Each check reads the clock again, so after pausing until opening the next block can
            // still see the shop open and pause until closing.
            if (CommonDateUtils.isDateInTheFuture(openingTime)) {
                System.out.println("Shop Has Not Opened For the day. Pausing Shop To Open At "
                        + openingTime);
                pauseTill(openingTime);
                System.out.println("Paused Complete...");
                pausePlugSignal(2L);
            }

            if (CommonDateUtils.isDateInThePast(openingTime) && CommonDateUtils
                    .isDateInTheFuture(closingTime)) {
                System.out.println("Shop Has Opened For Business At " + openingTime);
                pauseTill(closingTime);
                System.out.println("Paused Complete closingTime...");
                pausePlugSignal(2L);
            }

            if (CommonDateUtils.isDateInThePast(closingTime)) {
                System.out.println("Shop Has Closed Now " + closingTime);
                System.out.println("Paused Complete closingTime...");
            }

        System.out.println("Running Plug "+plugName);
		// Ends by pausing to the next full minute and then asking the plug to refresh.
		pauseTill(CommonDateUtils.nextFullMinute());
		refreshEventPlug();
	}

	@Override
	public ImageIcon getIcon() {
		// Loads the icon image from the classpath next to this class.
		return new ImageIcon(DummyActivityPlug.class.getResource("/com/daldevex/activity/plug/embed/process.png"));
	}
}
