package com.evtator.client.javaclient.assetdetail;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.ServerEventListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.etable.ETable;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.swing.SplitPane;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.WidgetActionListener;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.TableWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.TableWidgetRowData;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Main window containing the table of messages for any message supporting asset.
 */
public class AssetMessageWindow extends AbstractWindow implements ServerEventListener, DeleteAssetMessage {

    private static final String KEY = "asset-message-window";
    private static String DELETE_MESSAGE = "message.delete-messages";

    private AssetMessagesTable  assetMessagesTable;
    private AssetMessagesContent assetMessagesContent;

    private SplitPane splitPane;
    /**
     * This is a single SimpleDateFormat shared by every comparator of this window. It is not
     * thread-safe, so parsing has to stay on one thread, as the sorts done here do.
     */
    private DateFormat formatter = new SimpleDateFormat( "dd.MM.yyyy-HH:mm:ss Z");

    private AssetRef assetRef;

    protected AssetMessageWindow(AssetRef assetRef) {
        super( KEY);
        assetMessagesTable = new AssetMessagesTable( assetRef);
        assetMessagesContent = new AssetMessagesContent();
        this.assetRef = assetRef;
    }

    /** Gets instance or creates a new if not available yet. */
    public static void getInstance(AssetRef assetRef) {
        // There is at most one message window per asset, matched by id. An existing one is brought
        // to front instead of being duplicated.
        for (AssetMessageWindow window : WindowRegistry.getWindows(AssetMessageWindow.class)) {
            if (assetRef.isEqualID(window.getAssetRef())) {
                window.showWindow();
                return;
            }
        }
        AssetMessageWindow window = new AssetMessageWindow(assetRef);
        window.initWindow();
        window.showWindow();
    }

    protected WindowImpl createWindowComponent() {
        return new FrameImpl( this);
    }

    protected void init(Map<String, Object> properties) {
        splitPane = new SplitPane( JSplitPane.VERTICAL_SPLIT, assetMessagesTable, assetMessagesContent);
        registerSplitable( splitPane);
        // The divider position comes from the per-instance preferences and defaults to 200 pixels
        // on first use. savePreferences writes it back under the same attribute name.
        splitPane.setSavedDividerPosition(
            getInstancePreferenceElement( true).getAttrInt( "horizontal-divider", 200));
        AppletUtil.removeVisualMargin( splitPane);
        getMainPane().add( splitPane, BorderLayout.CENTER);

        // The window gets AssetEvent notifications so that its list follows server-side changes.
        JavaClientApplication.getInstance().addServerEventListener( "AssetEvent", this);
        setTitle( appSession.getLocalizedString( "message-for-asset", new Object[]{assetRef.getName()}));
        //give the eTable the focus when the window is opened
        assetMessagesTable.eTable.requestFocusInWindow();
    }

    /** Delete all selected messages. */
    public void deleteMessages() {
        assetMessagesTable.deleteMessages();
    }

    /**
     * Deletes a single message.
     * @param messageXml the single message to delete.
     */
    public void deleteMessage(AXml messageXml){
        assetMessagesTable.deleteMessage(messageXml);
    }

    /** Open all selected messages. */
    public void openMessages() {
        assetMessagesTable.openMessages();
    }

    /** Gets the number of selected messages in the table */
    public int getNumberOfSelectedMessages() {
        return assetMessagesTable.getETable().getSelectedRowCount();
    }

    protected void cleanupOnClose() {
        JavaClientApplication.getInstance().removeServerEventListener( "AssetEvent", this);
        if (assetMessagesTable != null) {
            assetMessagesTable.cleanUp();
        }
        // closes all opened message details window from this asset
        for (AssetMessageDetailWindow win : WindowRegistry.getWindows(AssetMessageDetailWindow.class)) {
            // Detail windows are matched with equals here, while getInstance matches windows with
            // isEqualID.
            if (win.getAssetRef().equals(assetRef)) {
                win.close();
            }
        }
    }

    protected void savePreferences(AXml windowPrefXml, AXml instancePrefXml) {
        instancePrefXml.setAttr( "horizontal-divider", splitPane.getDividerLocation());
    }

