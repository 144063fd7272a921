/*
 * Imports files dropped or pasted into a structure edit view as assets and places them at the
 * caret. canImport accepts only a file-list transfer at a collapsed selection. importData collects
 * the files and starts an ImportAction. That action's constructor sets up the importer and its
 * file tree, execute imports the files and reloads the resulting assets, and
 * doInEventDispatchThread inserts them one by one through AssetImportHandler with the two settings
 * held by this handler.
 */
package com.evtator.client.javaclient.incopyeditor;

import com.evtator.client.javaclient.contenteditor.assetplacements.AssetImportHandler;
import com.evtator.client.javaclient.importwindow.AssetImporter;
import com.evtator.client.javaclient.importwindow.FileTree;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.impl.datatransfer.AbstractImportHandler;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.importexport.ImportPreferences;
import com.evtator.client.support.transformation.TransformationDefs;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.dnd.FlavorUtil;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.io.FileBase;

import de.wim.outldd.OutlookDD;

import java.awt.datatransfer.Transferable;

import javax.swing.SwingUtilities;

/**
 * Process files resulting from a data transfer operation by importing them as assets and inserting them in
 * a structure edit view
 */
public class FileImportHandler extends AbstractImportHandler
{
   /** if asset group is null use this asset for determining the asset group */
   private final AssetRef destinationAssetRef;
   /** optional asset transformation parameters */
   private final TransformationDefs transformationDefs;


   /**
    * Both values are stored only to be handed to the AssetImportHandler that ImportAction builds
    * when it inserts the imported assets.
    */
   public FileImportHandler( AssetRef destinationAssetRef, TransformationDefs transformationDefs ) {
      this.destinationAssetRef = destinationAssetRef;
      this.transformationDefs = transformationDefs;
   }


   /**
    * Returns true only when nothing is selected and the transfer carries a file list; a drop over
    * a range such as 5..9 is refused, while 7..7 is accepted if files are present.
    */
   public boolean canImport( Transferable transferable, StructureEditPane editPane, int selStart, int selEnd )
   {
      if ( selEnd != selStart ) // it has to be a caret position
         return false;
      return FlavorUtil.hasFileListDataFlavor(transferable);
   }


   /**
    * The window owning the edit pane becomes the parent of the action, its dialogs and its
    * progress display.
    */
   public void importData( Transferable t, StructureEditPane editPane ) throws Exception
   {
      AppWindow appWindow = WindowRegistry.resolveAppWindow(SwingUtilities.getWindowAncestor(editPane));
      // The second argument is true only on Windows when Outlook drag data is available, so that
      // this kind of transfer is also turned into files.
      FileBase[] transferFiles =
         FlavorUtil.getTransferFiles(t, (AppEnvironment.isWindows() && OutlookDD.isDataAvail()));
      // The import runs asynchronously, so importData returns before any asset has been inserted.
      new ImportAction(transferFiles, editPane, appWindow).start();
   }


   /**
    * Carries one import through its stages: set up in the constructor, import and reload in
    * execute, insertion into the edit pane in doInEventDispatchThread.
    */
   private class ImportAction extends AsyncUIAction
   {
      private final AssetImporter importer;
      private final StructureEditPane editPane;
      /**
       * First holds the refs the importer plans to create, then is replaced in execute by the
       * reloaded assets, which are the ones inserted.
       */
      private AssetRef[] assets;


      public ImportAction( FileBase[] transferFiles, StructureEditPane editPane, AppWindow appWindow ) {
         super(appWindow, ApplicationSession.getSession().getLocalizedString("action-checkinnew-description"));

         this.editPane = editPane;

         // The preferences and file tree are built before the importer because
         // AssetImporter.getInstance takes both.
         ImportPreferences importParam = new ImportPreferences(appSession, true);

         boolean namesWithoutExtension = AssetManager.isCreateNewAssetsWithoutFileExtension(appSession);
         
         FileTree fileTree = new FileTree(
            appSession, null, FileTree.HIDDEN_FILE_FILTER, namesWithoutExtension);
         
         // The file tree is filled here with the transferred files, skipping those caught by the
         // hidden-file filter, and the importer imports the file tree.
         fileTree.addFiles(transferFiles, false);

         importer = AssetImporter.getInstance(appSession, appWindow, importParam, fileTree);

         // Without this, the assets would go to the import group instead of the master asset's
         // group, as the comment says.
         importer.setDontUseImportGroup(true); // use the asset group of the master asset
         importer.setShowDialog(true);
         Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(
            appWindow, appSession.getLocalizedString("action-checkinnew-description"), false);
         importer.setProgressListener(progressDialog);
         importer.setCanKeepOpen(true);

         // Fetched before importing, because execute uses these refs' ids to reload the assets
         // after the import.
         assets = importer.getAssetRefsForImport();
      }


      @Override
      protected void execute() throws Throwable
      {
         // The import has to finish first so the reload below finds the new assets on the server.
         importer.importFileTree(this, false, null);

         // reload the imported assets from the server
         AssetCacheKey[] keys = new AssetCacheKey[assets.length];
         
         // One cache key per planned asset, built from its id and the fixed values 0 and 0; with
         // no planned assets the arrays stay empty and nothing is loaded.
         for (int i = 0; i < assets.length; i++)
            keys[i] = new AssetCacheKey(assets[i].getId(), 0, 0);
         
         // The reloaded refs replace the planned ones so the insertion step works on server state.
         assets = LoadAssetsAction.loadAssets(this, keys);
      }


      @Override
      protected void doInEventDispatchThread()
      {
         // One handler serves all assets so each uses the same destination asset and
         // transformation parameters.
         AssetImportHandler aih = new AssetImportHandler(destinationAssetRef, transformationDefs);

         // The third argument is true only for the last asset; with three assets the flags are
         // false, false, true. With no assets nothing is inserted.
         for (int i = 0; i < assets.length; i++)
            aih.importAsset(assets[i], editPane, (i == assets.length - 1));
      }
   }
}
