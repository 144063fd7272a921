package com.evtator.client.support.layouteditor;

import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layouteditor.actions.TransformPicturePlacementAction;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Pagearea;

import java.util.Collection;

/**
 * Layout editor controller functions.
 */
public interface LayoutEditorControllerInterf
{
    /**
     * Detach given placements from the document.
     * @param boxes the selected boxes
     * @param placementsOnly delete only the placement, not the referenced assets
     */
    public void detachPlacements(Collection<Box> boxes, boolean placementsOnly);

    /**
     * Detach given assets from the document.
     * @param assetRefs the asset refs to detach
     */
    public void detachAssets(Collection<AssetRef> assetRefs);

    /**
     * Detach the given collection from the document.
     * @param boxes the selected boxes
     * @param removeChildAssets remove also the collection's child assets from the document
     */
    public void detachCollection(Collection<Box> boxes, boolean removeChildAssets);

    /**
     * Commit all changes in the layout.
     */
    public void commitChanges();

    /**
     * Discard all changes in the layout.
     */
    public void discardChanges();

    /**
     * Create a PDF of the document.
     * @exception java.lang.Exception in case of problems
     */
    public void createPDF() throws Exception;

    /**
     * Change the template of the document.
     */
    public void changeTemplate();

    /**
     * Change the template of the given page area.
     * @param pageArea the selected page area
     */
    public void changePageareaTemplate(Pagearea pageArea);

    /**
     * Synchronize box placement with last version of the assets in the corpus.
     * @param boxes the boxes to update
     * @param regeneratePreviews regenerate the preview to match the asset content
     * @param recursive update and refresh all Boxes and their linked layouts
     */
    public void updateContent(Collection<Box> boxes, boolean regeneratePreviews, boolean recursive);

    /**
     * Synchronize the whole document placements with last versions of the assets in the corpus.
     * @param regeneratePreviews regenerate the preview to match the asset content
     * @param recursive update and refresh all Boxes and their linked layouts
     */
    public void updateContentOfDocument(boolean regeneratePreviews, boolean recursive);

    /**
     * Transform the picture placement (flip, rotate, ...).
     * @param box the box to transform
     * @param boxTransformation the type of transformation
     */
    public void transformPicturePlacement(Box box, TransformPicturePlacementAction.Transformation boxTransformation);

    /**
     * Edit the text of the selected text frame.
     * @param box the selected box
     */
    public void editText(Box box);

    /**
     * Search matching assets for the selected box
     * @param box the selected box
     */
    public void searchMatchingAssets(Box box);

    /**
     * Select the placeable assets for the selected box
     * @param box the selected box
     */
    public void selectPlaceableAssetForBox(Box box);

    /**
     * Detach given page areas from the document.
     * @param pageAreas the page areas to detach
     */
    public void detachPageareas(Collection<Pagearea> pageAreas);

    /**
     * Change formats (asset sub type) of the selected document assets
     */
    public void changeAssetFormat();

    /**
     * Set the group name of the pagearea.
     * @param pageareaId the pagearea id
     * @param name the name or null
     */
    public void changeGroupName(int pageareaId, String name);

    /**
     * Update Pagearea and other geometry.
     */
    public void updateGeometry();

    /**
     * Revert the manual placements of the selected boxes to the content of the referenced assets.
     */
    public void revertManualPlacements(Collection<Box> boxes);

    /**
     * Create user relations for the given assets.
     * @param assetRefs the asset refs to create user relations for
     */
    public void createUserRelations(Collection<AssetRef> assetRefs);

    /**
     * Execute a SCRIPT asset for the specified boxes.
     */
    public void executeScript(long structId, Collection<Box> boxes, Handler<String> errorHandler);

    /**
     * Run a rendering test.
     */
    public void renderTest();
}
