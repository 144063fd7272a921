/*
 * Loads an asset's XML master content into a structure model and presents it in a tag-based
 * structure editor with undo tracking, spell checking, find/replace preferences, asset drops and
 * notifications. setup must run before createEditingComponent, because it fills the fields that
 * each editing component reads. The model, content handlers, asset reference and read-only flag
 * live on the outer instance and are shared with the inner editing component and window edit
 * actions. handleAssetChanged walks the document for child-asset references that no longer have an
 * ACTUAL relation on the asset and lets the matching content handlers detach them.
 */
package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.javaclient.contenteditor.assetplacements.AssetImportHandler;
import com.evtator.client.javaclient.contenteditor.assetplacements.ChildAssetRelUpdater;
import com.evtator.client.javaclient.incopyeditor.ContentSelectionImpl;
import com.evtator.client.javaclient.incopyeditor.EditPaneDropContainer;
import com.evtator.client.javaclient.incopyeditor.FileImportHandler;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.contenteditor.AssetRelSupport;
import com.evtator.client.support.applet.misc.ConfigurationException;
import com.evtator.client.support.applet.misc.DTDRef;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.FindReplacePanel;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.ItemInfo;
import com.evtator.client.support.applet.misc.OperationCanceledException;
import com.evtator.client.support.applet.misc.Painter;
import com.evtator.client.support.applet.misc.Selector;
import com.evtator.client.support.applet.misc.UserErrorException;
import com.evtator.client.support.applet.misc.overlay.NotificationDescr;
import com.evtator.client.support.applet.misc.overlay.NotificationOverlayManager;
import com.evtator.client.support.applet.misc.overlay.OverlayComponent;
import com.evtator.client.support.applet.misc.overlay.OverlayFactory;
import com.evtator.client.support.applet.misc.overlay.TextIcon;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.StructureEditorContext;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.Template;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StatisticsInfo;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.structureeditor.impl.ValidateManager;
import com.evtator.client.support.applet.structureeditor.impl.XMLElementContentProvider;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingService;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingTextEditorService;
import com.evtator.client.support.applet.undoredo.UndoRedoBufferListener;
import com.evtator.client.support.applet.undoredo.UndoRedoHandler;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.DetailedMessage;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.contenteditor.ContentEditorUtil;
import com.evtator.client.support.incopyeditor.IncopyEditorUtil;
import com.evtator.client.support.incopyeditor.SpellCheckingServiceImpl;
import com.evtator.client.support.misc.CXmlContentConversion;
import com.evtator.client.support.transformation.TransformationDefs;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AbstractWindowEditActions;
import com.evtator.client.uisupport.application.DefaultProgressDialog;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import org.xml.sax.InputSource;

/**
 * Content type for a simple XML tag editor.
 */
public class StructuredTextEditorContentType implements ContentType {
    
    /**
     * Used to record why the master content failed to load before the user sees a generic error.
     */
    private static final Logger logger = MiscUtil.getLogger();
    /**
     * Static session shared by the anonymous dialog handlers and createWindowTitle;
     * createStructureModel declares a local variable holding the same session.
     */
    private static ApplicationSession appSession = ApplicationSession.getSession();
    
    /**
     * Built by setup and shared by every editing component; handleAssetChanged reads it directly
     * rather than going through the editor.
     */
    private StructureModel structureModel;
    private String assetLanguage;
    /**
     * Created during createStructureModel, registered on the template before the model is built,
     * and disposed when an editing component is disposed.
     */
    private CustomContentHandler[] contentHandlers;
    private StructureEditorContext context;
    private AssetRef assetRef;
    private boolean readOnly;
    private TransformationDefs transformationDefs;
    /**
     * Stays false until an editing component's init reads the model preference
     * "allow-invalid-content".
     */
    private boolean allowInvalidContent;
    
