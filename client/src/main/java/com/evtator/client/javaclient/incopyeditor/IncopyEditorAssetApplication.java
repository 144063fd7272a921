/*
 * Runs the rich-text (InCopy) editor as the asset application registered under "incopyeditor": it
 * creates the asset actions and opens, finds, checks in and closes the editor windows tied to
 * assets. Window lookup goes through WindowRegistry and, in getIncopyEditorWindow, must happen on
 * the event dispatch thread. Most handlers hop there with invokeAndWait/invokeAndWaitEx and block,
 * while handleCheckinRollback queues its work with invokeLater. Content moves between the server
 * and a content.xml file located by getContentFile. It is written there at checkout and, at
 * checkin, read back from the open window and stored. Two user preferences under "content-editor"
 * control content validation and the overset check on checkin.
 */
package com.evtator.client.javaclient.incopyeditor;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.javaclient.incopyeditor.preview.PreviewPanel;
import com.evtator.client.javaclient.util.ActionControllerUI;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionController;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionOwner;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ItemInfo;
import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AbstractAssetAction;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.incopyeditor.IncopyEditorAssetAction;
import com.evtator.client.support.incopyeditor.IncopyEditorModel;
import com.evtator.client.support.misc.CXmlContentConversion;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.io.FileBase;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectUtil;
import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * This class manages the asset actions and related states and resources and manages the rich text content browser for checkout, checkin and checkin new.
 */
public class IncopyEditorAssetApplication extends DefaultAssetApplication implements IncopyEditorAssetAction.IncopyEditorController
{
   private static final Logger logger = Logger.getLogger(IncopyEditorAssetApplication.class.getName());


   /**
    * Get the singleton IncopyEditorAssetApplication instance
    * 
    * @return The singleton AssetApplication instance
    */
   public static IncopyEditorAssetApplication getInstance() {

      // Looks the instance up by the same key getID returns, so the cast depends on this class
      // being the one registered under that key.
      IncopyEditorAssetApplication incopyEditorAssetApplication = (IncopyEditorAssetApplication) AssetApplicationManager.getInstance()
            .getAssetApplication("incopyeditor");
      return incopyEditorAssetApplication;
   }


   /**
    * Determine if the user has permission to checkout, preview or checkin the asset using the rich text editor.
    * 
    * @param assetRef The reference to the asset to check.
    * @return true if the user has permission to checkout, preview or checkin
    */
   @Override
   public boolean hasPermission( AssetRef assetRef ) {

      // Either the full or the read-only editor permission is enough.
      boolean hasPermission = AssetPermissionManager.hasAssetPermission("app_incopyeditor_all", assetRef)
            || AssetPermissionManager.hasAssetPermission("app_incopyeditor_readonly", assetRef);
      return hasPermission;
   }


   /**
    * Create an asset action for checkout, preview or checkin of the asset
    * 
    * @param appSession Current application session context
    * @param assetRef The asset to be handled
    * @param actionID The checkout, preview or checkin action identifier
    * @param function The history log function of the action
    * @return Returns the asset action created
    */
   @Override
   public AssetAction createAssetAction( ApplicationSession appSession, AssetRef assetRef, int actionID, HistoryLogFunction function ) {

      // The default action is wrapped as the delegate of the editor-specific action.
      AssetAction delegate = new DefaultAssetAction(appSession, this, assetRef, actionID, function);

      return new IncopyEditorAssetAction(appSession, this, assetRef, actionID, function, delegate);
   }


   /**
    * Get the identifier for this AssetApplication used to find the correct AssetApplication instance
    * 
    * @return The application identifier
    */
   @Override
   public String getID() {

      return "incopyeditor";
   }


   /**
    * Return true if this application needs an asset in storage state at checkout.
    */
   public boolean needStorageAtCheckout() {

      // Always true, so checkout for this application always asks for an asset in storage state.
      return true;
   }


   public IncopyEditorWindow getIncopyEditorWindow( AssetRef assetRef ) {

      // Matches by asset id only, ignoring the version.
      return getIncopyEditorWindow(assetRef, false);
   }


