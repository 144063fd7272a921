/*
 * Moves the selected members of a collection one step up in its order, leaving the reordering of
 * the target asset's members to CollectionAssetData. calculateEnabledState disables the action for
 * read-only collections and unusable selections, and enables it only when some positioned member
 * of the main asset sits before the topmost selected member.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.collection.CollectionAssetData;
import com.evtator.client.javaclient.collection.CollectionQueryService;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class CollectionMoveUpUIAction extends AssetUIAction
{
   
   public CollectionMoveUpUIAction( ApplicationSession appSession, AppWindow window, AXml actionXml)
   {
      super(appSession, window, actionXml);
   }

   @Override
   public void uiActionPerformed(ActionEvent ae)
   {
      AssetRef[] selectedAssetRefs = getAssetSelection().getAssets();
      
      CollectionQueryService colWindow = getWindow().getService(CollectionQueryService.class);
      AssetRef targetAssetRef = colWindow.getTargetAssetRef();
      
      // The data object gets the collection's target asset and the full selection; moveUpSelection
      // does all the reordering.
      CollectionAssetData data = new CollectionAssetData(getWindow(), targetAssetRef,selectedAssetRefs);
      data.moveUpSelection();
      
   }

   /**
    * Returns <code>true</code>, if selection is enabled,
    * <br>online,
    * <br>selection is not empty
    * <br>selection is not locked
    * <br>selection has at least one element
    * <br>collection is not read-only
    */
   @Override
   public boolean calculateEnabledState()
   {
      CollectionQueryService colWindow = getWindow().getService(CollectionQueryService.class);
      if(colWindow == null || colWindow.isCollectionReadOnly())
      {
         return false;
      }
      if(!getAssetSelection().isEnabled() || !getAssetSelection().isOnline() || getAssetSelection().isEmpty() || isLocked() || getAssetSelection()==null ||  getAssetSelection().size()==0 )
      {
         return false;
      }
      
      // Find the minimum sorting of the selected element, we can disable the item if this value is 0
      
      AssetRef assetRef = colWindow.getMainAssetRef();
      // Without a main asset the position check is skipped and the action stays enabled.
      if (assetRef != null)
      {
         AssetRef selectedAssetRef = getAssetSelection().getAssets()[0];
         ParentAssetRel parentRel = selectedAssetRef.getAsset().struct().getParentAssetRel(assetRef.getAsset(), AssetRelType.TARGET);
         // A first selected member with no TARGET relation, or already at position 0, cannot move
         // up.
         if (parentRel == null || parentRel.getSorting() < 1)
         {
            return false;
         }
         int minSelectedSorting = parentRel.getSorting();
         // Any selected member at position -1 disables the action at once.
         for (AssetRef selectedRef : getAssetSelection().getSelectedItems())
         {
            int currSorting = selectedRef.getAsset().struct().getParentAssetRel(assetRef.getAsset(), AssetRelType.TARGET).getSorting();
            if (currSorting != -1)
            {
               minSelectedSorting = Math.min(minSelectedSorting, currSorting);
            }
            else
            {
               return false;
            }
         }
         
         // Example: members at 0 to 3 and a selection at 2 and 3 give a minimum of 2, and the
         // member at 0 enables the action; a selection that includes position 0 finds no member
         // before it and stays disabled.
         DataObjectIterable<ChildAssetRel> childAssetElementRelIter = colWindow.getMainAssetRef().getAsset().struct().getChildAssetRelIter(AssetRelType.TARGET);
         for (ChildAssetRel childAssetElementRel : childAssetElementRelIter)
         {
            int currSorting = childAssetElementRel.getSorting();
            if (currSorting != -1 && currSorting < minSelectedSorting)
            {
               return true;
            }
         }
         return false;
      }
      return true;
   }
   
}