    /**
     * Preference keys for the per-editor settings that init reads and savePreferences writes back
     * under the same names.
     */
    public static final String PREFKEY_EDITOR_SCALE = "@editor-scale";
    private static final String PREFKEY_SHOW_INVISIBLE_CHARS = "@show-invisible-chars";
    /**
     * Stored as two keys with "-x" and "-y" suffixes appended, one per coordinate.
     */
    private static final String PREFKEY_FIND_REPLACE_DIALOG_LOC = "@find-replace-dialog-loc";
    private static final String PREFKEY_FIND_REPLACE_CASE_SENSIBLE = "@find-replace-case-sensible";
    private static final String PREFKEY_FIND_REPLACE_SEARCH_AREA = "@find-replace-search-area";
    
    public String getId() {
        return "tag-based-editor";
    }

    /**
     * The model is created before any field is assigned, so a cancellation or error thrown while
     * loading leaves every field of this instance untouched.
     */
    public void setup(StructureEditorContext context, AssetRef assetRef, AssetRef inputFormAssetRef, boolean readonly, TransformationDefs transformationDefs, ChildAssetRelUpdater childAssetRelUpdater) throws OperationCanceledException {
        structureModel = createStructureModel(inputFormAssetRef, assetRef, transformationDefs, childAssetRelUpdater);
        assetLanguage = assetRef.getAsset().getLanguage();
        this.context = context;
        this.assetRef = assetRef;
        this.readOnly = readonly;
        this.transformationDefs = transformationDefs;
    }

    /**
     * Each call builds a new editor over the same shared model; init then applies the stored
     * preferences and starts the asset reference check.
     */
    public EditingComponent createEditingComponent(ContentEditorComponentInterface component, AXml prefs) {
        EditingComponentImpl editingComponent = new EditingComponentImpl(context, assetRef, structureModel, assetLanguage,
                readOnly, component, transformationDefs);
        
        editingComponent.init(component, prefs);
        
        return editingComponent;
    }
    
