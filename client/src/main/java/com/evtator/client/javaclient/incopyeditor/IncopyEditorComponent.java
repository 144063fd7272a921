/*
 * Hosts a structured-text editor in a dockable panel with a toolbar above it. init reads
 * per-editor-type preferences, builds the editor through the model's editor type, and registers
 * the services the surrounding window uses with the component context: selection, asset window,
 * edit actions, options, printing, content preview, undo/redo, saving and find actions. An
 * undo/redo listener turns changes of the buffer's changed flag into the window's modified state
 * and an asterisk on the title. windowRealized links the preview option to the preview dockable,
 * savePreferences writes back the keys init reads, createPrintDocument lays out a copy of the
 * document line by line, and disposal releases listeners and the editor.
 */
package com.evtator.client.javaclient.incopyeditor;

import com.evtator.client.javaclient.collection.preview.CollectionPreviewPanel;
import com.evtator.client.javaclient.incopyeditor.preview.ContentPreviewModel;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.contenteditor.ContentEditorType;
import com.evtator.client.support.applet.contenteditor.EditorComponent;
import com.evtator.client.support.applet.contenteditor.EditorNotification;
import com.evtator.client.support.applet.contenteditor.RichTextEditorComponent;
import com.evtator.client.support.applet.misc.FindReplacePanel;
import com.evtator.client.support.applet.misc.NotificationCenter;
import com.evtator.client.support.applet.misc.Publisher;
import com.evtator.client.support.applet.misc.TextViewRenderer;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.BooleanOption;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ListItemParagraphView;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.TextContentManager;
import com.evtator.client.support.applet.undoredo.UndoRedoBufferListener;
import com.evtator.client.support.applet.undoredo.UndoRedoHandler;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.incopyeditor.IncopyEditorModel;
import com.evtator.client.support.incopyeditor.SpellCheckingServiceFactoryImpl;
import com.evtator.client.support.print.Box;
import com.evtator.client.support.print.PrintDocument;
import com.evtator.client.support.print.PrintDocumentCreator;
import com.evtator.client.support.print.PrintingUtil;
import com.evtator.client.support.services.SaveAble;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.ActionMapService;
import com.evtator.client.uisupport.application.DefaultActionMapServiceImpl;
import com.evtator.client.uisupport.application.HasUndoRedoHandler;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.docking.DockableComponentsController;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.misc.OptionOwnerService;
import com.evtator.client.uisupport.preview.AssetWindow;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.EnumSet;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * InCopy editor dockable component with its toolbar.
 */
public class IncopyEditorComponent extends AbstractDockableComponent implements PrintDocumentCreator, HasUndoRedoHandler {

    /**
     * Taken from the controller in init; supplies the model, the read-only flag and the parent
     * component for dialogs.
     */
    private IncopyEditorWindow window;
    private EditorComponent editorComponent;

    /**
     * Kept in a field so the same instance can be removed from the undo/redo buffer on disposal.
     */
    private UndoRedoBufferListener undoRedoStateListener;

    private ContentSelectionImpl contentSelection;

    /**
     * Created as false in init, exposed to other components under the key "show-preview-panel",
     * and only linked to the preview dockable in windowRealized.
     */
    private BooleanOption showPreviewPanelOption;

    /**
     * Stays null for read-only windows; it is still passed to installEditingSupportActions and
     * handed to MiscUtil.dispose on disposal.
     */
    private AutoSaveAction autoSaveAction;

    /**
     * Captured once in init, so setModifiedStatus always builds from the unstarred text and
     * repeated changes never stack asterisks.
     */
    private String title; // original title without asterisk for modified

