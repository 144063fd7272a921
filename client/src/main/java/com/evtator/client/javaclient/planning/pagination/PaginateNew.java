/*
 * Lets a planning component paginate ads that are dropped onto an empty area of a layout planning.
 * check decides whether a drop is accepted. exec then removes header elements, wraps the rest in
 * an inner action and hands it to ActionManager with the component's progress and state listeners.
 * The action's execute builds settings and an engine from the component's model and collects the
 * target pages starting at the given tile. It then turns the elements into ads sized by the first
 * page's column format and runs the pagination with no source pages.
 */
package com.evtator.client.javaclient.planning.pagination;

import com.evtator.client.javaclient.planning.PlanningComponent;
import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.support.planning.pagination.Ad;
import com.evtator.client.support.planning.pagination.Environment;
import com.evtator.client.support.planning.pagination.PaginationUtil;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Paginate action for dropped ads.
 *
 */
public class PaginateNew {

    private static Logger logger = Logger.getLogger(PaginateNew.class.getName());

    /**
     * The component to paginate on.
     */
    private final PlanningComponent component;

    public PaginateNew(PlanningComponent component) {
        this.component = component;
    }

    @SuppressWarnings("deprecation")
    public boolean check(AssetElement[] dropElements) {
        PlanningModel model = component.getModel();

        AssetRef rootAssetRef = model.getRootAssetRef();
        // Drops on a planning whose root asset is missing or is not a layout are always rejected.
        if (rootAssetRef != null && LayoutSupport.isLayoutAsset(rootAssetRef)) {
            // Starts true, so an empty drop array is rejected too. An element with no asset counts
            // as a non-header: for [header, header] this returns false, and for [header, ad] it
            // returns true once the loop reaches the second element.
            boolean onlyHeaders =  true;
            for (int i = 0; i < dropElements.length; i++) {
                Asset dropAsset = dropElements[i].getAssetDTO();
                if ((dropAsset == null) || !PaginationUtil.isHeader(dropAsset)) {
                    onlyHeaders =  false;
                    break;
                }
            }
            if (onlyHeaders) {
                logger.info("check: only headers are dropped");
                return false;
            }
            else {
                return true;
            }
        }
        else {
            logger.info("check: root asset is no layout");
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public void exec(Tile firstTargetPageTile, AssetElement elements[]) {

        logger.info("exec");

        // Filter incorrect elements

        List<AssetElement> elementList = new ArrayList<AssetElement>();

        for (AssetElement element : elements) {
            // Uses the same header test as check, so exec keeps exactly the elements that check
            // counted as non-headers, including those with no asset.
            if (  (element.getAssetDTO() == null) ||
                    !PaginationUtil.isHeader(element.getAssetDTO())) {
                elementList.add(element);
            }
        }

        // The filtered array replaces the parameter, so the action only ever sees non-header
        // elements. It can be empty if exec is called without a passing check.
        elements = elementList.toArray(new AssetElement[elementList.size()]);

        // Create and execute the action

        PaginateNewAction action = new PaginateNewAction(
                firstTargetPageTile,
                elements);

        // Runs the action with the progress window's listener for this action, with false as the
        // second argument, and with the context's default state listener.
        ActionManager.execute(
                action,
                component.getContext().getProgressWindow().getProgressListener(action, false),
                component.getContext().getDefaultActionStateListener());
    }

    /**
     * The pagination of new ads from empty tiles.
     */
    private class PaginateNewAction extends Action {

        /**
         * First tile of the node group.
         */
        private final Tile firstTargetPageTile;

        /**
         * The children assets elements to paginate
         */
        private final AssetElement elements[];

        /**
         * The default and only constructor.
         */
        public PaginateNewAction(Tile firstTargetPageTile,
                AssetElement elements[]) {

            // Binds the action to the current application session. The appSession used in
            // getDescription and execute is inherited from Action.
            super(ApplicationSession.getSession());
            this.firstTargetPageTile = firstTargetPageTile;
            this.elements = elements;
        }

        @Override
        public String getDescription() {
            return appSession.getLocalizedString("planning-paginate-new", new Object[0]);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void execute() throws UserCancelledException, Throwable {

            // The pagination settings
            PaginationSettings settings
            = new PaginationSettings(this, component.getModel());

            // The pagination engine
            PaginateEngine paginateEngine
            = new PaginateEngine(settings);

            // No source pages since an empty area is selected
            Tile sourcePageArray[] = new Tile[0];

            // Collects target pages starting at firstTargetPageTile. The list must be non-empty,
            // because the next step reads element 0.
            List<Tile> targetPageTileList
            = paginateEngine.getPageTileList(firstTargetPageTile);

            progressMessage(appSession.getLocalizedString("planning-pagination-progress-collect-ads", new Object[0]));

            // Get column gutter and width from the first asset format
            AssetFormat firstPageAssetFormat
            = AssetUtil.getAssetFormat(targetPageTileList.get(0).getElement());

            // Gutter and column width in millimetres come from the first target page only, and
            // they size every ad created below.
            double columnSep = firstPageAssetFormat.getColumnGutterMm();
            double columnWidth = firstPageAssetFormat.getColumnWidthMm();

            // Create environment
            List<Ad> ads = paginateEngine.createAdsFromElements(
                    elements,
                    columnSep,
                    columnWidth);

            // The environment combines the empty source array, the target pages and the new ads.
            Environment environment
            = paginateEngine.createEnvironment(
                    sourcePageArray,
                    targetPageTileList,
                    ads);

            // Do the pagination
            progressMessage(appSession.getLocalizedString("planning-pagination-progress-paginate", new Object[0]));
            // Paginates on the outer component, passing the same empty source array that the
            // environment was built with.
            paginateEngine.performPagination(component,
                    sourcePageArray,
                    targetPageTileList,
                    environment);
        }

    }
}
