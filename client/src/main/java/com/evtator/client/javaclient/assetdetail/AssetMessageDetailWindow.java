/*
 * Shows one asset message in a frame whose contents come from an XML editor built over that
 * message's XML, and lets the user delete it. `getInstance` must be called on the Swing event
 * thread; it reuses an open window for the same message id or creates, initialises and shows a new
 * one. Deletion asks for confirmation, then hands the message XML to the parent messages table and
 * closes the window.
 */
package com.evtator.client.javaclient.assetdetail;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.List;
import java.util.Map;

/**
 * The asset message detail window. It shows a single asset message.
 */
class AssetMessageDetailWindow extends AbstractWindow implements DeleteAssetMessage {

    private static final String WINDOW_KEY = "asset-message-detail-window";

    private XMLEditor xmlEditor;
    private AXml[] contentXmls;
    private AXml messageXml;
    private AssetMessageWindow.AssetMessagesTable parent;
    private AssetRef assetRef;

    /**
     * Constructor.
     *
     * @param messageXml xml element of message
     * @param parent parent messages table
     * @param assetRef reference to asset
     */
    protected AssetMessageDetailWindow(AXml messageXml,
            AssetMessageWindow.AssetMessagesTable parent, AssetRef assetRef) {
        super(WINDOW_KEY);
        this.messageXml = messageXml;
        this.parent = parent;
        this.assetRef = assetRef;
    }

    @Override
    protected WindowImpl createWindowComponent() {
        return new FrameImpl(this);
    }

    @Override
    protected void init(Map<String, Object> properties) {
        Container contentPane = getMainPane();
        contentPane.setLayout(new BorderLayout());

        // Must be set before `createXmlEditor`, which reads `contentXmls` as the editor content.
        contentXmls = new AXml[] { messageXml };
        xmlEditor = createXmlEditor();
        contentPane.add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);
        // The title comes from the message's own `title` attribute.
        setTitle(messageXml.getAttr("title"));
    }

    /**
     * Show the detail window for the given message, reusing an already open one.
     */
    public static void getInstance(AXml xml, AssetMessageWindow.AssetMessagesTable parent, AssetRef assetRef) {

        // Required because `WindowRegistry` is read and windows are created here.
        CSSwingUtilities.checkOnEDTEx();

        // check if window is already open
        List<AssetMessageDetailWindow> windows = WindowRegistry.getWindows(AssetMessageDetailWindow.class);
        for (AssetMessageDetailWindow win : windows) {
            // Matching is by the numeric `id` attribute, so a different XML object for the same
            // message still reuses the open window.
            if (win.getMessageId() == xml.getAttrLong("id")) {
                win.showWindow();
                return;
            }
        }
        // otherwise create a new one
        AssetMessageDetailWindow win = new AssetMessageDetailWindow(xml,
                parent, assetRef);
        win.initWindow();
        win.showWindow();
    }
    private XMLEditor createXmlEditor() {
        try {
            // Also assigns the `xmlEditor` field; a creation failure is rethrown unchecked, which
            // aborts `init`.
            xmlEditor = AbstractUIApplication.getInstance().createXMLEditor(this, "asset-message-detail-window",
                    appSession.getDialogDefinitionXml(), contentXmls, appSession.getCachedTableGenerator(), null, null,
                    false);
            xmlEditor.init();
            xmlEditor.setAppWindow(this);
            return xmlEditor;
        } catch (XMLEditorException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get id of displayed asset message.
     *
     * @return id of asset message
     */
    public long getMessageId() {
        long messageId = messageXml.getAttrLong("id");
        return messageId;
    }

    AssetRef getAssetRef() {
        return assetRef;
    }

    @Override
    public void deleteMessages() {
        // The dialog is parented to this window; declining leaves both the message and the window
        // untouched.
        boolean confirmResult = DialogFactory.showConfirmDialog(appSession.getLocalizedString("confirm"),
                appSession.getLocalizedString("message-delete-question-content"), getWindowComponent());
        if (!confirmResult) {
            return;
        }
        // The parent table performs the deletion; this window closes only after handing the
        // message over.
        parent.deleteMessage(messageXml);
        close();
    }

    @Override
    public int getNumberOfSelectedMessages() {
        // Exactly one message is affected, the one this window displays.
        return 1;
    }

}
