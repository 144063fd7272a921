/*
 * UI action that paginates either all tiles or only the selected tiles of the current planning
 * model. calculateEnabledState enables it only for an online session and a writable target
 * planning with element permission and no update in progress. The planning must also have a layout
 * root, and SELECTED needs a non-empty selection; the superclass gets the final say. When
 * triggered, the action schedules asynchronous work. doAsync takes every page of the planning as
 * the target, derives ads from the chosen source tiles using the first page's column format, and
 * runs the pagination on the model's planning component.
 */
package com.evtator.client.javaclient.planning.pagination;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.javaclient.planning.uiactions.PlanningUIAction;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.support.planning.pagination.Ad;
import com.evtator.client.support.planning.pagination.Environment;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.impl.AssetFormat;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Paginate action for all or the selected tiles.
 */
public class PaginateUIAction extends PlanningUIAction {

    /**
     * Distinguish any between all or selected.
     */
    public enum Type {

        /**
         * Pagination of all tiles.
         */
        ALL,

        /**
         * Pagination of the selected tiles.
         */
        SELECTED
    };


    /**
     * Distinguish any between all or selected.
     */
    private final Type type;


    /**
     * Public default constructor.
     */
    public PaginateUIAction(ApplicationSession appSession, AppWindow appWindow, AXml actionXml, Type type) {
        super(appSession, appWindow, actionXml);

        // A null type is rejected here, so later comparisons always see ALL or SELECTED.
        if (type == null) throw new IllegalArgumentException("Type not specified");
        this.type = type;
    }

    @Override
    public boolean calculateEnabledState() {
        PlanningModel planningModel = planningModelRef.getService();
        // The null check comes before any call on planningModel, so the short-circuit keeps the
        // later calls from running on a missing model.
        if (!appSession.isOnline() || (planningModel == null)
                || planningModel.isReadOnlyPlanning() || !planningModel.hasPermissionPlanningElement()
                || !planningModel.isTargetPlanning() || planningModel.isUpdateInProgess()) {
            return false;
        }

        AssetRef rootAssetRef = planningModel.getRootAssetRef();
        if ((rootAssetRef != null) && LayoutSupport.isLayoutAsset(rootAssetRef)) {

            Tile[] selectedTiles = planningModel.getSelectedTiles();
            // Only SELECTED needs a selection; ALL stays enabled even with no tiles selected.
            if ((type == Type.SELECTED) && ((selectedTiles == null) || (selectedTiles.length == 0))) {
                return false;
            }

            // Even when every planning check passes, the superclass can still disable the action.
            return super.calculateEnabledState();

        } else {
            return false;
        }
    }

    @Override
    public void planningUIActionPerformed(ActionEvent e, ActionStateListener listener) throws Exception {
        // The actual pagination happens in doAsync, which is scheduled here with the action's
        // text.
        scheduleAsync("", getText(), null, listener);
    }

    @Override
    public void doAsync(Action action) throws Throwable {

        PlanningModel planningModel = planningModelRef.getService();
        // The model can be gone by the time the asynchronous work runs; in that case the action
        // ends without doing anything.
        if (planningModel == null) return;

        // The tiles to paginate, null for all
        Tile[] selectedTiles;
        if (type==Type.ALL) {
            // Null stands for all tiles. The same value is passed to createAdsFromPages,
            // createEnvironment and performPagination.
            selectedTiles = null;
        } else {
            selectedTiles = planningModel.getSelectedTiles();
        }

        // The pagination settings
        PaginationSettings settings = new PaginationSettings(action, planningModel);

        // The pagination engine
        PaginateEngine paginateEngine = new PaginateEngine(settings);

        // Target is the complete planning
        List<Tile> targetPageTileList = paginateEngine.getPageTileList(null);

        // Progress messages are reported on the action handed in by the scheduler.
        action.progressMessage(appSession.getLocalizedString("planning-pagination-progress-collect-ads", new Object[0]));

        // Get column gutter and width from the first asset format
        AssetFormat firstPageAssetFormat = AssetUtil.getAssetFormat(targetPageTileList.get(0).getElement());
        // The column format is taken from the first page of the whole planning, so the planning
        // needs at least one page or get(0) fails.
        double columnSep = firstPageAssetFormat.getColumnGutterMm();
        double columnWidth = firstPageAssetFormat.getColumnWidthMm();

        // Create environment
        List<Ad> ads = paginateEngine.createAdsFromPages(selectedTiles, columnSep, columnWidth);
        Environment environment = paginateEngine.createEnvironment(selectedTiles, targetPageTileList, ads);

        // Do the pagination
        action.progressMessage(appSession.getLocalizedString("planning-pagination-progress-paginate", new Object[0]));
        // Pagination runs on the model's own planning component with the same source tiles used to
        // build the ads and the environment.
        paginateEngine.performPagination(planningModel.getPlanningComponent(),
                selectedTiles,
                targetPageTileList,
                environment);
    }

}
