/*
 * Builds a Swing panel that edits a segment as plain text, with tags, styles, placeholders, terms
 * and special characters written as markup strings from a SegmentEditorDef. The constructor runs
 * init, which picks that definition from a user preference and builds the matching formatter and
 * parser, the wrapping text pane, a toolbar arrow button that opens the pane's popup menu, and
 * five context-menu providers. Each provider reads one of the protected action lists each time the
 * menu is built. Nothing here assigns those lists, so a section appears only after they are set.
 * Each action reads the pane's whole text and selection, passes them with the parser to a
 * SegmentEditorUtil helper, and writes back the returned text and selection.
 */
package com.evtator.client.javaclient.translation3.segmenteditor;

import static com.evtator.client.support.translation3.segmenteditor.SegmentEditorUtil.applyStyle;
import static com.evtator.client.support.translation3.segmenteditor.SegmentEditorUtil.applyTag;
import static com.evtator.client.support.translation3.segmenteditor.SegmentEditorUtil.insertPlaceholder;
import static com.evtator.client.support.translation3.segmenteditor.SegmentEditorUtil.replaceText;

import com.evtator.client.support.applet.misc.BoxUtil;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.structureeditor.ContextMenuItemProvider;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingTextEditorService;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.incopyeditor.SpellCheckingServiceImpl;
import com.evtator.client.support.translation3.segmenteditor.PlainTextSegmentEditorDefFactory;
import com.evtator.client.support.translation3.segmenteditor.SegmentEditorDef;
import com.evtator.client.support.translation3.segmenteditor.SegmentEditorFormatter;
import com.evtator.client.support.translation3.segmenteditor.SegmentEditorParser;
import com.evtator.client.support.translation3.segmenteditor.SegmentEditorUtil.TextActionResult;
import com.evtator.client.support.translation3.segmenteditor.SpecialCharacterDef;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.text.BadLocationException;

public class PlainTextSegmentEditorBase extends TransparentPanel {
    /**
     * Set once in the constructor. It makes the pane non-editable and turns installSpellChecker
     * into a no-op.
     */
    protected final boolean readOnly;
    /**
     * Built in init from the preference. The formatter and parser are both created from this same
     * instance, so they use the same markup.
     */
    protected SegmentEditorDef def;
    protected SegmentEditorFormatter formatter;
    protected SegmentEditorParser parser;

    protected ETextPane textPane;
    /**
     * Read by the context-menu providers each time the menu is built. A null list skips its
     * section, and so does an empty list for terms and special characters.
     */
    protected List<UpdatableAction> applyTagActions;
    protected List<UpdatableAction> applyStyleActions;
    protected List<UpdatableAction> insertPlaceholderActions;
    protected List<UpdatableAction> insertTermActions;
    protected List<UpdatableAction> insertSpecialCharActions;

    /**
     * The field is assigned before init runs because init reads it to set the pane's editability.
     */
    public PlainTextSegmentEditorBase(boolean readOnly) {
        super(new BorderLayout());
        this.readOnly = readOnly;
        init();
    }
    
    
    
    public ETextPane getTextPane() {
        return textPane;
    }



    public SegmentEditorParser getParser() {
        return parser;
    }
    
    public SegmentEditorFormatter getFormatter(){
        return formatter;
    }



    /**
     * This depends on init having created textPane, which the constructor guarantees. If
     * createIfSpellCheckingLocaleDefined returns null for the key, the pane stays without a spell
     * checker.
     */
    protected void installSpellChecker(String languageKey) {
        if (readOnly) {
            return;
        }
        SpellCheckingServiceImpl service = SpellCheckingServiceImpl.createIfSpellCheckingLocaleDefined(languageKey);
        if (service != null) {
            SpellCheckingTextEditorService checkingTextEditorService = new SpellCheckingTextEditorService(textPane, service, languageKey);
            textPane.install(checkingTextEditorService);
        }
    }
    
    

