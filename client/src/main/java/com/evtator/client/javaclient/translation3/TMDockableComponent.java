/*
 * Builds a dockable translation-memory pane inside a Translation3Window. init takes the window
 * from the controller, creates a TMPanel bound to the model's environment and the shared
 * selected-source-segment value, and places it below the context toolbar. When the panel publishes
 * an ApplyTMEntryMessage, the handler passes the entry to the window's
 * TranslationDockableComponent and can then commit it. Both fields stay null until init has run.
 */
package com.evtator.client.javaclient.translation3;

import com.evtator.client.javaclient.translation3.tmpanel.TMPanel;
import com.evtator.client.javaclient.translation3.tmpanel.TMPanelModel;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.translation3.Translation3Model;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;

import java.awt.BorderLayout;

public class TMDockableComponent extends AbstractDockableComponent
{
	private Translation3Window window;
	private TMPanel tmPanel;
	
	public TMDockableComponent()
	{
		super(new TransparentPanel( new BorderLayout() ));
	}

	@Override
	public void init( ComponentContext context ) throws Exception
	{
		super.init( context );
		// The cast assumes this component is docked only in a Translation3Window; any other window
		// type throws ClassCastException here.
		window = (Translation3Window)getController().getWindow();
		Translation3Model model = window.getModel();
		TMPanelModel tmPanelModel = new TMPanelModel();
		// The panel gets the shared selectedSourceSegmentInfo value, which
		// TranslationDockableComponent updates as the segment selection changes.
		tmPanel = new TMPanel(model.env, this, model.selectedSourceSegmentInfo, tmPanelModel, getContext().getInstancePreferences());
		tmPanel.observable.addHandler( Translation3Window.ApplyTMEntryMessage.class, new Handler<Translation3Window.ApplyTMEntryMessage>() {
			@Override
			public void handle( Translation3Window.ApplyTMEntryMessage object )
			{
				TranslationDockableComponent c = window.getDockableComponentsController().getComponentByClass( TranslationDockableComponent.class );
				// If no translation component is docked, the message is dropped.
				if (c != null) {
					c.applyTMEntry( object.tmEntry );
					// The commit runs after the entry is applied, so the committed segment holds
					// the TM text.
					if (object.commit)
					{
						c.commitEntry();
					}
				}
			}
		});
		TransparentPanel p = (TransparentPanel)getComponent();
		context.installToolbar( p, BorderLayout.NORTH );
		p.add( tmPanel, BorderLayout.CENTER );
	}
	
	public Translation3Window getWindow()
	{
		return window;
	}

	public TMPanel getTMPanel() {
		return tmPanel;
	}
}
