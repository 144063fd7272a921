package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.framework.DockingUtil;
import com.evtator.client.uisupport.logging.XMLLogger;
import com.evtator.client.uisupport.util.Debug;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * A UI action which causes the active layout plugin to export the current document selection or
 * the current document in internal XML form into an xml log. This action is used for debugging purposes.
 * <p>
 * The component providing the xml log is looked up with
 * {@link WindowRegistry#getComponentProvidingService(Class)}.
 */
public class LayoutDebugUIAction extends LayoutUIAction {
	
	/** The command, as set in the action config XML. It controls what mode runtime actions to use and so result in 
	 * different content for the exported document. */
	private String command;
	
	public LayoutDebugUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml, true);
		// Defaults to report-geometry. Other report-* commands choose the mode or structure;
		// report-selection dumps the selection only.
		this.command = actionXml.get("@command", "report-geometry");
	}


	@Override
	public void uiActionPerformed(ActionEvent ev) throws Exception {
		scheduleAsync("debug");
	}

	@Override
	public void doAsync(Action action) throws Throwable {
		action.setActivateApplicationAtEnd(true); // activate layout application when done
		// Locked for the whole report; the finally block always unlocks, even when the report
		// throws.
		layoutApplication.lockApplication(action);
        try {
	    	layoutApplication.online();
	    	if (command.equals("report-selection")) {
				AXml selection = layoutApplication.getSelectionReportXml();
				System.out.println(selection.toStringPretty());
				Debug.log("document selection", selection);
	    	}
			else if (command.startsWith("report-")) { 
		    	String mode = "geometry", structure = "minimal";
		    	if ("report-minimal".equals(command)) {
		    		mode = "minimal";
		    	}
		    	else if ("report-maximal".equals(command)) {
		    		mode = "maximal";
		    	}
		    	else if ("report-xml-tags".equals(command)) {
		    		structure = "structure";
		    	}
		    	LayoutDocument document = layoutApplication.getFrontDocumentReport(new LayoutMessage.ReportOptions(mode, structure)); // can throw PluginException

				// debug output on console and in xml-logger
				AXml documentXml = document.toXml();
				System.out.println(documentXml.toStringPretty());
				Debug.log("document " + document.getUid(), documentXml);
			}

			// bring up utility window with debug/report logs
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					DockableComponent dockableUtility = WindowRegistry.getComponentProvidingService(XMLLogger.class);
					if (dockableUtility != null) {
						DockingUtil.componentToFront(dockableUtility);
					}
				}
			});
		}
		finally {
			layoutApplication.unlockApplication(action);
		}
	}
	
	@Override
    protected boolean calculateEnabledStateSub() {
		// Only useful when an active document exists. 
    	return AppEnvironment.isAdminMode() && layoutApplication.getCurrentDocumentSelection() != null;
    }

	@Override
	public boolean isForAdminModeOnly() {
		return true;
	}
}
