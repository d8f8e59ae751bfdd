/*
 * Callback that receives a plug, a message and when it occurred.
 */
package com.daldevex.activity.plug;

import java.util.Date;

public interface PlugExecutionFeedbackListener {
    
    public void onSignal(SpikeActivityPlug plug, String message, Date when);

}
