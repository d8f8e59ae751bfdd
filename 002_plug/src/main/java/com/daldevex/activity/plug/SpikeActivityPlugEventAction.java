/*
 * Describes one named action for a plug, with its icon, runnable and description.
 */
package com.daldevex.activity.plug;

import javax.swing.ImageIcon;

public interface SpikeActivityPlugEventAction {
    
    public String getActionName();
    public Runnable getActionProcess();
    public ImageIcon getActionIcon();
    public String getEventDescripton();
    
}
