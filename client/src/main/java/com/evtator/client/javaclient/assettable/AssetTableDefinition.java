/*
 * Reads the asset viewer definition for one key from the session's dialog definition XML and
 * builds the matching viewer component. The constructor parses the definition and collects any
 * definition errors in a list. createAssetViewer then dispatches on the declared type: table,
 * browser, gallery, preview detail or network detail. For tables, the column preferences in
 * preferenceXml are first reconciled with the defined columns, so stale columns disappear and new
 * ones get defaults before the table is set up.
 */
package com.evtator.client.javaclient.assettable;

import com.evtator.client.javaclient.assetquery2.columnview.AssetBrowser;
import com.evtator.client.javaclient.assetquery2.columnview.ColumnViewContext;
import com.evtator.client.javaclient.assetquery2.detailview.AbstractAssetDetailView;
import com.evtator.client.javaclient.assetquery2.detailview.AssetPreviewDetailView;
import com.evtator.client.javaclient.assetquery2.networkview.AssetNetworkDetailView;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.assetquery.LabelContentProviderFactory;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.util.dialogdef.AssetQueryViewDef;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ErrorHandler;
import com.evtator.support.util.dialogdef.GalleryDef;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Represents the definition of an asset viewer (table, browser, gallery etc). Just stores
 * definition related important information
 */
public class AssetTableDefinition {

    private static Logger logger = MiscUtil.getLogger();

    private final AXml preferenceXml;
    private final String key;
    private AssetQueryViewDef assetViewerDef;
    /**
     * Filled by the ErrorHandler while the AssetQueryViewDef is parsed. It stays empty when no
     * dialog definition exists.
     */
    private final List<String> errors = new ArrayList<>();

    /**
     * Creates the asset table definition from the dialog definition
     */
    public AssetTableDefinition(ApplicationSession appSession, AXml preferenceXml, String key) {
        this.preferenceXml = preferenceXml;
        this.key = key;
        AXml dialogXml = appSession.getDialogDefinitionXml();
        // In this case assetViewerDef stays null and createAssetViewer later returns null.
        if (dialogXml == null) {
            // no dialog definition available
            return;
        }

        // Collect definition errors
        ErrorHandler errorHandler = new ErrorHandler() {

            @Override
            public void error(String message, Object info) {
                // Only the message is kept. The info object is dropped.
                errors.add(message);
            }
        };
        assetViewerDef = new AssetQueryViewDef(dialogXml, key, errorHandler);
    }

    /**
     * Create the table component to display the asset table
     */
    public AssetViewer createAssetViewer(DockableComponent dockableComponent,
                                         AssetTableModel model, ExprEvaluator exprEvaluator,
                                         AssetViewerEventHandler eventHandler,
                                         AssetViewerDropHandler dropHandler) {
        // Same as the full overload, without additional content providers.
        return createAssetViewer(dockableComponent, model, exprEvaluator, eventHandler, dropHandler, null);
    }

