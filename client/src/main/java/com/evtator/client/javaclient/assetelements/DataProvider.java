/*
 * Supplies cell values for an ETable of RowData rows, choosing per column between an expression
 * over the row's XML, an asynchronously loaded preview image or text preview, and a plain XML
 * lookup by the column's source. getValue starts the loads, which record their progress in flags
 * on the RowData and report back through previewLoaded or textPreviewLoaded. Those methods ask the
 * table model to redraw the row. Subclasses only decide which storage items hold the previews and
 * pass them to the protected getPreviewAsync helper. setTable must be called before any load
 * finishes, because row notifications go through that table.
 */
package com.evtator.client.javaclient.assetelements;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.clientdialogdef.DialogDefUtil;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.etable.RowData;
import com.evtator.client.support.misc.IconSet;
import com.evtator.client.support.misc.TextPreviewManager2;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.FileCacheCallback;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.etable.ETable;
import com.evtator.client.uisupport.etable.ETableModel;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.DialogDefConstants;
import com.evtator.support.util.dialogdef.DialogDefConstants.PREVIEW_TYPE;
import com.evtator.support.xml.AXml;

import java.awt.Image;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Data provider base class for asset assets (previews).
 */
public abstract class DataProvider<T> extends ColumnDataProvider {

    protected final Logger logger;
    protected final ApplicationSession appSession;
    private ETable table;

    /**
     * One evaluator is reused for every cell: getValueIntern fills its XML contexts on each call
     * and clears them afterwards, so two evaluations must not run at once.
     */
    private final ExprEvaluator exprEvaluator = new ExprEvaluator();
    private final AXml systemInfoXml;


    /**
     * Constructor.
     */
    public DataProvider(ApplicationSession appSession, Logger logger) {
        this.logger = logger;
        this.appSession = appSession;
        // Fetched once per provider and exposed to every expression under the name "system".
        this.systemInfoXml =
                AbstractApplication.getInstance().getSystemInfoXML("system");
    }


    public final void setTable(ETable table) {
        this.table = table;
    }


    /**
     * See {@link ColumnDataProvider#getValue(Object, ColumnDef)}.
     */
    @Override
    public final Object getValue(Object rowData, ColumnDef column) {
        // A null row yields an empty cell.
        if (rowData == null) {
            return null;
        }

        assert rowData instanceof RowData<?>;
        assert column != null;
        @SuppressWarnings("unchecked")
        RowData<T> realRowData = (RowData<T>) rowData;
        return getValueIntern(realRowData, column);
    }


    private Object getValueIntern(RowData<T> rowData, ColumnDef column) {
        // A column with a formula is evaluated against the row XML as the unnamed default context,
        // the system info, and each row slot under its own name. A null value shows as an empty
        // string and any exception as "evalerror". The evaluator is cleared in finally on both
        // paths, so one row's slots never reach the next cell.
        Expr expression = DialogDefUtil.getExpr(column);
        if (expression != null) {
            exprEvaluator.putXml("system", systemInfoXml);
            exprEvaluator.putXml("", rowData.xml); // default
            Map<String, AXml[]> slots = rowData.getSlots();

            if (slots != null && !slots.isEmpty()) {
                for (Map.Entry<String, AXml[]> e : slots.entrySet()) {
                    exprEvaluator.putXmls(e.getKey(), e.getValue());
                }
            }

            String result = null;
            try {
                Object value = exprEvaluator.evalExpr(expression);
                result = (value != null ? value.toString() : "");
            } catch (Exception e) {
                logger.log(Level.FINE, "Evaluation error", e);
                logger.warning("Error when evaluating expr '" + column.formula.getValue() + "': " + e);
                result = "evalerror";
                return result;
            } finally {
                exprEvaluator.clear();
            }

            return result;
        }

        // A column with neither an expression nor a source stays empty.
        if (column.source.getValue() == null) {
            return null;
        }

        // The source names a preview kind: "preview" and "thumbnail" mean images, "text-preview"
        // and "textpreview" mean text, and "preview-or-textpreview" accepts either. Any other
        // source is read at the end as a path in the row XML.
        PREVIEW_TYPE previewType = null;
        if ("preview".equals(column.source.getValue()) || "thumbnail".equals(column.source.getValue())) {
            previewType = PREVIEW_TYPE.PREVIEW;
      } else if ("text-preview".equals(column.source.getValue()) || "textpreview".equals(column.source.getValue())) {
            previewType = PREVIEW_TYPE.TEXT_PREVIEW;
        } else if ("preview-or-textpreview".equals(column.source.getValue())) {
            previewType = PREVIEW_TYPE.BOTH;
        }

        if (previewType != null) {
            // While a load is pending, repaints return null instead of starting another load.
            if (rowData.previewIsLoading) {
                // avoid asking twice...
                return null;
            }

            // check previews
            if (previewType != PREVIEW_TYPE.TEXT_PREVIEW && rowData.previewImages != null) {
                // return preview if already loaded
                rowData.mustRefresh = false;
                // Cached images are returned at once. If a reload was requested, a new load starts
                // and the old images stay on screen until previewLoaded replaces them.
                if (rowData.mustReloadPreviews) {
                    // start preview reload
                    rowData.previewIsLoading = true;
                    getPreviewAsync(rowData, column, previewType);
                }

                return rowData.previewImages;
            }

            // check textpreview
            if (rowData.textPreview != null && previewType != PREVIEW_TYPE.PREVIEW) {
                return rowData.textPreview;
            }

            // load it!
            rowData.previewIsLoading = true;
            // With nothing cached, the flag is set before the subclass call, so a repaint during
            // the load is short-circuited; the icon fallback in the base helper clears it again.
            return getPreviewAsync(rowData, column, previewType);
        }

        return rowData.xml.get(column.source.getValue());
    }

