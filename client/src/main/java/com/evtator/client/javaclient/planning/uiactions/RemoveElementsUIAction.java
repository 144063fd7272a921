/*
 * Removes the asset elements of the selected planning tiles. calculateEnabledState allows this
 * only for an online session, a writable target planning with element permission, no running
 * update, element changes allowed for the selection, a non-empty selection and no delete lock.
 * planningUIActionPerformed checks the delete lock again and shows an error instead of removing.
 * It then asks for confirmation unless the run is forced, collects the tiles' elements, clears the
 * selection and hands the elements to the model's removeAssetElements together with the caller's
 * state listener.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningException;
import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.support.xml.AXml;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class RemoveElementsUIAction extends PlanningUIAction
{

    public RemoveElementsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    
    @Override
    public boolean calculateEnabledState()
    {
        PlanningModel planningModel = planningModelRef.getService();

        // The action is enabled only for a non-empty selection with element changes allowed and no
        // delete lock.
        return appSession.isOnline() && planningModel != null && !planningModel.isReadOnlyPlanning()
                && planningModel.hasPermissionPlanningElement() && planningModel.isTargetPlanning()
                && !planningModel.isUpdateInProgess() && planningModel.isTargetElementChangeAllowed(tileSelection.getTiles())
                && tileSelection.size() > 0 && !PlanningUtil.isDeleteLocked(tileSelection.getTiles());
    }

    @Override
    public void planningUIActionPerformed(ActionEvent e, ActionStateListener actionStateListener) throws PlanningException
    {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
        
        PlanningModel planningModel = planningModelRef.getService();
        if (planningModel == null)
            return;
        
        // This window is the parent of both the error dialog and the confirmation dialog below; it
        // is taken from the planning component's controller.
        Window windowComponent = planningModel.getPlanningComponent().getController().getAppWindow().getWindowComponent();
             
        
        // test if delete-lock is set
        if (PlanningUtil.isDeleteLocked(tileSelection.getTiles()))
        {
            // The error text is built from the first selected tile only, passing its asset name,
            // asset id, element index and element type as message arguments.
            Asset asset = tileSelection.getTiles()[0].getAsset();
            AssetElement element = tileSelection.getTiles()[0].getElement();                                    
            String title = appSession.getLocalizedString("error");
            DialogFactory.showErrorDialog(title, appSession.getLocalizedString("planning-remove-elements-error", new Object[]{asset.getName(), asset.getId(), element.getIdx(), element.getType()}), windowComponent);
            return;
        }
        

        // A forced run skips the confirmation. Otherwise the wording depends on whether any
        // selected tile has placed subtiles.
        if (!isForce())
        {
            String title = appSession.getLocalizedString("confirm");

            String msg;
            // Any single tile with subtiles is enough to switch to the second message.
            if (havePlacedElements(tileSelection.getTiles()))
                msg = appSession.getLocalizedString("planning-remove-elements2");
            else
                msg = appSession.getLocalizedString("planning-remove-elements");

            if (!DialogFactory.showConfirmDialog(title, msg, windowComponent))
                return;
        }

        Tile[] tiles = tileSelection.getTiles();

        // get List of elements
        List<AssetElement> elementList = new ArrayList<AssetElement>();
        for (int ii = 0; ii < tiles.length; ii++)
        {
            if (tiles[ii].getElement() != null)
                elementList.add(tiles[ii].getElement());
        }
        // Tiles without an element are ignored; if none have one, nothing is removed.
        if (elementList.size() == 0)
            return;

        // clear selection
        planningModel.getPlanningComponent().clearSelection();

        // The element list was filled before the selection was cleared, so the removal no longer
        // depends on the tile selection.
        planningModel.removeAssetElements(elementList.toArray(new AssetElement[elementList.size()]), actionStateListener);
    }

    /**
     * A tile counts as placed when it has at least one subtile.
     */
    private boolean havePlacedElements(Tile[] tiles)
    {
        // The loop stops at the first tile with subtiles; a null subtile array counts the same as
        // an empty one.
        for (Tile tile : tiles)
        {
            Tile[] subtiles = tile.getSubTiles();
            if (subtiles != null && subtiles.length > 0)
                return true;
        }
        return false;
    }
}