    /* (non-Javadoc)
     * @see com.evtator.client.support.application.ServerEventListener
     * #handleServerEvents(com.evtator.support.service.ServerEvent[])
     */
    public void handleServerEvents(final ServerEvent[] events) {
        final List<Long> changedAssetIdList = new LinkedList<Long>();
        long myAssetId = assetMessagesTable.getAssetId();

        for (ServerEvent event : events) {
            if (event.getTarget().equals("AssetEvent")
                && event.getMethod().equals("change-asset")
                && !changedAssetIdList.contains(event.getParamLong(0, -1))) {
                if (myAssetId == event.getParamLong(0, -1)) {
                    // Only this window's own asset is collected, so the list holds at most one id.
                    // An empty list makes refreshContent a no-op.
                    changedAssetIdList.add(new Long(event.getParam(0)));
                }
            }
        }

        // refreshContent rebuilds Swing components, so it has to run on the event dispatch thread.
        // When the events arrive on another thread, the work is handed over with invokeLater.
        if (SwingUtilities.isEventDispatchThread()) {
            assetMessagesTable.refreshContent(changedAssetIdList);
        }
        else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run(){
                    assetMessagesTable.refreshContent(changedAssetIdList);
                }
            });
        }
    }

    /** Actualize enable state of UIActions. */
    public void updateEnabledStateOfUIActions() {
        getUIActionController().updateUIActions();
    }

    public AssetRef getAssetRef(){
        return assetRef;
    }

    /**
     * The <code>JTextArea</code> to view the full content of a selected message.
     */
    class AssetMessagesContent extends JPanel {

        private JTextArea textArea;
        private EScrollPane scrollPane;

        public AssetMessagesContent() {
            textArea = new JTextArea();
            textArea.setLineWrap( true);
            textArea.setWrapStyleWord( true);
            textArea.setEditable( false);
            setLayout( new BorderLayout());
            scrollPane = new EScrollPane( textArea);
            AppletUtil.removeVisualMargin( scrollPane);
            add( scrollPane);
        }

        /**
         * Sets the content of this text area.
         * @param content the content of the text area
         */
        public void updateContent(String content) {
            textArea.setText( content);
            textArea.setCaretPosition( 0);
        }
    }

    /**
     * The <code>JTable</code> of the table-widget to view all messages of a selected asset;
     * also supports the deletion of selected messages and opening of the details of any selected message.
     */
    class AssetMessagesTable extends JPanel implements WidgetActionListener, ListSelectionListener, MouseListener{

        private XMLEditor xmlEditor;
        private AXml[] contentXmls;
        private AssetRef assetRef;
        private ETable   eTable;
        private JPopupMenu contextMenu;

        public AssetMessagesTable(AssetRef assetRef){
            this.assetRef = assetRef;
            setLayout( new BorderLayout());
            AXml contentXml = AXml.createElement( "messages");
            addMessageNodes( contentXml);
            contentXmls = new AXml[] {contentXml};
            xmlEditor = createXmlEditor();
            xmlEditor.addActionListener( this);
            createContextMenu();
            modifyETable();
            EScrollPane scrollPane = xmlEditor.getScrollPane();
            if (scrollPane != null) {
                // A click on the empty area below the rows clears the selection and gives the
                // table focus.
                scrollPane.getViewport().addMouseListener( new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    eTable.requestFocusInWindow();
                    eTable.clearSelection();
                }
                });
            }
            add( xmlEditor.getSwingComponent(), BorderLayout.CENTER);
        }

        private void modifyETable() {
            updateETableReference();
            // Stays null when the table widget has no ETable. In that case no listeners are
            // attached and the mouse handlers never run.
            if (eTable == null) return;
            eTable.addMouseListener( this);
            eTable.getSelectionModel().addListSelectionListener( this);
        }

        private void removeListenerFromETable() {
            eTable.getSelectionModel().removeListSelectionListener( this);
            eTable.removeMouseListener( this);
        }

        public void cleanUp() {
            if (eTable != null) {
                eTable.removeMouseListener( this);
                eTable.getSelectionModel().removeListSelectionListener( this);
            }
            if (xmlEditor != null) {
                xmlEditor.removeActionListener( this);
            }
        }

        /**
         * Collects copies of all message-nodes of the asset
         * and sorts them based on the creation-date of the message.
         * @param parentXml the messages-parent-node to add all message-nodes
         */
        private void addMessageNodes(AXml parentXml) {
            List<AXml> xmlList = new LinkedList<AXml>();
            AXml elementXml = assetRef.getAsset().xml().getFirstChildElement();
            while (elementXml != null) {
                if(elementXml.getNodeName().equals("message")) {
                    // Messages are deep-copied, so the editor and its table never change the
                    // asset's own XML.
                    xmlList.add( elementXml.cloneMutableDeep());
                }
                elementXml=elementXml.getNextSiblingElement();
            }
            // Sorting happens before appending, so the table shows the newest messages first.
            Collections.sort( xmlList, new MessageDateComparator());
            parentXml.removeAllChildNodes();
            for (AXml xml : xmlList) {
                parentXml.appendChild( xml);
            }
        }

        private void createContextMenu() {
            contextMenu = new JPopupMenu();

            JMenuItem openItem = new JMenuItem(
                                    appSession.getLocalizedString( "message-show-details", new Object[0]));
            openItem.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    openMessages();
                }
            });
            JMenuItem deleteItem = new JMenuItem(
                                    appSession.getLocalizedString( "message-delete", new Object[0]));
            deleteItem.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    deleteMessages();
                }
            });
            contextMenu.add( openItem);
            contextMenu.add( deleteItem);
        }

        /** Opens all selected rows of the message-table. */
        private void openMessages() {
            for (int row : eTable.getSelectedRows()) {
                AssetMessageDetailWindow.getInstance( ((TableWidgetRowData)eTable.getETableModel().getElement( row)).rowXml[0],
                                                      this, assetRef);
            }
        }

        protected void deleteMessage(AXml messageXml) {
            // Only "message" elements are accepted. Anything else is logged and ignored, and no
            // server command is sent.
            if(!messageXml.getNodeName().equals("message")){
                logger.warning( "Wrong call. The node-name must be message:" + messageXml);
                return;
            }
            List<AXml> messageXmlList = new ArrayList<AXml>(1);
            messageXmlList.add( messageXml);
            deleteMessages( messageXmlList);
        }

        /** Deletes all selected rows of the message-table - after confirmation from user - and closes all message-details windows where message has been deleted. */
        private void deleteMessages() {
            // Nothing is deleted unless the user confirms the dialog.
            if (!DialogFactory.showConfirmDialog( appSession.getLocalizedString( "confirm", new Object[0]),
                        appSession.getLocalizedString( "message-delete-question-content", new Object[0]), getWindowComponent())) {
                return;
            }

            List<AXml> deleteList = new LinkedList<AXml>();
            for (int row : eTable.getSelectedRows()) {
                AXml aMessage = ((TableWidgetRowData)eTable.getETableModel().getElement( row)).rowXml[0];
                deleteList.add( aMessage);
            }
            deleteMessages(deleteList);
        }
        private void deleteMessages( List<AXml> deleteList){
            AXml delXml = AXml.createElement( "data");
            for (AXml xml : deleteList) {
                // Copies are sent so that the server payload does not take over nodes that still
                // belong to the table's content XML.
                delXml.appendChild( xml.cloneMutableDeep());
            }
            RMIClientCommand rmiCommand = null;
            try {
                rmiCommand = appSession.createRmiCommand( DELETE_MESSAGE);
                AXml cmdXml = rmiCommand.getDataSlotXml("");
                cmdXml.appendChild( delXml);
                rmiCommand.setDataSlot("", cmdXml);
                // executeSync blocks until the server is done. Detail windows are closed only
                // after the delete has succeeded, because an exception skips that loop.
                rmiCommand.executeSync();

                // close if selected message(s) is opened
                for (AssetMessageDetailWindow win : WindowRegistry.getWindows( AssetMessageDetailWindow.class)) {
                    for (int i=0; i<deleteList.size(); i++) {
                        // Every open detail window is compared with every deleted message by its
                        // "id" attribute, whichever asset the window belongs to.
                        if (win.getMessageId() == deleteList.get( i).getAttrLong("id")) {
                            win.close();
                        }
                    }
                }
            }
            catch (Exception ex) {
                DetailedException detEx = new DetailedException( "", null, ex);
                ExceptionDialog.showDialog( AssetMessageWindow.this, detEx, null, logger);
            }
            finally {
                // The command is released on every path, including failure. It is null only when
                // createRmiCommand itself failed.
                if (rmiCommand != null) rmiCommand.release();
            }
        }

        /** Gets the id of the current assetRef*/
        public long getAssetId() {
            return assetRef.getId();
        }

        /** Creates, set properties and sets the content of the <code>XMLEditor</code>. */
        private XMLEditor createXmlEditor() {
            try {
                xmlEditor = AbstractUIApplication.getInstance().createXMLEditor( AssetMessageWindow.this,
                    KEY, appSession.getDialogDefinitionXml(), contentXmls,
                    appSession.getCachedTableGenerator(), null, null, false);
                xmlEditor.init();
                xmlEditor.setAppWindow( AssetMessageWindow.this);

                return xmlEditor;
            }
            catch (XMLEditorException e) {
                // Editor creation failure is wrapped as unchecked and propagates out of the
                // AssetMessagesTable constructor, so the window is never built.
                throw new RuntimeException(e);
            }
        }

        /**
         * This methode is implemented to get informed if the user made a double-click on a row
         *  of the message-table-widget. This event will be handled by opening the selected message.
         */
        public boolean actionPerformed(XMLWidget widget, String method, Object eventParam) {
            // Only double-clicks on a table widget that carry a row event are handled here.
            // Returning false leaves every other widget action to other listeners.
            if (widget instanceof TableWidget && method.equals( "table-double-click")
                  && eventParam instanceof TableWidget.Event) {
                AXml xml = ((TableWidget.Event) eventParam).rowData.rowXml[0];
                AssetMessageDetailWindow.getInstance( xml, this, assetRef);
                return true;
            }
            return false;
        }

        /** The content should be updated if a message has been changed (e.g. deleted, changed). */
        public void refreshContent(List<Long> changedAssetIdList) {
            for (long assetId : changedAssetIdList) {
                if (assetRef.getId() == assetId){
                    // The content XML is refilled in place so that the editor keeps working on the
                    // same element, and then the editor is rebuilt from it.
                    AXml contentXml = xmlEditor.getContentXml()[0];
                    contentXml.removeAllChildNodes();
                    // addMessageNodes clears the parent itself as well, so the removeAllChildNodes
                    // above is not required for correctness.
                    addMessageNodes( contentXml);
                    rebuildXmlEditor();
                }
            }
        }

        /** The content of the <code>AssetMessagesContent</code> should change if the selection of the
         * <code>eTable</code> has chenged. */
        public void valueChanged(ListSelectionEvent e) {
            // The text pane shows a message only when exactly one row is selected. With no rows or
            // several rows it is cleared.
            if(eTable.getSelectedRows().length == 1) {
                assetMessagesContent.updateContent( (getRowXml( eTable.getSelectedRow()))
                                                                                  .getAttr( "message"));
            }
            else {
                assetMessagesContent.updateContent( "");
            }
            updateEnabledStateOfUIActions();
        }

        private AXml getRowXml(int row) {
            return ((TableWidgetRowData)eTable.getValueAt( row, 0)).rowXml[0];
        }

        /** Gets the reference to the <code>ETable</code> of this <code>TableWidget</code>. */
        private void updateETableReference() {
            TableWidget tab = ((TableWidget)xmlEditor.getNamedWidget( "asset-messages-table", true));
            eTable = tab.getETable();
        }

        /**
         * The comparator to sort the asset messages before they will be added to the table
         * based on the creation-date of the message.
         */
        private class MessageDateComparator implements Comparator<AXml> {

            public MessageDateComparator(){}

            /* (non-Javadoc)
             * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
             */
            public int compare(AXml o1, AXml o2) {
                try {
                    // Newer timestamps sort first: when o1 is before o2 it returns 1, so o1 goes
                    // after o2. The format must match the "dd.MM.yyyy-HH:mm:ss Z" pattern, as in
                    // "05.03.2021-14:30:00 +0100"; any other value throws ParseException and the
                    // pair counts as equal. A missing timestamp ends up the same way or fails
                    // inside parse, depending on what getAttr returns.
                    if (formatter.parse( o1.getAttr("timestamp")).before( formatter.parse( o2.getAttr("timestamp")))) {
                        return 1;
                    }
                    else if (formatter.parse( o1.getAttr("timestamp")).after( formatter.parse( o2.getAttr("timestamp")))){
                        return -1;
                    }
                    else{
                        return 0;
                    }
                }
                catch (ParseException e) {
                    // unparsable timestamps are treated as equal
                }
                // Reached only through the ParseException catch. Returning 0 makes such entries
                // tie with every other entry, so the sort may not be a consistent total order once
                // one timestamp is malformed.
                return 0;
            }
        }

        /**
         * After updating the content of all messages the xmlEditor has to be rebuild. No listener
         * should be added to the eTable to prevent recursion caused by the clearSelection() and
         * the addSelectionInterval() method. After the rebuilding the remembered rows will be
         * selected again and the listener should be added again.
         */
        private void rebuildXmlEditor(){
            // remove the listener to prevent recursions
            removeListenerFromETable();

            //remember the ids of the selected rows
            List<Long> selectedIdList = new LinkedList<Long>();
            // Selection is remembered by message id rather than by row index, because rebuilding
            // can add, remove or reorder rows. A row without an id is recorded as -1.
            for (int row : eTable.getSelectedRows()) {
                selectedIdList.add( getRowXml( row).getAttrLong( "id", -1));
            }

            xmlEditor.rebuildAll();
            // rebuildAll can replace the ETable, so the reference is fetched again before the
            // selection is restored. Listeners are then attached to the new table by modifyETable.
            updateETableReference();

            AXml elementXml = xmlEditor.getContentXml()[0].getFirstChildElement();

            //select every row which is represented by an id of the array
            int i=0;
            while(elementXml != null){
                // Rows without an id read as -2 here, different from the -1 used for remembered
                // rows without an id. That way two id-less rows never match each other.
                long rowMessageId = elementXml.getAttrLong("id", -2);
                for (long id : selectedIdList) {
                    // The row index i follows the order of the content XML's children. The bound
                    // check skips XML elements that have no matching table row.
                    if (id == rowMessageId && i < eTable.getRowCount()) {
                        eTable.getSelectionModel().addSelectionInterval( i, i);
                    }
                }
                i++;
                elementXml = elementXml.getNextSiblingElement();
            }
            // Listeners are attached again only after the selection has been restored. That way
            // the restore does not fire valueChanged once per row.
            modifyETable();

            // give the eTable again the focus
            eTable.requestFocusInWindow();
        }

        /** Gets the referenc to the ETable of this TableWidget. */
        public ETable getETable() {
            return eTable;
        }

        /** A right-click selects the clicked row if it is not yet selected and opens the context-menu. */
        public void mouseClicked(MouseEvent e) {
            if (SwingUtilities.isRightMouseButton( e) || MacUIUtilities.isPopupEvent(e)) {
                int row = eTable.rowAtPoint( e.getPoint());
                // If the right-clicked row is already selected, row is set to -1 so that a
                // multi-selection survives. A click on an unselected row replaces the selection
                // with that single row. A click outside any row gives -1 from rowAtPoint and
                // leaves the selection unchanged.
                for (int markedRow : eTable.getSelectedRows()) {
                    if (row == markedRow) {
                        row = -1;
                        break;
                    }
                }
                if (row != -1) {
                    eTable.getSelectionModel().setSelectionInterval(row, row);
                }
                // The menu appears only when at least one row is selected, so its open and delete
                // actions always have something to act on.
                if (eTable.getSelectedRowCount() != 0) {
                    UIUtilities.showPopupMenu( contextMenu, e.getComponent(), e.getX(), e.getY());
                }
            }
            else {
                return;
            }
        }
        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e) {}
        public void mousePressed(MouseEvent e) {}
        public void mouseReleased(MouseEvent e) {}
    }
}