    /**
     * See {@link ColumnDataProvider#setValue(Object, Object, ColumnDef)}.
     * This is not supported, we display only!
     */
    @Override
    public final void setValue(Object value, Object element, ColumnDef column) {
    }


    protected abstract Object getPreviewAsync(RowData<T> rowData, ColumnDef column,
            DialogDefConstants.PREVIEW_TYPE previewType);


    /**
     * Clears the reload and loading flags so the next getValue returns these images from the
     * cache.
     */
    protected final void previewLoaded(Image[] images, RowData<T> rowData, ColumnDef column) {
        rowData.previewImages = images;
        rowData.mustRefresh = true;
        rowData.mustReloadPreviews = false;
        rowData.previewIsLoading = false;
        fireRowChanged(rowData);
    }


    protected final void textPreviewLoaded(String htmlPreview, RowData<T> rowData, ColumnDef column) {
        // An empty string replaces null, so the row counts as having a text preview and getValue
        // does not request it again.
        if (htmlPreview == null) {
            htmlPreview = "";
        }
        rowData.textPreview = htmlPreview;
        rowData.previewIsLoading = false;
        fireRowChanged(rowData);
    }


    /**
     * Looks up the row's current position in the model before notifying, so the redraw targets
     * wherever the row sits now.
     */
    protected final void fireRowChanged(RowData<T> rowData) {
        ETableModel eModel = table.getETableModel();
        int index = eModel.getIndexOf(rowData);
        eModel.elementChanged(index);
    }


    /**
     * Starts image loads for the non-null preview storages; otherwise requests a text preview;
     * otherwise returns the asset's icon set. The return value is what the cell shows now, which
     * is the current images or text, possibly null, until a callback delivers the loaded data.
     */
    protected final Object getPreviewAsync(final RowData<T> rowData, final ColumnDef column,
            final PREVIEW_TYPE previewType, final StorageItem[] previewStorages,
            final Asset asset, final StorageItem textStorage) {

        boolean havePreview = false;

        if (previewType != PREVIEW_TYPE.TEXT_PREVIEW && previewStorages.length > 0) {
            FileCache2 fileCache = AbstractUIApplication.getInstance().getFileCache2();
            final ImageCollector imageCollector = new ImageCollector(previewStorages.length);
            // Null storages are counted as done up front so completion waits only for real loads.
            // For example, with two storages of which one is null, the count drops from 2 to 1
            // here, and the single callback brings it to 0.
            for (int i = 0; i < previewStorages.length; i++) {
                if (previewStorages[i] == null) {
                    imageCollector.addImage(i, null);
                }
            }

            for (int i = 0; i < previewStorages.length; i++) {
                final StorageItem storageItem = previewStorages[i];
                final int index = i;
                if (storageItem != null) {
                    havePreview = true;

                // The cache callback can arrive off the event dispatch thread, so the finished
                // array goes through signalPreviewLoadedInEDT, and only once every slot has
                // reported.
                fileCache.getImageAndNotify(FileCacheResource.createWithStorageItem(storageItem),
                        new FileCacheCallback() {

                    public void handleFileCacheLoadingCompleted(FileCacheResult result) {
                            imageCollector.addImage(index, result.image);
                            if (imageCollector.isComplete()) {
                                signalPreviewLoadedInEDT(imageCollector.getImages(), rowData, column);
                        }
                    }


                    public void handleFileCacheLoadProgress(float progress) {
                    }

                });
                }
            }
            if (havePreview) {
                return rowData.previewImages;
            }
        }

        // Text is requested only when no image load was started, the column accepts text, and a
        // text storage exists. That storage's element index selects which part of the asset to
        // preview.
        if (!havePreview && previewType != PREVIEW_TYPE.PREVIEW && textStorage != null) {
            TextPreviewManager2.CallBack callBack = new TextPreviewManager2.CallBack() {
                @Override
                public void textPreview(String textPreview) {
                    textPreviewLoaded(textPreview, rowData, column);
                }
            };

            int elemIdx = textStorage.getElementIdx();

            TextPreviewManager2.getInstance().getTextPreview(asset, elemIdx, callBack);

            return rowData.textPreview;
        }

        // No load is pending on this path, so the loading flag is cleared and the asset's icon set
        // is shown instead.
        IconSet assetIconSet = ApplicationSession.getSession().getAssetIconSet(asset.xml(),
                AppEnvironment.isDarkLookAndFeel());
        rowData.previewIsLoading = false;
        return assetIconSet;
    }


    /**
     * Calls previewLoaded directly on the event dispatch thread and otherwise queues it with
     * invokeLater, so the RowData and the table model change only on that thread.
     */
    private void signalPreviewLoadedInEDT(final Image[] images, final RowData<T> rowData,
            final ColumnDef column) {
        if (SwingUtilities.isEventDispatchThread()) {
            previewLoaded(images, rowData, column);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    previewLoaded(images, rowData, column);
                }
            });
        }
    }

    /**
     * Gathers images by storage index and counts down the open slots. It is complete once every
     * slot has been filled, either with a result or with null.
     */
    private class ImageCollector {
        private final Image[] images;
        private int remainCount;

        public ImageCollector(int count) {
            images = new Image[count];
            remainCount = count;
        }


        public void addImage(int index, Image img) {
            images[index] = img;
            --remainCount;
        }


        public boolean isComplete() {
            return remainCount <= 0;
        }


        public Image[] getImages() {
            return images;
        }

    }
}
