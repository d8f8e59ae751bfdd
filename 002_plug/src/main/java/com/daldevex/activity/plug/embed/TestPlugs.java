/*
 * Registers one sample plug and then blocks the main thread. The lock is local and never notified,
 * so wait lasts until interruption and the plug's thread keeps running.
 */
package com.daldevex.activity.plug.embed;

import com.daldevex.activity.plug.SpikeActivityPlugExecutorModel;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TestPlugs {
    
    public static void main(String[] args) {
        try {

            final Object o = new Object();
            synchronized (o) {
                SpikeActivityPlugExecutorModel model = SpikeActivityPlugExecutorModel.getInstance();

                model.addEventPlugAtTop(new DummyActivityPlug(0, "TEST1"));

                o.wait();
            }
        } catch (InterruptedException ex) {
            // An interrupt ends the wait and is logged.
            Logger.getLogger(TestPlugs.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
