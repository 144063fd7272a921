/*
 * Declares an action that searches for assets suited to a target box. execute refuses a read-only
 * model and holds the model lock around executeInternal, releasing it in finally whatever
 * executeInternal throws. A result limit, 1000 by default, can be set before running.
 */
package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;

import java.util.List;

/**
 * Search for assets that go well into the given box
 */
public class SearchMatchingAssetsAction extends LayoutEditorAction {

    /**
     * Defaults to 1000; -1 stands for no limit.
     */
    private int resultLimit = 1000;
    private Box targetBox;
    private Document document;


    public SearchMatchingAssetsAction(ApplicationSession appSession, LayoutEditorModel model, Box targetBox) {
        super(appSession, model);
        this.targetBox = targetBox;
    }

    /**
     * Limit the size of fetched assets
     * @param resultLimit maximum term count (use -1 for unlimited count)
     */
    public final void setResultLimit(int resultLimit) {
        // Accepts any positive value or exactly -1. Zero and other negatives, such as -5, throw
        // IllegalArgumentException and leave the previous limit in place.
        if (resultLimit <= 0 && resultLimit != -1)
            throw new IllegalArgumentException("limit must be > 0 or -1");
        this.resultLimit = resultLimit;
    }


    @Override public String getDescription()
    {
        return appSession.getLocalizedString("placeholder-planning-action-search-matching-assets");
    }

    @Override protected void execute() throws UserCancelledException, Throwable
    {
        if (model.isReadonly())
            throw new IllegalStateException(getClass().getName() + " called on readonly model");

        // Follows the same lock and unlock-in-finally pattern as the resize and revert actions, so
        // the lock is released even when executeInternal fails.
        model.lockModel(this, 60000);
        try
        {
            executeInternal();
        }
        finally
        {
            model.unlockModel(this, true);
        }
    }

    private void executeInternal() throws UserCancelledException, Throwable {
        // searching matching assets is not implemented
        throw new NullPointerException();
    }

    private AssetPlacement selectPlacement(Action action, List<AssetPlacement> placements) throws UserCancelledException
    {
        ActionData data = new ActionData();
        String title = action.getSession().getLocalizedString("asset-placement-dialog-title-place-asset", documentAssetRef.getName());
        AssetPlacement[] placementsArr = placements.toArray(new AssetPlacement[placements.size()]);
        data.setSelectPlacementDialog("asset-placement-dialog", "table-layout-editor-select-placement", title, null, placementsArr);
        data = pauseAction(data);
        if (data.isCanceled())
        {
            throw new UserCancelledException();
        }
        int selectedIndex = data.getSelectedOptionIndex();
        if (selectedIndex < 0)
            throw new UserCancelledException();
        return placementsArr[selectedIndex];
    }
}