   private IncopyEditorWindow getIncopyEditorWindow( AssetRef assetRef, boolean careAboutAssetVersion ) {

      // Fails when called off the event dispatch thread, so every caller runs it inside an
      // invokeAndWait/invokeLater block.
      CSSwingUtilities.checkOnEDTEx();

      // Returns the first registered editor window whose model matches; windows without a model
      // are skipped, and null means no match.
      for (IncopyEditorWindow w: WindowRegistry.getWindows(IncopyEditorWindow.class)) {

         if (careAboutAssetVersion) {
            // isEqual is the stricter comparison chosen when the asset version matters; the else
            // branch uses isEqualID.
            if (w.getModel() != null && assetRef.isEqual(w.getModel().getAssetRef()))
               return w;
         } else {
            if (w.getModel() != null && assetRef.isEqualID(w.getModel().getAssetRef()))
               return w;
         }
      }

      return null;
   }


   private IncopyEditorWindow createIncopyEditorWindow(
      IncopyEditorModel model, boolean readOnly, IncopyEditorOwner owner, String windowKeyOpt) {

      return IncopyEditorWindow.create(model, readOnly, owner, windowKeyOpt);
   }


   private IncopyEditorOwner getOwner() {

      // The owner comes from the action running on the current thread; with no action, or an owner
      // of another kind, null is returned.
      Action action = Action.getCurrentThreadAction();
      if (action != null) {

         ActionOwner owner = action.getOwner();

         if (owner instanceof IncopyEditorOwner)
            return (IncopyEditorOwner) owner;

         // A window owner can supply an editor owner as a service; this may still be null.
         if (owner instanceof AbstractWindow)
            return ((AbstractWindow) owner).getService(IncopyEditorOwner.class);
      }

      return null;
   }


   public void handleCheckoutStructureAsset( AssetRef templateAssetRef, AssetRef assetRef, boolean readOnly ) throws Exception {
      // not supported
      throw new UnsupportedOperationException();
   }


   public void handleCheckoutStructureAssetTemplate( AssetRef assetRef, boolean readOnly ) throws Exception {
      // not supported
      throw new UnsupportedOperationException();
   }


   /**
    * Opens the rich-text editor for an already prepared content file, or brings an existing window
    * for the same asset version to the front.
    */
   public void handleCheckoutRichTextAsset( final AssetRef assetRef, final boolean readOnly, final FileBase contentFile ) throws Exception {

      try {
         {
            // set activate application at end of action
            Action action = Action.getCurrentThreadAction();
            // Applied only when this runs inside an action.
            if (action != null)
               action.setActivateApplicationAtEnd(true);
         }

         final IncopyEditorOwner owner = getOwner();

         // A window opened for an owner gets the "no-preview" window key; otherwise no key is
         // passed.
         final String windowKeyOpt =
            (owner != null) ? "incopy-editor-window-no-preview" : null;

         // Window lookup and creation run on the event dispatch thread, and this call waits for
         // them and passes their exceptions back here.
         UIUtilities.invokeAndWaitEx(new UIUtilities.RunnableEx() {

            @Override
            public void run() throws Exception {

               // The version-aware match means a window showing another version of the asset does
               // not count, and a new window is opened.
               IncopyEditorWindow window = getIncopyEditorWindow(assetRef, true);

               IncopyEditorModel model = null;

               if (window == null) {
                  // A model is built only when a new window is needed.
                  model = IncopyEditorModel.createRichTextEditorModel(assetRef, contentFile);
               }

               if (window == null) {
                  createIncopyEditorWindow(model, readOnly, owner, windowKeyOpt);
               } else {
                  // Existing window: shown and raised instead of opening a second one.
                  window.getWindowComponent().setVisible(true);
                  window.getWindowComponent().toFront();
               }
            }
         });

      } catch (Exception e) {

         // Unlock because an error occurred. The check in has not to be done now.
         AssetRef tempAssetRef = assetRef.createTempAssetRef();

         // Any failure while opening runs this transaction on a temporary ref of the asset and
         // then rethrows the original exception to the caller.
         AssetTransaction t = new AssetTransaction(appSession);
         t.add(tempAssetRef, 3);
         ActionManager.execute(t);

         // Show error
         throw e;
      }
   }


