/*
 * Finds the layout that directly contains a text asset and stores it on the shared translation
 * model, but does nothing if the model already has a layout. A non-recursive parent query limited
 * to actual relations is run, and its first result is taken. That result is kept only if the text
 * asset also has an actual element relation to exactly that layout id and version. Otherwise, the
 * model's layout is left null.
 */
package com.evtator.client.support.translation;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.asset.control.QueryAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.util.XMLAssetQueryBase;

import java.util.List;

public class FindParentLayoutAction extends Action {

    private final AbstractTranslationModel translationModel;
    private AssetRef textAssetRef;

    public FindParentLayoutAction(AbstractTranslationModel translationModel, AssetRef textAssetRef) {
        super(translationModel.getAppSession());
        this.translationModel = translationModel;
        this.textAssetRef = textAssetRef;
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("translation-load-parent-layout-description");
    }

    @Override
    public void execute() throws Throwable {
        findParentLayout();
    }

    /**
     * Initiates a parent layout query for the text asset. If
     * {@link AbstractTranslationModel#getLayoutAssetRef()} is already set,
     * then the query is skipped.
     */
    private void findParentLayout() throws Throwable {
        // keep an already known layout
        if (translationModel.getLayoutAssetRef() != null) {
            return;
        }

        // do a new query
        XMLAssetQuery query = new XMLAssetQuery();
        XMLAssetQueryBase.TreeQuery treeQuery = query.createParentTreeQuery();
        // Non-recursive, so only direct parents of the text asset are returned, not layouts
        // further up the tree.
        treeQuery.setRecursive(false);
        treeQuery.addStartAsset(textAssetRef.getAsset().getId());
        treeQuery.addRelFilter(AssetTyping.AssetRelType.ACTUAL.getDBValue());
        QueryAssetsAction queryAction = new QueryAssetsAction(query);
        executeNextEx(queryAction);
        // use the first result
        List<AssetRef> resultsAssetRefs = queryAction.getResultAssets();
        AssetRef layoutAssetRef;
        if (resultsAssetRefs.isEmpty()) {
            layoutAssetRef = null;
            logger.info("working without parent layout");
        } else {
            // When several parents match, only the first one in the query's result order is used.
            layoutAssetRef = resultsAssetRefs.get(0);
            logger.info("found new parent layout: " + layoutAssetRef.getDisplayName());
        }

        // ignore the layout if the text has no actual element relation to it
        if (layoutAssetRef != null) {
            final AssetRef layoutAssetRef2 = layoutAssetRef;
            if (!textAssetRef.getAsset().struct().getParentAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL)
                    .addFilter(new DataObjectIterable.Filter<ParentAssetElementRel>() {
                        @Override
                        public boolean filter(ParentAssetElementRel o) {
                            // Both id and version must match, so an element relation to another
                            // version of the same layout does not count.
                            return o.getParentAsset() == layoutAssetRef2.getId()
                                    && o.getParentVersion() == layoutAssetRef2.getVersion();
                        }
                    }).exists()) {
                logger.warning(
                        "Text asset has actual relation but no actual element relation to parent layout -> ignore layout");
                layoutAssetRef = null;
            }
        }
        // This point is reached only when the model had no layout, so storing null keeps it unset,
        // and later steps such as preview generation then skip their work.
        translationModel.setLayoutAssetRef(layoutAssetRef);
    }

}
