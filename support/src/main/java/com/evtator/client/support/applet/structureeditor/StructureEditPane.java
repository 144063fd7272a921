/*
 * Provides a Swing text pane that edits or displays a tree-structured document held by a
 * StructureModel, with tags shown inline in the text. The constructor installs an editor kit whose
 * default document is the model's StructuredDocument. For editable panes it also binds keystrokes
 * to inner action classes and builds one add-tag and one remove-tag action per non-internal
 * element name. Edits made through these actions go through the document's controller, while tag
 * rules such as allowable children, display names and colors come from the model's edit
 * definition. The context menu is rebuilt on each request from the node under the pointer and the
 * current selection. A find dialog is created lazily and copies its settings back into a
 * PropertySet when preferences are read.
 */
package com.evtator.client.support.applet.structureeditor;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.CSObservable;
import com.evtator.client.support.applet.misc.ColorIcon;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.FindReplaceDialog;
import com.evtator.client.support.applet.misc.FindReplacePanel;
import com.evtator.client.support.applet.misc.ItemInfo;
import com.evtator.client.support.applet.option.BooleanOption;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.ListItemParagraphView;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.StyleSheet;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.structureeditor.impl.ValidateManager;
import com.evtator.client.support.applet.structureeditor.impl.datatransfer.ImportDef;
import com.evtator.client.support.applet.structureeditor.impl.datatransfer.ImportHandler;
import com.evtator.client.support.applet.structureeditor.impl.datatransfer.StructuredTextTransferHandler;
import com.evtator.client.support.applet.structureeditor.impl.misc.CompletionListSupport;
import com.evtator.client.support.applet.structureeditor.impl.misc.SmartNewLineSupport;
import com.evtator.client.support.applet.structureeditor.impl.misc.Snippet;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.textediting.MutableTextRangeList;
import com.evtator.client.support.applet.textediting.TextEditingUtil;
import com.evtator.client.support.applet.textediting.TextRangeManager;
import com.evtator.client.support.applet.undoredo.UndoRedoBuffer;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.applet.util.Value;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.text.Document;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.TextAction;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * <code>StructureEditPane</code> is TextPane for editing/viewing structure based content in form of XML-alike sequences.
 * 
 **/
public class StructureEditPane extends ETextPane {

    /**
     * Receives warnings when the drop target refuses a second listener and when the width
     * computation meets a child view of an unexpected type.
     */
    private static Logger logger = Logger.getLogger(StructureEditPane.class.getName());

    /**
     * Preference key for last location of find and replace dialog.
     */
    public static final Key<Point> PREF_KEY_FIND_REPLACE_DIALOG_LOC = Key.create("pref-find-replace-dialog-loc");

    /**
     * Preference key if case should be respected when searching.
     */
    public static final Key<Boolean> PREF_KEY_FIND_REPLACE_CASE_SENSIBLE = Key.create("pref-find-replace-case-sensible");

    /**
     * Preference key for last setting of search area.
     */
    public static final Key<String> PREF_KEY_FIND_REPLACE_SEARCH_AREA = Key.create("pref-find-replace-search-area");

    /**
     * Event key for list completions action.
     */
    public static final Object ACTION_KEY_LIST_COMPLETIONS = "action-key-list-completions";

    /**
     * Event key for find action.
     */
    public static final Object ACTION_KEY_FIND = "action-key-find";

    /**
     * Event key for find next action.
     */
    public static final Object ACTION_KEY_FIND_NEXT = "action-key-find-next";

    /**
     * Event key for find previous action.
     */
    public static final Object ACTION_KEY_FIND_PREV = "action-key-find-prev";

    public static final boolean DEBUG = true;

    /**
     * Event: DragEnter
     */
    public static class DragEnter { }

    /**
     * Event: DragExit 
     */
    public static class DragExit { }

    /**
     * Observable for character pane changes.
     */
    public final CSObservable observable = new CSObservable();

    //
    // fields
    //

    /**
     * Model.
     */
    private final StructureModel model;

    /**
     * Validate manager.
     */
    private ValidateManager validateManager;

    /**
     * List of add-tag actions.
     */
    private AddTagAction[] addTagActions;

    /**
     * List of remove-tag actions.
     */
    private Action[] removeTagActions;

    /**
     * Action for show-hide tags.
     */
    private Action showTagsAction;

    /**
     * Action for show-hide invisibles action.
     */
    private Action showInvisiblesAction;

    /**
     * Undo action.
     */
    private Action undoAction;

    /**
     * Redo action.
     */
    private Action redoAction;

    /**
     * Find action.
     */
    private Action findAction;

    /**
     * Find next action.
     */
    private Action findNextAction;

    /**
     * Find previous action.
     */
    private Action findPreviousAction;

    /**
     * Dialog that find is enabled from.
     */
    private FindReplaceDialog findReplaceDialog;

    /**
     * Panel that find dialog is using.
     */
    private FindReplacePanel findReplacePanel;

    /**
     * User preferences for dialogs and other stuff.
     */
    private final PropertySet prefs = new PropertySet();
    
    /**
     * Focused sub node in structured document
     */
    private StructureNode focusedSubNode = null;

    //
    // Constructors
    //