    /**
     * Reads the "master" storage item as XML, picks and loads a structure template, registers the
     * custom content handlers on it, and creates the model from the content; without a master item
     * the provider and root element name stay null.
     */
    private StructureModel createStructureModel(AssetRef inputFormAssetRef, AssetRef assetRef, TransformationDefs transformationDefs, ChildAssetRelUpdater childAssetRelUpdater) throws OperationCanceledException {
        ApplicationSession appSession = ApplicationSession.getSession();
        // Get XML content:
        XMLElementContentProvider contentProvider = null;
        
        StorageItem assetStorage = assetRef.getAsset().struct().getStorageItem("master");
        if (assetStorage != null) {
            FileBase f = assetStorage.getLocalFile();
            try {
                // A local file is read through its own URL; otherwise the storage item is fetched
                // through the file cache and its resource URL is parsed.
                String url = f != null ? f.toURI().toURL().toString() : FileCacheResource.createWithStorageItem(assetStorage).resourceURL.toString();
                InputSource inputSource = new InputSource(url);
                contentProvider = new XMLElementContentProvider(inputSource);
            } catch (Exception e) {
                // Any failure while opening the content is logged in full, and the user gets only
                // a short error that points to the log.
                logger.log(Level.SEVERE, "Load content", e);
                throw new UserErrorException("Could not load content", "See log for details about this error.");
            }
        }
        
        // A single template variant is taken without asking; with several, the user picks one from
        // a selection dialog and that choice is returned.
        Selector<ItemInfo<String>> templateVariantSelector = new Selector<ItemInfo<String>>() {
            @Override
            public ItemInfo<String> select(Collection<ItemInfo<String>> items) {
                if(items.size() == 1) {
                    return items.iterator().next();
                }
                String title = appSession.getLocalizedString("select");
                String message = appSession.getLocalizedString("incopy-editor-message-select-template-variant");
                ItemInfo<String> selectedItem = DialogFactory.showSelectDialogTyped(title, message, new ArrayList<ItemInfo<String>>(items), null);
                return selectedItem;
            }
        };
        
        Template template = null;
        // Null when there is no master storage item, so the template loader then receives no root
        // element name.
        String rootElementName = contentProvider != null ? contentProvider.getRootElementName() : null;
        // Warnings from the template loader are shown as detailed warning dialogs, not thrown.
        Handler<DetailedMessage> messageHandler = new Handler<DetailedMessage>() {
            public void handle(DetailedMessage object) {
                String title = appSession.getLocalizedString("warning");
                
                AppletUtil.showDetailedDialog(null, title, object.message, object.detailOpt,  JOptionPane.WARNING_MESSAGE);
            }           
        };
        
        // Cancellation and user errors pass through unchanged; configuration errors are shown as
        // an error dialog and then turned into a cancellation; anything else is wrapped unchecked.
        try {
            template = ContentEditorUtil.loadStructureTemplate(appSession, inputFormAssetRef, templateVariantSelector, rootElementName, messageHandler, false);
        } catch (OperationCanceledException e) {
            throw e;
        } catch (UserErrorException e) {
            throw e;
        } catch (ConfigurationException e) {
            String title = appSession.getLocalizedString("error");
            
            AppletUtil.showDetailedDialog(null, title, e.getMessage(), e.getDetailsOpt(), JOptionPane.ERROR_MESSAGE);
            throw new OperationCanceledException();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        // The "content-editor" section of the user preferences is converted once and passed both
        // to the content handlers and to the new model.
        UserPreferences prefs = ApplicationSession.getSession().getUserPreferences();
        AXml prefsXml = prefs.getXml().find("content-editor");
        ElementTreeNode prefsOpt = CXmlContentConversion.getCXmlElementTreeNode(prefsXml);
        
        contentHandlers = ContentEditorAssetApplication.createContentHandlers(transformationDefs, childAssetRelUpdater, prefsOpt);

        // Handlers must be registered before createStructureModel below so the model is built with
        // them in place.
        if (contentHandlers != null) {
            for (CustomContentHandler contentHandler : contentHandlers) {
                template.registerCustomComponentHandler(contentHandler);
            }
        }
        // The content locale is taken from the asset, so the model gets the asset's own language
        // settings.
        StructureModel structureModel = template.createStructureModel(contentProvider, IncopyEditorUtil.getContentLocale(
                assetRef), prefsOpt);
            
        return structureModel;
    }

    /**
     * Binds the model to a new editor and lets the edit pane accept dropped assets and files; the
     * asset handler is added before the file handler.
     */
    private static StructureEditor createStructureEditor(AssetRef assetRef, StructureModel structureModel, boolean readOnly, TransformationDefs transformationDefs) {
        // The editor gets its own context for this asset, not the context passed to setup.
        StructureEditor structureEditor = new StructureEditor(new StructureEditorContextImpl(assetRef), readOnly);
        structureEditor.setModel(structureModel);
        structureEditor.getEditPane().addImportHandler(new AssetImportHandler(assetRef, transformationDefs));
        structureEditor.getEditPane().addImportHandler(new FileImportHandler(assetRef, transformationDefs));
        DnDUtil.setDropContainer(structureEditor.getEditPane(), new EditPaneDropContainer(structureEditor.getEditPane()));
        return structureEditor;
    }
    
    /**
     * Minimal editor context: it reports the content asset id, never reports itself disposed, and
     * ignores clipboard-action registration and focus requests.
     */
    private static final class StructureEditorContextImpl implements StructureEditorContext {
        
        private final AssetRef contentAssetRef;

        StructureEditorContextImpl(AssetRef contentAssetRef) {
            this.contentAssetRef = contentAssetRef;
        }

        public long getContentAssetId() {
            return contentAssetRef.getId();
        }
        
        public boolean isDisposed() {
            return false;
        }

        public String toString() {
            // Includes the identity hash so that two contexts for the same asset can be told apart
            // in logs.
            return "StructuredTextEditor[#" + System.identityHashCode(this) + ", asset " + contentAssetRef.getId() + "]";
        }

        public AssetRef getAssetRef() {
            return contentAssetRef;
        }
        
        public void registerCutAction(StructureEditPane.StructureEditorAction sea) {
        }

        public void registerCopyAction(StructureEditPane.StructureEditorAction sea) {
        }

        public void registerPasteAction(StructureEditPane.StructureEditorAction sea) {
        }

        public void gainFocus() {
        }
    }

    /**
     * Wraps one structure editor and connects its caret, undo buffer and overlay painting to the
     * surrounding content editor component.
     */
    private class EditingComponentImpl implements EditingComponent {

        private final StructureEditor editor;
        private final ContentSelectionImpl contentSelection;
        private final WindowEditActionsImpl windowEditActions;
        private final CaretListener caretListener;
        private final UndoRedoBufferListener undoRedoBufferListener;
        /**
         * Notified in registration order after every undo-buffer state change.
         */
        private final List<ContentEditorChangeListener> contentChangeListeners = MiscUtil.newArrayList();
        private ContentEditorComponentInterface component;
        private final NotificationOverlayManager notificationOverlayManager;

        /**
         * The context argument is not used here; the editor builds its own context in
         * createStructureEditor.
         */
        public EditingComponentImpl(StructureEditorContext context, AssetRef assetRef, StructureModel structureModel, String assetLanguage,
                final boolean readOnly, ContentEditorComponentInterface contentComponent, TransformationDefs transformationDefs) {
            component = contentComponent;

            editor = createStructureEditor(assetRef, structureModel, readOnly, transformationDefs);
            final StructureEditPane editPane = editor.getEditPane();
            
            // Spell checking is installed only when a spell-checking locale exists for the asset
            // language and the editor is writable.
            SpellCheckingService service = SpellCheckingServiceImpl.createIfSpellCheckingLocaleDefined(assetLanguage);
            if (service != null && !editor.getReadOnly()) {
                editPane.install(new SpellCheckingTextEditorService(editPane, service, assetLanguage));
            }
            
            contentSelection = new ContentSelectionImpl();
            windowEditActions = new WindowEditActionsImpl(editor, component);

            // Marks content as selected when the selection has any width: start 5 and end 9 counts
            // as selected, while a bare caret at 5 does not.
            caretListener = new CaretListener() {
                public void caretUpdate(CaretEvent e) {
                    if(contentSelection == null) {
                        return;
                    }
                    
                    int selectionStart = editPane.getSelectionStart();
                    int selectionEnd = editPane.getSelectionEnd();
                    
                    contentSelection.setContentSelected(selectionEnd != selectionStart);
                }
            };

            editPane.addCaretListener(caretListener);
            
            // Each undo-buffer change refreshes the modified marker and window title from the
            // buffer's changed flag, then notifies the content change listeners.
            undoRedoBufferListener = new UndoRedoBufferListener() {
                @Override
                public void undoRedoStateChanged(UndoRedoHandler undoRedoManager) {
                    UIUtilities.setContentModified(component.getComponent(), undoRedoManager.isChanged(), createWindowTitle());
                    
                    for (ContentEditorChangeListener ccl : contentChangeListeners) {
                        ccl.contentChanged();
                    }
                }

                public boolean handleUndoableOperationInvoked() {
                    return true;
                }
            };
            editor.getModel().getUndoRedoBuffer().addListener(undoRedoBufferListener);

            // Notifications are painted as an overlay on the edit pane itself, and a repaint of
            // the overlay repaints the whole pane.
            notificationOverlayManager = new NotificationOverlayManager(new OverlayComponent() {
        
                public void setOverlayPainter(Painter painter) {
                    editPane.setNotificationOverlayPainter(painter);
                }
        
                public JComponent getComponent() {
                    return editPane;
                }
        
                public void repaintOverlay() {
                    editPane.repaint();
                }
            });
        }
    
        /**
         * Starts the asset reference check through the action manager with a progress dialog, then
         * reads the stored preferences, using defaults for missing keys, and applies them to the
         * editor.
         */
        public void init(ContentEditorComponentInterface contentComponent, AXml prefXml) {
            final StructureModel structureModel = editor.getModel();
            
            AbstractWindow window = contentComponent.getController().getWindow();
            

            CheckAssetRefsAction action = new CheckAssetRefsAction(window, structureModel);
            DefaultProgressDialog progress = new DefaultProgressDialog(window.getSession(), window.getWindowComponent(), action.getDescription(), null);
            ActionManager.execute(action, progress,  window.getDefaultActionStateListener());
            
            boolean showInvisibleChars = prefXml.getBoolean(PREFKEY_SHOW_INVISIBLE_CHARS, false);
            // -1 marks a missing coordinate; a location is restored only when both are stored, so
            // x=120 with no y gives no location.
            int findReplaceDialogLocX = prefXml.getInt(PREFKEY_FIND_REPLACE_DIALOG_LOC + "-x", -1);
            int findReplaceDialogLocY = prefXml.getInt(PREFKEY_FIND_REPLACE_DIALOG_LOC + "-y", -1);
            
            Point findReplaceDialogLoc = null;
            if(findReplaceDialogLocX != -1 && findReplaceDialogLocY != -1) {
                findReplaceDialogLoc = new Point(findReplaceDialogLocX, findReplaceDialogLocY);
            }
            boolean findReplaceCaseSensible = prefXml.getBoolean(PREFKEY_FIND_REPLACE_CASE_SENSIBLE, false);
            String findReplaceSearchType = prefXml.get(PREFKEY_FIND_REPLACE_SEARCH_AREA, FindReplacePanel.SearchAreaEnum.ALL_DOCUMENT.getValue());
            
            // Without model preferences invalid content is not allowed; otherwise
            // Boolean.parseBoolean accepts "true" in any case and treats anything else as false.
            allowInvalidContent = structureModel.getPrefsOpt() == null ? false : Boolean.parseBoolean(structureModel.getPrefsOpt().getAttr("allow-invalid-content", "false"));
            
            // The model preference gives the default scale in percent, so "150" becomes 1.5f; a
            // missing or unparseable value keeps 1.0f.
            String defaultScaleValStr = structureModel.getPrefsOpt() == null ? null : structureModel.getPrefsOpt().getAttr("default-scale-factor");
            float defVal = 1.0f;
            if(defaultScaleValStr != null ) {
                try {
                    defVal = Float.valueOf(defaultScaleValStr) / 100.0f;
                }
                catch(NumberFormatException e) {
                    // do nothing just ignore
                }
            }
            // A scale the user saved earlier overrides the model default.
            Float preferenceScaleFactor = prefXml.getFloat(PREFKEY_EDITOR_SCALE, defVal);
            
            editor.getEditPane().getStructuredDocument().getShowSpecialCharactersOption().setValue(showInvisibleChars);
            // The edit pane's own prefs carry the find/replace settings; savePreferences reads
            // them back from there.
            editor.getEditPane().getPrefs().put(StructureEditPane.PREF_KEY_FIND_REPLACE_DIALOG_LOC, findReplaceDialogLoc);
            editor.getEditPane().getPrefs().put(StructureEditPane.PREF_KEY_FIND_REPLACE_CASE_SENSIBLE, findReplaceCaseSensible);
            editor.getEditPane().getPrefs().put(StructureEditPane.PREF_KEY_FIND_REPLACE_SEARCH_AREA, findReplaceSearchType);
            editor.getStructuredDocument().getScaleOption().setValue(preferenceScaleFactor);
            
            
        }

        public UndoRedoHandler getUndoRedoHandler() {
            return editor.getModel().getUndoRedoBuffer();
        }
        
        public JComponent getSwingComponent() {
            return editor;
        }

        /**
         * Validates the whole document tree from its root against the model.
         */
        public boolean checkContent() {
            StructureModel structureModel = editor.getModel();
            return ValidateManager.isValid(structureModel.getStructuredDocument().getRootNode(), structureModel);
        }

        /**
         * Returns the outer field that init set, so it stays false until init has run.
         */
        public boolean isAllowInvalidContent() {
            return allowInvalidContent;
        }

        /**
         * Turns the edited document into an element tree and then into XML; a doctype is added
         * only when the edit definition has a DTD reference, its omit-on-write option is off and
         * the caller did not ask to omit it.
         */
        public AXml getContent(boolean omitDocTypeDecl) {
            StructureModel structureModel = editor.getModel();
            ElementContentNode elementContent = StructuredDocumentUtil.getElementContent(structureModel.getStructuredDocument());
            ElementTreeNode contentNode = Util.buildElementTree(elementContent);
            AXml contentXml = CXmlContentConversion.createCXml(contentNode);
            DTDRef dtdRef = structureModel.getEditDef().getDTDRef();
            Boolean omitDTDDeclOnWrite = structureModel.getEditDef().getOption(StructureEditDef.OPTION_KEY_OMIT_DTD_DECL_ON_WRITE, Boolean.FALSE);
            if (dtdRef != null && !omitDTDDeclOnWrite && omitDocTypeDecl == false) {
                String dtdRefStr;
                // With public id P and system id S on root "article" this gives article PUBLIC "P"
                // "S"; with only a system id S it gives article SYSTEM "S".
                if (dtdRef.publicID != null) {
                    dtdRefStr = contentXml.getNodeName() + " PUBLIC \"" + dtdRef.publicID + "\"";
                    if (dtdRef.systemID != null) {
                        dtdRefStr += " \"" + dtdRef.systemID + "\"";
                    }
                } else {
                    dtdRefStr = contentXml.getNodeName() + " SYSTEM \"" + dtdRef.systemID + "\"";
                }

                // The doctype goes into a new document before the root element; without a doctype
                // the bare root element is returned.
                AXml document = CXmlUtil.newDocument();
                document.appendChild(AXml.createDocType(dtdRefStr));
                document.appendChild(contentXml);
                return document;
            }
            return contentXml;
        }

        /**
         * Lists the child assets that the current model content refers to.
         */
        public List<CustomContentHandler.ChildAssetInfo> getChildAssetInfos() {
            return AssetRelSupport.getChildAssetInfos(editor.getModel());
        }
    
        /**
         * Collects the asset placements from the current model and lets the application fix them
         * in the document for the given content asset.
         */
        public void fixAssetPlacements(AssetRef contentAssetRef) {
            List<CustomContentHandler.Placement> placements = AssetRelSupport.getPlacements(editor.getModel());
            ContentEditorAssetApplication.fixAssetPlacements(editor.getStructuredDocument(), placements, contentAssetRef);
        }

        public StatisticsInfo getStatisticsInfo() {
            return editor.getModel().createStatisticsInfo();
        }

        /**
         * Changed means the undo buffer holds edits since it was last reset.
         */
        public boolean isChanged() {
            return editor.getModel().getUndoRedoBuffer().isChanged();
        }

        /**
         * After a commit the buffer is reset, so isChanged turns false, and the modified marker is
         * cleared from the window title.
         */
        public void handleCommit() {
            editor.getModel().getUndoRedoBuffer().reset();
            
            UIUtilities.setContentModified(component.getComponent(), false, createWindowTitle());
        }

        public void stopEditing() {
            // Pushes any pending in-editor edits into the model before the content is read.
            editor.commitChanges();
        }

        public ContentSelectionImpl getContentSelection() {
            return contentSelection;
        }

        public WindowEditActions getWindowEditActions() {
            return windowEditActions;
        }

        public void addContentChangeListener(ContentEditorChangeListener contentChangeListener) {
            contentChangeListeners.add(contentChangeListener);
        }

        public void removeContentChangeListener(ContentEditorChangeListener contentChangeListener) {
            contentChangeListeners.remove(contentChangeListener);
        }

         /**
          * Writes the same keys that init reads, so settings survive to the next session; the
          * dialog location is written only when one is known, which leaves earlier stored
          * coordinates in place.
          */
         public void savePreferences(AXml prefXml) {
            Boolean showInvisibleChars = editor.getEditPane().getStructuredDocument().getShowSpecialCharactersOption().getValue(Boolean.FALSE);
            
            prefXml.put(PREFKEY_SHOW_INVISIBLE_CHARS, "" + showInvisibleChars);
            
            Point findReplaceDialogLoc = editor.getEditPane().getPrefs().get(StructureEditPane.PREF_KEY_FIND_REPLACE_DIALOG_LOC);
            
            if(findReplaceDialogLoc != null) {
                prefXml.put(PREFKEY_FIND_REPLACE_DIALOG_LOC + "-x", findReplaceDialogLoc.x);
                prefXml.put(PREFKEY_FIND_REPLACE_DIALOG_LOC + "-y", findReplaceDialogLoc.y);
            }
            

            prefXml.put(PREFKEY_FIND_REPLACE_CASE_SENSIBLE, editor.getEditPane().getPrefs().get(StructureEditPane.PREF_KEY_FIND_REPLACE_CASE_SENSIBLE));
            prefXml.put(PREFKEY_FIND_REPLACE_SEARCH_AREA, editor.getEditPane().getPrefs().get(StructureEditPane.PREF_KEY_FIND_REPLACE_SEARCH_AREA));
            
            // Falls back to 1.0f when the scale option has no value.
            prefXml.put(PREFKEY_EDITOR_SCALE, editor.getStructuredDocument().getScaleOption().getValue(1.0f));
        }

        /**
         * References are collected first and then handled inside one edit operation group on the
         * document controller; nodes whose element name has no custom handler are left as they
         * are.
         */
        public void handleAssetChanged() {
            // We check if there are asset rels at the moment missing 
            List<RemoveInfo> removeInfoList = MiscUtil.newArrayList();
            
            StructuredDocument structuredDocument = structureModel.getStructuredDocument();
            handleAssetsDetached(structuredDocument.getRootNode(), structureModel, assetRef, removeInfoList);

            if (removeInfoList.size() > 0) {
                structuredDocument.getController().invokeEditOperationGroup(new Runnable() {
                    public void run() {
                        for (RemoveInfo ri : removeInfoList) {
                            CustomContentHandler handler = structureModel.getEditDef().getCustomContentHandler(ri.node.getElementName());
                            if (handler != null) {
                                handler.handleAssetsDetached(structuredDocument, ri.node, Collections.singletonList(ri.childAssetInfo));
                            }
                        }
                    }
                });
            }
        }

        public void mergeMetadata(AssetRef destinationAssetRef) {
            // nothing to do
        }

        public void createTempAssetRef(AssetRef assetRef) {
            // nothing to do
            
        }

        /**
         * Rereads the "content-editor" preferences and passes an empty branch node when the
         * section is absent, so the editor never gets null.
         */
        @Override
        public void handleUserPreferencesChanged() {
            ElementTreeNode prefsNd = CXmlContentConversion.getCXmlElementTreeNode(ApplicationSession.getSession().getUserPreferencesXml().find(
                    "content-editor"));
            if (prefsNd == null)
                prefsNd = ElementTreeNode.createBranchNode("content-editor");
            editor.handleUserPreferencesChanged(prefsNd);
        }

        /**
         * Shows the text as an icon overlay centred at the bottom of the pane for 4000 ms with 2
         * pixels of padding, and returns true once it is shown.
         */
        @Override
        public boolean showNotification(String text) {
            if (notificationOverlayManager != null) {
                NotificationDescr nd = new NotificationDescr();
                nd.overlayFactory = OverlayFactory.createIconOverlayFactory(new TextIcon(text));
                nd.hAlign = SwingConstants.CENTER;
                nd.vAlign = SwingConstants.BOTTOM;
                nd.showDurationMS = 4000;
                nd.padX = 2;
                nd.padY = 2;
                
                notificationOverlayManager.showNotification(nd);
                return true;
            }

            return false;
        }

        public AssetRef getTempAssetRefOpt() {
            // This content type never creates a temporary asset.
            return null;
        }

        public Action getFindAction() {
            return editor.getEditPane().getFindAction();
        }

        public Action getFindNextAction() {
            return editor.getEditPane().getFindNextAction();
        }

        public Action getFindPreviousAction() {
            return editor.getEditPane().getFindPreviousAction();
        }

        /**
         * Listeners are removed before the editor is disposed; the content handlers belong to the
         * outer instance and are disposed here as well.
         */
        @Override
        public void dispose() {
            editor.getModel().getUndoRedoBuffer().removeListener(undoRedoBufferListener);
            editor.getEditPane().removeCaretListener(caretListener);
            editor.dispose();
            
            if(contentHandlers != null) {
                for (CustomContentHandler contentHandler : contentHandlers) {
                    contentHandler.dispose();
                }
            }
        }

        @Override
        public Var<Float> getScaleOption() {
            return editor.getStructuredDocument().getScaleOption();
        }

     }
    
    /**
     * Maps the window's cut, copy, paste, select-all and save commands onto the edit pane and the
     * content component.
     */
    private class WindowEditActionsImpl extends AbstractWindowEditActions {
        private final StructureEditor editor;
        private final ContentEditorComponentInterface component;

        public WindowEditActionsImpl(StructureEditor editor, ContentEditorComponentInterface contentComponent) {
            this.editor = editor;
            this.component = contentComponent;
        }

        public void doCut() {
            editor.getEditPane().cut();
        }

        public boolean canCut() {
            // Cutting needs a writable editor and a non-empty selection.
            return !editor.isReadOnly() && editor.getEditPane().getSelectionEnd() != editor.getEditPane().getSelectionStart();
        }

        public void doCopy() throws Exception {
            editor.getEditPane().copy();
        }

        public boolean canCopy() {
            // Copying works in read-only mode too, as long as something is selected.
            return editor.getEditPane().getSelectionEnd() != editor.getEditPane().getSelectionStart();
        }

        public boolean canSelectAll() {
            return true;
        }

        /**
         * Paste is offered when the editor is writable and the clipboard has any data flavour; if
         * querying the clipboard throws, paste stays enabled.
         */
        public boolean canPaste() {
            if (editor.isReadOnly())
                return false;
            try {
                return editor.getToolkit().getSystemClipboard().getAvailableDataFlavors().length > 0;
            } catch (Exception e) {
                return true;
            }
        }

        public void doPaste() {
            editor.getEditPane().paste();
        }

        public void selectAll() {
            editor.getEditPane().selectAll();
        }

        public boolean canSave() {
            // Uses the read-only flag from setup, not the editor's own read-only state.
            return !readOnly ;
        }

        public void doSave()  {
            if ( readOnly )
                return;
            
            component.save();
        }

    }
    
    
    /**
     * An id of 0 or below means the asset is new and gets the "new" title; otherwise the name
     * appears in the read-only or the normal title.
     */
    private String createWindowTitle() {
        String title;
        if (assetRef.getId() <= 0) {
            title = appSession.getLocalizedString("content-editor-title-new");
        } else if (readOnly) {
            title = appSession.getLocalizedString("content-editor-title-readonly", assetRef.getName());
        } else {
            title = appSession.getLocalizedString("content-editor-title", assetRef.getName());
        }
        return title;
    }
    
    /**
     * Depth-first walk that adds a parent node's entries before its children's; each child-asset
     * reference with no ACTUAL relation on the content asset is recorded for removal.
     */
    private void handleAssetsDetached(StructureNode node, StructureModel model, AssetRef contentAsset, List<RemoveInfo> removeInfoList) {
        List<CustomContentHandler.ChildAssetInfo> cais = AssetRelSupport.getChildAssetInfos(model, node);
        for (CustomContentHandler.ChildAssetInfo cai : cais) {
            // -1 sends the lookup down the path that matches on asset id alone, ignoring version.
            ChildAssetRel childAssetRel = getChildAssetRel(contentAsset, cai.childAssetId, -1);
            if (childAssetRel == null) {
                // we have a problem, at least we need to remove the element
                removeInfoList.add(new RemoveInfo(node, cai));
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            handleAssetsDetached(node.getChild(i), model, contentAsset, removeInfoList);
        }
    }
    
    /**
     * A negative version asks the asset structure for the relation with version argument 0;
     * otherwise ACTUAL relations are scanned for a match on both id and version, and null means
     * none matched.
     */
    private ChildAssetRel getChildAssetRel(AssetRef parentAssetRef, long childAssetId, int childVersion) {
        if (childVersion < 0) {
            return parentAssetRef.struct().getChildAssetRel(childAssetId, 0, AssetTyping.AssetRelType.ACTUAL);
        }
        for (ChildAssetRel rel : parentAssetRef.struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
            if (rel.getChildAsset() == childAssetId && rel.getChildVersion() == childVersion) {
                return rel;
            }
        }
        return null;
    }
    /**
     * Pairs a document node with the child asset reference that no longer has a relation.
     */
    private static class RemoveInfo {
        public final StructureNode node;
        public final CustomContentHandler.ChildAssetInfo childAssetInfo;
        public RemoveInfo(StructureNode node, CustomContentHandler.ChildAssetInfo childAssetInfo) {
            this.node = node;
            this.childAssetInfo = childAssetInfo;
        }
    }

    /**
     * Null until setup has built the model.
     */
    public StructureModel getStructureModel() {
        return structureModel;
    }
}
