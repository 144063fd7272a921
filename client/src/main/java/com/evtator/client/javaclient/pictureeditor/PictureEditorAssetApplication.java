/*
 * Registers the picture editor as an asset application under the ID pictureeditor and coordinates
 * its editor windows with checkout and checkin. createAssetAction supplies
 * PictureEditorAssetAction, whose command steps call the handle methods here. Those methods look
 * up the open PictureEditorWindow for the asset and, when none is open, build a PictureEditorModel
 * from the asset's preview image and master size. They then create, show, close or clear windows
 * on the Swing event thread, and abort and checkin wait for that UI work to finish before
 * returning.
 */
package com.evtator.client.javaclient.pictureeditor;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.pictureeditor.Picture;
import com.evtator.client.support.pictureeditor.PictureEditorModel;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.Check;

import java.awt.Image;

import javax.swing.SwingUtilities;

/**
 * The asset application to edit pictures
 * 
 */
public class PictureEditorAssetApplication extends DefaultAssetApplication
{
   public static final String APPLICATION_ID = "pictureeditor";

   public static PictureEditorAssetApplication getInstance()
   {
      // Looks the instance up in AssetApplicationManager by APPLICATION_ID; the cast assumes that
      // ID is registered to this class.
      return (PictureEditorAssetApplication) AssetApplicationManager.getInstance().getAssetApplication(APPLICATION_ID);
   }

   @Override
   public String getID()
   {
      return APPLICATION_ID;
   }

   @Override
   public boolean hasPermission(AssetRef assetRef)
   {
      return AssetPermissionManager.hasAssetPermission("app_pictureeditor_all", assetRef);
   }

   @Override
   public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID, HistoryLogFunction function)
   {
      return new PictureEditorAssetAction(appSession, this, assetRef, actionID, function);
   }

   public boolean needStorageAtCheckout()
   {
      return false;
   }

   public PictureEditorWindow getPictureEditorWindow(AssetRef assetRef)
   {
      // Linear scan of the registered editor windows, matching by asset ID; returns null when none
      // is open for the asset.
      for (PictureEditorWindow window : WindowRegistry.getWindows(PictureEditorWindow.class))
      {
         if (assetRef.isEqualID(window.getAssetRef()))
            return window;
      }
      return null;
   }

   /**
    * Handles a checkout 
    * 
    * @param assetRef
    */
   public void handleCheckout(AssetRef assetRef)
   {
      PictureEditorWindow window = getPictureEditorWindow(assetRef);
      
      final PictureEditorModel finalModel;
      
      PictureEditorModel model = null;
      // The model is built before scheduling, and only when no window is open, so its synchronous
      // image load stays out of the Runnable that runs on the event thread.
      if (window == null)
         model = createModel(assetRef);
      finalModel = model;
      
      SwingUtilities.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            // The window is looked up again on the event thread, and an open window is shown
            // rather than replaced.
            PictureEditorWindow window = getPictureEditorWindow(assetRef);
            if (window == null)
               PictureEditorWindow.create(finalModel);
            else
               window.showWindow();
         }
      });
   }

   
   private PictureEditorModel createModel(AssetRef assetRef)
   {
      // load the image from the preview storage
      StorageItem previewImageStorage = AssetPermissionManager.getPreviewStorage(assetRef.getAsset());
      // Each required piece is guarded by Check.notNull; the first checkout step has already
      // checked the preview and master storage.
      Check.notNull(previewImageStorage, "No preview image");
      FileCache2 fileCache = AbstractUIApplication.getUIInstance().getFileCache2();
      // Blocking cache lookup for the preview image.
      FileCacheResult fcResult = fileCache.getSync(FileCacheResource.createWithStorageItem(previewImageStorage), true, null);
      
      Image previewImage = fcResult.image;
      Check.notNull(previewImage, "No preview image");
      
      StorageItem masterStorage = assetRef.getAsset().struct().getStorageItem("master");
      Check.notNull(masterStorage, "No master storage");
      
      int width = masterStorage.getWidthPx();
      int height = masterStorage.getHeightPx();
      int dpi = masterStorage.getDpi();
      // A missing dpi falls back to 72. For example, a master of 4000 x 3000 px with dpi 0 gives
      // Picture(preview, 4000, 3000, 72), so the model holds the preview image but the master's
      // pixel size.
      if (dpi <= 0)
         dpi = 72;
      
      Picture picture = new Picture(previewImage, width, height, dpi);
      return new PictureEditorModel(assetRef, picture);
   }
   
   /**
    * Handles a local checkout 
    * 
    * @param assetRef
    */
   public void handleCheckoutLocal(AssetRef assetRef)
   {
      PictureEditorWindow window = getPictureEditorWindow(assetRef);

      final PictureEditorModel finalModel;
      
      PictureEditorModel model = null;
      if (window == null)
         model = createModel(assetRef);
      finalModel = model;
      
      SwingUtilities.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            // Uses the window found before scheduling, not a fresh lookup.
            if (window == null)
            {
               // When offline, no new editor is opened; an error dialog is shown instead.
               if (!appSession.isOnline())
               {
                  String title = appSession.getLocalizedString("error");
                  String msg = appSession.getLocalizedString("pictureeditor-error-offline");
                  DialogFactory.showErrorDialog(title, msg, null);
                  return;
               }
   
               PictureEditorWindow.create(finalModel);
            }
            else
               window.showWindow();
         }
      });
   }

   /**
    * Handles a checkout abort
    * 
    * @param assetRef
    */
   public void handleCheckoutAbort(final AssetRef assetRef)
   {
      // invokeAndWait blocks the caller until any open window for the asset has been force-closed
      // on the UI thread.
      UIUtilities.invokeAndWait(new Runnable()
      {
         @Override
         public void run()
         {
            PictureEditorWindow window = getPictureEditorWindow(assetRef);
            if (window != null)
            {
               AppWindowBase.CloseParameters closeParameters = new AppWindowBase.CloseParameters();
               closeParameters.force = true;
               window.close(closeParameters);
            }
         }
      });
   }

   /**
    * Handles a checkin 
    * 
    * @param assetRef
    * @param keepOpen
    */
   public void handleCheckin(final AssetRef assetRef, final boolean keepOpen)
   {
      // Waits, so cmdCheckin continues only after the window has been closed or cleared.
      UIUtilities.invokeAndWait(new Runnable()
      {
         @Override
         public void run()
         {
            PictureEditorWindow window = getPictureEditorWindow(assetRef);
            if (window != null)
            {
               // Without keepOpen the window is force-closed; in both cases the model is cleared
               // afterwards.
               if (!keepOpen)
               {
                  AppWindowBase.CloseParameters closeParameters = new AppWindowBase.CloseParameters();
                  closeParameters.force = true;
                  window.close(closeParameters);
               }
               window.getModel().clear();
            }
         }
      });
   }
}
