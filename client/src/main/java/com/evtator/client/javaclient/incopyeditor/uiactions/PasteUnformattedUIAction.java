/*
 * Pastes without formatting by delegating to the editor action registered under
 * "action-key-paste-unformatted". As in AbstractIncopyEditorUIAction, initPhase2 takes the editor
 * component from an IncopyEditorWindow. Each editor event fetches the action again and moves the
 * property-change listener to the current action object, so the enabled state follows it. When
 * performed, it looks the action up again instead of using the cached one, and runs it only if it
 * is enabled.
 */
package com.evtator.client.javaclient.incopyeditor.uiactions;

import com.evtator.client.javaclient.incopyeditor.IncopyEditorWindow;
import com.evtator.client.support.applet.contenteditor.EditorComponent;
import com.evtator.client.support.applet.contenteditor.EditorComponentEvent;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
 * This UIAction will paste content without formatting when triggered. 
 *
 */
public class PasteUnformattedUIAction extends UIAction implements Handler<EditorComponentEvent>, PropertyChangeListener
{
	private EditorComponent editorComponent;
	/**
	 * Action whose property changes drive this action's enabled state; it is null when the editor
	 * has no paste-unformatted action.
	 */
	private Action refAction;

	public PasteUnformattedUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
	{
		super(appSession, window, actionXml);
	}

	@Override
	public void initPhase2()
	{
		super.initPhase2();
		if (window.getActualImplementation() instanceof IncopyEditorWindow)
		{
			editorComponent = ((IncopyEditorWindow)window.getActualImplementation()).getEditorComponent();
		}
		if (editorComponent != null)
		{
			editorComponent.addListener(this);
		}
		update();
	}

	private void update()
	{
		if (editorComponent == null)
		{
			setEnabled(false);
			return;
		}
		Action action = editorComponent.getAction("action-key-paste-unformatted");
		// The listener is moved only when the editor returns a different action object, so the
		// same action is never registered twice.
		if (action != this.refAction)
		{
			if (this.refAction != null)
			{
				this.refAction.removePropertyChangeListener(this);
			}
			if (action != null)
			{
				action.addPropertyChangeListener(this);
			}
			this.refAction = action;
		}
		setEnabled(calculateEnabledState());
	}

	@Override
	public boolean calculateEnabledState()
	{
		if (this.refAction == null)
		{
			return false;
		}
		return this.refAction.isEnabled();
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception
	{
		// Each guard returns quietly. A missing editor, a missing action or a disabled action all
		// make the trigger do nothing.
		if (editorComponent == null)
		{
			return;
		}
		Action action = editorComponent.getAction("action-key-paste-unformatted");
		if (action == null)
		{
			return;
		}
		if (!action.isEnabled())
		{
			return;
		}
		action.actionPerformed(event);
	}

	@Override
	public void handle(EditorComponentEvent event)
	{
		update();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		setEnabled(calculateEnabledState());
	}

	@Override
	public void dispose()
	{
		// The editor listener is removed before the superclass disposal runs.
		if (editorComponent != null)
		{
			editorComponent.removeListener(this);
		}
		super.dispose();
	}
}