    /**
     * Constructor.
     * 
     * @param model   the model holding data to be displayed
     * @param isViewer  whether component is used as viewer (readonly) 
     */
    public StructureEditPane(StructureModel model, boolean isViewer) {
        // The model must be assigned first, because the editor kit, getAddTagAction and every
        // inner action constructor read its edit definition while this constructor is still
        // running.
        this.model = model;
        boolean readOnly = isViewer;
        // A viewer gets none of the editing key bindings or tag actions set up below, so
        // addTagActions and removeTagActions stay null for it and the popup menu skips its editing
        // sections.
        setEditable(!readOnly);
        // Setting the kit makes JEditorPane install the kit's default document, which is the
        // model's own StructuredDocument, so the pane and the model share one document instance
        // from here on.
        setEditorKit(new XmlEditorKit());

        // Because XmlEditorKit reports this same MIME type from getContentType, JEditorPane keeps
        // the kit just installed instead of looking up a different kit for the type.
        setContentType(model.getEditDef().getMimeType());

        if (!isViewer) {
            Action act;
            KeyStroke ks;

            // Backspace and Delete are rebound so that a removal first gives SmartNewLineSupport a
            // chance to handle the key and then goes through the pane's tag-aware deletion rather
            // than a plain character delete.
            act = new DeleteBackwardAction();
            addKeyboardAction(KeyStroke.getKeyStroke("BACK_SPACE"), "backspace", act);
            act = new DeleteForwardAction();
            addKeyboardAction(KeyStroke.getKeyStroke("DELETE"), "delete", act);

            // Ctrl+Up widens the selection to the enclosing node, Shift+Tab collapses the caret at
            // the end of the current node, and Ctrl+Tab moves keyboard focus to the next
            // component.
            act = new SelectEnclosingNodeAction();
            addKeyboardAction(KeyStroke.getKeyStroke("ctrl UP"), "select-up", act);
            act = new JumpToAfterNodeAction();
            addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK), "jump-to-after-node", act);
            act = new NextFocusAction(this);
            addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_MASK), "next Focus", act);

            // Undo and redo use the platform menu shortcut key with Z, adding Shift for redo; the
            // bound actions are the lazily created shared instances that the popup menu also
            // shows.
            act = getUndoAction();
            ks = KeyStroke.getKeyStroke(KeyEvent.VK_Z, getToolkit().getMenuShortcutKeyMask());
            addKeyboardAction(ks, "undo", act);
            act = getRedoAction();
            ks = KeyStroke.getKeyStroke(KeyEvent.VK_Z, getToolkit().getMenuShortcutKeyMask() | ActionEvent.SHIFT_MASK);
            addKeyboardAction(ks, "redo", act);

            // One add and one remove action is created per element name, skipping names the edit
            // definition marks as internal; the getters also store each action in the ActionMap
            // under its add-tag or remove-tag key.
            String[] elementNames = model.getEditDef().getElementNames();

            List<AddTagAction> addTagActionList = new ArrayList<AddTagAction>();
            List<RemoveTagAction> removeTagActionList = new ArrayList<RemoveTagAction>();

            for (int i = 0; i < elementNames.length; ++i) {
                if (model.getEditDef().isInternalElementName(elementNames[i])) {
                    continue;
                }
                addTagActionList.add(getAddTagAction(elementNames[i]));
                removeTagActionList.add(getRemoveTagAction(elementNames[i]));
            }

            // These arrays are the candidates for the add-tag and remove-tag popup submenus and
            // keep the order in which the edit definition lists its element names.
            addTagActions = addTagActionList.toArray(new AddTagAction[addTagActionList.size()]);
            removeTagActions = removeTagActionList.toArray(new RemoveTagAction[removeTagActionList.size()]);

            // A single completion action instance serves both Ctrl+Space and Ctrl+Shift+Space
            // under one action key, so both strokes open the same completion list handling.
            CompletionListSupport.CompletionListAction completionListAction = new CompletionListSupport.CompletionListAction(this);
            addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK), ACTION_KEY_LIST_COMPLETIONS, completionListAction);
            addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK), ACTION_KEY_LIST_COMPLETIONS, completionListAction);

            // On Windows the find shortcuts use the toolkit's menu shortcut mask; on other systems
            // the meta key mask is used directly. F opens the find dialog, G finds the next match
            // and Shift+G the previous one.
            if (AppEnvironment.isWindows()) {
                addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_F, getToolkit().getMenuShortcutKeyMask()), ACTION_KEY_FIND, getFindAction());
                addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_G, getToolkit().getMenuShortcutKeyMask()), ACTION_KEY_FIND_NEXT, getFindNextAction());
                addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_G, getToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK), ACTION_KEY_FIND_PREV, getFindPreviousAction());
            } else {
                addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.META_DOWN_MASK), ACTION_KEY_FIND, getFindAction());
                addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.META_DOWN_MASK), ACTION_KEY_FIND_NEXT, getFindNextAction());
                addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.META_DOWN_MASK | InputEvent.SHIFT_MASK), ACTION_KEY_FIND_PREV, getFindPreviousAction());
            }

            // Shift+Enter inserts the Unicode line separator character U+2028 instead of a newline
            // character.
            addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_MASK), "insert-hard-return", new Util.InsertCharAction('\u2028', this));
            
            // This local array holds the edit definition's keystroke bindings and shadows the
            // addTagActions field filled above. Each entry binds its add and remove keystrokes to
            // the cached actions for that tag name, which the getters create if needed, including
            // for names skipped above as internal.
            StructureEditDef.AddRemoveTagActionDef[] addTagActions = model.getEditDef().getAddRemoveTagActionDefs();
            
            if (addTagActions != null) {

                for (StructureEditDef.AddRemoveTagActionDef d : addTagActions) {
                    act = getAddTagAction(d.tagName);
                    addKeyboardAction(d.addKeyStroke, getAddTagKey(d.tagName), act);
                    act = getRemoveTagAction(d.tagName);
                    addKeyboardAction(d.removeKeyStroke, getRemoveTagKey(d.tagName), act);
                }        
            }
            // The completion helper is constructed for its effect on this pane and model; no
            // reference to it is kept in this class.
            new CompletionListSupport.TextPaneCodeCompletion(this, this.model);
        }
        // These installations run for viewers too, so smart newline handling, the structured
        // transfer handler and validation tooltips are present whatever the editable flag says.
        SmartNewLineSupport.install(this);
        setTransferHandler(new StructuredTextTransferHandler());
        // Registering with the shared ToolTipManager is what makes Swing call
        // getToolTipText(MouseEvent) below to show validation errors.
        ToolTipManager.sharedInstance().registerComponent(this);

        // Lets the custom transfer handler of the node under the drop location import dropped data.
        DropTarget dropTarget = getDropTarget();
        // The extra listener is only attached when the component already has a drop target; with
        // none, dropping falls back to whatever the transfer handler provides.
        if (dropTarget != null) {
            try {
                dropTarget.addDropTargetListener(new DropTargetListener() {
                    public void dragEnter(DropTargetDragEvent dtde) {
                        // Every drag is accepted as copy-or-move on enter and while moving, so the
                        // node-specific decision is only made when the drop happens.
                        dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
                    }
                    public void dragExit(DropTargetEvent dte) {
                    }
                    public void dragOver(DropTargetDragEvent dtde) {
                        dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
                    }
                    public void dropActionChanged(DropTargetDragEvent dtde) {
                    }
                    public void drop(DropTargetDropEvent dtde) {
                        // The drop point is mapped to a character offset and then to the node
                        // there. The drop is handed to a node-specific transfer handler only when
                        // that node's element has a custom content handler supplying one; in every
                        // other case this method returns without accepting the drop itself.
                        int offset = getCharacterOffsetUnderLocation(dtde.getLocation());
                        StructureNode nodeAtLocation = StructuredDocumentUtil.getNodeAt(getStructuredDocument(), offset);
                        if (nodeAtLocation == null) {
                            return;
                        }
                        CustomContentHandler handler = StructureEditPane.this.model.getEditDef().getCustomContentHandler(nodeAtLocation.getElementName());
                        if (handler == null) {
                            return;
                        }
                        CustomContentHandler.CustomTransferHandler transferHandler = handler.getCustomTransferHandler();
                        if (transferHandler == null) {
                            return;
                        }
                        // The drop is accepted before importData is called, so the Transferable's
                        // data is read only after the drop has been accepted.
                        dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                        transferHandler.importData(nodeAtLocation, dtde.getTransferable());
                    }
                });
            } catch (TooManyListenersException e) {
                // TooManyListenersException is thrown when the drop target already holds a
                // listener; the pane is still built, only without the per-node drop import.
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }

        // The orientation switches to right-to-left only when the model's optional content locale
        // is reported as a right-to-left writing direction; otherwise the default orientation
        // stays.
        if (TextEditingUtil.hasRightToLeftWritingDirection(model.getContentLocaleOpt())) {
            setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }

        // Adds the shared navigation additions from CSSwingUtilities to this text component's
        // caret movement.
        setupNavigationFilter();

        setBackground(Colors.getBackground());
        setForeground(Colors.getForeground());
        
        // On every focus gain the sub-node focus is cleared, so getCurrentNode falls back to the
        // selection, and fresh cut, paste and copy actions are built. Their context constructors
        // register them with the model's context when it is non-null, with enabled states taken
        // from the selection and editability at that moment. The context is then told that this
        // pane gained focus.
        addFocusListener(new FocusListener() {
            
            @Override
            public void focusLost(FocusEvent e) {
            }
            
            @Override
            public void focusGained(FocusEvent e) {
                focusedSubNode = null;
                new CutAction(model.getContext());
                new PasteAction(model.getContext());
                new CopyAction(model.getContext());
                if (model.getContext() != null) {
                    model.getContext().gainFocus();
                }
            }
        });
    }
    


    //
    // Public methods
    //

    /**
     * Returns this <code>StructureEditPane</code>'s <code>StructureModel</code>.
     * 
     * @return this <code>StructureEditPane</code>'s <code>StructureModel</code>
     */
    public StructureModel getModel() {
        return model;
    }

    /**
     * Returns the <code>StructuredDocument</code> displayed by this <code>StructureEditPane</code>.
     * 
     * @return the <code>StructuredDocument</code> displayed by this <code>StructureEditPane</code>
     */
    public StructuredDocument getStructuredDocument() {
        // The cast relies on the document being a StructuredDocument, which holds for the document
        // installed through the editor kit; a document set by any other means must also be one.
        return (StructuredDocument) getDocument();
    }

    /**
     * Returns the element name path components of the node enclosing the current selection.
     * 
     * @return the element name path components, or <code>null</code> if there is no enclosing node
     */
    public String[] getCurrentPathComponents() {
        // Null is passed on when the selection has no enclosing node, so callers of this method
        // must handle a null path.
        StructureNode enclosingNode = getCurrentEnclosingNode();
        if (enclosingNode == null) {
            return null;
        }
        return enclosingNode.getElementNamePathComponents();
    }

    /**
     * Returns the node enclosing the current selection.
     * 
     * @return the node enclosing the current selection
     */
    public StructureNode getCurrentEnclosingNode() {
        StructuredDocument structuredDocument = getStructuredDocument();
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        // Unlike getCurrentNode, this lookup uses the node enclosing the whole selection range and
        // ignores any sub-node set through focusOnSubNote.
        return StructuredDocumentUtil.getEnclosingNode(structuredDocument, selectionStart, selectionEnd);
    }

    /**
     * Stronger, element name path conform Validator based validity check.
     */
    public void validateDocStructure() {
        // Validation always starts at the document's root node; when no validate manager has been
        // set this method does nothing.
        StructuredDocument doc = getStructuredDocument();
        StructureNode rootNode = doc.getRootNode();
        if (validateManager != null) {
            validateManager.validate(rootNode);
        }
    }

    /**
     * Set's the optional error validator for the <code>StructureEditPane</code>
     * 
     * @param validateManager the validate manager.
     */
    public void setValidateManager(ValidateManager validateManager) {
        this.validateManager = validateManager;
    }

    //
    // Other methods
    //


    /**
     * Usual XML editor kit with custom {@link ViewFactory}.
     * 
     * @see StyledEditorKit
     */
    public class XmlEditorKit extends StyledEditorKit {

        //
        // fields
        //
        
        /**
         * Caching of viewFactoryWrapper member.
         */
        private ViewFactory viewFactoryWrapper;

        /**
         * {@inheritDoc}
         */
        @Override
        public ViewFactory getViewFactory() {
            // The wrapping factory is built on first request and then reused for every later call;
            // it wraps the styled kit's default view factory.
            if (viewFactoryWrapper == null) {
                // The document is supplied through a Value callback, so the factory reads the
                // pane's current document each time it asks instead of holding one fixed instance.
                viewFactoryWrapper =  new StructureEditorViewFactory.StructureEditorViewFactoryImplJava7Fixed(StructureEditPane.this, super.getViewFactory(),  new Value<StructuredDocument>() {
                    public StructuredDocument get() {
                        return getStructuredDocument();
                    }
                    
                });
            }
            return viewFactoryWrapper;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getContentType() {
            // Reporting the model's MIME type here is what lets setContentType in the constructor
            // keep this kit installed.
            return model.getEditDef().getMimeType();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Document createDefaultDocument() {
            // Returning the model's document means this kit never creates a new document;
            // JEditorPane installs this instance when the kit is set on the pane.
            return model.getStructuredDocument();
        }
    }

    /**
     * Returns an add-tag-action for the specified tag name.
     * 
     * @param tagName the tag name
     * @return an add-tag-action for the specified tag name.
     */
    public AddTagAction getAddTagAction(String tagName) {
        // Actions are cached in the pane's ActionMap under the add-tag key, so the constructor's
        // keystroke bindings, the arrays and the popup share one instance per tag name. An entry
        // under that key that is not an AddTagAction is replaced by a new one.
        Object key = getAddTagKey(tagName);
        Action action = getActionMap().get(key);
        if (!(action instanceof AddTagAction)) {
            action = new AddTagAction(tagName);
            getActionMap().put(key, action);
        }
        return (AddTagAction) action;
    }

    /**
     * Returns a remove-tag-action for the specified tag name.
     * 
     * @param tagName the tag name
     * @return a remove-tag-action for the specified tag name.
     */
    public RemoveTagAction getRemoveTagAction(String tagName) {
        Object key = getRemoveTagKey(tagName);
        Action action = getActionMap().get(key);
        // A new action is only created when the key has no entry at all; an existing entry is
        // returned as it is.
        if (action == null) {
            action = new RemoveTagAction(tagName);
            getActionMap().put(key, action);
        }
        return (RemoveTagAction) action;
    }

    /**
     * A <code>AddTagAction</code> is a <code>TextAction</code> for adding a specific tag to the text pane.
     */
    private class AddTagAction extends TextAction {

        //
        // private fields
        //

        /**
         * The tag name of this action.
         */
        private final String tagName;

        /**
         * Constructor.
         * 
         * @param tagName the name of the tag to be added
         */
        public AddTagAction(String tagName) {
            // The action label is the tag's display name from the style sheet, falling back to the
            // raw tag name, while the tooltip description always shows the raw tag name.
            super(model.getEditDef().getStyleSheet().getProperty(tagName, StyleSheet.TAG_DISPLAY_NAME, tagName));
            this.tagName = tagName;
            putValue(SHORT_DESCRIPTION, tagName);

            // Each tag gets an 8 by 8 colored square icon, using the style sheet's tag color or
            // the default tag color when none is set.
            Color color = model.getEditDef().getStyleSheet().getProperty(tagName, StyleSheet.TAG_COLOR, StyleSheet.DEFAULT_TAG_COLOR);
            putValue(SMALL_ICON, new ColorIcon(color, 8, 8));
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            int selectionStart = getSelectionStart();
            int selectionEnd = getSelectionEnd();
            // With a non-empty selection the tag is wrapped around the selected range by the
            // controller. Without one, the tag's default content replaces the empty range at the
            // caret, and for tags with both start and end tags the caret moves one past the
            // insertion point, for example from 12 to 13.
            if (selectionEnd != selectionStart) {
                getStructuredDocument().getController().addNode(tagName, selectionStart, selectionEnd);
            } else {
                ElementContentProvider content = StructuredDocumentUtil.getDefaultContentForTag(tagName, model.getEditDef());
                getStructuredDocument().getController().replaceContent(content, selectionStart, selectionEnd);
                if (StructuredDocumentUtil.hasStartAndEndTag(model.getEditDef(), tagName)) {
                    // finally set caret inside the new tag
                    setCaretPosition(selectionStart + 1);
                }
            }
        }

        /**
         * Returns if this click action is allowed by rules and actual context.
         * 
         * @return if this click action is allowed by rules and actual context
         */
        @Override
        public boolean isEnabled() {
            // Wrapping a selection is only allowed for tags that have both a start and an end tag.
            // In every case both selection ends must fall in the same deepest node, so a selection
            // crossing a node boundary disables the action; with an empty selection both lookups
            // use the same offset and always agree.
            int selectionStart = getSelectionStart();
            int selectionEnd = getSelectionEnd();
            if (selectionStart != selectionEnd && !StructuredDocumentUtil.hasStartAndEndTag(model.getEditDef(), tagName)) {
                return false;
            }
            // selection start and end must lie in the same deepest node
            StructureNode rootNode = getStructuredDocument().getRootNode();
            StructureNode node = StructuredDocumentUtil.getDeepestNodeAt(rootNode, selectionStart);
            StructureNode node2 = StructuredDocumentUtil.getDeepestNodeAt(rootNode, selectionEnd);
            if (node2 != node) {
                return false;
            }
            return true;
        }
    }

    /**
     * Builds the ActionMap and InputMap key for a tag, for example tag para gives add-tag-para;
     * the same key is used for caching the action and for its keystroke binding.
     */
    private static Object getAddTagKey(String tagName) {
        return "add-tag-" + tagName;
    }


    /**
     * A <code>RemoveTagAction</code> is a <code>TextAction</code> that removes a tag from its current position.
     */
    private class RemoveTagAction extends TextAction {

        //
        // private fields
        //

        /**
         * The tag name of this action.
         */
        private final String tagName;

        /**
         * Constructor.
         * 
         * @param tagName the name of the tag relevant for this action
         */
        public RemoveTagAction(String tagName) {
            // The label and icon follow the same style sheet lookup as the add action, but no
            // tooltip description is set here.
            super(model.getEditDef().getStyleSheet().getProperty(tagName, StyleSheet.TAG_DISPLAY_NAME, tagName));
            this.tagName = tagName;

            Color color = model.getEditDef().getStyleSheet().getProperty(tagName, StyleSheet.TAG_COLOR, StyleSheet.DEFAULT_TAG_COLOR);
            putValue(SMALL_ICON, new ColorIcon(color, 8, 8));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Removal is delegated to the controller with the tag name and the current selection
            // range; isEnabled below is what checks that a matching ancestor exists.
            int selectionStart = getSelectionStart();
            int selectionEnd = getSelectionEnd();
            StructuredDocument structuredDocument = getStructuredDocument();
            structuredDocument.getController().removeNode(tagName, selectionStart, selectionEnd);
        }

        /**
         * Returns if this click action is allowed by rules and actual context.
         * 
         * @return if this click action is allowed by rules and actual context
         */
        @Override
        public boolean isEnabled() {
            // Tags without both start and end tags are never removable. Otherwise the walk climbs
            // from the node enclosing the selection until the names match or the root is reached;
            // the action is enabled only when a matching node that is not the root is found. With
            // a path root, section, para, em and tag section, the walk goes em, para, section and
            // stops with a non-null parent, so the action is enabled.
            if (!StructuredDocumentUtil.hasStartAndEndTag(model.getEditDef(), tagName)) {
                return false;
            }

            int selectionStart = getSelectionStart();
            int selectionEnd = getSelectionEnd();
            StructuredDocument structuredDocument = getStructuredDocument();
            StructureNode structureNode = StructuredDocumentUtil.getEnclosingNode(structuredDocument, selectionStart, selectionEnd);
            while (structureNode != null && structureNode.getParent() != null
                    && !tagName.equals(structureNode.getElementName())) {
                structureNode = structureNode.getParent();
            }
            if (structureNode != null && structureNode.getParent() != null) {
                return true;
            }
            return false;
        }
    }

    /**
     * Key format mirrors getAddTagKey, for example tag para gives remove-tag-para.
     */
    private static Object getRemoveTagKey(String tagName) {
        return "remove-tag-" + tagName;
    }

    /**
     * A <code>RemoveNodeAction</code> is a <code>TextAction</code> that allows for removing
     * the specified node.
     */
    private class RemoveNodeAction extends TextAction {

        //
        // private fields
        //

        /**
         * Node to be removed by this action.
         */
        private final StructureNode node;

        /**
         * Constructor.
         * 
         * @param node the node to be removed
         */
        public RemoveNodeAction(StructureNode node) {
            // The label is the localized remove-tag text formatted with the node's display name,
            // so the menu entry names the specific element it removes.
            super(null);
            String tagName = node.getElementName();
            String displayName = model.getEditDef().getStyleSheet().getProperty(tagName, StyleSheet.TAG_DISPLAY_NAME,
                    tagName);
            String text = getLocalizedString("remove-tag-action-name", displayName);
            putValue(NAME, text);
            this.node = node;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            StructuredDocument structuredDocument = getStructuredDocument();
            // Removes the node captured at construction, not the node at the current caret, so
            // each instance belongs to the popup menu it was built for.
            structuredDocument.getController().removeNode(node);
        }

        /**
         * Returns if this click action is allowed by rules and actual context.
         * 
         * @return if this click action is allowed by rules and actual context
         */
        @Override
        public boolean isEnabled() {
            // The root node, which has no parent, and nodes whose element lacks a start and end
            // tag cannot be removed through this action.
            return node.getParent() != null && StructuredDocumentUtil.hasStartAndEndTag(model.getEditDef(), node.getElementName());
        }
    }

    //
    // special actions for key bindings
    //

    private class DeleteBackwardAction extends TextAction {

        /**
         * Constructor.
         */
        public DeleteBackwardAction() {
            super("delete-backward");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // SmartNewLineSupport gets the first chance to handle the key; only when it returns
            // false does the pane's own delete run on the current selection range.
            if (SmartNewLineSupport.handleBackspaceTyped(StructureEditPane.this)) {
                return;
            }
            int selectionStart = getSelectionStart();
            int selectionEnd = getSelectionEnd();
            delete(selectionStart, selectionEnd);
        }
    }

    /**
     * Forward delete mirrors the backward action but removes the character after the caret and
     * moves the caret forward past any tags the controller reports skipping.
     */
    private class DeleteForwardAction extends TextAction {

        /**
         * Constructor.
         */
        public DeleteForwardAction() {
            super("delete-forward");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // As with backspace, SmartNewLineSupport may consume the key, in which case nothing
            // else happens here.
            if (SmartNewLineSupport.handleDeleteTyped(StructureEditPane.this)) {
                return;
            }
            int selectionStart = getSelectionStart();
            int selectionEnd = getSelectionEnd();

            // The caret target is taken from the selection start before any widening below, and is
            // the position the caret is set to at the end.
            int caretPosition = selectionStart;
            StructuredDocument structuredDocument = getStructuredDocument();
            // With an empty selection before the document end, one character is removed forward
            // with tag handling, and a positive returned count moves the caret forward, so caret 7
            // with a count of 2 ends at 9. Every other case, including an empty selection at the
            // document end, removes the range length, widened one character to the left when the
            // range is surrounded by spaces.
            if (selectionStart == selectionEnd && selectionStart < structuredDocument.getLength()) {
                int skipTagCount = structuredDocument.getController().removeHandlingTags(selectionStart, 1);
                if (skipTagCount > 0) {
                    caretPosition += skipTagCount;
                }
            } else {
                int len = selectionEnd - selectionStart;

                if (TextEditingUtil.isSurroundedBySpaces(structuredDocument, selectionStart, selectionEnd)) {
                    selectionStart--;
                    len++;
                }
                structuredDocument.getController().removeHandlingTags(selectionStart, len);
            }
            setCaretPosition(caretPosition);
        }
    }

    /**
     * Selects a whole node range, climbing one level per key press.
     */
    private class SelectEnclosingNodeAction extends TextAction {

        /**
         * Constructor.
         */
        public SelectEnclosingNodeAction() {
            super("select-enclosing-node");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            int selectionStart = getSelectionStart();
            int selectionEnd = getSelectionEnd();

            StructureNode enclosingNode = StructuredDocumentUtil.getEnclosingNode(getStructuredDocument(), selectionStart, selectionEnd);
            // If the selection already equals the enclosing node's range, the parent is taken
            // instead, so a node spanning 10 to 30 with exactly that selection makes the next
            // press select the parent's range. At the root the parent is null and the selection
            // stays unchanged.
            if (enclosingNode != null && enclosingNode.getStartOffset() == selectionStart && enclosingNode.getEndOffset() == selectionEnd) {
                enclosingNode = enclosingNode.getParent();
            }
            if (enclosingNode == null) {
                return;
            }
            select(enclosingNode.getStartOffset(), enclosingNode.getEndOffset());
        }
    }

    /**
     * Holds the pane it was built for and moves focus away from it; it does not depend on the
     * current selection.
     */
    private class NextFocusAction extends AbstractAction {

        //
        // private fields
        //

        private final StructureEditPane comp;

        /**
         * Constructor.
         */
        public NextFocusAction(StructureEditPane sep) {
            super("next Focus");
            this.comp = sep;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Moves keyboard focus to the next component in the focus traversal order, which lets
            // Ctrl+Tab leave the pane.
            comp.transferFocus();
        }
    }

    /**
     * Jumps the caret past the node that encloses the selection.
     */
    private class JumpToAfterNodeAction extends TextAction {

        /**
         * Constructor.
         */
        public JumpToAfterNodeAction() {
            super("jump-to-after-node");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            int selectionStart = getSelectionStart();
            int selectionEnd = getSelectionEnd();

            StructureNode enclosingNode = StructuredDocumentUtil.getEnclosingNode(getStructuredDocument(), selectionStart, selectionEnd);
            // The root node is excluded; for any other enclosing node the selection collapses to a
            // caret at that node's end offset.
            if (enclosingNode != null && enclosingNode.getParent() != null) {
                select(enclosingNode.getEndOffset(), enclosingNode.getEndOffset());
            }
        }
    }

    /**
     * Renames one captured node to one fixed target tag; the popup builds one instance per
     * candidate tag name for its rename submenu.
     */
    private class RenameNodeAction extends TextAction {

        //
        // private fields
        //

        /**
         * The node whose name to be replaced.
         */
        private final StructureNode node;

        /**
         * The eventual new tag name of the node.
         */
        private final String tagName;

        /**
         * Constructor.
         * 
         * @param node  the node to be modified
         * @param tagName  the new element name  
         */
        public RenameNodeAction(StructureNode node, String tagName) {
            // The label and icon describe the target tag name, not the node's current name, since
            // each instance is one entry in the rename submenu.
            super(model.getEditDef().getStyleSheet().getProperty(tagName, StyleSheet.TAG_DISPLAY_NAME, tagName));
            this.node = node;
            this.tagName = tagName;

            Color color = model.getEditDef().getStyleSheet().getProperty(tagName, StyleSheet.TAG_COLOR, StyleSheet.DEFAULT_TAG_COLOR);
            putValue(SMALL_ICON, new ColorIcon(color, 8, 8));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            StructuredDocument structuredDocument = getStructuredDocument();
            structuredDocument.getController().renameNode(node, tagName);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isEnabled() {
            // Renaming to the node's current name is disabled, and a target tag with a custom
            // content handler is only allowed when that handler is of the TAGS type.
            if (node.getElementName().equals(tagName)) {
                return false;
            }
            CustomContentHandler customContentHandler = model.getEditDef().getCustomContentHandler(tagName);
            if (customContentHandler != null && customContentHandler.getType() != CustomContentHandler.Type.TAGS) {
                return false;
            }
            return true;
        }

    }

    /**
     * Merges two adjacent sibling nodes; the pair is fixed at construction from one node and a
     * direction.
     */
    private class MergeNodesAction extends TextAction {

        //
        // private fields
        //

        /**
         * Node for all the merge means.
         */
        private StructureNode prevNode;

        /**
         * (Next) node from which element content is moved to previous node.
         */
        private StructureNode nextNode;

        /**
         * Constructor.
         * 
         * @param node  the node to be modified
         * @param isBackward    whether the node should be appended to previous node or prior node should be append to this
         */  
        public MergeNodesAction(StructureNode node, boolean isBackward) {
            // The menu label is chosen by direction from the localized merge-with-previous or
            // merge-with-following text.
            super(null);
            String text = getLocalizedString(isBackward ? "merge-with-previous-node-action-name" : "merge-with-following-node-action-name");
            putValue(NAME, text);
            StructureNode parent = node.getParent();
            int nodeIndex = node.getIndex();
            // Merging backward makes the given node the second half and merging forward makes it
            // the first; the neighbor is found by index among the parent's children and stays null
            // at either edge or for the root, which disables the action.
            if (isBackward) {
                nextNode = node;
                if (parent != null && nodeIndex > 0) {
                    prevNode = parent.getChild(nodeIndex - 1);
                }
            } else {
                prevNode = node;
                if (parent != null && nodeIndex < parent.getChildCount() - 1) {
                    nextNode = parent.getChild(nodeIndex + 1);
                }

            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Both directions call mergeWithSuccessor on the earlier node, since the constructor
            // has already ordered the pair as prevNode followed by nextNode.
            getStructuredDocument().getController().mergeWithSuccessor(prevNode);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isEnabled() {
            // Merging needs two siblings with the same element name separated only by whitespace.
            // For example, a previous node ending at 40 and a next node starting at 42 with two
            // spaces between them is mergeable, while any non-space character in that gap disables
            // the action.
            if (prevNode == null || nextNode == null) {
                return false;
            }
            if (!prevNode.getElementName().equals(nextNode.getElementName())) {
                return false;
            }
            StructuredDocument doc = getStructuredDocument();
            String text = doc.getText(prevNode.getEndOffset(), nextNode.getStartOffset() - prevNode.getEndOffset());
            return (text.trim().length() == 0);
        }
    }

    /**
     * Toggles tag visibility for the model's document rather than for this pane alone.
     */
    private class ShowTagsAction extends AbstractAction {

        /**
         * Constructor.
         */
        public ShowTagsAction() {
            super(getLocalizedString("show-tags-action-name"));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Flips the document's hide-tags option; the popup check box displays the inverse of
            // that option as its ticked state.
            StructuredDocument structuredDocument = model.getStructuredDocument();
            BooleanOption option = structuredDocument.getHideTagsOption();
            option.toggle();
        }
    }

    /**
     * Toggles display of special characters while keeping the user's selection.
     */
    private class ShowInvisiblesAction extends AbstractAction {

        /**
         * Constructor.
         */
        public ShowInvisiblesAction() {
            super(getLocalizedString("show-invisibles-action-name"));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // The selection is saved first and reapplied after the show-special-characters option
            // flips, with an unset option read as false.
            int selectionStart = getSelectionStart();
            int selectionEnd = getSelectionEnd();
            StructuredDocument structuredDocument = model.getStructuredDocument();
            BooleanOption option = structuredDocument.getShowSpecialCharactersOption();
            option.setValue(!option.getValue(Boolean.FALSE));
            select(selectionStart, selectionEnd);
        }
    }

    /**
     * The context constructor registers the action with a StructureEditorContext and is used on
     * each focus gain, while the plain constructor is used for each popup menu. Both enable the
     * action only when the selection is non-empty at construction time, and the state is not
     * updated afterwards.
     */
    private class CopyAction extends AbstractAction implements StructureEditorAction{

        /**
         * Constructor.
         */
        public CopyAction(StructureEditorContext context) {
            // This context constructor takes its label from the copy key, like the no-argument
            // constructor.
            super(getLocalizedString("copy-action-name"));
            setEnabled(getSelectionEnd() != getSelectionStart());
            if (context != null) {
                context.registerCopyAction(this);
            }
        }
        
        /**
         * Constructor.
         */
        public CopyAction() {
            super(getLocalizedString("copy-action-name"));
            setEnabled(getSelectionEnd() != getSelectionStart());
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void performAction() {
            actionPerformed(null);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Copying goes through the pane's transfer handler to the system clipboard, so the
            // installed structured transfer handler decides what is exported.
            getTransferHandler().exportToClipboard(StructureEditPane.this,
                    getToolkit().getSystemClipboard(), TransferHandler.COPY);
        }
    }

    /**
     * Lets an outside context trigger copy, cut and paste without an ActionEvent; each
     * implementation in this class calls actionPerformed with null.
     */
    public interface StructureEditorAction {
        void performAction();
    }
    
    /**
     * Same two-constructor pattern as CopyAction, but enabled only when the pane is editable and
     * the selection is non-empty.
     */
    private class CutAction extends AbstractAction implements StructureEditorAction{
        
        /**
         * Constructor.
         */
        public CutAction(StructureEditorContext context) {
            super(getLocalizedString("cut-action-name"));
            setEnabled(isEditable() && getSelectionEnd() != getSelectionStart());
            if (context != null) {
                context.registerCutAction(this);
            }
        }
        
        /**
         * Constructor.
         */
        public CutAction() {
            super(getLocalizedString("cut-action-name"));
            setEnabled(isEditable() && getSelectionEnd() != getSelectionStart());
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void performAction() {
            actionPerformed(null);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // The MOVE action is what separates cut from copy here; it is passed to the transfer
            // handler's clipboard export together with the pane.
            getTransferHandler().exportToClipboard(StructureEditPane.this,
                    getToolkit().getSystemClipboard(), TransferHandler.MOVE);
        }
    }

    /**
     * Paste follows the same registration pattern as copy and cut.
     */
    private class PasteAction extends AbstractAction implements StructureEditorAction {

        /**
         * Constructor.
         */
        public PasteAction(StructureEditorContext context) {
            super(getLocalizedString("paste-action-name"));
            // Paste is enabled whenever the pane is editable, whatever the clipboard currently
            // holds.
            setEnabled(isEditable());
            if (context != null) {
                context.registerPasteAction(this);
            }
        }
        /**
         * Constructor.
         */
        public PasteAction() {
            super(getLocalizedString("paste-action-name"));
            setEnabled(isEditable());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // The clipboard contents are imported through the pane's transfer handler at the
            // current selection; getContents receives null as its requestor.
            Transferable contents = getToolkit().getSystemClipboard().getContents(null);
            getTransferHandler().importData(StructureEditPane.this, contents);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void performAction() {
            actionPerformed(null);
        }
    }

    /**
     * Undo works on the model's shared UndoRedoBuffer, not on a buffer owned by this pane.
     */
    private class UndoAction extends AbstractAction {

        /**
         * Constructor.
         */
        public UndoAction() {
            super(getLocalizedString("undo-action-name"));
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            UndoRedoBuffer undoRedoBuffer = model.getUndoRedoBuffer();
            // When the buffer reports nothing to undo the action does nothing, so the key binding
            // can fire at any time.
            if (undoRedoBuffer.isUndoPossible()) {
                undoRedoBuffer.undo();
            }
        }
    }

    /**
     * Redo mirrors undo against the same model buffer.
     */
    private class RedoAction extends AbstractAction {

        /**
         * Constructor.
         */
        public RedoAction() {
            super(getLocalizedString("redo-action-name"));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            UndoRedoBuffer undoRedoBuffer = model.getUndoRedoBuffer();
            if (undoRedoBuffer.isRedoPossible()) {
                // Redo is only attempted when the buffer reports it possible; otherwise the key
                // press has no effect.
                undoRedoBuffer.redo();
            }
        }
    }

    /**
     * Returns all add-tag actions.
     * 
     * @return all add-tag actions
     */
    public Action[] getAddTagActions() {
        // Null for viewer panes, since the constructor only fills these arrays when the pane is
        // editable.
        return addTagActions;
    }

    /**
     * Returns all remove-tag actions.
     * 
     * @return all remove-tag actions
     */
    public Action[] getRemoveTagActions() {
        return removeTagActions;
    }

    /**
     * Returns action for showing/hiding tags.
     * 
     * @return action for showing/hiding tags
     */
    public Action getShowTagsAction() {
        // Each of these getters creates its action on first use and returns that same instance
        // afterwards; the popup check boxes build their own ShowTags and ShowInvisibles instances
        // instead of using these.
        if (showTagsAction == null) {
            showTagsAction = new ShowTagsAction();
        }
        return showTagsAction;
    }

    /**
     * Returns action for showing/hiding invisible characters.
     * 
     * @return action for showing/hiding invisible characters
     */
    public Action getShowInvisiblesAction() {
        if (showInvisiblesAction == null) {
            showInvisiblesAction = new ShowInvisiblesAction();
        }
        return showInvisiblesAction;
    }

    /**
     * Returns action for undo.
     * 
     * @return action for undo
     */
    public Action getUndoAction() {
        if (undoAction == null) {
            undoAction = new UndoAction();
        }
        return undoAction;
    }

    /**
     * Returns action for redo.
     * 
     * @return action for redo
     */
    public Action getRedoAction() {
        if (redoAction == null) {
            redoAction = new RedoAction();
        }
        return redoAction;
    }

    /**
     * Returns action find string.
     *
     * @return action find string
     */
    public Action getFindAction() {
        if (findAction == null) {
            findAction = new FindAction();
        }
        return findAction;
    }

    /**
     * Returns action find next string.
     * 
     * @return action find next string
     */
    public Action getFindNextAction() {
        if (findNextAction == null) {
            findNextAction = new FindNextAction();
        }
        return findNextAction;
    }

    /**
     * Returns action find previous string.
     * 
     * @return action find previous string
     */
    public Action getFindPreviousAction() {
        if (findPreviousAction == null) {
            findPreviousAction = new FindPreviousAction();
        }
        return findPreviousAction;
    }


    /**
     * Opens the find dialog, creating it the first time.
     */
    private class FindAction extends TextAction {

        /**
         * Constructor.
         */
        public FindAction() {
            super(getLocalizedString("find-action-name"));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Settings saved in prefs are applied only when the dialog is first created; later
            // calls just make the existing dialog visible again.
            getOrCreateFindDialog().setVisible(true);
        }

    }

    /**
     * Finds the next match without opening the dialog.
     */
    private class FindNextAction extends TextAction {

        /**
         * Constructor.
         */
        public FindNextAction() {
            super("Find next");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // The panel's own find-next action runs even while the dialog is hidden, and focus
            // then returns to the pane so typing continues in the document.
            getOrCreateFindDialog().getFindReplacePanel().getFindNextAction().actionPerformed(e);
            requestFocus();
        }

    }

    /**
     * Finds the previous match the same way find next does, using the panel's previous action.
     */
    private class FindPreviousAction extends TextAction {

        /**
         * Constructor.
         */
        public FindPreviousAction() {
            super("Find previous");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            getOrCreateFindDialog().getFindReplacePanel().getFindPreviousAction().actionPerformed(e);
            requestFocus();
        }

    }

    /**
     * The panel is created here only if none was given through setFindReplacePanel, so that setter
     * must be called before the first find request to take effect. The dialog is parented to the
     * pane's window, placed at the saved location or centered on the pane, and given the saved
     * case setting and search area, which defaults to the whole document.
     */
    private FindReplaceDialog getOrCreateFindDialog() {
        if (findReplaceDialog == null) {
            if (findReplacePanel == null) {
                findReplacePanel = new FindReplacePanel(this);
            }
            findReplaceDialog = FindReplaceDialog.create(SwingUtilities.getWindowAncestor(this), findReplacePanel);
            findReplaceDialog.pack();
            Point dialogLoc = prefs.get(PREF_KEY_FIND_REPLACE_DIALOG_LOC);
            if (dialogLoc != null) {
                findReplaceDialog.setLocation(dialogLoc);
            } else {
                findReplaceDialog.setLocationRelativeTo(this);
            }
            boolean caseSensible = prefs.getBoolean(PREF_KEY_FIND_REPLACE_CASE_SENSIBLE);
            String searchType = prefs.get(PREF_KEY_FIND_REPLACE_SEARCH_AREA, FindReplacePanel.SearchAreaEnum.ALL_DOCUMENT.getValue());
            findReplaceDialog.getFindReplacePanel().setCaseSensible(caseSensible);
            findReplaceDialog.getFindReplacePanel().setSearchArea(searchType);
        }
        return findReplaceDialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        // Tooltips show validation errors only: without a validate manager, or when the mouse
        // point maps to no model offset, there is no tooltip; otherwise the error at that offset
        // is turned into HTML tooltip text.
        if (validateManager == null) {
            return null;
        }
        int offset = viewToModel(event.getPoint());
        if (offset < 0) {
            return null;
        }
        return CSSwingUtilities.createHtmlTooltipText(validateManager.getErrorAt(offset));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillPopupMenu(JPopupMenu popupMenu, Point loc, int modifiers) {
        
        // The menu is cleared and rebuilt on every request. Copy comes first, cut, paste, undo and
        // redo are added only for editable panes, and find is always offered.
        popupMenu.removeAll();
        
        popupMenu.add(new CopyAction());
        
        if (isEditable()) {
            popupMenu.add(new CutAction());
            popupMenu.add(new PasteAction());
            popupMenu.add(getUndoAction());
            popupMenu.add(getRedoAction());
        }
        popupMenu.add(getFindAction());
        popupMenu.addSeparator();

        int offset;
        boolean onSelection;
        // For a mouse request the character under the pointer decides whether the click landed
        // inside the selection; with selection 10 to 15, a click on 12 keeps it, while a click on
        // 20 switches to the viewToModel offset. For a keyboard request without a location, the
        // selection start is used and any non-empty selection counts as on-selection.
        if (loc != null) {
            offset = getCharacterOffsetUnderLocation(loc);
            onSelection = getSelectionStart() <= offset && offset < getSelectionEnd();
            if (!onSelection) {
                offset = viewToModel(loc);
            }
        } else {
            offset = getSelectionStart();
            onSelection = (getSelectionEnd() != getSelectionStart());
        }
       
        // A click outside the selection moves the caret to the clicked offset, so getCurrentNode
        // and the completion-based add-tag entries below refer to that position.
        if (loc != null && !onSelection) {
            setCaretPosition(offset);
        }

        StructureNode nodeAtLocation = StructuredDocumentUtil.getNodeAt(getStructuredDocument(), offset);
        StructureNode currentNode = getCurrentNode();

        // Node-specific entries are only offered for a node that is not the root and only when the
        // click was not on the selection. The parent's allowable tokens limit which names the node
        // can be renamed to, and a null set means no limit.
        if (nodeAtLocation != null && nodeAtLocation.getParent() != null && !onSelection) {
            Set<Object> allowableTokens = model.getEditDef().getAllowableTokens(nodeAtLocation.getParent().getElementName());
            if (isEditable()) {
                RemoveNodeAction removeNodeAction = new RemoveNodeAction(nodeAtLocation);
                popupMenu.add(removeNodeAction);
            }
            if (isEditable()) {
                JMenu replaceTagMenu = new JMenu(getLocalizedString("rename-element-menu-title"));
                String[] tagNames = model.getEditDef().getElementNames();
                for (int i = 0; i < tagNames.length; i++) {
                    if (allowableTokens != null && !allowableTokens.contains(tagNames[i])) {
                        continue;
                    }
                    RenameNodeAction renameNodeAction = new RenameNodeAction(nodeAtLocation, tagNames[i]);
                    if (!renameNodeAction.isEnabled()) {
                        continue;
                    }
                    replaceTagMenu.add(renameNodeAction);
                }
                if (replaceTagMenu.getItemCount() > 0) {
                    popupMenu.add(replaceTagMenu);
                }
            }
            if (isEditable()) {
                // Merge entries are added only when enabled, so a node with no same-named sibling
                // separated by whitespace shows neither of them.
                MergeNodesAction mergeWithSuccAction = new MergeNodesAction(nodeAtLocation, false);
                if (mergeWithSuccAction.isEnabled()) {
                    popupMenu.add(mergeWithSuccAction);
                }
                MergeNodesAction mergeWithPrevAction = new MergeNodesAction(nodeAtLocation, true);
                if (mergeWithPrevAction.isEnabled()) {
                    popupMenu.add(mergeWithPrevAction);
                }
            }
            popupMenu.addSeparator();

            // The node's custom content handler may contribute its own items, followed by a
            // separator only when it returned at least one item.
            CustomContentHandler customContentHandler = model.getEditDef().getCustomContentHandler(nodeAtLocation.getElementName());
            if (customContentHandler != null) {
                JMenuItem[] menuItems = customContentHandler.getCustomMenuItems(nodeAtLocation, this);
                if (menuItems != null && menuItems.length > 0) {
                    for (JMenuItem menuItem : menuItems) {
                        popupMenu.add(menuItem);
                    }
                    popupMenu.addSeparator();
                }
            }
        }

        // add tag actions
        if (currentNode != null && addTagActions != null && isEditable()) {
            // With a selection the add-tag submenu lists actions allowed inside the current node
            // and enabled for the selection, each placed at the style sheet's MENU_PATH, which
            // defaults to the top level. Without a selection the entries come from the completion
            // support at the caret, and holding Shift when the menu is opened lists all tags.
            final List<CSSwingUtilities.MenuHierarchyItem> addTagMenuItemList;
            if (getSelectionStart() != getSelectionEnd()) {
                final StructureEditDef editDef = model.getEditDef();
                Set<Object> allowableTokens = editDef.getAllowableTokens(currentNode.getElementName());
                addTagMenuItemList = new ArrayList<CSSwingUtilities.MenuHierarchyItem>();
                for (int i = 0; i < addTagActions.length; ++i) {
                    if ((allowableTokens != null && !allowableTokens.contains(addTagActions[i].tagName))
                            || !addTagActions[i].isEnabled()) {
                        continue;
                    }
                    String menuPathStr = editDef.getStyleSheet().getProperty(addTagActions[i].tagName, StyleSheet.MENU_PATH, "/");
                    CSSwingUtilities.MenuHierarchyItem mhi = CSSwingUtilities.createMenuHierarchyItem(new JMenuItem(addTagActions[i]), menuPathStr);
                    addTagMenuItemList.add(mhi);
                }
                // When the edit definition's sort option is set, entries are ordered by display
                // name ignoring case, so Emphasis sorts before list; otherwise the edit
                // definition's order is kept.
                if (model.getEditDef().getOption(StructureEditDef.OPTION_KEY_SORT_ELEMENT_NAMES, Boolean.FALSE)) {
                    Collections.sort(addTagMenuItemList, new Comparator<CSSwingUtilities.MenuHierarchyItem>() {
                        public int compare(CSSwingUtilities.MenuHierarchyItem o1, CSSwingUtilities.MenuHierarchyItem o2) {
                            AddTagAction action1 = (AddTagAction) o1.menuItem.getAction();
                            AddTagAction action2 = (AddTagAction) o2.menuItem.getAction();
                            StructureEditDef editDef = model.getEditDef();
                            StyleSheet styleSheet = editDef.getStyleSheet();
                            return tagDisplayName(styleSheet, action1.tagName).compareToIgnoreCase(tagDisplayName(styleSheet, action2.tagName));
                        }
                        private String tagDisplayName(StyleSheet styleSheet, String tagName) {
                            return styleSheet.getProperty(tagName, StyleSheet.TAG_DISPLAY_NAME, tagName);
                        }
                    });
                }
            } else {
                boolean showAllTags = (modifiers & ActionEvent.SHIFT_MASK) != 0;
                addTagMenuItemList = CompletionListSupport.completionElementMenuItems(this, getSelectionStart(), showAllTags);
            }
            // The submenu is only added when at least one entry survived the filtering, which also
            // covers a null list from the completion support.
            if (addTagMenuItemList != null && addTagMenuItemList.size() > 0) {
                JMenu addTagMenu = new JMenu(getLocalizedString("add-tag-menu-title"));
                CSSwingUtilities.createMenuHierarchy(addTagMenu, addTagMenuItemList);
                popupMenu.add(addTagMenu);
            }
        }

        // The remove-tag submenu lists only actions that are enabled for the current selection and
        // is omitted when none of them are.
        if (removeTagActions != null && isEditable()) {
            JMenu removeTagMenu = new JMenu(getLocalizedString("remove-tag-menu-title"));
            boolean showRemoveTagMenu = false;
            for (int i = 0; i < removeTagActions.length; ++i) {
                if (removeTagActions[i].isEnabled()) {
                    removeTagMenu.add(removeTagActions[i]);
                    showRemoveTagMenu = true;
                }
            }
            if (showRemoveTagMenu) {
                popupMenu.add(removeTagMenu);
            }
        }

        popupMenu.addSeparator();
        // The tags check box is ticked when the hide-tags option is false or unset, and the
        // invisibles check box when show-special-characters is true.
        JMenuItem showTagsMenuItem = new JCheckBoxMenuItem(new ShowTagsAction());
        showTagsMenuItem.setSelected(!model.getStructuredDocument().getHideTagsOption().getValue(Boolean.FALSE));
        popupMenu.add(showTagsMenuItem);
        JMenuItem showInvisiblesMenuItem = new JCheckBoxMenuItem(new ShowInvisiblesAction());
        showInvisiblesMenuItem.setSelected(model.getStructuredDocument().getShowSpecialCharactersOption().getValue(Boolean.FALSE));
        popupMenu.add(showInvisiblesMenuItem);

        // The computed offset, selection flag and both nodes are passed to the six-argument
        // fillPopupMenu overload as the final step of building the menu.
        fillPopupMenu(popupMenu, false, offset, onSelection, nodeAtLocation, currentNode);
    }


    /**
     * Returns node covering the current selection.
     * Returns result is null, if selection is in not singular node.
     *
     * @return node covering the current selection.
     */
    public StructureNode getCurrentNode() {
        // A sub-node set through focusOnSubNote takes precedence until the pane next gains focus.
        // Otherwise the deepest nodes at both selection ends are compared and null is returned if
        // they differ, as for a selection running from inside one paragraph into the next.
        if (focusedSubNode != null) {
            return focusedSubNode;
        }
        StructuredDocument doc = getStructuredDocument();
        StructureNode rootNode = doc.getRootNode();
        StructureNode n1 = StructuredDocumentUtil.getDeepestNodeAt(rootNode, getSelectionStart());
        StructureNode n2 = StructuredDocumentUtil.getDeepestNodeAt(rootNode, getSelectionEnd());
        if (n1 == n2) {
            return n1;
        }
        return null;
    }

    @Override
    public String getLocalizedString(String key, Object... args) {
        // Every localized string comes from StructureEditor's shared localizer, with the arguments
        // formatted into the message.
        return StructureEditor.localizer.getLocalizedString(key, args);
    }

    /**
     * Sets needed additions to <code>NavigationFilter</code> functionality of super class.
     */
    private void setupNavigationFilter() {
        CSSwingUtilities.setupTextComponentNavigationAdditions(this);
    }

    /**
     * Deletes text or single character of specified range and adjusts caret position. 
     * If selection start and selection end match, a character before cursor is deleted.
     * If selection start and selection end do not match, all selected text starting
     * at selection start up to selection end is deleted.
     * If its range is surrounded by spaces, the preceding space is removed too.
     * 
     * @param rangeStart        the range start.
     * @param rangeEnd          the range end.
     */
    public void delete(int rangeStart, int rangeEnd) {
        // When the range is surrounded by spaces its start moves one to the left, so one of the
        // two spaces goes with the removed text.
        if (TextEditingUtil.isSurroundedBySpaces(getStructuredDocument(), rangeStart, rangeEnd)) {
            rangeStart--;
        }
        int caretPosition = rangeStart;
        // An empty range removes the character before the caret with tag handling and moves the
        // caret back by the returned skip count, or by one when it is zero, so caret 8 with a
        // count of 0 ends at 7. A non-empty range, or an empty one at offset 0, is removed
        // directly from the document with the computed length.
        if (rangeStart == rangeEnd && rangeStart > 0) {
            int skipTagCount = getStructuredDocument().getController().removeHandlingTags(rangeStart - 1, 1);
            if (skipTagCount > 0) {
                caretPosition -= skipTagCount;
            } else {
                caretPosition--;
            }
        } else {
            int len = rangeEnd - rangeStart;
            getStructuredDocument().remove(rangeStart, len);
        }
        setCaretPosition(caretPosition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Returning false means the viewport does not force the pane to its own width;
        // getPreferredSize below sets the width instead, so a horizontal scrollbar can appear.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getPreferredSize() {
        // The width starts at the viewport width so the pane fills it, then grows to the widest
        // ListItemParagraphView minimum plus the left and right insets. For example, a viewport of
        // 400, insets of 5 each and a paragraph minimum of 420 give 430.
        Dimension preferredSize = super.getPreferredSize();
        if (getParent() instanceof JViewport) {
            preferredSize.width = getParent().getWidth();
        }

        StructuredDocument doc = getStructuredDocument();
        Insets i = getInsets();
        View rootView = getUI().getRootView(this);
        // The document read lock is held while the two levels of views are walked, and the finally
        // block releases it even if a view throws.
        doc.readLock();
        try {
            for (int ii = 0; ii < rootView.getViewCount(); ii++) {
                View child = rootView.getView(ii);
                for (int jj = 0; jj < child.getViewCount(); jj++) {
                    View child2 = child.getView(jj);
                    if (child2 instanceof ListItemParagraphView) {
                        int minChildWidth = (int) ((ListItemParagraphView) child2).getMinimumWidth() + i.left + i.right;
                        if (minChildWidth > preferredSize.width) {
                            preferredSize.width = minChildWidth;
                        }
                    } else {
                        logger.warning("getPreferredSize(): unexpected type of child view: " + child2.getClass().getName());
                    }
                }
            }
        } finally {
            doc.readUnlock();
        }
        return preferredSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getMinimumSize() {
        // Minimum equals preferred, so a layout manager cannot shrink the pane below the viewport
        // width or its widest list paragraph.
        return getPreferredSize();
    }

    /**
     * Gets the preferences object regarding quality and current state of this document element.
     * 
     * @return the preferences object regarding quality and current state of this document element
     */
    public PropertySet getPrefs() {
        // update changed values on preference object
        if (findReplaceDialog != null) {
            // Dialog state is copied into prefs only when this getter runs and a dialog exists, so
            // anything persisting preferences must read them through this method.
            prefs.put(PREF_KEY_FIND_REPLACE_DIALOG_LOC, findReplaceDialog.getLocation());
            prefs.put(PREF_KEY_FIND_REPLACE_CASE_SENSIBLE, findReplaceDialog.getFindReplacePanel().getCaseSensible());
            prefs.put(PREF_KEY_FIND_REPLACE_SEARCH_AREA, findReplaceDialog.getFindReplacePanel().getSearchArea());
        }
        return prefs;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void replaceSelection(String text) {
        // With no selection the superclass inserts the text as usual; a non-empty selection is
        // replaced through the controller with the text wrapped as plain-text element content.
        if (getSelectionStart() == getSelectionEnd()) {
            super.replaceSelection(text);
            return;
        }
        ElementContentNode content = new ElementContentNode();
        content.append(new PlainTextContent(text));
        getStructuredDocument().getController().replaceContent(content, getSelectionStart(), getSelectionEnd());
    }

    public void addImportHandler(ImportHandler importHandler) {
        // Custom import handlers are only attached when the installed transfer handler is the
        // structured one; with any other handler the call has no effect.
        TransferHandler th = getTransferHandler();
        if (th instanceof StructuredTextTransferHandler) {
            ((StructuredTextTransferHandler) th).addCustomImportHandler(importHandler);
        }
    }

    /**
     * Returns <code>true</code> if the specified data is suitable for being imported at
     * the selection location in the {@link StructuredDocument}.
     * 
     * @param data  the import data
     * @param loc   the selection location
     * 
     * @return <code>true</code> if the specified data is suitable for being imported at
     * the selection location in the {@link StructuredDocument}.
     */
    public boolean canImportData(ElementTreeNode data, int loc) {
        // Both import definitions and a snippet map are required. Definitions are checked in order
        // and the first one that matches and names an existing snippet decides the result: true if
        // the snippet has no parent restriction, otherwise whether the deepest node at loc has an
        // allowed element name.
        List<ImportDef> importDefs = model.getEditDef().getImportDefs();
        Map<String, Snippet> snippetMap = model.getEditDef().getSnippetMap();
        if (importDefs == null || snippetMap == null) {
            return false;
        }
            
        for (ImportDef id : importDefs) {
        	if (id.matches(data)) {
        		Snippet snippet = snippetMap.get(id.getSnippetKey());
        		if (snippet != null) {
        			if (snippet.getAllowableParentElementNamesOpt() == null) {
        				return true;
        			}
        			
        			StructureNode parentNode = StructuredDocumentUtil.getDeepestNodeAt(model.getStructuredDocument().getRootNode(), loc);
        			if (parentNode != null && snippet.getAllowableParentElementNamesOpt().contains(parentNode.getElementName())) {
        				return true;
        			}
        			return false;
        		}
        	}
        }
        return false;
    }
    
    public boolean canImportContent(String elementName, int loc) {
        // The deepest node at loc is treated as the parent, and a null allowable-token set for it
        // means any element name may be imported there.
        StructureNode parentNode = StructuredDocumentUtil.getDeepestNodeAt(model.getStructuredDocument().getRootNode(), loc);
    	Set<Object> allowableTokens = getStructuredDocument().getModel().getEditDef().getAllowableTokens(parentNode.getElementName());
        if (allowableTokens == null) {
        	return true;
        }
        return allowableTokens.contains(elementName);
    }

    public void importContent(ElementTreeNode node, Map<String, String> tokenDef, boolean useSelectionHint) {
    	List<ImportDef> importDefs = model.getEditDef().getImportDefs();
        Map<String, Snippet> snippetMap = model.getEditDef().getSnippetMap();
        if (importDefs == null || snippetMap == null) {
            return;
        }
        // Snippets of all matching import definitions are gathered without duplicates in
        // definition order, skipping keys that have no entry in the snippet map.
        List<Snippet> snippets = new ArrayList<>();
        for (ImportDef id : importDefs) {
            if (id.matches(node)) {
            	if (snippetMap.get(id.getSnippetKey()) == null) {
                    continue;
                }
            	Snippet snippet = snippetMap.get(id.getSnippetKey());
                if (!snippets.contains(snippet)) {
                	snippets.add(snippet);
                }
            }
        }

        List<ItemInfo<Snippet>> options = new ArrayList<>();
        for (Snippet s : snippets) {
            options.add(ItemInfo.create(s, s.getTitle()));
        }
        String message = StructureEditor.localizer.getLocalizedString("select-content-module-msg");
        // The user picks one snippet by its title; a null result inserts nothing, and the list
        // passed for the choice can be empty when no definition matched.
        ItemInfo<Snippet> selectedItemInfo = AppletUtil.select(message, options, SwingUtilities.getWindowAncestor(this));
        if (selectedItemInfo != null) {
            insertSnippet(selectedItemInfo.item, tokenDef, useSelectionHint);
        }
    }

	public void insertSnippet(Snippet snippet, Map<String, String> tokenDef, boolean useSelectionHint) {
        // The snippet builds its content for this pane and the token values, then replaces the
        // current selection. Its selection hint offsets are relative to the insertion start and a
        // negative value means no hint, so start 50 with a hint of 2 to 6 selects 52 to 56.
        Snippet.ContentInfo contentInfo = snippet.createContentInfo(this, tokenDef);
        int startLoc = this.getSelectionStart();
        getStructuredDocument().getController().replaceContent(contentInfo.content, startLoc, this.getSelectionEnd());
        if (useSelectionHint && contentInfo.selectionStartOffsetOpt >= 0 && contentInfo.selectionEndOffsetOpt >= 0) {
    		select(startLoc + contentInfo.selectionStartOffsetOpt, startLoc + contentInfo.selectionEndOffsetOpt);
        }
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void replaceText(int rangeStart, int rangeEnd, String newText) {
        // Unlike replaceSelection, this always goes through the controller, even for an empty
        // range, wrapping the new text as plain-text content.
        ElementContentNode content = new ElementContentNode();
        content.append(new PlainTextContent(newText));
        getStructuredDocument().getController().replaceContent(content, rangeStart, rangeEnd);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected MutableTextRangeList createErrorTextRangeList() {
		// Error ranges are tracked by a TextRangeManager bound to the document current at the time
		// of the call.
		return new TextRangeManager(getDocument());
	}
	
	public void focusOnSubNote(StructureNode sn) {
	    // The node set here is returned by getCurrentNode until the next focus gain clears it;
	    // passing null restores the selection-based lookup.
	    this.focusedSubNode = sn;
	}

    /**
     * @param findReplacePanel the findReplacePanel to set
     */
    public void setFindReplacePanel(FindReplacePanel findReplacePanel) {
        // Takes effect only if called before the find dialog is first created, since
        // getOrCreateFindDialog builds its own panel when this field is still null.
        this.findReplacePanel = findReplacePanel;
    }

}
