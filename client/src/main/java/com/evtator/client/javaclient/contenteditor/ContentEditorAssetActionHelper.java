package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.javaclient.contenteditor.assetplacements.ChildAssetRelUpdater;
import com.evtator.client.javaclient.incopyeditor.IncopyEditorOwner;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionOwner;
import com.evtator.client.support.applet.misc.OperationCanceledException;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructureEditorContext;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.CheckoutAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.transformation.TransformationDef;
import com.evtator.client.support.transformation.TransformationDefs;
import com.evtator.client.support.util.ExprParseErrorHandlerImpl;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.support.expr.ExprParseErrorHandler;
import com.evtator.support.util.LogErrorHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Helper for content editor editing asset actions.
 *
 * @see IncopyEditorOwner
 */
public class ContentEditorAssetActionHelper {

    private final static Logger logger = MiscUtil.getLogger();

    /**
     * Open a content editor component as window for an asset.
     *
     * @param readonly   whether the editor should be read only
     * @param assetRef   asset to open editor for
     * @param isNewAsset whether this asset is new
     * @param inputFormAssetRef input form asset or null
     * @param contentType specific content type for this asset
     */
    public static void checkoutPostCommit(
            final boolean readonly,
            final AssetRef assetRef,
            final boolean isNewAsset,
            final AssetRef inputFormAssetRef,
            final ContentType contentType)
                    throws Exception {
        // The ambient action is read before switching to the event dispatch thread, where the
        // current thread action would be a different one.
        Action action = Action.getCurrentThreadAction();
        if (action != null) {
            // activate the application when the action ends
            action.setActivateApplicationAtEnd(true);
        }
        // transformation defs for supported mimetypes
        final TransformationDefs transformationDefs = getTransformationDefs();
        // direct callback to owner
        final IncopyEditorOwner ownerOpt = getOwner();
        // determine the window key for the window
        String windowKey0;
        // Without an incopy editor owner, the window key comes from the nearest CheckoutAction up
        // the parent chain that has asset action option 23 set; if none has it, the key stays
        // null.
        if (ownerOpt == null) {
            // No incopy editor owner
            // -> figure out if there is a checkout action
            // on the stack which holds a window key option
            windowKey0 = null;
            Action iterAction = action;
            while (iterAction != null) {
                if (iterAction instanceof CheckoutAction && ((CheckoutAction)iterAction).isAssetActionOptionSet(23)) {
                    windowKey0 = (String)((CheckoutAction)iterAction).getAssetActionOption(23);
                    break;
                }
                iterAction = iterAction.getParentAction();
            }
        } else {
            // special window key for incopy editor
            windowKey0 = "content-editor-window-no-preview";
        }
        // A final copy is needed because the anonymous task below can only capture effectively
        // final locals.
        final String windowKey = windowKey0;
        // create a task
        // -> will be executed on EDT while this original thread will be blocked as long
        //    as the task is done with its work
        UIUtilities.invokeAndWaitEx(new Task<Void>() {
            @Override
            public Void run() throws Exception {
                ContentEditorWindow contentAppWindow =
                        ContentEditorAssetApplication.getContentEditorWindow(assetRef, readonly);
                // An already open window for this asset and read-only flag is reused and only
                // brought to front, so setup runs just for new windows.
                if (contentAppWindow == null) {
                    contentAppWindow = new ContentEditorWindow(ownerOpt, windowKey, readonly);
                    Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put("readOnly", readonly);
                    properties.put("inputForm", inputFormAssetRef);
                    // ensure that the asset is registered with the content app as currently
                    // applicable window
                    AssetRef contentAssetRef = assetRef;
                    // Existing assets are registered with the new window; new assets skip
                    // registration and instead pass the "newAsset" flag to initWindow.
                    if (!isNewAsset) {
                        contentAssetRef = contentAssetRef.ensureRegistered(contentAppWindow, false);
                    } else {
                        // we need to inform the initWindow method that this is a new asset
                        properties.put("newAsset", isNewAsset);
                    }
                    StructureEditorContextImpl context = new StructureEditorContextImpl(contentAppWindow,
                            contentAssetRef);
                    // listeners to changes on the asset
                    ChildAssetRelUpdater childAssetRelUpdater = null;
                    // Read-only editors get no ChildAssetRelUpdater, so setup receives null for
                    // it.
                    if (!readonly) {
                        childAssetRelUpdater = new ChildAssetRelUpdater(contentAppWindow, contentAssetRef, isNewAsset);
                    }
                    try {
                        contentType.setup(context, contentAssetRef, inputFormAssetRef, readonly, transformationDefs,
                                childAssetRelUpdater);
                    } catch (OperationCanceledException e) {
                        throw new UserCancelledException();
                    }
                    // The registered ref, which may differ from the passed one, is what the window
                    // receives.
                    properties.put("assetRef", contentAssetRef);
                    properties.put("contentType", contentType);
                    contentAppWindow.initWindow(properties);
                    contentAppWindow.showWindow();
                    // The owner is told only after the window is shown, and only for newly created
                    // windows.
                    if (ownerOpt != null) {
                        ownerOpt.incopyEditorOpened(contentAppWindow.getAppWindow(), contentAssetRef);
                    }
                } else {
                    contentAppWindow.showWindow();
                }
                return null;
            }
        });
    }

