/*
 * Adds a Ctrl+Space completion list to a segment editor. The list offers the TM panel's current
 * entries, and choosing one replaces the whole segment content through the editor's setContent.
 * The controller calls this only for editable editors.
 */
package com.evtator.client.javaclient.translation3.segmenteditor;

import com.evtator.client.javaclient.translation3.TMDockableComponent;
import com.evtator.client.javaclient.translation3.Translation3Window;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.translation3.TranslationMemory;
import com.evtator.client.uisupport.suggestbox.Suggestion;
import com.evtator.client.uisupport.suggestbox.SuggestionHandler;
import com.evtator.client.uisupport.suggestbox.SuggestionPopupImpl;
import com.evtator.client.uisupport.util.UIUtilities;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/**
 * Some commonly used methods for {@link SegmentEditor}.
 *
 */
public class SegmentEditorUtil {

    public static void installCompletionListAction(SegmentEditor segmentEditor, Translation3Window window) {
        // Captured by the key action and the suggestion handler below.
        final ETextPane editPane = segmentEditor.getEditPane(); // close over

        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_MASK);
        // Any existing binding for Ctrl+Space on the pane is cleared first, so only the completion
        // action answers it.
        UIUtilities.removeKeyBinding(editPane, ks);
        editPane.addKeyboardAction(ks, "completion-list", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                // The TM dockable is looked up on each key press, not at install time. When none
                // is open, the key does nothing.
                TMDockableComponent tmComponent = window.getDockableComponentsController().getComponentByClass(TMDockableComponent.class);
                if (tmComponent == null) {
                    return;
                }
                List<TranslationMemory.TMEntry> tmEntries = tmComponent.getTMPanel().getTMEntries();
                // A null or empty TM list shows no popup.
                if (tmEntries == null || tmEntries.size() == 0) {
                    return;
                }
                List<SuggestionImpl> suggestions = MiscUtil.newArrayList();
                for (TranslationMemory.TMEntry entry : tmEntries) {
                    // Each TM entry becomes one suggestion, in TM panel order, using the window
                    // model's current environment.
                    suggestions.add(new SuggestionImpl(entry, window.getModel().env));
                }

                @SuppressWarnings("unchecked")
                SuggestionHandler<ElementContentNode> suggestionHandler = new SuggestionHandler<ElementContentNode>() {

                    @Override public JComponent getParentComponent() {
                        return editPane;
                    }
                    // Places the popup just below the caret. For example, a caret rectangle at
                    // (120, 30) with height 16 gives (120, 46) in pane coordinates, which is then
                    // converted to screen coordinates. A bad offset falls back to the pane's
                    // origin.
                    @Override public Point popupScreenLocation() {
                        int selStart = editPane.getSelectionStart();
                        Point p;
                        try {
                            Rectangle caretLoc = editPane.modelToView(selStart);
                            p = new Point(caretLoc.x, caretLoc.y + caretLoc.height);
                        } catch (BadLocationException e) {
                            p = new Point();
                        }
                        SwingUtilities.convertPointToScreen(p, editPane);
                        return p;
                    }
                    @Override public void selectSuggestion(Suggestion<ElementContentNode> s) {
                        // A null suggestion value becomes an empty node, so setContent always gets
                        // a node. The chosen entry replaces the segment; it is not inserted at the
                        // caret.
                        ElementContentNode value = 
                            MiscUtil.dflt(s.value(), new ElementContentNode());
                        segmentEditor.setContent(value);
                    }
                };
                SuggestionPopupImpl<ElementContentNode> suggestionPopup =
                    new SuggestionPopupImpl<ElementContentNode>(suggestionHandler, true);
                suggestionPopup.handleSuggestions(suggestionHandler, suggestions);
            } // actionPerformed
        });
    } // installCompletionListAction()

}
