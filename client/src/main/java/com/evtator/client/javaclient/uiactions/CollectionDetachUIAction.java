/*
 * Detaches the selected assets from the collection shown in the window and renumbers the remaining
 * members so their positions have no gap. uiActionPerformed loads the collection's TARGET
 * children, edits temporary copies of the affected assets, and queues one asset action per edited
 * copy in a single AssetTransaction, which then runs with a progress dialog. getTempAssetRef and
 * addTempAssetRef share one set of copies, so each asset is queued at most once and later edits
 * land on the same copy. calculateEnabledState allows the action only for a writable collection
 * and a usable, unlocked selection.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.collection.CollectionQueryService;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.DefaultActionStateListener;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class CollectionDetachUIAction extends AssetUIAction
{

   public CollectionDetachUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
   {
      super(appSession,window, actionXml);
   }

   @Override
   public void uiActionPerformed(ActionEvent ae)
   {
      AssetRef[] assets = getAssetSelection().getAssets();
      
      CollectionQueryService colWindow = window.getService(CollectionQueryService.class);
      AssetRef parentAssetRef = colWindow.getTargetAssetRef();
      
      Set<AssetRef> tempAssetRefs = new HashSet<AssetRef>();
      AssetRef tempAssetRef = null;
      
      AssetTransaction assetTransaction = new AssetTransaction(appSession);
      
      int deletedIndex = -1;

      // Collects cache keys for each child that is linked to this collection by a TARGET relation
      // whose parent id matches the target; the other two key fields are passed as 0.
      List<AssetCacheKey> keyList = new LinkedList<AssetCacheKey>();
      for(ChildAssetRel assetRel : parentAssetRef.getAsset().struct().getChildAssetRelIter())
      {
         if(assetRel.getType() == AssetRelType.TARGET && assetRel.getParentAsset() == parentAssetRef.getId())
         {
            keyList.add(new AssetCacheKey(assetRel.getChildAsset(), 0, 0));
         }
      }
      // The children are loaded before any relation is deleted, so their positions are read as
      // they stood before this detach.
      AssetRef[] childAssetRefs = loadAssetRefs(keyList.toArray(new AssetCacheKey[keyList.size()]));
      
      int sorting = -1;
      
      for(AssetRef assetRef : assets)
      {
         // Reuses the existing copy if this asset was already touched, for example shifted for an
         // earlier selected asset, so both edits end up in one copy.
         tempAssetRef = getTempAssetRef(tempAssetRefs, assetRef);
         ParentAssetRel parentRel = tempAssetRef.getAsset().struct().getParentAssetRel(parentAssetRef.getAsset(), AssetRelType.TARGET);
         // A selected asset with no TARGET relation to this collection is not deleted, and
         // no members are shifted for it.
         if (parentRel == null) continue;
         if (parentRel != null)
         {
            // Remembers the detached member's position; only members after it are shifted.
            deletedIndex = parentRel.getSorting();
            parentRel.delete();
            addTempAssetRef(assetTransaction, tempAssetRefs, tempAssetRef);
         }
         
         // shift the following children up to close the gap
         for (AssetRef childRef : childAssetRefs)
         {
            // Example: with members at positions 0 to 4, detaching position 2 moves the members at
            // 3 and 4 to 2 and 3. The test reads the loaded child's position, while the decrement
            // is applied to the shared copy, so with several detached assets the decrements add up
            // on the copy.
            if (childRef != null && childRef.getAsset().struct().getParentAssetRel(parentAssetRef.getAsset(), AssetRelType.TARGET).getSorting() > deletedIndex)
            {
               tempAssetRef = getTempAssetRef(tempAssetRefs, childRef); 
               ParentAssetRel pRel = tempAssetRef.getAsset().struct().getParentAssetRel(parentAssetRef.getAsset(), AssetRelType.TARGET);
               if (pRel == null) continue;
               
               sorting = pRel.getSorting()-1;
               tempAssetRef.getAsset().struct().getParentAssetRel(parentAssetRef.getAsset(), AssetRelType.TARGET).setSorting(sorting);
               // Queues the copy only the first time it is edited; further edits to the same copy
               // need no new action.
               addTempAssetRef(assetTransaction, tempAssetRefs, tempAssetRef);
            }
         }
      }
      
      // Until here only the copies were changed; the changes take effect when the transaction
      // executes, and the listener reports its outcome to the window and the logger.
      Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, assetTransaction.getDescription(), assetTransaction, false);
      ActionManager.execute(assetTransaction, progressDialog, new DefaultActionStateListener(window, logger));
   }

   /**
    * Matches by isEqual rather than set membership because the set holds copies, not the refs
    * passed in; a newly created copy is not added here and joins the set only through
    * addTempAssetRef.
    */
   private AssetRef getTempAssetRef(Set<AssetRef> tempAssetRefs, AssetRef assetRef)
   {
      for (AssetRef tempAssetRef : tempAssetRefs)
      {
         if (tempAssetRef.isEqual(assetRef))
         {
            return tempAssetRef;
         }
      }
      
      return assetRef.createTempAssetRef();
   }
   
   /**
    * Creates the action through the asset application responsible for the copy, then records the
    * copy so it is never queued twice.
    */
   private void addTempAssetRef(AssetTransaction assetTransaction, Set<AssetRef> tempAssetRefs, AssetRef tempAssetRef)
   {
      if (!tempAssetRefs.contains(tempAssetRef))
      {
         AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(tempAssetRef);
         AssetAction assetAction = assetApplication.createAssetAction(appSession, tempAssetRef, 11);
         assetTransaction.add(assetAction);
         tempAssetRefs.add(tempAssetRef);
      }
   }

   /**
    * Starts the load action and reads its result straight afterwards; on any failure it logs at
    * SEVERE and returns null.
    */
   private AssetRef[] loadAssetRefs(AssetCacheKey keyArray[])
   {
      LoadAssetsAction action = new LoadAssetsAction(appSession, keyArray);
      AssetRef resultAssetRefs[] = null;
      try
      {
         action.startExecution();
         resultAssetRefs = action.getResultAssetRefs();
      }
      catch(Throwable t)
      {
         logger.log(Level.SEVERE, "Could not load calendar asset", t); //$NON-NLS-1$
      }
      
      return resultAssetRefs;
   }
   
   @Override
   public boolean calculateEnabledState()
   {
      // Disabled when the window has no collection service or the collection is read-only, and
      // when the selection is disabled, offline or empty, or the action is locked.
      CollectionQueryService colWindow = window.getService(CollectionQueryService.class);
      if(colWindow == null || colWindow.isCollectionReadOnly())
      {
         return false;
      }
      if(!getAssetSelection().isEnabled() || !getAssetSelection().isOnline() || getAssetSelection().isEmpty() || isLocked() || getAssetSelection()==null ||  getAssetSelection().size()==0 )
      {
         return false;
      }
      return true;
   }

}