    private void init() {
        // The preference value goes straight to the factory, which decides the markup definition.
        // Every later component here depends on that choice.
        String typeStr = ApplicationSession.getSession().getUserPreferencesXml().get("translation3.content-translation@segment-editor-type");
        def = PlainTextSegmentEditorDefFactory.create(typeStr);
        formatter = new SegmentEditorFormatter(def);
        parser = new SegmentEditorParser(def);
        
        textPane = new ETextPane();
        textPane.setLineWrap(true);
        textPane.setEditable(!readOnly);
        add(new EScrollPane(textPane), BorderLayout.CENTER);

        JComponent toolbar = BoxUtil.createHBox();
        // The button has no text, only a down-arrow icon. Its action opens the pane's popup menu
        // just below the button, at x 0 and y equal to the button height, and passes the event's
        // modifiers along.
        JButton popupButton = new JButton(new AbstractAction(null, CSSwingUtilities.createDownArrowIcon(Colors.getForeground())) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The popup is placed relative to the event source, so it is only shown when that
                // source is a Component.
                if (e.getSource() instanceof Component) {
                    Component component = (Component) e.getSource();
                    textPane.showPopupMenu(component, 0, component.getHeight(), e.getModifiers());
                }
            }
        });
        popupButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        popupButton.setMargin(new Insets(0, 0, 0, 0));
        // A non-focusable button leaves keyboard focus and the current selection in the text pane.
        // The menu actions rely on that selection.
        popupButton.setFocusable(false);
        // The glue takes up the free width, which pushes the button to the right edge of the
        // toolbar.
        toolbar.add(Box.createHorizontalGlue());
        toolbar.add(popupButton);
        add(toolbar, BorderLayout.NORTH);

        // Styles section. Every style action is refreshed with true, and the centred, disabled
        // header is added only if at least one action ends up enabled. After that, each enabled
        // action is added as a menu item.
        textPane.addContextMenuItemProvider(new ContextMenuItemProvider() {
            @Override
            public void provideItems(int offset, boolean onSelection, StructureNode nodeAtLocation, StructureNode currentNode, Handler<JMenuItem> handler) {
                if (applyStyleActions == null) {
                    return;
                }

                boolean show = false;
                for (UpdatableAction a : applyStyleActions) {
                    a.updateEnabledState(true);
                    if (a.isEnabled()) {
                        show = true;
                    }
                }
                if (!show) {
                    return;
                }

                String title = ApplicationSession.getSession().getLocalizedString("translation3-segment-editor-title-styles");
                JMenuItem header = new JMenuItem(title);
                header.setHorizontalTextPosition(JMenuItem.CENTER);
                header.setHorizontalAlignment(JMenuItem.CENTER);
                header.setEnabled(false);
                handler.handle(header);

                for (UpdatableAction a : applyStyleActions) {
                    if (a.isEnabled()) {
                        handler.handle(new JMenuItem(a));
                    }
                }
            }
        });

        // Tags section. The selected text is checked for correct tag nesting, and that result
        // decides whether each tag action is enabled. The section is hidden when none of them is
        // enabled.
        textPane.addContextMenuItemProvider(new ContextMenuItemProvider() {
            @Override
            public void provideItems(int offset, boolean onSelection, StructureNode nodeAtLocation, StructureNode currentNode, Handler<JMenuItem> handler) {
                if (applyTagActions == null) {
                    return;
                }
                try {
                    // The length is the selection end minus its start. With no selection both are
                    // equal, so an empty string is checked.
                    String selectedText = textPane.getText(textPane.getSelectionStart(), textPane.getSelectionEnd() - textPane.getSelectionStart());
                    boolean isCorrectTagNesting = parser.checkTagNesting(selectedText);

                    boolean show = false;
                    for (UpdatableAction a : applyTagActions) {
                        a.updateEnabledState(isCorrectTagNesting);
                        if (a.isEnabled()) {
                            show = true;
                        }
                    }
                    if (!show) {
                        return;
                    }

                    String title = ApplicationSession.getSession().getLocalizedString("translation3-segment-editor-title-tags");
                    JMenuItem header = new JMenuItem(title);
                    header.setEnabled(false);
                    handler.handle(header);
                    for (UpdatableAction a : applyTagActions) {
                        // This repeats the same refresh done in the loop above, with the same
                        // nesting result.
                        a.updateEnabledState(isCorrectTagNesting);
                        if (a.isEnabled()) {
                            handler.handle(new JMenuItem(a));
                        }
                    }
                    
                } catch (BadLocationException exc) {
                    // The bounds come from the pane's own selection. The checked exception is
                    // rethrown unchecked because provideItems cannot declare it.
                    throw new RuntimeException(exc);
                }
            }
        });

        // Placeholders section. It follows the same pattern as styles: refresh every action with
        // true, and show the header only if at least one action is enabled.
        textPane.addContextMenuItemProvider(new ContextMenuItemProvider() {
            @Override
            public void provideItems(int offset, boolean onSelection, StructureNode nodeAtLocation, StructureNode currentNode, Handler<JMenuItem> handler) {
                if (insertPlaceholderActions == null) {
                    return;
                }
                boolean show = false;
                for (UpdatableAction a : insertPlaceholderActions) {
                    a.updateEnabledState(true);
                    if (a.isEnabled()) {
                        show = true;
                    }
                }
                if (!show) {
                    return;
                }

                String title = ApplicationSession.getSession().getLocalizedString("translation3-segment-editor-title-placeholders");
                JMenuItem header = new JMenuItem(title);
                header.setEnabled(false);
                handler.handle(header);
                for (UpdatableAction a : insertPlaceholderActions) {
                    a.updateEnabledState(true);
                    if (a.isEnabled()) {
                        handler.handle(new JMenuItem(a));
                    }
                }
            }
        });

        // Terminology section. Unlike styles, tags and placeholders, the header is added whenever
        // the list is non-empty, even if every action turns out to be disabled.
        textPane.addContextMenuItemProvider(new ContextMenuItemProvider() {
            @Override
            public void provideItems(int offset, boolean onSelection, StructureNode nodeAtLocation, StructureNode currentNode, Handler<JMenuItem> handler) {
                if (insertTermActions == null || insertTermActions.size() == 0) {
                    return;
                }

                String title = ApplicationSession.getSession().getLocalizedString("translation3-segment-editor-title-terminology");
                JMenuItem header = new JMenuItem(title);
                header.setEnabled(false);
                handler.handle(header);
                for (UpdatableAction a : insertTermActions) {
                    a.updateEnabledState(true);
                    if (a.isEnabled()) {
                        handler.handle(new JMenuItem(a));
                    }
                }
            }
        });

        // Special-characters section. Like terminology, it shows its header for any non-empty list
        // before refreshing each action.
        textPane.addContextMenuItemProvider(new ContextMenuItemProvider() {
            @Override
            public void provideItems(int offset, boolean onSelection, StructureNode nodeAtLocation, StructureNode currentNode, Handler<JMenuItem> handler) {

                if (insertSpecialCharActions == null || insertSpecialCharActions.size() == 0) {
                    return;
                }

                String title = ApplicationSession.getSession().getLocalizedString("translation3-segment-editor-title-special-characters");
                JMenuItem header = new JMenuItem(title);
                header.setEnabled(false);
                handler.handle(header);
                for (UpdatableAction a : insertSpecialCharActions) {
                    a.updateEnabledState(true);
                    if (a.isEnabled()) {
                        handler.handle(new JMenuItem(a));
                    }
                }
            }
        });
    }

    /**
     * Base class for every menu action. The providers call updateEnabledState before deciding what
     * to show. The argument is the tag-nesting result in the tags section and true in all other
     * sections.
     */
    protected abstract class UpdatableAction extends AbstractAction {
        public UpdatableAction(String name) {
            super(name);
        }

        abstract public void updateEnabledState(boolean isTextPlain);
    }

    /**
     * The label of a style action is the definition's begin-style markup for that index.
     */
    private String beginStyleActionName(int idx) {
        return def.beginStyleStr(idx);
    }

    protected class ApplyStyleAction extends UpdatableAction {
        private final int idx;

        public ApplyStyleAction(int idx) {
            super(beginStyleActionName(idx));
            this.idx = idx;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Whole text and selection are read together so the helper can work out both the new
            // text and the new selection range.
            String text = textPane.getText();
            int selectionEnd = textPane.getSelectionEnd();
            int selectionStart = textPane.getSelectionStart();
            TextActionResult r = applyStyle(parser, idx, text, selectionStart, selectionEnd);
            // The whole document is replaced first and the returned selection is applied after.
            // Selecting before setText would use offsets from the old text.
            textPane.setText(r.newText);
            textPane.select(r.newSelectionStart, r.newSelectionEnd);
        }

        /**
         * Style actions ignore the nesting argument and are always enabled.
         */
        @Override
        public void updateEnabledState(boolean isCorrectTagNesting) {
            setEnabled(true);
        }
    }

    private String applyTagActionName(int idx) {
        // For example, if beginTagStr gives A and endTagStr gives B for an index, the label reads
        // "A . B".
        return def.beginTagStr(idx)+" . "+def.endTagStr(idx);
    }

    protected class ApplyTagAction extends UpdatableAction {
        private final int idx;
        
        public ApplyTagAction(int idx){
            super(applyTagActionName(idx));
            this.idx = idx;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String text = textPane.getText();
            int selectionEnd = textPane.getSelectionEnd();
            int selectionStart = textPane.getSelectionStart();
            TextActionResult r = applyTag(parser, idx, text, selectionStart, selectionEnd);
            textPane.setText(r.newText);
            textPane.select(r.newSelectionStart, r.newSelectionEnd);
        }

        @Override
        public void updateEnabledState(boolean isCorrectTagNesting) {
            // Tag actions are enabled only when the selected text passed the parser's tag-nesting
            // check.
            setEnabled(isCorrectTagNesting);
        }
    }

    private String insertPlaceholderActionName(int idx) {
        return def.placeholderStr(idx);
    }

    protected class InsertPlaceholderAction extends UpdatableAction {
        private final int idx;

        public InsertPlaceholderAction(int idx) {
            super(insertPlaceholderActionName(idx));
            this.idx = idx;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String text = textPane.getText();
            int selectionEnd = textPane.getSelectionEnd();
            int selectionStart = textPane.getSelectionStart();
            // The helper receives the selection bounds, so how a non-empty selection is treated
            // when a placeholder is inserted is decided there.
            TextActionResult r = insertPlaceholder(parser, idx, text, selectionStart, selectionEnd);
            textPane.setText(r.newText);
            textPane.select(r.newSelectionStart, r.newSelectionEnd);
        }

        @Override
        public void updateEnabledState(boolean isCorrectTagNesting) {
            setEnabled(true);
        }
    }

    private String insertTermActionName(String sourceTerm, String targetTerm) {
        // The localized title receives targetTerm as its first argument and sourceTerm as its
        // second.
        return ApplicationSession.getSession().getLocalizedString("translation3-segment-editor-title-insert-term", targetTerm, sourceTerm);
    }
    
    protected class InsertTermAction extends UpdatableAction {

        /**
         * Only the target term is kept, because it is the text that gets inserted. The source term
         * only appears in the label.
         */
        private final String targetTerm;

        public InsertTermAction(String sourceTerm, String targetTerm) {
            super(insertTermActionName(sourceTerm, targetTerm));
            this.targetTerm = targetTerm;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String text = textPane.getText();
            int selectionEnd = textPane.getSelectionEnd();
            int selectionStart = textPane.getSelectionStart();
            // replaceText puts the target term in place of the selection, or at the caret when
            // start equals end.
            TextActionResult r = replaceText(parser, text, selectionStart, selectionEnd, targetTerm);
            textPane.setText(r.newText);
            textPane.select(r.newSelectionStart, r.newSelectionEnd);
        }

        @Override
        public void updateEnabledState(boolean isCorrectTagNesting) {
            setEnabled(true);
        }
    }

    protected class InsertSpecialCharAction extends UpdatableAction {

        private final SpecialCharacterDef specialCharacterDef;

        public InsertSpecialCharAction(SpecialCharacterDef d) {
            // The label is the same markup that will be inserted. It reads def here, which is set
            // because init ran in the enclosing constructor.
            super(def.specialCharStr(d.name));
            specialCharacterDef = d;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String text = textPane.getText();
            int selectionEnd = textPane.getSelectionEnd();
            int selectionStart = textPane.getSelectionStart();
            // The replacement is recomputed from def and the stored name on every invocation,
            // rather than taken from the label.
            String replacementText = def.specialCharStr(specialCharacterDef.name);
            TextActionResult r = replaceText(parser, text, selectionStart, selectionEnd, replacementText);
            textPane.setText(r.newText);
            textPane.select(r.newSelectionStart, r.newSelectionEnd);
        }

        @Override
        public void updateEnabledState(boolean isCorrectTagNesting) {
            setEnabled(true);
        }
    }
}
