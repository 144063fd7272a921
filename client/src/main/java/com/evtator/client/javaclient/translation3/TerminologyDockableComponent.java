/*
 * Builds a dockable terminology pane for a Translation3Window. init takes the window from the
 * controller, creates a TerminologyPanel from the model's environment and the instance
 * preferences, and places it below the context toolbar. Unlike the TM pane, it registers no
 * message handlers. Both fields stay null until init has run.
 */
package com.evtator.client.javaclient.translation3;

import com.evtator.client.javaclient.translation3.terminologypanel.TerminologyPanel;
import com.evtator.client.javaclient.translation3.terminologypanel.TerminologyPanelModel;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.translation3.Translation3Model;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;

import java.awt.BorderLayout;

public class TerminologyDockableComponent extends AbstractDockableComponent
{
	private Translation3Window window;
	private TerminologyPanel terminologyPanel;

	public TerminologyDockableComponent()
	{
		super(new TransparentPanel( new BorderLayout() ));
	}

	@Override
	public void init( ComponentContext context ) throws Exception
	{
		super.init( context );
		// The cast throws ClassCastException if this component is docked in any other window type.
		window = (Translation3Window)getController().getWindow();
		Translation3Model model = window.getModel();
		// Each init call creates its own panel model for the new panel.
		TerminologyPanelModel terminologyPanelModel = new TerminologyPanelModel();
		terminologyPanel = new TerminologyPanel( model.env, this, terminologyPanelModel, getContext().getInstancePreferences() );
		TransparentPanel p = (TransparentPanel)getComponent();
		context.installToolbar( p, BorderLayout.NORTH );
		p.add( terminologyPanel, BorderLayout.CENTER );
	}

	public Translation3Window getWindow()
	{
		return window;
	}

	public TerminologyPanel getTerminologyPanel() {
		return terminologyPanel;
	}
}