    /**
     * Create the table component to display the asset table
     *
     * @param additionalContentProviders additional content providers
     */
    public AssetViewer createAssetViewer(final DockableComponent dockableComponent, final AssetTableModel model,
                                         ExprEvaluator exprEvaluator, AssetViewerEventHandler eventHandler,
                                         AssetViewerDropHandler dropHandler,
                                         Collection<? extends LabelContentProviderFactory.AssetLabelContentProvider> additionalContentProviders) {
        if (assetViewerDef == null) {
            // Logs a warning and returns no viewer.
            logger.warning("No asset viewer def. Cannot create asset viewer");
            return null;
        }

        AssetQueryViewDef.Type type = assetViewerDef.type.getValue();
        // A definition without a type is handled as a table.
        if (type == null) {
            logger.severe("Asset viewer type undefined - assume 'table'");
            type = AssetQueryViewDef.Type.TABLE;
        }

        if (AssetQueryViewDef.Type.TABLE.equals(type)) {

            TableDef tableDef = assetViewerDef.getTableDef();

            // The reconciliation must run before setColumns and setup, so the table reads
            // preferences that match the definition.
            cleanUpColumns(tableDef.columns, preferenceXml);
            model.setColumns(tableDef.columns, false);

            AssetTable assetTable = new AssetTable(dockableComponent, model, key, exprEvaluator, eventHandler, dropHandler);
            // Extra content providers are registered before setup.
            if (additionalContentProviders != null) {
                for (LabelContentProviderFactory.AssetLabelContentProvider contentProvider : additionalContentProviders) {
                    assetTable.registerContentProvider(contentProvider);
                }
            }
            assetTable.setup(tableDef, preferenceXml);
            return assetTable;

        } else if (AssetQueryViewDef.Type.BROWSER.equals(type)) {

            // The browser uses the model's own asset selection and ignores exprEvaluator and
            // preferenceXml.
            ColumnViewContext c = new ColumnViewContext(dockableComponent, model, model.getAssetSelection(), dropHandler,
                    eventHandler);
            return new AssetBrowser(c);

        } else if (AssetQueryViewDef.Type.GALLERY.equals(type)) {

            GalleryDef galleryDef = assetViewerDef.getGalleryDef();
            // Gallery columns come from the cell item definitions, not from a table definition.
            model.setColumns(galleryDef.cellItemDefs, false);
            CellTableViewer cellTableViewer = new CellTableViewer(dockableComponent, model, exprEvaluator, eventHandler, dropHandler, false);
            cellTableViewer.setup(galleryDef, key);
            return cellTableViewer;

        } else if (AssetQueryViewDef.Type.DETAIL_PREVIEW.equals(type)) {

            GalleryDef galleryDef = assetViewerDef.getGalleryDef();
            AbstractAssetDetailView detailView = new AssetPreviewDetailView(dockableComponent, model, exprEvaluator, eventHandler, dropHandler, galleryDef, key);
            // Detail views restore their state from the same preferences after construction.
            detailView.init(preferenceXml);
            return detailView;

        } else if (AssetQueryViewDef.Type.DETAIL_NETWORK.equals(type)) {

            GalleryDef galleryDef = assetViewerDef.getGalleryDef();
            AbstractAssetDetailView networkView = new AssetNetworkDetailView(dockableComponent, model, exprEvaluator, eventHandler, dropHandler, galleryDef, key);
            networkView.init(preferenceXml);
            return networkView;
        }

        // Reached for any type value that none of the branches handles.
        throw new UnsupportedOperationException("Unsupported asset viewer type '" + type + "'");

    }

    /**
     * Adjusts the column preferences to match the table definition.
     */
    private void cleanUpColumns(List<ColumnDef> columns, AXml preferenceXml) {
        AXml prefColumns = preferenceXml.create("columns");

        // Remove all columns that are not in the table definition
        for (AXml column : prefColumns.findAll()) {
            // Example: preference keys a, b and x against defined columns a and b cause x to be
            // removed.
            String prefKey = column.getAttr("key");
            boolean found = false;
            for (ColumnDef columnDef : columns) {
                String columnTableDefinitionKey = columnDef.key.getValue();
                if (prefKey.equals(columnTableDefinitionKey)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                prefColumns.remove("column@key", prefKey);
            }
        }

        // add default preferences for columns that have none yet
        for (int i = 0; i < columns.size(); i++) {
            ColumnDef columnDef = columns.get(i);
            String columnTableDefinitionKey = columnDef.key.getValue();
            // Existing preference columns are left untouched, so the user's width, order and
            // visibility survive. Only missing columns are added.
            AXml prefColumn = prefColumns.find("column@key", columnTableDefinitionKey);
            if (prefColumn == null) {
                prefColumn = prefColumns.create("column<*>");
                prefColumn.put("@key", columnTableDefinitionKey);
                // The width defaults to 0 when undefined, and the float is truncated, so 120.7
                // becomes 120.
                prefColumn.put("@width", (int) columnDef.width.getValue((float) 0.0));
                // The order is the column's index in the definition. Example: with columns a, b, c
                // and preferences only for a and b, c is added with order 2.
                prefColumn.put("@order", i);
                // A visible column carries no visible attribute. Only hidden columns store
                // visible=false.
                if (columnDef.isVisible.getValue()) {
                    prefColumn.remove("@visible");
                } else {
                    prefColumn.put("@visible", Boolean.FALSE);
                }
            }
        }
    }

    /**
     * @return the preferenceXml
     */
    public AXml getPreferenceXml() {
        return preferenceXml;
    }

    /**
     * @return If there are any errors in this definition
     */
    public boolean hasErrors() {
        // True as soon as one definition error was reported during construction.
        return errors.size() > 0;
    }

    public List<String> getErrors() {
        // Returns the internal list itself, not a copy.
        return errors;
    }
}
