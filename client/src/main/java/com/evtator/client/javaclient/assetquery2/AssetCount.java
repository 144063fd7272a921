/*
 * Builds the status-line text of an asset query component: the shown row range, the number of
 * selected assets and, when more rows exist than were fetched, the total count. AssetCountView
 * registers itself with AssetCount and installs an AssetCountController as both selection listener
 * and query model listener. Selection changes and subtree changes call AssetCount.update, which
 * stores the text in an AssetCountVO and then has the view copy it into the component's status
 * label. A view must be set before update runs with a table model present, since update calls it
 * without a null check.
 */
package com.evtator.client.javaclient.assetquery2;

import com.evtator.client.javaclient.assettable.AssetQueryModelListener;
import com.evtator.client.javaclient.assettable.AssetTableModel;
import com.evtator.client.support.application.AbstractSelectionListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.TypedSelectionListener;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.AssetQueryModelInterface;
import com.evtator.client.support.assetquery.AssetTreeNode;

/**
 * Tell user how many asset are selected, how many are shown, and total number of assets
 */
public final class AssetCount {

    /**
     * Set by AssetCountView's constructor through setAssetCountView.
     */
    private AssetCountView view; 
    /**
     * Holds the last computed text; null until update has run once with a table model present.
     */
    private AssetCountVO data;
    private AssetQueryComponent assetQueryComponent;

    public AssetCount(AssetQueryComponent assetQueryComponent) {
        this.assetQueryComponent = assetQueryComponent;
    }

    public void setAssetCountView(AssetCountView assetCountView) {
        this.view = assetCountView;
    }

    /**
     * Returns without touching the stored text or the view when the component has no table model
     * yet.
     */
    public void update() {
        AssetTableModel tableModel = assetQueryComponent.getAssetTableModel();
        if (tableModel == null) {
            return;
        }
        ApplicationSession session = ApplicationSession.getSession();
        AssetQuery query = tableModel.getQuery();
        
        String text;
        
        if (query == null) {
            text = session.getLocalizedString("assetquerywindow-nosearch");
        }
        else {
            // Turns the zero-based start row into a one-based label; e.g. start 0 with 50 rows
            // gives "1 to 50".
            int startRow = query.getStartRow() + 1;
            int endRow = query.getStartRow() + query.getRowCount();
            // A query with 0 rows makes end smaller than start (start 0 gives 1 and 0), so both
            // are set to 0.
            if (endRow < startRow) {
                //Empty set - indicate this by using 0 to 0 format
                startRow = endRow = 0;
            }
            // After the reset above, an empty result from start 0 lands here, and the "no rows"
            // text replaces a "0 to 0" range.
            if (endRow == 0) {
                text = session.getLocalizedString("assetquerywindow-norows");
            }
            else {

                // only show total row count, if more rows than retrieved
                int totalRowCount = -1;
                // E.g. rows 1 to 50 of 200 pass 200, while a query that fetched all 50 of 50
                // passes -1 to the localized pattern.
                if (query.getTotalRowCount() > endRow) {
                    totalRowCount = query.getTotalRowCount();
                }

                // Pattern arguments, in order: first shown row, last shown row, number of selected
                // assets, total row count or -1.
                text = session.getLocalizedString("assetquerywindow-rows", 
                        new Object[] {startRow, endRow, tableModel.getAssetSelection().size(), totalRowCount});
            }
        }

        AssetCountVO vo = new AssetCountVO(text);
        this.data = vo;
        view.update();
    }

    public AssetCountVO getData() {
        return data;
    }
    
    /**
     * View uses this class.
     */
    static class AssetCountVO {
        private String text;

        public AssetCountVO(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Updates the {@link AssetCount} when the selection or the query model changes.
     */
    static final class AssetCountController extends AbstractSelectionListener<AssetSelection> implements AssetQueryModelListener {

        private AssetCount assetCount;

        /**
         * The class literal is cast to the raw Class to fit the superclass constructor's type
         * parameter, hence the suppressed unchecked warning.
         */
        @SuppressWarnings("unchecked")
        public AssetCountController(AssetCount assetCount) {
            super((Class) AssetSelection.class);
            this.assetCount = assetCount;
        }

        /**
         * The selection size is part of the text, so every selection change recomputes all of it.
         */
        @Override
        public void selectionChanged(AssetSelection assetSelection) {
            fillAssetCountModel();
        }

        @Override
        public void assetSubtreeChanged(AssetQueryModelInterface assetQueryModel, AssetTreeNode assetTreeNode) {
            fillAssetCountModel();
        }

        private void fillAssetCountModel() {
            assetCount.update();
        }

        // empty implementation of interface methods follows ...
        @Override
        public void assetNodeChanged(AssetQueryModelInterface assetQueryModel, AssetTreeNode assetTreeNode) {
            // do nothing
        }

        @Override
        public void assetTreeStateChanged(AssetQueryModelInterface assetQueryModelInterface) {
            // do nothing
        }

        @Override
        public void columnsChanged(AssetQueryModelInterface assetQueryModelInterface) {
            // do nothing
        }

        @Override
        public void infoDataChanged(AssetQueryModelInterface assetQueryModel) {
            // do nothing
        }

        @Override
        public void searchDefinitionChanged(AssetQueryModelInterface assetQueryModelInterface) {
            // do nothing
        }

        @Override
        public void tasksAssigned(AssetQueryModelInterface assetQueryModel, int[] primaryIds) {
            // do nothing
        }

        @Override
        public void queryStarted(AssetQuery query) {
            // do nothing
        }

        @Override
        public void queryFinished(AssetQuery query) {
            // do nothing
        }

        @Override
        public void queryCanceled(AssetQuery query) {
            // do nothing
        }

        @Override
        public void queryError(AssetQuery query, Throwable t) {
            // do nothing
        }

        @Override
        public void sortingChanged() {
            // do nothing

        }

    }

    /**
     * Swing specific view, syncing parts of the content within {@link AssetCount}
     */
    final static class AssetCountView {

        private AssetCount assetCount;
        private AssetQueryComponent assetQueryComponent;

        /**
         * Requires the component to already have a table model, since the controller is added to
         * it directly; the controller is also registered in the component context as a
         * TypedSelectionListener service.
         */
        public AssetCountView(AssetQueryComponent assetQueryComponent, AssetCount assetCount) {
            this.assetQueryComponent = assetQueryComponent;
            this.assetCount = assetCount;
            assetCount.setAssetCountView(this);
            AssetCountController controller = new AssetCountController(assetCount);
            assetQueryComponent.getContext().registerService(TypedSelectionListener.class, controller);
            assetQueryComponent.getAssetTableModel().addAssetQueryModelListener(controller);

        }

        public void update() {
            // Reads the data that update stored just before calling this method.
            assetQueryComponent.setStatusLabelText(assetCount.getData().getText());
        }

    }

}
