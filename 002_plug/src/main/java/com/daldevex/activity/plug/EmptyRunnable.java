/*
 * Runnable whose run method does nothing, usable as a placeholder.
 */
package com.daldevex.activity.plug;

public final class EmptyRunnable implements Runnable {

    @Override
    public void run() {
        
    }
    
}
