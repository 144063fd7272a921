/*
 * Opens a frame showing one asset history entry in an XML editor, reusing an open frame for the
 * same entry. getInstance must run on the Swing event thread. It looks through the registered
 * windows of this class for one whose entry has the same transaction_id attribute and brings that
 * one forward; otherwise it builds, initializes and shows a new one. init builds the editor from a
 * dialog definition and titles the frame with the asset name and the entry's version.
 */
package com.evtator.client.javaclient.assetdetail;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.Map;

/**
 * The AssetHistoryDetailWindow shows a single log entry for an asset.
 */
class AssetHistoryDetailWindow extends AbstractWindow {

	private static final String WINDOW_KEY = "assethistory-detail-window";
	private static final String DIALOG_KEY = "assethistory-detail-dialog";
	
	private XMLEditor xmlEditor;
	private final AXml xmlToDisplay;
	private final String titleFirstPart;

	static void getInstance(AXml xml, String assetName) {
		CSSwingUtilities.checkOnEDTEx();
		
		for (AssetHistoryDetailWindow win : WindowRegistry.getWindows(AssetHistoryDetailWindow.class)) {
			// Entries match on the transaction_id attribute alone, so opening an entry whose
			// transaction_id equals an open window's reuses that window even if other attributes
			// differ.
			if (win.xmlToDisplay.getAttr("transaction_id").equals(xml.getAttr("transaction_id"))) {
				win.showWindow();
				return;
			}
		}
		AssetHistoryDetailWindow win = new AssetHistoryDetailWindow(xml, assetName);
		win.initWindow();
		win.showWindow();
	}
	
	/**
	 * Creates the window with the window key for the given history entry and asset name.
	 */
	private AssetHistoryDetailWindow(AXml xml, String assetName) {
		super(WINDOW_KEY);
		this.xmlToDisplay = xml;
		this.titleFirstPart = assetName;
	}

	/** @see com.evtator.client.support.application.AppWindowBase#createWindowComponent() */
	@Override
	protected WindowImpl createWindowComponent() {
		// Uses a standalone frame, unlike the palette of the asset detail window.
		return new FrameImpl(this);
	}

	/** @see com.evtator.client.support.application.AppWindowBase#init(Map) */
	@Override
	protected void init(Map<String,Object> properties) {
		Container contentPane = this.getMainPane();
		contentPane.setLayout(new BorderLayout());
		
		// create xml editor
		this.xmlEditor = createXmlEditor();
		// The editor fills the center of the main pane, which the previous line set to a
		// BorderLayout.
		this.getMainPane().add(this.xmlEditor.getSwingComponent(), BorderLayout.CENTER);
		
		// update title with version
		setTitle(titleFirstPart + " v" + xmlToDisplay.getAttr("version"));
	}
	
	/**
	 * Creates and initializes the xml editor on the dialog definition.
	 */
	private XMLEditor createXmlEditor() {
		AXml[] xmlArray = new AXml[1];
		xmlArray[0] = this.xmlToDisplay;
		
		try {
			// No filtered table generator is passed; the checked editor exception is wrapped in a
			// RuntimeException because init cannot throw it.
			this.xmlEditor = AbstractUIApplication.getInstance().createXMLEditor(this, DIALOG_KEY,
					this.appSession.getDialogDefinitionXml(), xmlArray, this.appSession.getCachedTableGenerator(), 
					null, null, false);
			this.xmlEditor.init();
			this.xmlEditor.setAppWindow(this);
			return this.xmlEditor;
		} catch (XMLEditorException e) {
			throw new RuntimeException(e);
		}
	}
}
