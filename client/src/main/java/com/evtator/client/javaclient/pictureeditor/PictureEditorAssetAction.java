/*
 * Runs the picture editor's side of asset checkout, local checkout, checkout abort and checkin,
 * with each command method acting on the step given by cmdState. Checkout validates the asset,
 * creates and records the local asset folder, then hands the asset to
 * PictureEditorAssetApplication, which opens the editor window. Checkin sends the window's edit
 * operations to the server through an RMI command and rebuilds the asset's master storage item
 * from the result, before the application closes or clears the window. New checkins and read-only
 * checkouts throw UnsupportedOperationException.
 */
package com.evtator.client.javaclient.pictureeditor;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.pictureeditor.Picture;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;

public class PictureEditorAssetAction extends DefaultAssetAction
{
   private static final String CMD = "client.common.pictureeditor";
   
   /**
    * Create a new instance
    *
    * @param appSession
    * @param assetApplication
    * @param assetRef
    * @param actionID
    * @param function
    */
   public PictureEditorAssetAction(ApplicationSession appSession, AssetApplication assetApplication, AssetRef assetRef, int actionID, HistoryLogFunction function)
   {
      super(appSession, assetApplication, assetRef, actionID, function);
   }
   
   /**
    * The cast holds for actions made by PictureEditorAssetApplication.createAssetAction, which
    * passes itself as the application.
    */
   public PictureEditorAssetApplication getPictureEditorAssetApplication()
   {
      return (PictureEditorAssetApplication)assetApplication;
   }

   @Override
   public void cmdCheckin(int cmdState) throws Exception
   {
      logger.fine("cmdCheckin " + assetRef + ", cmdState=" + getStateAsString(cmdState));

      Asset asset = assetRef.getAsset();
      PictureEditorAssetApplication pictureEditorAssetApplication = getPictureEditorAssetApplication();
      switch (cmdState)
      {
         case 3:
         {
            PictureEditorWindow window = pictureEditorAssetApplication.getPictureEditorWindow(assetRef);
            // Image operations run first; if they throw, the asset command and content version
            // stay unchanged and handleCheckin is not reached.
            performImageOps(asset, window);
            
            asset.setAssetManagerCmd("checkin");
            asset.setContentVersion(asset.getVersion(1));
            
            pictureEditorAssetApplication.handleCheckin(assetRef, asset.isKeepOpen());
            break;
         }
         case 6:
            // With keepOpen, the local folder is kept and its info file is rewritten; otherwise
            // the folder is deleted.
            if (asset.isKeepOpen())
               assetManager.writeLocalInfoFile(assetRef);
            else
               assetManager.removeLocalAssetFolder(asset);
            break;
      }
   }

   @Override
   public void cmdCheckinNew(int cmdState) throws Exception
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void cmdCheckout(int cmdState) throws Exception
   {
      logger.fine("cmdCheckout " + assetRef + ", cmdState=" + getStateAsString(cmdState));

      Asset asset = assetRef.getAsset();
      
      switch (cmdState)
      {
         case 0:
         {
            // Checkout is refused unless the asset has a preview storage and a master storage with
            // positive pixel width and height. For example, a master of 0 x 480 pixels fails, and
            // the message names the asset by its display name. createModel later relies on these
            // same items.
            boolean isValidAsset = true; 
            if (AssetPermissionManager.getPreviewStorage(asset) == null)
            {
               isValidAsset = false;
            }
            StorageItem masterStorage = asset.struct().getStorageItem("master");
            if (masterStorage == null || masterStorage.getWidthPx() <= 0 || masterStorage.getHeightPx() <= 0)
            {
               isValidAsset = false;
            }

            if (!isValidAsset)
            {
               throw new MessageException("pictureeditor-error-invalid-asset", new Object[] {asset.getDisplayName()});
            }
            
            break;
         }
         case 3:
            asset.setAssetManagerCmd("checkout");
            break;
         case 5:
         {
            assetManager.createNewLocalAssetFolder(asset);
            // Records that this action created the folder, so the later cleanup step removes it
            // only in that case.
            isLocalFolderUsed = true;
            // file may be locked by another process
            assetManager.checkWriteAccessToLocalInfoFile(assetRef);
            // The stored application ID is what cmdCheckoutLocal later compares against.
            assetRef.getAsset().setCheckedOutApplication(PictureEditorAssetApplication.APPLICATION_ID);
            break;
         }
         case 6:
            // The info file is written before the application opens the editor window.
            assetManager.writeLocalInfoFile(assetRef);
            getPictureEditorAssetApplication().handleCheckout(assetRef);
            break;
         case 7:
            if (isLocalFolderUsed)
               assetManager.removeLocalAssetFolder(asset);
            break;
      }
   }