   private IncopyEditorModel createModel( AssetRef templateAssetRef, AssetRef assetRef, boolean readOnly ) throws Exception {

      // Only rich-text editor assets get a model; any other asset type ends in
      // IllegalStateException.
      if (IncopyEditorAssetAction.isRichTextEditorAsset(assetRef.getAsset())) {

         // For an editable checkout (readOnly false) the content file lies in the local asset
         // folder, otherwise in a new temporary folder.
         IncopyEditorModel model = IncopyEditorModel.createRichTextEditorModel(assetRef, getContentFile(assetRef, !readOnly));

         return model;

      } else {
         throw new IllegalStateException("Unhandled type of asset");
      }
   }


   /**
    * Opens an editor window for a local checkout, matching existing windows by id only, and opens
    * none while offline.
    */
   public void handleCheckoutLocal( final AssetRef templateAssetRef, final AssetRef assetRef ) throws Exception {

      // set activate application at end of action
      Action action = Action.getCurrentThreadAction();
      if (action != null) {
         action.setActivateApplicationAtEnd(true);
      }

      final IncopyEditorOwner owner = getOwner();

      UIUtilities.invokeAndWaitEx(new UIUtilities.RunnableEx() {

         @Override
         public void run() throws Exception {

            IncopyEditorWindow window = getIncopyEditorWindow(assetRef);

            IncopyEditorModel model = null;

            if (window == null) {
               // The model is created before the offline check, so an offline call still builds a
               // model that is then discarded.
               model = createModel(templateAssetRef, assetRef, false);
            }

            String windowKeyOpt =
               (owner != null) ? "incopy-editor-window-no-preview" : null;

            if (window == null) {

               // Offline: an error dialog is shown and no window is opened.
               if (!appSession.isOnline()) {
                  String title = appSession.getLocalizedString("error");
                  String msg = appSession.getLocalizedString("incopy-editor-error-offline");
                  DialogFactory.showErrorDialog(title, msg, null);
                  return;
               }

               createIncopyEditorWindow(model, false, owner, windowKeyOpt);

            } else {
               // Unlike handleCheckoutRichTextAsset, the existing window is only made visible, not
               // brought to the front.
               window.getWindowComponent().setVisible(true);
            }
         }
      });
   }


   public void handleCheckoutAbort( final AssetRef assetRef ) {

      // close asset in case it was previously opened
      UIUtilities.invokeAndWait(new Runnable() {

         @Override
         public void run() {

            IncopyEditorWindow window = getIncopyEditorWindow(assetRef);

            if (window != null) {
               // Nothing happens when no window for this asset id is open.
               window.closeContentEditor(true, true);
            }
         }
      });
   }