    public IncopyEditorComponent() {
        // BorderLayout lets init put the toolbar at NORTH and the editor at CENTER.
        super(new TransparentPanel(new BorderLayout()));
    }

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);

        // The cast assumes the controller's window is an IncopyEditorWindow; any other window type
        // throws ClassCastException here.
        this.window = (IncopyEditorWindow) context.getController().getWindow();
        IncopyEditorModel model = this.window.getModel();

        // set scale factor
        AXml prefXml = context.getInstancePreferences();
        // The key gets the editor type ID appended, so each editor type keeps its own scale; -1
        // marks that nothing is stored.
        float editorScale = prefXml.getFloat(PREFKEY_EDITOR_SCALE + "-" + model.getEditorType().getID(), -1f);
        // On the -1 marker the model's default scale is used instead.
        if (editorScale == -1) {
            editorScale = model.getDefaultScaleFactor();
        }

        // get show invisible chars pref
        boolean showInvisibleChars = prefXml.getBoolean(PREFKEY_SHOW_INVISIBLE_CHARS + "-" + model.getEditorType().getID(), false);

        // get find/replace prefs
        int findReplaceDialogLocX = prefXml.getInt(PREFKEY_FIND_REPLACE_DIALOG_LOC + "-x", -1);
        // Both coordinates default to -1, and the dialog location is only rebuilt when both are
        // present; otherwise null goes into the pane prefs.
        int findReplaceDialogLocY = prefXml.getInt(PREFKEY_FIND_REPLACE_DIALOG_LOC + "-y", -1);
        Point findReplaceDialogLoc = null;
        if (findReplaceDialogLocX != -1 && findReplaceDialogLocY != -1) {
            findReplaceDialogLoc = new Point(findReplaceDialogLocX, findReplaceDialogLocY);
        }
        boolean findReplaceCaseSensible = prefXml.getBoolean(PREFKEY_FIND_REPLACE_CASE_SENSIBLE, false);
        // The search area is kept as the enum's string value, defaulting to the whole-document
        // value.
        String findReplaceSearchType = prefXml.get(PREFKEY_FIND_REPLACE_SEARCH_AREA, FindReplacePanel.SearchAreaEnum.ALL_DOCUMENT.getValue());


        // create preview panel option
        this.showPreviewPanelOption = new BooleanOption(false);

        // create editor component
        String assetLanguage = model.getAssetRef().getAsset().getLanguage();
        this.editorComponent = model.getEditorType().createEditorComponent(this.window.isReadOnly(), assetLanguage);
        // Only a positive scale is applied; zero or a negative value leaves the panes at the scale
        // they were created with.
        if (editorScale > 0f) {
            this.setScaleFactor(editorScale);
        }
        // The invisible-characters flag goes to every edit pane, while the find/replace settings
        // below go only to the main pane.
        for (StructureEditPane editPane : this.editorComponent.getEditPanes()) {
            editPane.getStructuredDocument().getShowSpecialCharactersOption().setValue(showInvisibleChars);
        }
        // These pane prefs are the same entries savePreferences reads back, so they round-trip
        // through the instance preferences.
        this.editorComponent.getEditPane().getPrefs().put(StructureEditPane.PREF_KEY_FIND_REPLACE_DIALOG_LOC, findReplaceDialogLoc);
        this.editorComponent.getEditPane().getPrefs().put(StructureEditPane.PREF_KEY_FIND_REPLACE_CASE_SENSIBLE, findReplaceCaseSensible);
        this.editorComponent.getEditPane().getPrefs().put(StructureEditPane.PREF_KEY_FIND_REPLACE_SEARCH_AREA, findReplaceSearchType);

        // install editing support actions
        if (!this.window.isReadOnly() ) {
            // Read-only windows get no auto-save action, so null is passed on the next line.
            this.autoSaveAction = new AutoSaveAction(this);
        }
        this.editorComponent.installEditingSupportActions(new SpellCheckingServiceFactoryImpl(), this.autoSaveAction);

        // create content selection and register it
        this.contentSelection = new ContentSelectionImpl();
        // The same selection object is later given to the editor's getComponent call, tying
        // registration and editor together.
        context.registerSelection(this.contentSelection);

        // register drop container
        DnDUtil.setDropContainer(editorComponent.getEditPane(), new EditPaneDropContainer(this.editorComponent.getEditPane()));

        // register services
        context.registerService(AssetWindow.class, new AssetWindow() {
            @Override
            public AssetRef getWindowAssetRef() {
                return IncopyEditorComponent.this.window.getModel().getAssetRef();
            }
        });

        // edit actions
        IncopyEditorEditActions editActions = new IncopyEditorEditActions(this);
        context.registerService(WindowEditActions.class, editActions);

        // option for preview panel
        context.registerService(OptionOwnerService.class, new OptionOwnerService() {
            @Override
            public Var<?> getOption(String key) {
                // Any key other than "show-preview-panel" yields null.
                return "show-preview-panel".equals(key) ? showPreviewPanelOption : null;
            }
        });

        // register this component as print document creator
        context.registerService(PrintDocumentCreator.class, this);

        // content preview model
        context.registerService(ContentPreviewModel.class, new ContentPreviewModel() {

            @Override
            public boolean isReadOnly() {
                return (IncopyEditorComponent.this.window.isReadOnly());
            }

            @Override
            public EnumSet<CollectionPreviewPanel.Type> getSupportedPreviewTypes() {
                return EnumSet.allOf(CollectionPreviewPanel.Type.class);
            }

            @Override
            public PropertySet getPropertySet() {
                return IncopyEditorComponent.this.window.getPropertySet();
            }

            @Override
            public AXml getPreviewContent() throws ContentEditorType.ContentNotValidException {
                // Whether content validity is checked is decided by IncopyEditorAssetApplication;
                // an invalid document surfaces as ContentNotValidException.
                return IncopyEditorComponent.this.window.getModel().getContentXml(IncopyEditorAssetApplication.doCheckContentIsValid());
            }

            @Override
            public AXml getPreferencesParentElement() {
                return context.getInstancePreferences();
            }

            @Override
            public AssetRef getAssetRef() {
                return IncopyEditorComponent.this.window.getModel().getAssetRef();
            }

            @Override
            public int selectedAssetElementIdx() {
                // Only rich-text editors track a current asset element; every other editor type
                // reports -1.
                if (!(IncopyEditorComponent.this.editorComponent instanceof RichTextEditorComponent)) {
                    return -1;
                }
                return ((RichTextEditorComponent)IncopyEditorComponent.this.editorComponent).getCurrentAssetElementIdx();
            }

            @Override
            public Publisher<EditorNotification> publisher() {
                // The unchecked cast assumes the editor component is itself a Publisher of editor
                // notifications.
                return (Publisher<EditorNotification>) editorComponent;
            }

        });

        // create undo/redo state listener and add it
        this.undoRedoStateListener = new UndoRedoBufferListener() {
            // Last reported changed flag, starting false; only a flip calls setModifiedStatus, so
            // ten edits in a row update the title once, and undoing back to the unchanged state
            // removes the asterisk.
            private boolean isChanged = false;

            @Override
            public void undoRedoStateChanged(UndoRedoHandler undoRedoManager) {
                boolean newIsChanged = undoRedoManager.isChanged();
                if (newIsChanged != this.isChanged) {
                    this.isChanged = newIsChanged;

                    // update modified state
                    setModifiedStatus(this.isChanged);
                }
            }

            @Override
            public boolean handleUndoableOperationInvoked() {
                // The buffer calls this before an operation that cannot be undone; the confirm
                // dialog's answer is returned to it.
                String title = ApplicationSession.getSession().getLocalizedString("confirm");
                String message = ApplicationSession.getSession().getLocalizedString("incopy-editor-message-notundoable");
                return DialogFactory.showConfirmDialog(title,
                                message,
                                IncopyEditorComponent.this.window.getWindowComponent());
            }

        };
        this.editorComponent.getUndoRedoBuffer().addListener(this.undoRedoStateListener);

        // UndoRedoHandler
        context.registerService(HasUndoRedoHandler.class, new HasUndoRedoHandler() {
            @Override
            public UndoRedoHandler getUndoRedoHandler() {
                return IncopyEditorComponent.this.editorComponent.getUndoRedoBuffer();
            }
        });

        // install saveable service that allows to save editor content
        context.registerService(SaveAble.class, new SaveAble() {
            // Saving is always offered; save delegates to the edit actions, which report
            // completion or failure through the callback.
            @Override
            public boolean canSave() {
                return true;
            }

            @Override
            public void save(CallBack<Throwable> callback) {
                editActions.doSave(callback);
            }
        });

        // install own action map service for the find actions
        DefaultActionMapServiceImpl actionMap = new DefaultActionMapServiceImpl();
        // A dedicated action map binds the find keys to this editor's own actions.
        actionMap.putAction("edit-find", this.editorComponent.getFindAction());
        actionMap.putAction("edit-find-next", this.editorComponent.getFindNextAction());
        actionMap.putAction("edit-find-previous", this.editorComponent.getFindPreviousAction());
        context.registerService(ActionMapService.class, actionMap);

        // init from context
        this.title = getContext().getTitle();

        // install toolbar
        context.installToolbar(getComponent(), BorderLayout.NORTH);

        // set editor component
        getComponent().add(this.editorComponent.getComponent(this.contentSelection), BorderLayout.CENTER);

        // register instance as notification-subscriber to receive structure editing EditorEvents
        NotificationCenter.defaultInstance().addSubscriber(EditorEvents.GoToTextPositionEvent.class,
                        this);
    }

    /**
     * Sets status as modified/unmodified and updates title accordingly.
     */
    private void setModifiedStatus(boolean isModified) {
        // The window's modified flag is always updated, the title only once a base title exists.
        this.window.setWindowModified(isModified);
        if (this.title != null) {
            getContext().setTitle(isModified ? this.title + "*" : this.title);
        }
    }

    @Override
    public void windowRealized() {
        // The option starts out matching whether a preview component already exists, and is set
        // before the listener is attached so this initial value does not trigger
        // setPreviewPanelVisible.
        boolean previewVisible  = getController().getComponentByKey("incopy-editor-preview") != null;
        this.showPreviewPanelOption.setValue(previewVisible);

        this.showPreviewPanelOption.addChangeListener(new VarChangeListener() {
            @Override
            public void varChanged(IVar var) {
                // A null option value is read as false, which hides the panel.
                setPreviewPanelVisible(showPreviewPanelOption.getValue(Boolean.FALSE));
            }
        });

    }

    /**
     * Sets scale factor (actually it sets it to all edit panes, the editor component can consist of multiple edit panes).
     */
    public void setScaleFactor(float scale) {
        // Every pane gets the same scale so split or multi-pane editors stay in step.
        for (StructureEditPane pane : this.editorComponent.getEditPanes()) {
            pane.getStructuredDocument().getScaleOption().setValue(scale);
        }
    }

    /**
     * Gets current scale factor (actually from first edit pane below editor component).
     */
    public float getScaleFactor() {
        // Reads only the main pane, relying on setScaleFactor having kept all panes equal.
        return this.editorComponent.getEditPane().getStructuredDocument().getScaleOption().getValue();
    }

    public IncopyEditorWindow getWindow() {
        return this.window;
    }

    public EditorComponent getEditorComponent() {
        return this.editorComponent;
    }

    public ContentSelectionImpl getContentSelection() {
        return this.contentSelection;
    }

    @Override
    public void savePreferences(AXml commonPrefXml, AXml instancePrefXml) {
        super.savePreferences(commonPrefXml, instancePrefXml);

        // save scale factor in preferences
        Float scale = this.editorComponent.getEditPane().getStructuredDocument().getScaleOption().getValue();
        instancePrefXml.put(PREFKEY_EDITOR_SCALE + "-" + this.window.getModel().getEditorType().getID(), scale);

        // save show invisible chars pref
        Boolean showInvisibleChars = this.editorComponent.getEditPane().getStructuredDocument().getShowSpecialCharactersOption().getValue(Boolean.FALSE);
        // Stored as the string "true" or "false", which init reads back with getBoolean.
        instancePrefXml.put(PREFKEY_SHOW_INVISIBLE_CHARS+ "-" + this.window.getModel().getEditorType().getID(), ""+showInvisibleChars);

        // save find-replace prefs
        Point findReplaceDialogLoc = this.editorComponent.getEditPane().getPrefs().get(StructureEditPane.PREF_KEY_FIND_REPLACE_DIALOG_LOC);
        // When the pane holds no dialog location, no location keys are written.
        if (findReplaceDialogLoc != null) {
            instancePrefXml.put(PREFKEY_FIND_REPLACE_DIALOG_LOC + "-x", findReplaceDialogLoc.x);
            instancePrefXml.put(PREFKEY_FIND_REPLACE_DIALOG_LOC + "-y", findReplaceDialogLoc.y);
        }
        instancePrefXml.put(PREFKEY_FIND_REPLACE_CASE_SENSIBLE,
                        this.editorComponent.getEditPane().getPrefs().get(StructureEditPane.PREF_KEY_FIND_REPLACE_CASE_SENSIBLE));
        instancePrefXml.put(PREFKEY_FIND_REPLACE_SEARCH_AREA,
                        this.editorComponent.getEditPane().getPrefs().get(StructureEditPane.PREF_KEY_FIND_REPLACE_SEARCH_AREA));
    }

    private void setPreviewPanelVisible(boolean visible) {
        try {
            if (visible) {
                // if the preview component is known to the controller, show it
                for (DockableComponentsController.ComponentInfo info : getController().getComponentInfos()) {
                    if (info.componentRef.getKey().equals("incopy-editor-preview")) {
                        getController().showComponent(info.componentRef);
                        return;
                    }
                }

                // Otherwise a preview component found by class is asked to show its panel; if none
                // exists nothing happens.
                IncopyEditorPreviewComponent previewComponent = getController().getComponentByClass(IncopyEditorPreviewComponent.class);
                if (previewComponent != null) {
                    previewComponent.setPreviewPanelVisible(true);
                }
            } else {
                IncopyEditorPreviewComponent previewComponent = getController().getComponentByClass(IncopyEditorPreviewComponent.class);
                if (previewComponent != null) {
                    // A docked preview is closed; whether docked or not, its panel is also told to
                    // hide.
                    if (previewComponent.getContext().getState().isDocked()) {
                        getController().closeComponent(previewComponent.getId());
                    }
                    previewComponent.setPreviewPanelVisible(false);
                }
            }
        } catch (Throwable t) {
            // Any failure while showing or hiding is reported in a dialog instead of propagating
            // into the option listener.
            ExceptionDialog.showDialog(getController().getAppWindow(), t, null, this.logger);
        }
    }

    @Override
    public PrintDocument createPrintDocument(Action action, boolean isPDFDocument) {
        PrintingUtil printingUtil = new PrintingUtil(ApplicationSession.getSession(),
                AbstractUIApplication.getInstance().getPrintPageFormat());
        printingUtil.setTitle(this.window.getModel().getAssetRef().getAsset().getName());
        printingUtil.setAnnotation(this.window.getModel().getAssetRef().getAsset().getAnnotation());

        PrintDocument printDocument = printingUtil.createDocument(null, false);
        printingUtil.addDefaultProlog(printDocument);

        // Used as the paragraph width so lines wrap at the printable page width rather than the
        // editor's width.
        float imageableWidth = (float) (printDocument.getImageableWidth());

        // create a copy of the structure model for printing --> use same edit def, locale and preferences as current editor
        StructureModel structureModel = getEditorComponent().getEditPane().getModel();
        StructureEditDef editDef = structureModel.getEditDef();
        TextContentManager textContentManager = structureModel.getStructuredDocument().getTextContentManager();
        // A separate model built from the same edit definition, text content manager, locale and
        // prefs, filled with the live document's content, lets printing lay out and flag its own
        // document without touching the editor's.
        StructureModel model = new StructureModel(editDef, textContentManager, structureModel.getContentLocaleOpt(), structureModel.getPrefsOpt());
        StructuredDocument doc = model.getStructuredDocument();
        doc.setUseCustomComponentIcon(true);
        doc.setIsPrinting();
        model.init(StructuredDocumentUtil.getElementContent(structureModel.getStructuredDocument()));

        // Reusing the editor kit's view factory gives the printed paragraphs the same views as on
        // screen.
        ViewFactory viewFactory = getEditorComponent().getEditPane().getEditorKit().getViewFactory();

        Element rootElement = doc.getDefaultRootElement();

        // iterate paragraphs
        for (int i_p = 0; i_p < rootElement.getElementCount(); i_p++) {
            Element pElement = rootElement.getElement(i_p);
            // The cast assumes the factory creates a ListItemParagraphView for each top-level
            // element.
            ListItemParagraphView pView = (ListItemParagraphView) viewFactory.create(pElement);
            pView.updateIsListItem();

            // paragraph allocation spanning the imageable width
            Rectangle2D.Float pAllocation = new Rectangle2D.Float(0, 0, imageableWidth, Float.MAX_VALUE);
            // get preferred span
            TextViewRenderer renderer = new TextViewRenderer(viewFactory, pView);
            renderer.setSize(pAllocation.width, pAllocation.height);
            pAllocation.height = renderer.getPreferredSpan(View.Y_AXIS);
            // Running total of the heights of the boxes already emitted for this paragraph, which
            // LineBox uses to offset its painting.
            double yy = 0;
            // iterate over lines, one box per line
            for (int i_l = 0; i_l < pView.getViewCount(); i_l++) {
                Rectangle lBounds = pView.getChildAllocation(i_l, pAllocation).getBounds();
                // Each line box spans the full paragraph width (plus one pixel) from the
                // paragraph's left edge, whatever the line's own extent.
                lBounds.x = (int) pAllocation.x;
                lBounds.width = (int) pAllocation.width + 1;
                Box lBox = new LineBox(renderer, pAllocation, lBounds, yy);
                yy += lBox.getHeight();
                // The last line is stacked with a strut that fills the rest of the paragraph's
                // preferred height; e.g. a 50-unit paragraph whose lines end at 42 gets an 8-unit
                // strut, keeping spacing below the paragraph.
                if (i_l == pView.getViewCount() - 1) {
                    lBox = printDocument.createVBox(PrintDocument.HAlign.Left, new Box[] { lBox,
                                    printDocument.createVStrut(pAllocation.height - yy) });
                }
                printDocument.addBox(lBox);
            }
        }

        return printDocument;
    }

    /**
     * One printed line of a paragraph: it paints the whole paragraph view but shifts and clips it
     * so only this line's strip appears.
     */
    private static class LineBox implements Box {
        final View pView;
        final Shape pAllocation;
        final Rectangle lBounds;
        final double yy;

        public LineBox(View pView, Shape pAllocation, Rectangle lBounds, double yy) {
            this.pView = pView;
            this.pAllocation = pAllocation;
            this.lBounds = lBounds;
            this.yy = yy;
        }

        @Override
        public double getBaselineOffset() {
            return 0;
        }

        @Override
        public double getWidth() {
            return this.lBounds.width;
        }

        @Override
        public double getHeight() {
            // Height runs from the end of the previous box to the bottom of this line, so space
            // above a line is included; e.g. a first line at y=6, height 14, with yy=0 gives 20,
            // and a next line at y=20, height 14, with yy=20 gives 14.
            double height = this.lBounds.y + this.lBounds.height - this.yy;
            return height;
        }

        @Override
        public void print(Graphics2D g, double x, double y) {
            // transform Graphics2D to the box position and clip to the line bounds
            g = (Graphics2D) g.create();
            // The two translations add up to (x, y - yy), putting the paragraph position yy at the
            // box's top edge.
            g.translate(x, y + this.lBounds.y - this.yy);
            g.translate(0, -this.lBounds.y);
            // Clipping to the line's own bounds keeps neighbouring lines of the paragraph from
            // being painted into this box.
            g.clipRect(0, this.lBounds.y, this.lBounds.width, this.lBounds.height);
            this.pView.paint(g, this.pAllocation);
            g.dispose();
        }
    }

    @Override
    public void componentStateChanged(ComponentState oldState, ComponentState newState) {
        // Cleanup runs only on the disposed state; other state changes are ignored.
        if (newState.isDisposed()) {
            MiscUtil.dispose(this.autoSaveAction);

            NotificationCenter.defaultInstance().removeSubscriber(this);
            this.editorComponent.getUndoRedoBuffer().removeListener(this.undoRedoStateListener);
            this.editorComponent.dispose();
        }
    }

    @Override
    public UndoRedoHandler getUndoRedoHandler() {
        // Guards calls that arrive before init has created the editor.
        if (this.editorComponent == null) {
            return null;
        }
        return this.editorComponent.getUndoRedoBuffer();
    }

    @Override
    public void handleNotification(Publisher<Object> publisher, Object event) {
        if (event instanceof EditorEvents.GoToTextPositionEvent) {
            EditorEvents.GoToTextPositionEvent e = (EditorEvents.GoToTextPositionEvent)event;
            try {
                int charStart = e.charPosition;
                // Negative positions are ignored and leave the caret untouched.
                if (charStart >= 0) {
                    //try to change editor to the correct story
                    this.editorComponent.selectStory(e.storyId);

                    StructureEditPane editPane = this.editorComponent.getEditPane();

                    // ensure calculated char position is in range
                    charStart = Math.min(charStart, editPane.getDocument().getLength());

                    // determine scroll rect
                    int visibleHeight = Math.max(editPane.getVisibleRect().height, 0);
                    Rectangle rect = editPane.modelToView(charStart);
                    // Moving the rectangle down by the visible height minus the line height makes
                    // a downward scroll land with the target line near the top; e.g. y=1000,
                    // height 16, visible 400 gives y=1384, so the viewport ends at 1400 and starts
                    // at 1000.
                    rect.y = Math.max(0, rect.y + visibleHeight - rect.height);

                    // position caret and scroll
                    editPane.setCaretPosition(charStart);
                    editPane.scrollRectToVisible(rect);
                    editPane.requestFocusInWindow();
                }

            } catch (BadLocationException e1) {
                //could not go to this location
            }
        }
    }

    /**
     * Base preference keys; scale and invisible-character keys get the editor type ID appended,
     * and the dialog location gets -x and -y suffixes.
     */
    private static final String PREFKEY_EDITOR_SCALE = "@editor-scale";
    private static final String PREFKEY_SHOW_INVISIBLE_CHARS = "@show-invisible-chars";


    private static final String PREFKEY_FIND_REPLACE_DIALOG_LOC = "@find-replace-dialog-loc";
    private static final String PREFKEY_FIND_REPLACE_CASE_SENSIBLE = "@find-replace-case-sensible";
    private static final String PREFKEY_FIND_REPLACE_SEARCH_AREA = "@find-replace-search-area";
}
