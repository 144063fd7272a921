/*
 * Shows a modal table of asset placements built from a Config and returns the one the user picks,
 * or, in information mode, a fixed non-null placement when OK is pressed. showDialog creates the
 * dialog, and the framework's init builds the table, caption, buttons and zoom service. It then
 * fills one row per placement with a cloned asset XML and extra XML slots for column expressions.
 * Button presses and double-clicks store the chosen placement in result before closing, and
 * showDialog returns it once the modal window is dismissed. The zoom level is read from and saved
 * to the instance preferences and selects the row height.
 */
package com.evtator.client.javaclient.assetelements;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.etable.RowData;
import com.evtator.client.uisupport.actions.ZoomUIAction;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.DialogImpl;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.etable.ETable;
import com.evtator.client.uisupport.etable.ETableModel;
import com.evtator.client.uisupport.etable.ItemActionHandler;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.DialogDefConstants;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * Simple dialog that shows a list of AssetPlacement elements and lets the user select one.
 */
public class AssetPlacementDialog extends AbstractWindow {

    public static final String WINDOW_KEY = "asset-placement-dialog";

    /**
     * Row heights in pixels, indexed by zoom level minus one: level 1 gives 50 and level 3 gives
     * 150. The array length is the highest zoom level.
     */
    private static final int[] zoomRowHeights = new int[] {50, 100, 150};
    // result of an information-only dialog confirmed with OK
    private static final AssetPlacement DUMMY_PLACEMENT = AssetPlacementUtil.createDummyPlacement();

    private final Window owner;
    private final Config config;
    private String caption;
    private EScrollPane scrollPane;
    private ETable table;
    /**
     * Current zoom level, from 1 to zoomRowHeights.length. init() replaces it with the saved
     * preference, and savePreferences writes it back.
     */
    private int zoomLevel = 1;
    protected JButton buttonOK;
    protected JButton buttonCancel;

    /**
     * Settings read while the dialog is built, so they must be filled before showDialog. dialogKey
     * goes to the window framework, and tableKey picks the table definition in the dialog
     * definition XML.
     */
    public static class Config {
        public String dialogKey;
        public String tableKey;
        public AssetRef targetAssetRef;
        public AssetTyping.AssetRelType targetRelType = AssetTyping.AssetRelType.ACTUAL;
        public String dialogTitle;
        public String dialogCaption;
        /** The placements to choose from. */
        public List<? extends AssetPlacement> placements;

        public Window owner;

        /**
         * When false, rows cannot be selected, double-clicks are ignored, and OK returns
         * DUMMY_PLACEMENT instead of a row's placement.
         */
        public boolean isSelectDialog = true;
    }

    /**
     * Constructor.
     */
    protected AssetPlacementDialog(Config config, Window owner) {
        super(config.dialogKey);
        this.owner = owner;
        this.config = config;
    }

    /**
     * See {@link AbstractWindow#createWindowComponent()}.
     */
    @Override
    protected WindowImpl createWindowComponent() {
        return DialogImpl.create(this, owner);
    }

    /**
     * See {@link AbstractWindow#init(Map)}.
     */
    @Override
    protected void init(Map<String, Object> properties) {
        setTitle(config.dialogTitle);
        setModal(true);

        // A non-empty caption that is not already HTML is escaped and wrapped in html tags so the
        // JLabel renders it as HTML. An empty caption stays empty but still gets a label, since
        // only null leaves the label out.
        this.caption = config.dialogCaption;
        if (this.caption != null && this.caption.length() > 0 && !this.caption.startsWith("<html>")) {
            this.caption = MiscUtilities.escapeHtml("<html>", this.caption, "</html>");
        }
        // Builds the components before the zoom service is registered, because the service's
        // methods work on the table and zoomLevel set up there.
        init();

        // Zoom actions find this service by its interface. zoomIn and zoomOut step the level by
        // one within 1..zoomRowHeights.length and apply the new row height; for example, zoomIn at
        // level 2 moves to level 3 and 150-pixel rows.
        registerService(ZoomUIAction.ZoomableWindow.class, new ZoomUIAction.ZoomableWindow() {
            @Override
            public boolean canZoomIn() {
                return zoomLevel < zoomRowHeights.length;
            }


            @Override
            public boolean canZoomOut() {
                return zoomLevel > 1;
            }


            @Override
            public void zoomIn() {
                if (zoomLevel == zoomRowHeights.length) {
                    return;
                }

                zoomLevel++;
                zoom(zoomLevel);
            }


            @Override
            public void zoomOut() {
                if (zoomLevel == 1) {
                    return;
                }

                zoomLevel--;
                zoom(zoomLevel);
            }


        });
    }

