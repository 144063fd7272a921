/*
 * Base for UI actions that mirror an editor text action found by a key. In initPhase2 it takes the
 * editor component from an IncopyEditorWindow and listens to it; on every editor event it fetches
 * the action for the key again. It also listens to that action's property changes, so its own
 * enabled state follows the action's. When performed, it forwards the event to the action if that
 * action is enabled. dispose detaches both listeners.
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
 * Abstract superclass for UIActions of the IncopyEditorWindow that delegate to an editor text action.
 */
abstract public class AbstractIncopyEditorUIAction extends UIAction implements Handler<EditorComponentEvent>, PropertyChangeListener
{
	/**
	 * Key passed to EditorComponent.getAction; each subclass supplies it through the constructor.
	 */
	private final Object textActionKey;
	private EditorComponent editorComponent;
	/**
	 * Editor action currently mirrored. It is null when the editor has no action for the key, and
	 * the UI action is then disabled.
	 */
	protected Action refAction;

	public AbstractIncopyEditorUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml, Object textActionKey)
	{
		super(appSession, window, actionXml);
		this.textActionKey = textActionKey;
	}

	@Override
	public void initPhase2()
	{
		super.initPhase2();
		// Only an IncopyEditorWindow supplies an editor component. In any other window
		// editorComponent stays null and update disables the action.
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
		Action action = editorComponent.getAction(textActionKey);
		// An editor event can bring back a different action object, so the property listener moves
		// from the old action to the new one. Otherwise the enabled state would keep following a
		// replaced action.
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
		// The enabled check is repeated at trigger time, so a disabled editor action is never run
		// even if this action's own state is behind.
		if (this.refAction != null && this.refAction.isEnabled())
		{
			this.refAction.actionPerformed(event);
		}
	}

	@Override
	public void handle(EditorComponentEvent event)
	{
		update();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Any property change of the mirrored action, not only "enabled", triggers a recompute.
		setEnabled(calculateEnabledState());
	}

	@Override
	public void dispose()
	{
		if (editorComponent != null)
		{
			editorComponent.removeListener(this);
		}
		if (this.refAction != null)
		{
			this.refAction.removePropertyChangeListener(this);
		}
		super.dispose();
	}
}
