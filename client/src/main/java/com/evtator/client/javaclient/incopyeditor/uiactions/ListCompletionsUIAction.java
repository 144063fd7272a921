/*
 * Lists completions in the editor by mirroring the structure edit pane's list-completions action
 * through AbstractIncopyEditorUIAction.
 */
package com.evtator.client.javaclient.incopyeditor.uiactions;

import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * This UIAction lists completions in the Incopy Editor.
 */
public class ListCompletionsUIAction extends AbstractIncopyEditorUIAction
{

	public ListCompletionsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
	{
		super(appSession, window, actionXml, StructureEditPane.ACTION_KEY_LIST_COMPLETIONS);
		// Ctrl+Space is only a default; an accelerator already set by the superclass constructor
		// is kept.
		if(getValue(ACCELERATOR_KEY) == null)
		{
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK));
		}		
	}
}
