/*
 * Shows a dialog, owned by another window, where a new group is filled in through an XML editor
 * seeded with an empty "party" element, with OK and Cancel buttons. init builds the editor before
 * the buttons, and the buttons' shared listener reads the xmlEditor field. On OK the content is
 * validated, wrapped in a "data" element, marked as new and passed to ActionManager as an
 * UpdateActionNew, and then the dialog closes. Invalid content leaves the dialog open and shows an
 * error message.
 */
package com.evtator.client.javaclient.useradmin;

import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.data.CachedTableGenerator;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.DialogImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;

/**
 * creates new dialog window. Dialog content pane is filled with required
 * swing components such as buttons, input fields etc.
 */
public class UserAdministrationNewGroupWindow extends AbstractWindow {

	private static final String WINDOW_KEY = "user-administration-new-group";
	private Container contentPane;
	private XMLEditor xmlEditor;
	/**
	 * The one record the editor edits; createXmlEditor passes it as a one-element array, which is
	 * why the OK handler reads index 0 of getContentXml.
	 */
	private AXml xmlEditorContent = AXml.createElement("party");
	/**
	 * Holds this instance so the anonymous listener can hand it to the update action and close it.
	 */
	private UserAdministrationNewGroupWindow window;
	private AppWindow ownerWindow;
	private static final String OK = "OK";
	private static final String CANCEL = "CANCEL";

	public UserAdministrationNewGroupWindow(AppWindow ownerWindow) throws XMLEditorException {
		super(WINDOW_KEY);
		window = this;
		this.ownerWindow = ownerWindow;
	}

	/**
	 * This method creates and initializes the XML editor displayed in this dialog.
	 *
	 * @return Reference to XML editor.
	 * @throws XMLEditorException
	 */
	private XMLEditor createXmlEditor() throws XMLEditorException {

		DomainAccess[] domainAccesses = appSession.getPParty().getAllDomains();
		CachedTableGenerator cachedTables = appSession.getCachedTableGenerator();
		// The filtered table generator is built from every domain that the session's party
		// returns.
		FilteredCachedTables filteredCachedTables = appSession.getFilteredCachedTableGenerator(domainAccesses, false, false);

		AXml editorDef = appSession.getDialogDefinitionXml();
		XMLEditor xmlEditor = AbstractUIApplication.getInstance().createXMLEditor(this, "dialog-user-admin-new-group", editorDef,
				new AXml[] { xmlEditorContent }, cachedTables, filteredCachedTables, null, false);

		// The editor is initialised here, before init adds its Swing component to the pane.
		xmlEditor.init();

		return xmlEditor;
	}

	/**
	 * edit window listener used by ok and cancel action
	 */
	private ActionListener actionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();

			// Commands match the strings set with setActionCommand in init; any other command is
			// ignored.
			if ("CANCEL".equals(cmd)) {
				window.close();
			} else if ("OK".equals(cmd)) {
				xmlEditor.stopEditing(); // always call before xmlEditor.hasValidContent();
				if (xmlEditor.hasValidContent()) {

					AXml contentXml = AXml.createElement("data");
					contentXml.appendChild(xmlEditor.getContentXml()[0]);
					// Marks the party element, not the "data" wrapper, as new.
					DXml.setNew(contentXml.getFirstChildElement(), true);

					// create the new group
					ActionManager.execute(new UserAdministrationComponent.UpdateActionNew(window,
							appSession.getLocalizedString("tableconfig-replace-record"), true,
							contentXml));

					// The dialog closes once the update has been passed to ActionManager.
					window.close();
				} else {
					logger.fine("xmleditor data failed validation");
					String title = appSession.getLocalizedString("invalid-title");
					String msg = appSession.getLocalizedString("invalid-desc");
					// The error dialog is parented to this dialog's window component, and the
					// dialog stays open so the input can be corrected.
					DialogFactory.showErrorDialog(title, msg, getWindowComponent());
				}
			}
		}
	};

	@Override
	protected WindowImpl createWindowComponent() {
		return DialogImpl.create(this, ownerWindow.getWindowComponent());
	}

	@Override
	protected void init(Map<String, Object> properties) {
		contentPane = getMainPane();
		contentPane.setLayout(new BorderLayout());
		xmlEditor = createXmlEditor(); // run before creating buttons etc.
		contentPane.add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);

		// create new buttons for dialog (OK, Cancel)
		JButton okButton = new JButton(appSession.getLocalizedString("ok"));
		okButton.setActionCommand("OK");
		okButton.addActionListener(actionListener);
		JButton cancelButton = new JButton(appSession.getLocalizedString("cancel"));
		cancelButton.setActionCommand("CANCEL");
		cancelButton.addActionListener(actionListener);

		contentPane.add(CSSwingUtilities.createButtonPanel(okButton, cancelButton), BorderLayout.SOUTH);

	}

}