   @Override
   public void cmdCheckoutAbort(int cmdState) throws Exception
   {
      logger.fine("cmdCheckoutAbort " + assetRef + ", cmdState=" + getStateAsString(cmdState));

      Asset asset = assetRef.getAsset();
      switch (cmdState)
      {
         case 3:
            asset.setAssetManagerCmd("checkout-abort");
            break;
         case 6:
            assetManager.removeLocalAssetFolder(asset);
            getPictureEditorAssetApplication().handleCheckoutAbort(assetRef);
            break;
      }
   }
   
   @Override
   public void cmdCheckoutLocal(int cmdState) throws Exception
   {
      logger.fine("cmdCheckoutLocal " + assetRef + ", cmdState=" + getStateAsString(cmdState));

      switch (cmdState)
      {
         case 3:
            // When offline, the local info file must be readable; otherwise a DetailedException
            // ends the command.
            if (!appSession.isOnline() && !assetManager.readLocalInfoFile(assetRef))
               throw new DetailedException("Can't read local info file of asset " + assetRef);
            // Only an asset checked out under this application's ID, as recorded during checkout,
            // may be reopened locally; otherwise a MessageException names the asset.
            if (!PictureEditorAssetApplication.APPLICATION_ID.equals(assetRef.getAsset().getCheckedOutApplication()))
               throw new MessageException("message-asset-checkedout-with-different-app", new Object[] { assetRef.getAsset().getDisplayName() });
            break;
         case 6:
            getPictureEditorAssetApplication().handleCheckoutLocal(assetRef);
            break;
      }
   }
   
   @Override
   public void cmdCheckoutReadonly(int cmdState) throws Exception
   {
      throw new UnsupportedOperationException();
   }
   
   /**
    * Performs any needed image operations on the master storage item
    * 
    * @param asset
    * @param window 
    * 
    * @throws Exception
    */
   private void performImageOps(Asset asset, PictureEditorWindow window) throws Exception
   {
      StorageItem masterStorage  = asset.struct().getStorageItem("master");
      
         RMIClientCommand rmiCommand = null;
         AXml dataXml = null;
         try 
         {
            // The command's data slot carries the master's file system name, relative path and
            // MIME type, plus the edit operations XML taken from the window.
            rmiCommand = appSession.createRmiCommand(CMD);
            AXml cmdXml = rmiCommand.getDataSlotXml("");
            cmdXml.put("param@inFsName", masterStorage.getFilesysName());
            cmdXml.put("param@inRelURL", masterStorage.getRelpath());
            cmdXml.put("param@mimeType", masterStorage.getMimetype());
            cmdXml.appendChild(window.getOps());
            
            rmiCommand.setDataSlotXml("", cmdXml);
            // Blocks the calling thread until the server returns.
            rmiCommand.executeSync();
            
            dataXml = rmiCommand.getDataSlotXml("");
            // A missing result aborts before any storage item is changed.
            if (dataXml == null)
               throw new NullPointerException();

            // The transient clone survives the removal of every storage item from the asset and
            // serves as the template for the new master.
            StorageItem masterStorageDuplicate = masterStorage.cloneAndMakeTransient(true);
            asset.getAll(StorageItem.class).removeAll();

            // reset the physical size of the master element
            masterStorage.getElement().setWidthMm(null);
            masterStorage.getElement().setHeightMm(null);

            // the new master storage gets the size and resolution of the edited picture
            Picture picture = window.getModel().getPicture();
            
            StorageItem newMasterStorage = asset.struct().createStorageItem(masterStorageDuplicate);
            
            newMasterStorage.setWidthPx(picture.getWidth());
            newMasterStorage.setHeightPx(picture.getHeight());
            // Dpi is rounded to an int; for example, 299.6 becomes 300.
            newMasterStorage.xml().put("@dpi", (int)Math.round(picture.getDpi()));
            
            String fsName = dataXml.get("result@outFsName");
            String relPath = dataXml.get("result@outRelPath");
            // The new master points at the output file named in the server's result XML.
            newMasterStorage.setTempFileSysAndPath(fsName, relPath);
         }
         finally
         {
            // Released in every case, including when the command or the storage update throws.
            if (rmiCommand != null)
               rmiCommand.release();
         }
   }
}