   /**
    * Optionally checks overset text before checkin, then takes the content from the open editor
    * window and writes it to the asset's content file for storing.
    */
   public void prepareCheckinRichTextAsset( final AssetRef assetRef, AbstractAssetAction action ) throws Exception {

      final boolean doWarnOverset = doWarnOverset(appSession);

      if (doWarnOverset) {

         // Ref holders carry the window and preview panel out of the anonymous Runnable, which
         // runs on the event dispatch thread while this thread waits.
         Ref<IncopyEditorWindow> windowRef = Ref.create();
         Ref<PreviewPanel> previewComponentRef = Ref.create();

         SwingUtilities.invokeAndWait(new Runnable() {

            @Override
            public void run() {
               windowRef.set(getIncopyEditorWindow(assetRef));
               if (windowRef.get() != null) {
                  previewComponentRef.set(windowRef.get().getPreviewComponentOpt());
               }
            }
         });

         // Without a window or a preview panel the overset check is skipped with a warning, and
         // checkin continues.
         if (windowRef.get() == null || previewComponentRef.get() == null) {

            logger.warning("Cannot check overset because InCopy Editor window not found or no preview panel exists");

         } else {

            // The asset is force-reloaded at its current version after the overset check.
            windowRef.get().checkOverset(assetRef, previewComponentRef.get());
            AssetRef newAssetRef =
               LoadAssetsAction.forceLoadAsset(
                  Action.getCurrentThreadActionEx(),
                  new AssetCacheKey(assetRef.getId(), 0, assetRef.getCurrversion()));

            // Only when the server's ccn is higher than the local one are the changes merged into
            // the local asset and the reloaded asset attached to the ref; for example 12 over 11
            // merges, and 11 over 11 leaves the ref unchanged.
            if (newAssetRef.getCcn() > assetRef.getCcn()) {
               DataObjectUtil.createDataObjectsRec((DataObject) assetRef.getAsset(), true);
               DataObjectUtil.mergeChangesRec((DataObject) assetRef.getAsset(), (DataObject) newAssetRef.getAsset());
               assetRef.setAsset(newAssetRef.detachAsset());
            }
         }
      }

      // Content is read with the validity check unless the preference allows invalid content.
      AXml content = getContent(assetRef, doCheckContentIsValid());

      // A null content ends the method without storing anything.
      if (content == null) {
         // the InCopy Editor app windows have been closed meanwhile
         return;
      }

      // The content file is taken from the local asset folder (second argument true).
      IncopyEditorAssetAction.storeRichTextContent(
         content, appSession, assetRef, getContentFile(assetRef, true), logger);
   }


   /**
    * Get content file based on assetRef
    * 
    * @param assetRef
    * @param useLocalAssetFolder indicates if the asset folder should be used or if the default temporary folder should be used
    * @return Returns the fileBase of the content.xml file
    * @throws IOException
    * @throws UserCancelledException 
    */
   public static FileBase getContentFile( AssetRef assetRef, boolean useLocalAssetFolder ) throws IOException, UserCancelledException {

      // Non-rich-text assets give null, and no folder is touched.
      if (!IncopyEditorAssetAction.isRichTextEditorAsset(assetRef.getAsset()))
         return null;

      FileBase contentFolder;
      AssetManager assetManager = AbstractUIApplication.getInstance().getAssetManager();
      if (useLocalAssetFolder) {
         // The local asset folder is looked up, and the second argument true is passed with it.
         contentFolder = assetManager.getLocalAssetFolder(assetRef.getAsset(), true);
      } else {
         // The contentFolder will be just a placeholder for storage the content file.
         contentFolder = ClientFileFactory.getInstance().createTempFile("content", null, null);
         // Deleting the new temp file and making a directory at the same path gives a fresh,
         // uniquely named folder to hold content.xml.
         contentFolder.delete();
         contentFolder.mkdir();
      }
      // The file name is always content.xml; this method creates the folder but not the file.
      FileBase contentFile = contentFolder.getChildFile("content.xml");
      return contentFile;
   }


   public void prepareCheckinStructureAsset( AssetRef assetRef, AbstractAssetAction action ) throws Exception {
      // not supported
      throw new UnsupportedOperationException();
   }


   /**
    * Validation is on by default and turned off only when the "content-editor" preference sets
    * allow-invalid-content to true; a missing element or attribute keeps it on.
    */
   public static boolean doCheckContentIsValid() {

      boolean doCheckContentIsValid = true;

      AXml prefXml = ApplicationSession.getSession().getUserPreferences().getXml().find("content-editor");
      if (prefXml != null) {
         doCheckContentIsValid = !prefXml.getBoolean("@allow-invalid-content", false);
      }

      return doCheckContentIsValid;
   }


   public static boolean doWarnOverset( ApplicationSession appSession ) {

      // The overset check is off by default and on only when check-overset-on-checkin is true in
      // the "content-editor" preference.
      boolean doWarnOverset = false;

      AXml prefXml = appSession.getUserPreferences().getXml().find("content-editor");
      if (prefXml != null) {
         doWarnOverset = prefXml.getBoolean("@check-overset-on-checkin", false);
      }

      return doWarnOverset;
   }


