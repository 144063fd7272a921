package com.evtator.client.uisupport.messages;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.messages.MessageUtil;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.DefaultProgressDialog;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.etable.DefaultRendererFactory;
import com.evtator.client.uisupport.etable.ETable;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.swing.SplitPane;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.WidgetActionListener;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.TableWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.TableWidgetRowData;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ColumnType;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

/**
 * Implementation of a UI component to show user messages.
 */
public class MessageComponent extends AbstractDockableComponent implements MessageConsumer
{
    private static final Logger logger = Logger.getLogger(MessageComponent.class.getName());

    private MessageTablePanel messageTablePanel;
    private MessageContentPanel messageContentPanel;
    private SplitPane splitPane;
    private ApplicationSession appSession;
    private MessageHelper messageUtil;

    /**
     * IDs of messages marked as read
     */
    private List<Long> readMessagesList;

    /**
     * IDs of messages marked as unread
     */
    private List<Long> unreadMessagesList;

    /**
     * Default constructor.
     */
    public MessageComponent()
    {
        super(new JPanel(new BorderLayout()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ComponentContext context) throws Exception
    {
        super.init(context);

        appSession = ApplicationSession.getSession();

        // The panel constructor creates readMessagesList and unreadMessagesList, so it must run
        // before MessageHelper receives them below.
        messageTablePanel = new MessageTablePanel();
        messageContentPanel = new MessageContentPanel();

        JPanel contentPane = (JPanel) getComponent();
        contentPane.setLayout(new BorderLayout());
        context.installToolbar(contentPane, BorderLayout.NORTH);

        splitPane = new SplitPane(JSplitPane.VERTICAL_SPLIT, messageTablePanel, messageContentPanel);
        context.registerSplitable(splitPane);
        // Reads the key written by savePreferences, falling back to 200 if none is saved.
        splitPane.setSavedDividerPosition(context.getInstancePreferences().getAttrInt("split-pane-divider", 200));

        AppletUtil.removeVisualMargin(splitPane);

        contentPane.add(splitPane, BorderLayout.CENTER);

        //create message helper
        messageUtil = new MessageHelper(getController().getWindow(), readMessagesList, unreadMessagesList);
        // Registered as the window's MessageConsumer, so unread-count notifications reach
        // onUnreadCountChanged, which reloads the table.
        getController().getWindow().registerService(MessageConsumer.class, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void savePreferences(AXml commonPrefXml, AXml instancePrefXml)
    {
        instancePrefXml.setAttr("split-pane-divider", splitPane.getDividerLocation());
    }

    /**
     * Open dialog to send message to users
     */
    void sendNewMessage()
    {
        messageTablePanel.newMessage();
    }

    /**
     * Open the selected messages
     */
    void openMessage()
    {
        messageTablePanel.openMessages();
    }

    /**
     * Open dialog to answer to message
     */
    void answerMessage()
    {
        messageTablePanel.answerMessage();
    }

    /**
     * Open dialog to answer to all users
     */
    void answerAllMessage()
    {
        messageTablePanel.answerAllMessage();
    }

    /**
     * Open dialog to forward message to users
     */
    void forwardMessage()
    {
        messageTablePanel.forwardMessage();
    }

    /**
     * Delete message
     */
    void deleteMessage()
    {
        messageTablePanel.deleteMessages();
    }

    /**
     * Get number of selected table rows
     */
    int getNumberOfSelectedMessages()
    {
        return messageTablePanel.getETable().getSelectedRowCount();
    }

    /**
     * Update content of message table
     */
    public void updateContentOfMessageTable()
    {
        messageTablePanel.updateContentOfMessageTable();
    }

    /**
     * Handles events when the new message is received.
     */
    public void handleServerEvents(ServerEvent[] events)
    {
        for (ServerEvent event : events)
        {
            // Reloads only for user-message events whose parameter 5 equals the current user id; a
            // missing parameter reads as -1. Events arriving before init are ignored. Each
            // matching event in one batch reloads the table again.
            if (event.getTarget().equals("message") && event.getMethod().equals("user-message")
                            && event.getParamInt(5, -1) == appSession.getUserID() && messageTablePanel != null)
            {
                messageTablePanel.updateContentOfMessageTable();
            }
        }
    }

    /**
     * Loads the AssetRef matching the asset key.
     * @param key The asset key the loading is done for.
     */
    AssetRef loadAssetRef(AssetCacheKey key)
    {
        // Any failure is logged and null is returned; when several refs are found, only the first
        // is used.
        LoadAssetsAction action = new LoadAssetsAction(appSession, key);

        AssetRef[] resultAssetRefs = null;
        try
        {
            action.startExecution();
            resultAssetRefs = action.getResultAssetRefs();
        }
        catch (Throwable t)
        {
            logger.log( Level.SEVERE, "Could not load asset refs ", t);
        }
        if (resultAssetRefs != null && resultAssetRefs.length > 0)
        {
            return resultAssetRefs[0];
        }
        return null;
    }

    /**
     * Update enabled state of the UI actions.
     */
    void updateEnabledStateOfUIActions()
    {
        getContext().getUIActionController().updateUIActions();
    }

    /**
     * Content panel of component, showing the text of the selected message.
     */
    private class MessageContentPanel extends JPanel
    {
        private JTextArea textArea;
        private EScrollPane scrollPane;

        public MessageContentPanel()
        {
            setLayout(new BorderLayout());

            textArea = new JTextArea();
            // Lines wrap at word boundaries, so only vertical scrolling is needed.
            textArea.setWrapStyleWord(true);
            textArea.setLineWrap(true);
            textArea.setEditable(false);
            scrollPane = new EScrollPane(textArea);

            add(scrollPane, BorderLayout.CENTER);
            AppletUtil.removeVisualMargin(scrollPane);
        }

        public void updateContent(String content)
        {
            textArea.setText(content);
            // Moves the caret to the start, so a long message is shown from its beginning.
            textArea.setCaretPosition(0);
        }
    }

    /**
     * Panel for the message table.
     */
    @SuppressWarnings("synthetic-access")
    private class MessageTablePanel extends JPanel
                    implements WidgetActionListener, ListSelectionListener, TableCellRenderer, MouseListener
    {
        private XMLEditor xmlEditor;
        private AXml[] contentXmls;
        private ETable eTable;
        private JMenuItem markAllReadItem;
        private JMenuItem markAllUnreadItem;
        private JMenuItem deleteItem;
        private JMenuItem openItem;
        private JMenuItem answerItem;
        private JMenuItem answerAllItem;
        private JMenuItem openAssetItem;
        private JMenuItem forwardItem;
        private JPopupMenu contextMenu;

        public MessageTablePanel()
        {
            // One-element content array. Loading replaces element 0 with the message list, and the
            // editor reads it from there.
            contentXmls = new AXml[] { AXml.createElement("content") };
            // These are the outer component's fields; init hands these same list objects to
            // MessageHelper after this constructor returns.
            readMessagesList = new LinkedList<Long>();
            unreadMessagesList = new LinkedList<Long>();

            //create xml editor
            try
            {
                AbstractUIApplication.AppXMLEditorBuilder builder = AbstractUIApplication.AppXMLEditorBuilder.create().setDialogKey("dialog-edit-message")
                                .setEditorDefXml(appSession.getDialogDefinitionXml()).setContentXml(contentXmls)
                                .setCachedTablesGenerator(appSession.getCachedTableGenerator()).setWithScrollPane(false)
                                .setOwnerWindow(getController().getAppWindow());
                xmlEditor = builder.build();
                xmlEditor.init();
            }
            catch (XMLEditorException e)
            {
                // A failure to build the editor aborts init.
                throw new RuntimeException(e);
            }
            // Table double-clicks arrive through actionPerformed of WidgetActionListener.
            xmlEditor.addActionListener(this);
            setLayout(new BorderLayout());
            add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);

            // Attaches listeners and renderers only if the table widget already has an ETable.
            modifyETable();
            createContextMenu();

            //get Xml from server
            InitContentOfMessageTableAction initAction = new InitContentOfMessageTableAction(appSession);
            ActionManager.execute(new InitContentOfMessageTableAction(appSession), 
                    new DefaultProgressDialog(appSession, this, null, null, initAction));
        }

        /**
         * Loads data outside the EventDispatchThread
         */
        class InitContentOfMessageTableAction extends Action
        {
            /**
             * Constructor
             * @param appSession
             */
            public InitContentOfMessageTableAction(ApplicationSession appSession)
            {
                super(appSession);
            }

            /**
             * Loading data from DB
             */
            @Override
            protected void execute() throws UserCancelledException, Throwable
            {
                try
                {
                    //Get list of users messages
                    xmlEditor.getContentXml()[0] = MessageUtil.getMessagesFromDB();
                }
                catch (Exception ex)
                {
                    ExceptionDialog.showDialog(getController().getAppWindow(), new DetailedException("", null, ex), null, logger);
                }
                //Update content of table on the EventDispatchThread
                if (SwingUtilities.isEventDispatchThread())
                {
                    rebuildXmlEditor();
                }
                else
                {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run()
                        {
                            rebuildXmlEditor();
                        }
                    });
                }
            }
        }

        //
        // Implementation of WidgetActionListener
        //
        @Override
        public boolean actionPerformed(XMLWidget widget, String method, Object eventParam)
        {
            // Returning true marks the double-click as handled; other widget methods are left to
            // the editor.
            if (method.equals("table-double-click"))
            {
                openMessages();
                return true;
            }
            return false;
        }

        /**
         * Create context menu
         */
        private void createContextMenu()
        {
            contextMenu = new JPopupMenu();

            markAllReadItem = new JMenuItem(appSession.getLocalizedString("user-messages-mark-read"));
            markAllReadItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // Each message that changes state is sent and reloaded from the database right
                    // away, see markMessageAsRead.
                    for (int row : eTable.getSelectedRows())
                    {
                        markMessageAsRead(getRowXml(row));
                    }
                    //update new message symbol
                    updateNewMessageSymbolState();
                }
            });
            markAllUnreadItem = new JMenuItem(appSession.getLocalizedString("user-messages-mark-unread"));
            markAllUnreadItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    for (int row : eTable.getSelectedRows())
                    {
                        markMessageAsUnRead(getRowXml(row));
                    }
                    //update new message symbol
                    updateNewMessageSymbolState();
                }
            });
            deleteItem = new JMenuItem(appSession.getLocalizedString("user-messages-delete"));
            deleteItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    deleteMessages();
                }
            });
            openItem = new JMenuItem(appSession.getLocalizedString("user-messages-open"));
            openItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    openMessages();
                }
            });
            answerItem = new JMenuItem(appSession.getLocalizedString("user-messages-answer"));
            answerItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    answerMessage();
                }
            });
            answerAllItem = new JMenuItem(appSession.getLocalizedString("user-messages-answer-all"));
            answerAllItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    answerAllMessage();
                }
            });
            forwardItem = new JMenuItem(appSession.getLocalizedString("user-messages-forward"));
            forwardItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    forwardMessage();
                }
            });
            // open the message's asset in a new asset query window (only in the Java client)
            openAssetItem = new JMenuItem(appSession.getLocalizedString("user-messages-open-asset"));
            openAssetItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    openInAssetQuery();
                }
            });

            contextMenu.add(markAllReadItem);
            contextMenu.add(markAllUnreadItem);
            contextMenu.add(deleteItem);
            contextMenu.add(openItem);
            contextMenu.add(answerItem);
            contextMenu.add(answerAllItem);
            contextMenu.add(forwardItem);
            // Outside the Java client the open-asset item is never added, though mouseClicked
            // still sets its enabled state.
            if (AbstractUIApplication.getInstance().isJavaClientApplication())
            {
                contextMenu.add(openAssetItem);
            }
        }

        /**
         * Modify ETable, if any.
         */
        private void modifyETable()
        {
            // The table is recreated on each rebuild, so the reference is fetched again first.
            updateETableReference();
            if (eTable == null)
            {
                return;
            }

            eTable.getSelectionModel().addListSelectionListener(this);
            eTable.addMouseListener(this);

            // set table cell renderer
            for (int col = 0; col < eTable.getColumnModel().getColumnCount(); col++)
            {
                // This panel renders every column, so that unread rows can be shown in bold.
                eTable.getColumnModel().getColumn(col).setCellRenderer(this);
            }
        }

        /**
         * Remove listeners from ETable.
         */
        private void removeListenerFromETable()
        {
            // Called on the old table before a rebuild, so restoring the selection there neither
            // marks messages read nor starts another reload.
            eTable.getSelectionModel().removeListSelectionListener(this);
            eTable.removeMouseListener(this);
        }

        /**
         * Called when the selection is changed.
         */
        public void valueChanged(ListSelectionEvent e)
        {
            //Mark selected row as read
            if (eTable.getSelectedRowCount() == 1)
            {
                // Only a single selected row is marked read; several rows are marked only through
                // the context menu.
                for (int row : eTable.getSelectedRows())
                {
                    markMessageAsRead(getRowXml(row));
                }
            }
            // The text is shown only for exactly one selected row; otherwise the content panel is
            // cleared.
            if (eTable.getSelectedRows().length == 1)
            {
                messageContentPanel.updateContent(getRowXml(eTable.getSelectedRow()).getAttr("message"));
            }
            else
            {
                messageContentPanel.updateContent("");
            }
            //Update status bar
            updateNewMessageSymbolState();
            updateEnabledStateOfUIActions();
        }

        /**
         * Set the attribute of the DOMTree to "read"
         */
        private void markMessageAsRead(AXml rowXml)
        {
            // notice 0 means unread, and a missing attribute counts as unread here. An already
            // read message changes nothing, so the unseen count drops by 1 only once per change.
            if (rowXml.getAttrInt("notice", 0) == 0)
            {
                rowXml.setAttr("notice", "1");
                addToReadList(rowXml.getAttrLong("id"));
                // An id is kept in at most one of the two lists.
                removeFromUnreadList(rowXml.getAttrLong("id"));
                MessageEventListenerImpl.getInstance().modifyNumberOfUnseenMessages(-1);
                // The lists are updated before this call, which first sends changed data through
                // messageUtil and then reloads.
                updateContentOfMessageTable();
            }
        }

        /**
         * Set the attribute of the DOMTree to "unread"
         */
        private void markMessageAsUnRead(AXml rowXml)

        {
            // A missing notice attribute counts as read here.
            if (rowXml.getAttrInt("notice", 1) == 1)
            {
                rowXml.setAttr("notice", "0");
                removeFromReadList(rowXml.getAttrLong("id"));
                addToUnreadList(rowXml.getAttrLong("id"));
                MessageEventListenerImpl.getInstance().modifyNumberOfUnseenMessages(1);
                updateContentOfMessageTable();
            }
        }

        /**
         * Get AXml from row.
         */
        private AXml getRowXml(int row)
        {
            // Column 0 holds the TableWidgetRowData of the whole row; rowXml[0] is the message
            // element.
            return ((TableWidgetRowData)eTable.getValueAt(row, 0)).rowXml[0];
        }

        /**
         * Rebuild XML editor and keep row selections.
         */
        private void rebuildXmlEditor()
        {
            // The old table is still in place here; its listeners must go before the selection is
            // restored.
            removeListenerFromETable();
            //save currently selected IDs
            List<Long> selectedIdList = new LinkedList<Long>();
            for (int row : eTable.getSelectedRows())
            {
                // The selection is kept by message id because rebuilding creates new rows. A
                // missing id is stored as -1 but read back as -2 below, so rows without an id are
                // never reselected.
                selectedIdList.add(getRowXml(row).getAttrLong("id", -1));
            }
            //rebuild XML editor
            xmlEditor.rebuildAll();
            //re-select by ID
            updateETableReference();
            int rowNo = 0;
            for (Object row : eTable.getETableModel().getElements())
            {
                AXml rowXml = ((TableWidgetRowData)row).rowXml[0];
                long rowMessageId = rowXml.getAttrLong("id", -2);
                if (selectedIdList.contains(rowMessageId))
                {
                    eTable.getSelectionModel().addSelectionInterval(rowNo, rowNo);
                }
                rowNo++;
            }
            // Listeners are attached again only after the selection is restored.
            modifyETable();
            //set focus to table
            eTable.requestFocus();
            //update toolbar button's enabled states
            updateEnabledStateOfUIActions();
        }

        /**
         * Update reference to ETable on rebuilds
         */
        private void updateETableReference()
        {
            TableWidget tab = (TableWidget)xmlEditor.getNamedWidget("messages-table", true);
            eTable = tab.getETable();
        }

        /**
         * Returns a rendered component
         */
        public Component getTableCellRendererComponent(JTable table, Object value,
                        boolean isSelected, boolean hasFocus, int row, int column)
        {
            if (value == null)
            {
                return null;
            }

            // The ColumnDef is looked up by model index, since the user may have moved columns in
            // the view.
            int newIndex = eTable.convertColumnIndexToModel(column);
            TableWidgetRowData twrd = (TableWidgetRowData)value;
            ColumnDef columnDef = eTable.getColumns().get(newIndex);
            Object convertedValue = value != null ? DefaultRendererFactory.convertValue(
                            eTable.dataProvider.getValue(twrd, columnDef), columnDef) : null;

            String returnValue = "";

            // Format date columns
            if (ColumnType.DATE == columnDef.type.getValue())
            {
                // Date columns are expected to be converted into a DateInfo.
                DefaultRendererFactory.DateInfo dateInfo = (DefaultRendererFactory.DateInfo)convertedValue;
                returnValue = dateInfo.getRenderString();
            }
            else if (convertedValue != null)
            {
                returnValue = convertedValue.toString();
            }

            // Escape the cell text, as it is shown in an HTML label
            returnValue = returnValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

            //Paint the text bold, when is not read.
            JLabel label;
            // Bold when notice is 0 or missing, the same rule as markMessageAsRead.
            if (twrd.rowXml[0].getAttrInt("notice", 0) == 0)
            {
                label = new JLabel("<html><b>" + returnValue + "</b></html>");
            }
            else
            {
                label = new JLabel("<html>" + returnValue + "</html>");
            }

            //Set font and background
            if (isSelected)
            {
                label.setBackground(eTable.getSelectionBackground());
                label.setForeground(eTable.getSelectionForeground());
            }
            else
            {
                label.setBackground(eTable.getBackground());
                label.setForeground(eTable.getForeground());
            }
            // A JLabel is transparent by default, so without this the selection background would
            // not be painted.
            label.setOpaque(true);

            return label;
        }

        //
        //Implementation of interface MouseListener
        //
        public void mouseClicked(MouseEvent e)
        {
            //Ignore a left click with the meta key held down.
            if (e.getButton() == MouseEvent.BUTTON1 && (e.getModifiers() & InputEvent.META_MASK) != 0)
            {
                return;
            }

            //Right-click
            if (SwingUtilities.isRightMouseButton(e) || UIUtilities.isPopupEvent(e))
            {
                //mark row if not already.
                int row = eTable.rowAtPoint(e.getPoint());
                for (int markedRow : eTable.getSelectedRows())
                {
                    if (row == markedRow)
                    {
                        row = -1;
                        break;
                    }
                }
                if (row != -1)
                {
                    eTable.getSelectionModel().setSelectionInterval(row, row);
                }

                //Disable/Enable menu
                if (eTable.getSelectedRowCount() > 0)
                {
                    markAllReadItem.setEnabled(true);
                    markAllUnreadItem.setEnabled(true);
                    deleteItem.setEnabled(true);
                    openItem.setEnabled(true);
                    answerItem.setEnabled(true);
                    answerAllItem.setEnabled(true);
                    forwardItem.setEnabled(true);
                    openAssetItem.setEnabled(true);
                }
                else
                {
                    markAllReadItem.setEnabled(false);
                    markAllUnreadItem.setEnabled(false);
                    deleteItem.setEnabled(false);
                    openItem.setEnabled(false);
                    answerItem.setEnabled(false);
                    answerAllItem.setEnabled(false);
                    forwardItem.setEnabled(false);
                    openAssetItem.setEnabled(false);
                }
                // Open asset is enabled only if at least one selected message has an asset_id
                // other than -1.
                boolean messagesContainAsset = false;
                for (int selectedRow : eTable.getSelectedRows())
                {
                    if (getRowXml(selectedRow).getAttrLong("asset_id", -1) != -1)
                    {
                        messagesContainAsset = true;
                        break;
                    }
                }
                if (!messagesContainAsset)
                {
                    openAssetItem.setEnabled(false);
                }

                //show menu
                UIUtilities.showPopupMenu(contextMenu, eTable, e.getX(), e.getY());
                return;
            }
        }

        public void mouseEntered(MouseEvent e)
        {
        }

        public void mouseExited(MouseEvent e)
        {
        }

        public void mousePressed(MouseEvent e)
        {
        }

        public void mouseReleased(MouseEvent e)
        {
        }

        /**
         * Open a message detail window for each selected message
         */
        private void openMessages()
        {
            // Opens one detail window per selected message and marks that message read.
            for (int row : eTable.getSelectedRows())
            {
                AXml rowXml = getRowXml(row);
                //open dialog
                MessageDetailWindow.getInstance(rowXml, messageUtil);
                markMessageAsRead(rowXml);
            }
        }

        /**
         * Delete the selected messages
         */
        private void deleteMessages()
        {
            if (eTable.getSelectedRowCount() == 0)
            {
                return;
            }
            messageUtil.deleteMessages(selectedRowsToArray());
            // Cleared because the deleted message may be the one on display.
            messageContentPanel.updateContent("");
        }

        /**
         * Open dialog with the same recipient and message
         */
        private void answerMessage()
        {
            messageUtil.answerMessages(selectedRowsToArray());
        }

        /**
         * Open dialog with the forward recipient and message
         */
        private void forwardMessage()
        {
            messageUtil.forwardMessages(selectedRowsToArray());
        }

        /**
         * Open dialog with the all recipients
         */
        private void answerAllMessage()
        {
            messageUtil.answerAllMessages(selectedRowsToArray());
        }

        /**
         * Return selected rows of the message table as AXml[]
         */
        private AXml[] selectedRowsToArray()
        {
            int selectedRowCount = eTable.getSelectedRowCount();
            // With no selection the array is empty.
            AXml[] contentXml = new AXml[selectedRowCount];
            for (int i=0; i < selectedRowCount; i++)
            {
                // Deep copies, so the helper can change them without touching the table's XML.
                contentXml[i] = getRowXml(eTable.getSelectedRows()[i]).cloneMutableDeep();
            }
            return contentXml;
        }

        /**
         * Opens one asset query window for each selected message that has an asset; messages whose
         * asset cannot be loaded are skipped.
         */
        private void openInAssetQuery()
        {
            for (int row : eTable.getSelectedRows())
            {
                long assetId = getRowXml(row).getAttrLong("asset_id", -1);
                if (assetId != -1)
                {
                    openInAssetQueryExec(loadAssetRef(new AssetCacheKey(assetId, 0, 0)));
                }
            }
        }

        /**
         * Creates and executes an xml asset query containing the id of the given assetRef
         */
        private void openInAssetQueryExec(AssetRef assetRef)
        {
            if (assetRef == null)
            {
                return;
            }
            String queryTitle = "ID: " + assetRef.getId();
            XMLAssetQuery query = new XMLAssetQuery(queryTitle);
            query.addCondition("evtator:asset.id", assetRef.getId());

            AppWindowBase window = AbstractUIApplication.getInstance().getWindowFactory().createAndShow("asset-query-window");
            // Without a window no query is run.
            if (window == null)
            {
                return;
            }
            AssetQueryInterface queryService = window.getService(AssetQueryInterface.class);
            if (queryService != null)
            {
                queryService.executeQuery(query,
                                          new AssetQueryInterface.ExecutionParams(window, window.getDefaultActionStateListener()));
            }
        }

        /**
         * Open a message send dialog
         */
        private void newMessage()
        {
            MessageSendWindow.getInstance();
        }

        /**
         * Store read messages
         */
        private void addToReadList(Long id)
        {
            // Ignores an id already in the list, so removeFromReadList needs to remove only the
            // first match.
            for (Long i : readMessagesList)
            {
                if (i.equals(id))
                {
                    return;
                }
            }
            readMessagesList.add(id);
        }

        /**
         * Remove from read messages
         */
        private void removeFromReadList(Long id)
        {
            for (int j = 0; j < readMessagesList.size(); j++)
            {
                if (readMessagesList.get(j).equals(id))
                {
                    readMessagesList.remove(j);
                    return;
                }
            }
        }

        /**
         * Store unread messages
         */
        private void addToUnreadList(Long id)
        {
            // Ignores an id already in the list, so removeFromUnreadList needs to remove only the
            // first match.
            for (Long i : unreadMessagesList)
            {
                if (i.equals(id))
                {
                    return;
                }
            }
            unreadMessagesList.add(id);
        }

        /**
         * Removing from unread messages
         */
        private void removeFromUnreadList(Long id)
        {
            for (int j = 0; j < unreadMessagesList.size(); j++)
            {
                if (unreadMessagesList.get(j).equals(id))
                {
                    unreadMessagesList.remove(j);
                    return;
                }
            }
        }

        /**
         * Update the content of the MessageTable
         */
        void updateContentOfMessageTable()
        {
            //Send XML to DB for updating
            messageUtil.sendChangedDataToDB();

            //Get the content from DB
            try
            {
                //Get list of users messages
                xmlEditor.getContentXml()[0] = MessageUtil.getMessagesFromDB();
            }
            catch (Exception ex)
            {
                ExceptionDialog.showDialog(getController().getAppWindow(), new DetailedException("", null, ex), null, logger);
            }
            //Update content of table on the EventDispatchThread
            if (SwingUtilities.isEventDispatchThread())
            {
                rebuildXmlEditor();
            }
            else
            {
                logger.log(Level.WARNING, "updateContentOfMessageTable(); Not on EDT!");
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        rebuildXmlEditor();
                    }
                });
            }
        }

        ETable getETable()
        {
            return eTable;
        }

        public void updateNewMessageSymbolState()
        {
            // count unread messages
            int unreadCount = 0;
            for (AXml elementXml = xmlEditor.getContentXml()[0].getFirstChildElement(); elementXml != null;
                            elementXml = elementXml.getNextSiblingElement())
            {
                // A missing notice attribute counts as read here.
                if (elementXml.getAttrInt("notice", 1) == 0)
                {
                    unreadCount++;
                }
            }
            // notify all message consumers
            for (MessageConsumer mc : WindowRegistry.getGlobalServices(MessageConsumer.class))
            {
                // Every consumer receives the count, and this component's own onUnreadCountChanged
                // then reloads the table.
                mc.onUnreadCountChanged(unreadCount);
            }
        }

    }

    @Override
    public void onNewMessages(int numberOfNewMessages)
    {
        // The count is not used; the whole table is reloaded.
        updateContentOfMessageTable();
    }

    @Override
    public void onUnreadCountChanged(int unreadCount)
    {
        // The count is not used; the whole table is reloaded.
        updateContentOfMessageTable();
    }

}
