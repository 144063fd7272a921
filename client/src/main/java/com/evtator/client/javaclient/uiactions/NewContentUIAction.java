/*
 * Creates a new text asset for the content editor and opens it in a new content editor window. The
 * work runs in an AsyncUIAction. Its execute creates a temporary asset, picks an input form,
 * derives the content type from that form's asset flags and sets up an editor context.
 * doInEventDispatchThread then builds and shows the window from those values, which the anonymous
 * action's fields carry between the two phases. havePermission requires both the registered
 * content editor application and the "app_contenteditor_all" permission.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.contenteditor.ContentEditorAssetActionHelper;
import com.evtator.client.javaclient.contenteditor.ContentEditorAssetApplication;
import com.evtator.client.javaclient.contenteditor.ContentEditorWindow;
import com.evtator.client.javaclient.contenteditor.ContentType;
import com.evtator.client.javaclient.contenteditor.ContentTypeFactory;
import com.evtator.client.javaclient.util.ActionControllerUI;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.misc.ItemInfo;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructureEditorContext;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.contenteditor.ContentEditorUtil;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.transformation.TransformationDefs;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NewContentUIAction extends NewAssetApplicationUIAction {

    /**
     * Null if the application registered as "contenteditor" is missing or is not a
     * ContentEditorAssetApplication; havePermission then returns false.
     */
    private ContentEditorAssetApplication contentApplication;

    public NewContentUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);

        AssetApplicationManager appManager = AssetApplicationManager.getInstance();
        AssetApplication app = appManager.getAssetApplication("contenteditor");
        if (app instanceof ContentEditorAssetApplication) {
            contentApplication = (ContentEditorAssetApplication) app;
        }
        // Called only after contentApplication is assigned, at the end of the constructor.
        setEnabled(calculateEnabledState());
    }

    @Override
    public void uiActionPerformed(ActionEvent e) {
        logger.finer("uiActionPerformed");

        AsyncUIAction action = new AsyncUIAction(window, getText()) {

            private AssetRef selectedInputForm;
            private AssetRef assetRef;
            private ContentType contentType;
            private StructureEditorContextImpl context;

            protected void execute() throws UserCancelledException, Throwable {
                String appID = ContentEditorAssetApplication.getInstance().getID();
                // The asset is created before super.execute runs, and before the input form is
                // chosen.
                assetRef = AssetFactory.createTempAsset(appID, appSession.getDatabaseName(),
                    Asset.AssetType.TEXT.getDBValue());
                super.execute();

                // choose the input form: a single related template is taken directly, otherwise the user selects one
                try {
                    DefaultAssetManager assetManager = appSession.getApplication().getAssetManager();
                    String title = appSession.getLocalizedString("content-editor-choose-input-form");
                    // The template lookups run under the current thread's action, which first gets
                    // a new ActionControllerUI.
                    Action action = Action.getCurrentThreadActionEx();
                    action.setActionController(new ActionControllerUI());
                    AssetRef[] templates = assetManager.getTemplateAssetRefsRelated(action, 
                            AssetFactory.createTempAsset("contenteditor", appSession.getDatabaseName(), Asset.AssetType.TEXT.getDBValue()),
                            "evtator:input-form",
                            true);
                    // Exactly one related input form is used without asking. If there are several,
                    // the user selects one of them.
                    if (templates.length == 1) {
                        selectedInputForm = templates[0];
                    } else {
                        // Fallback when no related template exists: list every TEXT template that
                        // carries the input-form production flags.
                        if (templates.length == 0) {
                            templates = assetManager.getTemplateAssetRefs(action, 
                                    AssetFactory.createTempAsset("contenteditor", appSession.getDatabaseName(), Asset.AssetType.TEXT.getDBValue()),
                                    Asset.AssetType.TEXT.getDBValue(),
                                    AssetUtil.getInputFormProductionFlags(),
                                    true, true);
                        }
                        if (templates.length == 0) {
                            // No input form at all ends the action with a message exception
                            // instead of an empty dialog.
                            throw new MessageException("incopy-editor-error-no-input-forms");
                        }
                        ArrayList<ItemInfo<AssetRef>> itemInfoTemplates = new ArrayList<>();
                        for (AssetRef template : templates) {
                            itemInfoTemplates.add(new ItemInfo<AssetRef>(template, template.getName()));
                        }
                        // The dialog lists each template by its name. It returns null when
                        // dismissed, which leaves selectedInputForm null and becomes a user
                        // cancellation just below.
                        ItemInfo<AssetRef> showSelectDialogTyped = DialogFactory.showSelectDialogTyped(
                                title, "", itemInfoTemplates, getOwnerWindowComponent());
                        if (showSelectDialogTyped != null) {
                            selectedInputForm = showSelectDialogTyped.item;
                        }
                    }
                    if (selectedInputForm == null) {
                        throw new UserCancelledException(false);
                    }
                    // The chosen form's XML must be well formed before it is used to set up the
                    // editor.
                    ContentEditorUtil.checkXmlWellFormed(selectedInputForm);
                    assert(selectedInputForm != null);
                    
                } catch (UserCancelledException ex) {
                    throw ex;
                } catch (MessageException ex) {
                    throw ex;
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
                // The first asset-flag feature whose value key is "is-input-form-xe" or
                // "is-input-form" picks the content type; any later flags are not checked.
                DataObjectIterable<AssetFeature> assetFeatureIter = selectedInputForm.getAsset().struct().getAssetFeatureIter("evtator:asset-flag");
                for (AssetFeature assetFeature : assetFeatureIter) {
                    String featureValueKey = assetFeature.getFeatureValueKey().get().getValueKey();
                    if (featureValueKey.equals("is-input-form-xe") || featureValueKey.equals("is-input-form")) {
                        contentType = ContentTypeFactory.getContentType(featureValueKey);
                        break;
                    }
                }
                TransformationDefs transformationDefs = ContentEditorAssetActionHelper.getTransformationDefs();
                // The context starts without a window, which is attached during the event-thread
                // phase.
                context = new StructureEditorContextImpl(assetRef);
                contentType.setup(context, assetRef, selectedInputForm, false, transformationDefs, null);
            }

            @Override
            protected void doInEventDispatchThread() {
                // Every value passed in the properties map was set during execute; the context
                // gets the window before initWindow, so isDisposed can follow the window from then
                // on.
                ContentEditorWindow contentEditorWindow = new ContentEditorWindow(null, null, false);
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("inputForm", selectedInputForm);
                properties.put("assetRef", assetRef);
                properties.put("newAsset", Boolean.TRUE);
                properties.put("contentType", contentType);
                context.window = contentEditorWindow;
                contentEditorWindow.initWindow(properties);
                contentEditorWindow.showWindow();
            }
        };
        ActionManager.execute(action, getAbstractWindow().getProgressListener(action, false), getActionStateListener());

    }

    /**
     * Gives contentType.setup the content asset and its id, and reports disposal through the
     * attached window. The cut, copy and paste registrations and gainFocus do nothing here.
     */
    private static final class StructureEditorContextImpl implements StructureEditorContext {
        AbstractWindow window;
        private final AssetRef assetRef;

        StructureEditorContextImpl(AssetRef assetRef) {
            this.assetRef = assetRef;
        }
        
        @Override
        public long getContentAssetId() {
            return assetRef.getId();
        }

        @Override
        public boolean isDisposed() {
            // Reports false while no window is attached, that is between setup and the
            // event-thread phase.
            return window != null && (window.isClosed() || window.isDisposed());
        }

        @Override
        public String toString() {
            // The identity hash tells apart contexts for the same asset.
            return "Content Editor[#" + System.identityHashCode(this) +
                ", asset " + assetRef.getId() + "]";
        }

        public void registerCutAction(StructureEditPane.StructureEditorAction sea) {
        }

        public void registerCopyAction(StructureEditPane.StructureEditorAction sea) {
        }

        public void registerPasteAction(StructureEditPane.StructureEditorAction sea) {
        }

        @Override
        public AssetRef getAssetRef() {
            return assetRef;
        }

        public void gainFocus() {
        }
    }

    protected boolean havePermission() {
        return contentApplication != null
            && PermissionManager.getPermission(appSession, "app_contenteditor_all");
    }
}
