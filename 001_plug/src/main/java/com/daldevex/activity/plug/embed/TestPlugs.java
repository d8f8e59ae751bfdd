/*
 * Registers three demo plugs with the shared executor model, then keeps the main thread alive
 * while they wait and run.
 */
package com.daldevex.activity.plug.embed;

import com.daldevex.activity.plug.SpikeActivityPlugExecutorModel;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TestPlugs {
    
    public static void main(String[] args) {
        
        try {
            
            SpikeActivityPlugExecutorModel model
                    = SpikeActivityPlugExecutorModel.getInstance();
            
            model.addEventPlugAtTop(new DummyActivityPlug(0, "TEST1"));
            model.addEventPlugAtTop(new DummyActivityPlug(1, "TEST2"));
            model.addEventPlugAtTop(new DummyActivityPlug(2, "TEST3"));
            
            // 31 seconds outlasts the plugs' waits of 5, 6 and 7 seconds, even if they run one
            // after another (18 in total).
            Thread.sleep(31000);
            
        } catch (InterruptedException ex) {
            Logger.getLogger(TestPlugs.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
