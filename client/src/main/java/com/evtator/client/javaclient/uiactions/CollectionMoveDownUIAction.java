/*
 * Moves the selected members of a collection one step down in its order, leaving the reordering of
 * the target asset's members to CollectionAssetData. calculateEnabledState disables the action for
 * read-only collections and unusable selections, and whenever a selected member already holds the
 * highest position among the main asset's TARGET children.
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

public class CollectionMoveDownUIAction extends AssetUIAction
{

   public CollectionMoveDownUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml )
   {
      super(appSession, window,actionXml);
   }

   @Override
   public void uiActionPerformed(ActionEvent ae)
   {
      AssetRef[] selectedAssetRefs = getAssetSelection().getAssets();
      
      CollectionQueryService colWindow = getWindow().getService(CollectionQueryService.class);
      AssetRef targetAssetRef = colWindow.getTargetAssetRef();
      
      // The data object gets the collection's target asset and the full selection;
      // moveDownSelection does all the reordering.
      CollectionAssetData data = new CollectionAssetData(getWindow(), targetAssetRef,selectedAssetRefs);
      data.moveDownSelection();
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
      // The highest position starts at 1 and grows to the largest sorting attribute among the main
      // asset's TARGET children, reading 0 where the attribute is absent.
      int maxCollectionAssets = 1;
      DataObjectIterable<ChildAssetRel> childAssetElementRelIter = colWindow.getMainAssetRef().getAsset().struct().getChildAssetRelIter(AssetRelType.TARGET);
      for (ChildAssetRel childAssetElementRel : childAssetElementRelIter)
      {
         maxCollectionAssets = java.lang.Math.max(maxCollectionAssets, childAssetElementRel.xml().getAttrInt("sorting", 0));
      }
      
      // Only the first selected asset is checked for a TARGET relation; if it has none, the action
      // is disabled.
      AssetRef selectedAssetRef = getAssetSelection().getAssets()[0];
      
      int sorting;
      
      AssetRef assetRef = colWindow.getMainAssetRef();
      // Without a main asset the position check is skipped and the action stays enabled.
      if (assetRef != null)
      {
         ParentAssetRel parentRel = selectedAssetRef.getAsset().struct().getParentAssetRel(assetRef.getAsset(), AssetRelType.TARGET);
         if (parentRel == null)
         {
            return false;
         }
         
         sorting = parentRel.getSorting();
         int maxSelectedAssets = sorting;
         // Example: members at 0 to 3 give a highest position of 3; a selection at 1 and 3 reaches
         // 3 and disables the action, while 1 and 2 leaves it enabled.
         for (AssetRef selectedRef : getAssetSelection().getSelectedItems())
         {
            maxSelectedAssets = java.lang.Math.max(maxSelectedAssets, selectedRef.getAsset().struct().getParentAssetRel(assetRef.getAsset(), AssetRelType.TARGET).getSorting());
         }
         if (maxSelectedAssets >= maxCollectionAssets)
         {
            return false;
         }
      }
      return true;
   }
   
}