    /**
     * Minimal editor context for use within the dockable content editor component.
     */
    private final static class StructureEditorContextImpl implements StructureEditorContext {
        private final ContentEditorWindow window;
        private final AssetRef assetRef;

        StructureEditorContextImpl(ContentEditorWindow window, AssetRef assetRef) {
            this.window = window;
            this.assetRef = assetRef;
        }

        @Override
        public long getContentAssetId() {
            return this.assetRef.getId();
        }

        @Override
        public boolean isDisposed() {
            // A window that is either closed or disposed counts as disposed for the editor.
            return window.isClosed() || window.isDisposed();
        }

        public String toString() {
            return "Content Editor" + "[#"+System.identityHashCode(this)+", asset " + assetRef.getId() + "]";
        }

        /**
         * Cut, copy, paste and focus hooks do nothing in this minimal context.
         */
        public void registerCutAction(StructureEditPane.StructureEditorAction action) {
        }

        public void registerCopyAction(StructureEditPane.StructureEditorAction action) {
        }

        public void registerPasteAction(StructureEditPane.StructureEditorAction action) {
        }

        public void gainFocus() {
        }

        @Override
        public AssetRef getAssetRef() {
            return this.assetRef;
        }
    }

    /**
     * Create a temp asset ref in the editing component of an open content editor window.
     *
     * @param readOnly whether the editor is read only
     * @param assetRef asset of the editor
     */
    public static void checkoutPostCommit(final boolean readOnly, final AssetRef assetRef)
            throws Exception {
        UIUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ContentEditorWindow w = ContentEditorAssetApplication.getContentEditorWindow(assetRef, readOnly);
                ContentEditorComponent c = null;
                if (w != null) {
                    c = w.getDockableComponentsController().getComponentByClass(ContentEditorComponent.class);
                }
                // Returns quietly when no window is open for the asset or it has no content editor
                // component.
                if (c == null) {
                    return;
                }
                EditingComponent editingComponent = c.getEditingComponent();
                editingComponent.createTempAssetRef(assetRef);
            }
        });
    }

    /**
     * Close a content app window
     *
     * @param readOnly whether to close the read only or the normal window
     * @param assetRef asset to close window for
     */
    public static void forceCloseWindow(final boolean readOnly, final AssetRef assetRef)
            throws Exception {
        ContentEditorAssetApplication.closeContentAppWindow(assetRef, readOnly, true);
    }

    /**
     * Retrieve the incopy editor owner from the ambient action if possible
     *
     * @return owner or <code>null</code>
     */
    private static IncopyEditorOwner getOwner() {
        // The owner is either the action owner itself or a service provided by the owning window;
        // any other owner yields null.
        Action action = Action.getCurrentThreadAction();
        if (action != null) {
            // figure out whether incopy editor owner action
            ActionOwner owner = action.getOwner();
            if (owner instanceof IncopyEditorOwner) {
                return (IncopyEditorOwner) owner;
            } else if (owner instanceof AbstractWindow) {
                return ((AbstractWindow) owner).getService(IncopyEditorOwner.class);
            }
        }
        return null;
    }

    /**
     * Collect and construct the TransformationDefs
     *
     * @return TransformationDefs
     */
    public static TransformationDefs getTransformationDefs() {
        final CachedTables cachedTables = ApplicationSession.getSession().getCachedTables();
        final CachedTable<ResourceAsset> resourceAssetTable = cachedTables.getTable(ResourceAsset.class);
        Map<String, TransformationDef> map = MiscUtil.newHashMap();
        ExprParseErrorHandler errorHandler = new ExprParseErrorHandlerImpl(new LogErrorHandler(logger));
        // Resource assets without XML data are skipped entirely.
        for (ResourceAsset ra : resourceAssetTable.getRecords()) {
            if (ra.getXmldata() == null) {
                // no xml attached to resource asset -> skip
                continue;
            }
            // Both checks use the same key, so an asset supporting both mimetypes yields one entry
            // built from the second constructor call.
            if (ra.isSupportedMimetype("text/xml")) {
                TransformationDef def = new TransformationDef(ra, errorHandler);
                map.put(ra.getKey(), def);
            }
            if (ra.isSupportedMimetype("text/plain")) {
                TransformationDef def = new TransformationDef(ra, errorHandler);
                map.put(ra.getKey(), def);
            }
        }
        return new TransformationDefs(map);
    }
}
