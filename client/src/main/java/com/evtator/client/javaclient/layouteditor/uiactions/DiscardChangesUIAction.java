/*
 * Discards the layout editor's uncommitted changes through the controller. The action registers
 * itself as a model listener, so its enabled state is recalculated after every model change. That
 * state depends on whether uncommitted changes exist.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.layouteditor.LayoutEditorService;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class DiscardChangesUIAction extends AbstractLayoutEditorUIAction implements LayoutEditorService.ModelListener
{

	public DiscardChangesUIAction(ApplicationSession session, AppWindow window, AXml actionXml)
	{
		super(session, window, actionXml);

		registerService(LayoutEditorService.ModelListener.class, this);
	}

	@Override
	public boolean calculateEnabledState()
	{
		if (!super.calculateEnabledState())
		{
			return false; // superclass
		}

		if (window.isReadOnly())
		{
			return false;
		}

		if (!getBoxSelection().isEnabled())
		{
			return false;
		}

		// Enabled only while the service reports uncommitted changes.
		return service.hasUncommittedChanges();
	}

	@Override
	public void uiActionPerformed(ActionEvent ae) throws Exception
	{
		service.getController().discardChanges();
	}

	/**
	 * @see com.evtator.client.support.layouteditor.LayoutEditorService.ModelListener#modelChanged(boolean)
	 */
	@Override
	public void modelChanged(boolean isFullRefresh)
	{
		// Model notifications are expected on the Swing event thread, where the enabled state is
		// then updated.
		assert SwingUtilities.isEventDispatchThread() : "not called in EDT";

		updateEnabledState();
	}


}
