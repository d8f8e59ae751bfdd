/*
 * Lets a view show a plug's event description, information table and title.
 */
package com.daldevex.activity.plug.views;

import com.daldevex.desktop.tables.ContextTableModel;

public interface SpikePlugEventMessageBoard
{
	public void setEventDescription(String message);

	public void setEventInformationModel(ContextTableModel model);

	public void setEventManagerTitle(String title);
}
