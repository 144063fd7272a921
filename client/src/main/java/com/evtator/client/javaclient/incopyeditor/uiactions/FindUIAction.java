/*
 * Runs the editor action whose key is read from the action XML's action-key attribute. The
 * constructor casts the window to IncopyEditorWindow, so creating this action in any other window
 * throws a ClassCastException. The editor action is looked up again on every trigger and is
 * skipped quietly when the editor has none for the key. There is no enabled-state tracking here.
 */
package com.evtator.client.javaclient.incopyeditor.uiactions;

import com.evtator.client.javaclient.incopyeditor.IncopyEditorWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * This action performs the editor action named by the action-key attribute when triggered.
 */
public class FindUIAction extends UIAction
{
	private final IncopyEditorWindow incopyEditorWindow;
	private final Object textActionKey;

	public FindUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
	{
		super(appSession, window, actionXml);
		this.incopyEditorWindow = (IncopyEditorWindow) window.getActualImplementation();
		this.textActionKey = actionXml.getEx("@action-key");
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception
	{
		Action action = this.incopyEditorWindow.getEditorComponent().getAction(this.textActionKey);
		if (action != null)
		{
			action.actionPerformed(event);
		}
	}
}