   private AXml getContent( final AssetRef assetRef, final boolean checkContentIsValid ) throws Exception {

      // Runs on the event dispatch thread and waits, because the window and its model are read
      // there.
      return UIUtilities.invokeAndWaitEx(new Task<AXml>() {

         @Override
         public AXml run() throws Exception {

            IncopyEditorWindow window = getIncopyEditorWindow(assetRef);
            if (window == null)
               return null;

            // Pending edits are committed first so the exported content includes them.
            window.commitChanges();

            // With checkContentIsValid true the model validates during export, as set by the
            // content-editor preference.
            ElementTreeNode content = window.getModel().getContentForExport(checkContentIsValid);

            return CXmlContentConversion.createCXml(content);
         }
      });
   }


   public void handleCheckin( final AssetRef assetRef, final boolean keepOpen ) {

      // Blocks until the window is handled, and any error is shown in a dialog instead of being
      // thrown to the caller.
      UIUtilities.invokeAndWait(new Runnable() {

         @Override
         public void run() {

            IncopyEditorWindow window = getIncopyEditorWindow(assetRef);

            if (window == null)
               return;

            try {
               // Without keepOpen the window is closed; with it the model commits and the window
               // stays open.
               if (!keepOpen) {
                  window.closeContentEditor(false, true);
               } else {
                  window.getModel().handleCommit();
               }
            } catch (Exception e) {
               // Show error
               String title = appSession.getLocalizedString("error");
               ExceptionDialog.showDialog(window.getAppWindow(), e, title, logger);
            }
         }
      });
   }


   public void handleCheckinRollback( final AssetRef assetRef ) {

      // Update view asynchronously on the event dispatch thread
      SwingUtilities.invokeLater(new Runnable() {

         @Override
         public void run() {

            IncopyEditorWindow window = getIncopyEditorWindow(assetRef);

            if (window == null)
               return;

            // The model's state is reset before the asset selection in the window is refreshed.
            window.getModel().handleCheckinNewAbort(appSession);
            window.updateAssetSelection();
         }
      });
   }


   /**
    * Get the asset application element that will be used for this asset instance.
    * 
    * @return This asset application
    */
   public AssetApplication getAssetApplication() {

      return this;
   }


   public FileBase prepareCheckoutRichTextAsset( AssetRef assetRef, boolean readOnly ) throws Exception {

      // Editable checkouts use the local asset folder and read-only ones a temporary folder; the
      // rich-text content is then written there as UTF-8 and the file returned.
      FileBase contentFile = getContentFile(assetRef, !readOnly);

      AXml content = IncopyEditorAssetAction.getRichTextContent(appSession, assetRef, IncopyEditorAssetApplication.logger);

      content.exportXml(contentFile, "UTF-8");

      return contentFile;
   }


   public void prepareCheckoutStructureAsset( AssetRef assetRef, boolean readOnly ) throws Exception {
      // not supported
      throw new UnsupportedOperationException();
   }


   public ItemInfo<String> selectTemplateVariantKey(Collection<ItemInfo<String>> itemList) {
      String title = appSession.getLocalizedString("select");
      String message = appSession.getLocalizedString("incopy-editor-message-select-template-variant");
      // The collection is copied into a list because the dialog takes a list.
      ItemInfo<String> selectedItem = DialogFactory.showSelectDialogTyped(title, message, new ArrayList<ItemInfo<String>>(itemList), null);
      return selectedItem;
   }


   public ActionController createActionController() {
      return new ActionControllerUI();
   }


   /**
    * Matches by id only and does not check the event dispatch thread, unlike
    * getIncopyEditorWindow.
    */
   public boolean isOpenedInCopyEditor( AssetRef assetRef ) throws Exception {

      IncopyEditorWindow window = null;

      // The loop runs over all windows even after a match; the result only says whether one
      // matched.
      for (IncopyEditorWindow w: WindowRegistry.getWindows(IncopyEditorWindow.class)) {
         if (w.getModel() != null && assetRef.isEqualID(w.getModel().getAssetRef()))
            window = w;
      }

      return window != null;
   }
}