    // display the dialog for information only, without a selection
    public static boolean showInfoDialog(Config config) {
        // Sets the flag on the caller's own Config object, so the same Config passed later to
        // showDialog stays in information mode unless it is reset.
        config.isSelectDialog = false;
        final AssetPlacement result = AssetPlacementDialog.showDialog(config);
        // OK stores DUMMY_PLACEMENT and Cancel stores null, so a non-null result means the user
        // confirmed.
        return (result != null); // true if NOT cancelled
    }

    public static AssetPlacement showDialog(final Config config) {
        // The thread check comes before any Swing component is created.
        CSSwingUtilities.checkOnEDTEx();

        final AssetPlacementDialog assetPlacementDialog =
                new AssetPlacementDialog(config, config.owner);
        // initWindow runs init(Map), which builds the table. Because the dialog is modal,
        // showWindow returns only after it closes, so getResult then holds what doAction or the
        // double-click handler stored.
        assetPlacementDialog.initWindow();
        assetPlacementDialog.showWindow();

        return (AssetPlacement) assetPlacementDialog.getResult();
    }


    private void init() {
        final AXml dialogXml = appSession.getDialogDefinitionXml();
        final UserPreferences prefs = appSession.getUserPreferences();

        final DataProvider<AssetPlacement> columnDataProvider =
                new AssetPlacementDataProvider(appSession, logger);
        // Column definitions come from the dialog definition XML under config.tableKey. The
        // provider is handed the table back so that its asynchronous loads can repaint single
        // rows.
        table = new ETable(dialogXml, config.tableKey, columnDataProvider, prefs.getXml());
        table.setAutoscrolls(false);
        columnDataProvider.setTable(table);

        // In select mode a single row can be chosen and double-clicked; in information mode row
        // selection is switched off and no double-click handler is installed.
        if (config.isSelectDialog) {
            table.setItemActionHandler(new MyItemActionHandler());
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        } else {
            table.setRowSelectionAllowed(false);
        }
        // Removes the table's Enter binding so that Enter reaches the root pane, whose default
        // button is OK.
        UIUtilities.removeKeyBinding(table, KeyStroke.getKeyStroke("ENTER"));

        scrollPane = new EScrollPane(table);
        AppletUtil.removeVisualMargin(scrollPane);

        JComponent mainPane = getMainPane();

        // Without a caption the scroll pane fills the centre directly; otherwise a panel puts the
        // caption label above it.
        if (caption == null) {
            mainPane.add(scrollPane, BorderLayout.CENTER);
        } else {
            JLabel captionLabel = new JLabel(caption);
            captionLabel.setBorder(BorderFactory.createEmptyBorder(10, 3, 10, 3));
            captionLabel.setAlignmentX(JPanel.LEFT_ALIGNMENT);

            JPanel panel = new JPanel(new BorderLayout());
            panel.add(captionLabel, BorderLayout.NORTH);
            panel.add(scrollPane, BorderLayout.CENTER);
            mainPane.add(panel, BorderLayout.CENTER);
        }

        final ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doAction(e);
            }
        };
        buttonOK = new JButton(AbstractUIApplication.getOkButtonText());
        buttonCancel = new JButton(AbstractUIApplication.getCancelButtonText());
        buttonOK.addActionListener(actionListener);
        buttonCancel.addActionListener(actionListener);

        JComponent buttonPane = CSSwingUtilities.createButtonPanel(buttonOK, buttonCancel);

        JPanel bottomPane = new JPanel(new BorderLayout());
        if (!Colors.isDarkLookAndFeel()) {
            bottomPane.setBackground(Colors.getDockableBackgroundOpaque());
        }
        bottomPane.add(buttonPane, BorderLayout.EAST);
        mainPane.add(bottomPane, BorderLayout.SOUTH);

        final JRootPane rootPane = getRootPane();
        buttonOK.setFocusable(true);
        rootPane.setDefaultButton(buttonOK);


        // Restores the saved zoom level, defaulting to 1; it must lie within
        // 1..zoomRowHeights.length because zoom() indexes the array with it. This runs before
        // initTableModel, so the refresh loop in zoom() finds no rows yet and only sets the row
        // height.
        zoomLevel = getInstancePreferenceElement(true).getAttrInt("zoomfactor", 1);
        zoom(zoomLevel);

        initTableModel();

        // The shortcuts are the platform menu key with + or -, and they are bound only when both
        // zoom actions exist in the action controller.
        int cmdMask = ((Dialog) windowImpl).getToolkit().getMenuShortcutKeyMask();
        UIAction zoomInAction = getUIActionController().getUIAction("zoom-in");
        UIAction zoomOutAction = getUIActionController().getUIAction("zoom-out");
        if ((zoomInAction != null) && (zoomOutAction != null)) {
            UIUtilities.setupWindowKeyboardAction(rootPane, '+', cmdMask, zoomInAction);
            UIUtilities.setupWindowKeyboardAction(rootPane, '-', cmdMask, zoomOutAction);
        }
    }

    private void initTableModel() {
        // Each row gets its own deep copy of the asset XML, which column expressions use as their
        // default context. Rows for which initTableRowData returns null are left out.
        final ArrayList<RowData<AssetPlacement>> rowDatas = new ArrayList<>(config.placements.size());
        for (AssetPlacement placement : config.placements) {
            AXml xml = placement.getAssetRef().getAsset().xml().cloneDeep();
            RowData<AssetPlacement> data = initTableRowData(new RowData<>(placement, xml));
            if (data != null) {

                // When a target asset is given, one mutable copy of its XML is shared by all three
                // slots, so column expressions can refer to it under any of these names.
                if (config.targetAssetRef != null) {
                    AXml slotXml = config.targetAssetRef.xml().cloneMutableDeep();
                    data.setSlot("destination-asset", slotXml);
                    data.setSlot("parent-asset", slotXml);
                    data.setSlot("root-asset", slotXml);
                }

                // Placement-specific slots are set after the target slots, so a placement slot
                // with the same name is applied last.
                Map<String, AXml[]> slots = placement.getDialogSlots();
                if (slots != null && !slots.isEmpty()) {
                    for (Map.Entry<String, AXml[]> e : slots.entrySet()) {
                        data.setSlots(e.getKey(), e.getValue());
                    }
                }

                rowDatas.add(data);
            }
        }
        table.getETableModel().setElements(rowDatas);
    }

    /**
     * Initialize the RowData for the given AssetPlacement.
     * @return The RowData or null if it should NOT be displayed.
     */
    protected RowData<AssetPlacement> initTableRowData(RowData<AssetPlacement> data) {
        // Returning the row unchanged shows every placement; an override can filter rows out or
        // enrich them.
        return data;
    }


    /**
     * Data provider for asset assets (previews).
     */
    private static final class AssetPlacementDataProvider extends DataProvider<AssetPlacement> {
        AssetPlacementDataProvider(ApplicationSession appSession, Logger logger) {
            super(appSession, logger);
        }


        /**
         * Picks the storage items for a row: the element's thumbnail storage for images and a
         * "master" storage item for the text preview. The master comes from the element itself;
         * failing that, from the referenced asset when the element is part of a document (parent
         * index not -1); failing that, from the first child in the element's sequence for a whole
         * document. It can end up null, and then no text preview is requested.
         */
        @Override
        protected Object getPreviewAsync(final RowData<AssetPlacement> rowData, final ColumnDef column,
                final DialogDefConstants.PREVIEW_TYPE previewType) {

            AssetElement assetElement = rowData.data.getAssetElement();
            // Rows without an asset element show no preview.
            if (assetElement == null) {
                return null;
            }

            final StorageItem thumbnailStorage = AssetPermissionManager.getThumbnailStorage(assetElement);
            StorageItem master = assetElement.struct()
                    .getStorageItemIter("master")
                    .first();
            if (master == null) {
                if (assetElement.getParentIdx() != -1) { // is not whole document
                    master = rowData.data.getAssetRef().struct().getStorageItem("master");
                } else {
                    AssetElement firstBC = assetElement.struct().getFirstInChildSequence();
                    if (firstBC != null) {
                        master = firstBC.struct().getStorageItemIter("master").first();
                        // master may be null if first element has no SI
                    }
                }
            }

            return getPreviewAsync(rowData, column, previewType,
                    new StorageItem[] {
                            thumbnailStorage
                    }, rowData.data.getAssetRef().getAsset(), master);
        }
    }

    /**
     * @param windowPrefXml the windows preferences XML
     * @param instancePrefXml the dialog's preferences XML
     * @see AbstractWindow#savePreferences(AXml, AXml)
     */
    @Override
    protected void savePreferences(AXml windowPrefXml, AXml instancePrefXml) {
        // Stores the current zoom level, which init() reads back under the same attribute name the
        // next time the dialog opens.
        instancePrefXml.setAttr("zoomfactor", zoomLevel);
    }


    /**
     * Applies the row height for the level and marks every row for refresh so cells are redrawn at
     * the new size. It then lets the zoom actions update their enabled state from canZoomIn and
     * canZoomOut.
     */
    private void zoom(int zoomLevel) {
        int rowHeight = zoomRowHeights[zoomLevel - 1];
        table.setCellRowHeight(rowHeight);

        ETableModel model = table.getETableModel();
        for (int i = 0, n = model.getSize(); i < n; ++i) {
            @SuppressWarnings("unchecked")
            RowData<AssetPlacement> rowData = (RowData<AssetPlacement>) model.getElement(i);
            rowData.mustRefresh = true;
        }
        table.getETableModel().elementsChanged();

        getUIActionController().updateUIActions(ZoomUIAction.class);
    }

    /**
     * Handles dialog button action.
     *
     * @param event The {@link java.awt.event.ActionEvent} describing the action.
     */
    @SuppressWarnings("unchecked")
    private void doAction(ActionEvent event) {
        Object eventSource = event.getSource();

        // Cancel stores null, which showDialog returns and showInfoDialog reports as false.
        if (eventSource == buttonCancel) {
            result.setObject(null);
            cancel();
        } else if (eventSource == buttonOK) {
            buttonOK.requestFocusInWindow();
            KeyboardFocusManager fm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            fm.clearGlobalFocusOwner();

            RowData<AssetPlacement> selectedRow = null;

            if (config.isSelectDialog) {
            int index = table.getSelectedRow();
            // With no selected row, OK does nothing and the dialog stays open.
            if (index == -1) {
                return;
            }

            selectedRow = (RowData<AssetPlacement>) table.getETableModel().getElement(index);

            result.setObject(selectedRow != null ? selectedRow.data : null);
            } else {
                // Information mode returns the shared dummy placement, so the caller gets a
                // non-null result for OK.
                result.setObject(DUMMY_PLACEMENT);
            }
            close();
        }
    }

    /**
     * Installed only in select mode. A double-click stores that row's placement and closes the
     * dialog, just like OK with a selection.
     */
    private final class MyItemActionHandler implements ItemActionHandler<RowData<AssetPlacement>> {

        @Override
        public void handleDoubleClick(RowData<AssetPlacement> selectedRow, int index) {
            if (!config.isSelectDialog) {
                return;
            }
            result.setObject(selectedRow != null ? selectedRow.data : null);
            close();
        }

        @Override
        public void handleSelectionChanged(List<RowData<AssetPlacement>> selectedElements) {
            // nothing to do
        }
    }
}
