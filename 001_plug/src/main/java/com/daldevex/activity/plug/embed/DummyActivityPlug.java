/*
 * Demo plug whose update marks it started, prints its name, blocks until 5 + n seconds from now,
 * prints again and marks it complete; its icon comes from a classpath image.
 */
package com.daldevex.activity.plug.embed;

import com.daldevex.activity.plug.AbstractSpikeActivityPlug;
import com.daldevex.activity.plug.SpikeActivityPlugExecutorModel;

import java.util.Calendar;

import javax.swing.ImageIcon;

public class DummyActivityPlug extends AbstractSpikeActivityPlug {
    private String plugName = null;
    private int n = 0;
    
    public DummyActivityPlug(int n, String plugName) {
        // The superclass receives n as text, so n = 2 passes "2".
        super(true, n + "");
        this.plugName = plugName;
        this.n = n;
    }
    
    @Override
    public void computeUpdate(SpikeActivityPlugExecutorModel eventTableModel, int row, int col) throws Exception {
        setStarted(true);
        System.out.println("This is an activity monitor plug " + plugName);
        Calendar c = Calendar.getInstance();
        // Wait 5 + n seconds before running
        c.set(Calendar.SECOND, c.get(Calendar.SECOND) + 5 + n);
        pauseTill(c.getTime());
        System.out.println("Running Plug " + plugName);
        setComplete(true);
    }
    
    @Override
    public ImageIcon getIcon() {
        return new ImageIcon(DummyActivityPlug.class.getResource("/com/daldevex/activity/plug/embed/process.png"));
    }

}
