/*
 * Shows a table of asset placements and returns the rows the user picks. showDialog wraps the
 * placements in a private SimpleTableModel and passes it to TableSelectDialog.showDialog, whose
 * returned list goes straight back to the caller. The model fixes its columns once, in the
 * constructor: either name only, or name, asset and identified-by. It computes each cell on demand
 * from the row's asset reference, and copies the placements into its own row list when the dialog
 * is built.
 */
package com.evtator.client.uisupport.dialogs;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementFile;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.model.corpus.impl.Asset;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

/**
 * Select asset placements dialog.
 */
public final class SelectAssetPlacementDialog {

    /**
     * Private constructor, so the class is used only through its static entry points.
     */
    private SelectAssetPlacementDialog() {
        // no instance
    }

    /**
     * Display select asset placements dialog.
     * @param appSession application session
     * @param parent parent window
     * @param title title
     * @param message message
     * @param items asset placements to select from
     * @return selected asset placements
     * @throws XMLEditorException
     */
    public static List<AssetPlacement> showDialog(ApplicationSession appSession, Window parent,
            String title, String message, Iterable<? extends AssetPlacement> items) throws XMLEditorException {

        // Defaults to the extended three-column view.
        return showDialog(appSession, parent, title, message, items, true);
    }

    /**
     * Display select asset placements dialog.
     * @param appSession application session
     * @param parent parent window
     * @param title title
     * @param message message
     * @param items asset placements to select from
     * @param showAssetColumns If set true shows asset and identified by columns.
     * @return selected asset placements
     * @throws XMLEditorException
     */
    public static List<AssetPlacement> showDialog(ApplicationSession appSession, Window parent,
            String title, String message, Iterable<? extends AssetPlacement> items, boolean showAssetColumns) throws XMLEditorException {

        // The iterable is walked once, here, as the model copies it into its row list.
        TableModel model = new TableModel(appSession, items, showAssetColumns);

        return TableSelectDialog.showDialog(appSession, parent, title, message, model, true);
    }

    // --------------------------------------------------------------------------------------------

    private static final class TableModel implements SimpleTableModel<AssetPlacement> {

        /**
         * The four column arrays are parallel: index i of keys, names, widths and classes
         * describes the same column. Every key must match one of the literals tested in
         * getColumnValue, or its cells come out null.
         */
        private final String[] COLUMN_KEYS;
        private final String[] COLUMN_NAMES;
        private final int[] COLUMN_WIDTHS;
        private final Class<? extends Object>[] COLUMN_CLASSES;

        private final String NEW_ASSET_LABEL;

        private final ApplicationSession appSession;
        private final ArrayList<AssetPlacement> items;

        /**
         * Standard constructor.
         * @param appSession application session
         * @param items items
         * @param showAssetColumns Sets extended view. False only shows name column.
         */
        TableModel(ApplicationSession appSession, Iterable<? extends AssetPlacement> items, boolean showAssetColumns) {
            // Both branches assign all four arrays, because they are final and must be set exactly
            // once in the constructor.
            if (showAssetColumns) {
                this.COLUMN_KEYS = new String[] { "name", "asset", "identified-by" };
                this.COLUMN_NAMES = new String[] {
                    appSession.getLocalizedString("selectassetplacementdialog-columntitle-name"),
                    appSession.getLocalizedString("selectassetplacementdialog-columntitle-asset"),
                    appSession.getLocalizedString("selectassetplacementdialog-columntitle-identifiedby")
                };
                // The asset and identified-by widths are the preferred pixel widths of labels
                // holding sample text in the current look and feel, so they follow the font. The
                // name column stays at a fixed 240 pixels.
                this.COLUMN_WIDTHS = new int[] {
                    240, // name
                    (new JLabel("000000000")).getPreferredSize().width, // asset
                    (new JLabel("Original Dateipfadxxxx")).getPreferredSize().width // identified-by
                };
                this.COLUMN_CLASSES = new Class[] { String.class, String.class, String.class };
            } else {
                this.COLUMN_KEYS = new String[] { "name" };
                this.COLUMN_NAMES = new String[] {
                    appSession.getLocalizedString("selectassetplacementdialog-columntitle-name")
                };
                this.COLUMN_WIDTHS = new int[] {
                    240 // name
                };
                this.COLUMN_CLASSES = new Class[] { String.class };
            }

            // Fetched once, so getColumnValue doesn't look it up for every new-asset cell.
            this.NEW_ASSET_LABEL = appSession.getLocalizedString("selectassetplacementdialog-asset-new");
            this.appSession = appSession;
            // Rows keep the iterable's order, and duplicates stay as separate rows.
            this.items = new ArrayList<>();
            for (AssetPlacement pl : items) {
                this.items.add(pl);
            }
        }

        @Override
        public String[] getColumnKeys() {
            return COLUMN_KEYS;
        }

        @Override
        public String[] getColumnNames() {
            return COLUMN_NAMES;
        }

        @Override
        public Object getColumnValue(AssetPlacement row, String columnKey) {
            if ("name".equals(columnKey)) {
                // The name and asset columns both expect the placement to have an asset reference
                // with an asset.
                return row.getAssetRef().getAsset().getName();
            } else if ("asset".equals(columnKey)) {
                Asset asset = row.getAssetRef().getAsset();
                // An id of zero or below marks an asset that isn't stored yet. For example, id 0
                // shows the localized new-asset label, while id 42 shows the string form of
                // getIdO().
                if (asset.getId() <= 0L) {
                    return NEW_ASSET_LABEL;
                } else {
                    return asset.getIdO().toString();
                }
            } else if ("identified-by".equals(columnKey)) {
                // Only file placements carry identified-by text; any other kind of placement shows
                // an empty cell rather than null.
                if (row instanceof AssetPlacementFile) {
                    return ((AssetPlacementFile) row).getIdentifiedByString(appSession);
                } else {
                    return "";
                }
            } else {
                // Keys outside this model's columns yield null.
                return null;
            }
        }

        @Override
        public List<AssetPlacement> getRows() {
            // Returns the model's own list, not a copy, so changes to it change the rows.
            return items;
        }

        @Override
        public int[] getColumnWidths() {
            return COLUMN_WIDTHS;
        }

        @Override
        public Class<?>[] getColumnClasses() {
            return COLUMN_CLASSES;
        }

    }

}
