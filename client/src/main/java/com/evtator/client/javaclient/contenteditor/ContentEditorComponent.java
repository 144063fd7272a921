/*
 * Builds a dockable editor window around an editing component that the window's content type
 * creates, and exposes that component to the rest of the client as context services. init must run
 * first: it reads the context properties into a ContentEditorModel, creates the editing component
 * from per-type preferences, adds its Swing view, installs listeners, selections and services, and
 * finally sets the window title. Almost every registered service is a thin adapter that forwards
 * to either the model or the editing component, so both must be set before any service is called.
 * dispose removes the listeners that init added, and saving is routed through one SaveTask that is
 * only used for writable assets that already exist.
 */
package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.javaclient.collection.preview.CollectionPreviewPanel;
import com.evtator.client.javaclient.contenteditor.assetplacements.CentralAssetsPlacementService;
import com.evtator.client.javaclient.incopyeditor.preview.ContentPreviewModel;
import com.evtator.client.javaclient.util.AssetApplicationWindowAssetEventListener;
import com.evtator.client.javaclient.util.AutoSaveAble;
import com.evtator.client.support.applet.contenteditor.ContentEditorType;
import com.evtator.client.support.applet.contenteditor.EditorNotification;
import com.evtator.client.support.applet.misc.Publisher;
import com.evtator.client.support.applet.misc.RecurringActionSupport;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.services.SaveAble;
import com.evtator.client.uisupport.application.ActionMapService;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetEditWindow;
import com.evtator.client.uisupport.application.AssetEditWindowUtil;
import com.evtator.client.uisupport.application.DefaultActionMapServiceImpl;
import com.evtator.client.uisupport.application.HasUndoRedoHandler;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.preview.AssetWindow;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.util.EnumSet;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ContentEditorComponent extends AbstractDockableComponent implements AssetEditWindow, AutoSaveAble, ContentEditorComponentInterface {

    /**
     * Keys of the context properties read by init and by ContentEditorModel to set up this window.
     */
    public static final String PROPERTY_INPUT_FORM = "inputForm";
    public static final String PROPERTY_ASSET_REF = "assetRef";
    public static final String PROPERTY_READ_ONLY = "readOnly";
    public static final String PROPERTY_IS_NEW_ASSET = "newAsset";
    public static final String PROPERTY_CONTENT_TYPE = "contentType";
    public static final String DIALOG_KEY_INPUT = "input";

    /**
     * Captured when the component is constructed and used for every localized string the window
     * shows.
     */
    private ApplicationSession appSession = ApplicationSession.getSession();
    private AssetSelectionImpl assetSelection;

    private EditingComponent editingComponent;
    private ContentEditorModel model;
    private AutoSaveAction autoSaveAction;
    /**
     * Created together with the component and reused for every save, whether it is triggered by
     * the SaveAble service or by save().
     */
    private final SaveTask saveTask = new SaveTask(this);
    private ContentType contentType;
    private AssetEventListener assetEventListener;
    private UserPreferencesListener userPreferencesListener;

    private CentralAssetsPlacementService assetPlacementService;

    public ContentEditorComponent() {
        // A BorderLayout panel lets init put the editor view in the center, where add places it by
        // default, and the toolbar in the north.
        super(new JPanel(new BorderLayout()));
    }

    @Override
    public void init(final ComponentContext context) throws Exception {
        super.init(context);
        // The model is built first because nearly every later step reads the asset reference or
        // the read-only and new-asset flags from it.
        model = new ContentEditorModel(context);

        // The property has to hold a ContentType; anything else fails at this cast, and a missing
        // value fails on the next line.
        contentType = (ContentType) context.getProperty(PROPERTY_CONTENT_TYPE);
        // Preferences are kept under a child element named by the content type id, so each type
        // has its own settings; savePreferences writes back under the same key.
        AXml prefXml = context.getInstancePreferences().create(contentType.getId());
        editingComponent = contentType.createEditingComponent(this, prefXml);
        editingComponent.fixAssetPlacements(model.getAssetRef());

        // New assets get no auto-save, which leaves autoSaveAction null for the whole life of the
        // window.
        if (!isNewAsset()) {
            autoSaveAction = new AutoSaveAction(this);
            RecurringActionSupport.install(autoSaveAction);
        }

        JComponent swingComponent = editingComponent.getSwingComponent();
        // When the content type supplies no Swing view, a localized placeholder label is shown in
        // its place.
        if (swingComponent == null) {
            getComponent().add(new JLabel(appSession.getLocalizedString("content-editor-no-component")));
        } else {
            getComponent().add(swingComponent);
        }

        // The listener is given the asset reference and both flags of this window, and it passes
        // asset changes on to the editing component.
        assetEventListener = new AssetApplicationWindowAssetEventListener(getAppWindow(), model.getAssetRef(),
                model.isNewAsset(), model.isReadOnly()) {

            @Override
            protected void handleWindowAssetChanged() {
                if (editingComponent != null) {
                    editingComponent.handleAssetChanged();
                }
            }

        };
        JavaClientApplication.getInstance().getAssetManager().addListener(assetEventListener);

        userPreferencesListener = new UserPreferencesListener() {
            @Override
            public void userPreferencesChanged(ApplicationSession appSession, UserPreferences prefs, AXml prefsXml) {
                // Each change of user preferences is passed on to the editing component; dispose
                // removes this listener again.
                editingComponent.handleUserPreferencesChanged();
            }
        };
        AbstractApplication.getInstance().addUserPreferencesListener(userPreferencesListener);

        assetSelection = new AssetSelectionImpl();
        context.registerSelection(assetSelection);
        // The selection always holds exactly one element, the asset edited in this window.
        assetSelection.setSelection(new AssetRef[]{model.getAssetRef()});

        // Only structured text content types get an asset placement service; a missing structure
        // model passes a null edit definition to it.
        if (contentType instanceof StructuredTextEditorContentType) {
            StructureModel structureModel = ((StructuredTextEditorContentType) contentType).getStructureModel();
            assetPlacementService = new CentralAssetsPlacementService(
                    structureModel == null ? null : structureModel.getEditDef(), model.getAssetRef());
            context.registerService(CentralAssetsPlacementService.class, assetPlacementService);
        }

        context.registerService(AssetWindow.class, new AssetWindow() {
            @Override
            public AssetRef getWindowAssetRef() {
                return model.getAssetRef();
            }
        });
        context.registerService(AssetEditWindow.class, this);
        context.registerService(HasContent.class, new HasContent() {
            @Override
            public boolean isContentValid() {
                return editingComponent.checkContent();
            }

            @Override
            public AXml getContent(boolean omitDocTypeDecl) {
                return editingComponent.getContent(omitDocTypeDecl);
            }

            @Override
            public AssetRef getInputForm() {
                return model.getInputForm();
            }

            @Override
            public AssetRef getAssetRef() {
                return model.getAssetRef();
            }

            @Override
            public void mergeMetadata(AssetRef tmpAssetRef) {
                editingComponent.mergeMetadata(tmpAssetRef);
            }

        });
        context.registerSelection(editingComponent.getContentSelection());

        context.registerService(WindowEditActions.class, editingComponent.getWindowEditActions());
        context.registerService(ContentPreviewModel.class, new ContentPreviewModel() {
            @Override
            public boolean isReadOnly() {
                return model.isReadOnly();
            }

            @Override
            public EnumSet<CollectionPreviewPanel.Type> getSupportedPreviewTypes() {
                return EnumSet.allOf(CollectionPreviewPanel.Type.class);
            }

            @Override
            public PropertySet getPropertySet() {
                return model.getPropertySet();
            }

            // Wraps the editor content in a new element named root and throws
            // ContentNotValidException from the content type when the content is invalid.
            @Override
            public AXml getPreviewContent() throws ContentEditorType.ContentNotValidException {
                AXml rootXml = AXml.createElement("root");
                AXml content = editingComponent.getContent(true);
                // Content that already has a parent is deep-copied before it is appended, so the
                // preview wraps a copy and not the node inside the editor's own tree.
                if (content.getParentNode() != null) {
                    content = content.cloneMutableDeep();
                }
                rootXml.appendChild(content);
                return rootXml;
            }

            @Override
            public AXml getPreferencesParentElement() {
                return context.getInstancePreferences();
            }

            @Override
            public AssetRef getAssetRef() {
                return model.getAssetRef();
            }

            // Gives the element index of the asset's master storage item, or -1 when there is no
            // asset reference or no master storage item.
            @Override
            public int selectedAssetElementIdx() {
                AssetRef assetRef = model.getAssetRef();
                if (assetRef == null) {
                    return -1;
                }
                StorageItem storage = assetRef.struct().getStorageItem("master");
                return storage != null ? storage.getElementIdx() : -1;
            }

            @Override
            public Publisher<EditorNotification> publisher() {
                return null;
            }

        });

// register HasUndoRedoHandler
        context.registerService(HasUndoRedoHandler.class, editingComponent);

        // Committing changes stops any edit that is still in progress inside the editing
        // component, so its pending input is included.
        context.registerService(CommittableService.class, new CommittableService() {
            @Override
            public void commitChanges() {
                editingComponent.stopEditing();
            }
        });

        // canSave always reports true; whether anything is really written is decided by the
        // private save method.
        context.registerService(SaveAble.class, new SaveAble() {
            @Override
            public boolean canSave() {
                return true;
            }

            @Override
            public void save(CallBack<Throwable> callback) {
                ContentEditorComponent.this.save(callback);
            }
        });

// register actions that are exposed by service
        DefaultActionMapServiceImpl actionMap = new DefaultActionMapServiceImpl();
        // The find actions of the editing component are published under fixed keys through an
        // ActionMapService.
        actionMap.putAction("edit-find", editingComponent.getFindAction());
        actionMap.putAction("edit-find-next", editingComponent.getFindNextAction());
        actionMap.putAction("edit-find-previous", editingComponent.getFindPreviousAction());
        context.registerService(ActionMapService.class, actionMap);

        // The toolbar goes north of the editor view that was added in the center earlier.
        context.installToolbar(getComponent(), BorderLayout.NORTH);

        String title;
        // A non-positive id marks an asset that was never stored; for example, id 0 gives the
        // new-asset title and id 42 gives the title that names the asset.
        if (model.getAssetRef().getId() <= 0) {
            title = appSession.getLocalizedString("content-editor-title-new");
        } else {
            title = appSession.getLocalizedString("content-editor-title", model.getAssetRef().getName());
        }
        // Read-only windows get the localized read-only text appended to the title in parentheses.
        if (model.isReadOnly()) {
            title += " (" + appSession.getLocalizedString("window-read-only") + ")";
        }
        getContext().setWindowTitle(title);
    }

    public ContentEditorModel getModel() {
        return model;
    }

    @Override
    public void executeCloseAction(String uiActionKey, boolean showNoDialog) {
        UIAction uiAction = getContext().getUIActionController().getUIAction(uiActionKey);
        AssetEditWindowUtil.fireUIAction(uiAction, this, showNoDialog);
    }

    @Override
    public AppWindow getAppWindow() {
        return getController().getAppWindow();
    }

    @Override
    public boolean isCloseEnabled() {
        return true;
    }

    @Override
    public boolean isAssetChanged() {
        return editingComponent.isChanged();
    }

    @Override
    public boolean isAssetCheckedOut() {
        // The asset counts as checked out exactly when the window is not read-only.
        return !model.isReadOnly();
    }

    @Override
    public boolean isNewAsset() {
        return model.isNewAsset();
    }

    public EditingComponent getEditingComponent() {
        return editingComponent;
    }

    @Override
    public void save() {
        // Saves without a callback, the same as the auto-save path.
        save(null);
    }

    /**
     * Only writable assets that already exist go through the SaveTask; for read-only or new assets
     * the callback, if given, is called at once with null, so callers see completion without an
     * error.
     */
    private void save(CallBack<Throwable> callback) {
        if (!model.isReadOnly() && !model.isNewAsset()) {
            saveTask.save(callback);
        } else if (callback != null) {
            callback.call(null);
        }
    }

    @Override
    public void dispose() {
        // Auto-save and the editing component are disposed first, then the two listeners added in
        // init are removed, and the superclass is disposed last.
        MiscUtil.dispose(autoSaveAction);
        MiscUtil.dispose(editingComponent);
        JavaClientApplication.getInstance().getAssetManager().removeListener(assetEventListener);
        AbstractApplication.getInstance().removeUserPreferencesListener(userPreferencesListener);
        super.dispose();
    }

    @Override
    public void savePreferences(AXml commonPrefXml, AXml instancePrefXml) {
        // Uses the same content-type key as init, so the settings saved here are the ones read the
        // next time the window opens.
        AXml prefXml = instancePrefXml.create(contentType.getId());
        editingComponent.savePreferences(prefXml);
        super.savePreferences(commonPrefXml, instancePrefXml);
    }

    @Override
    public boolean isChanged() {
        // Reports the same changed state as isAssetChanged, both taken from the editing component.
        return editingComponent.isChanged();
    }
}
