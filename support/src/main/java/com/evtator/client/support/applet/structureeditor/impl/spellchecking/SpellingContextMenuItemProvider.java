/*
 * Adds a spelling submenu to the editor's context menu when the clicked offset lies inside a range
 * recorded in the spell check TextRangeManager. It asks the SpellCheckingService for suggestions
 * for that word while the menu is being built. Each suggestion becomes an action that replaces the
 * range, and a learn action is added in every case. The range manager is shared with the
 * highlighting code, so both actions change the same ranges the painter draws.
 */
package com.evtator.client.support.applet.structureeditor.impl.spellchecking;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.structureeditor.ContextMenuItemProvider;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.textediting.TextRangeManager;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class SpellingContextMenuItemProvider implements ContextMenuItemProvider {
    private final ETextPane             editPane;
    private final TextRangeManager      spellCheckHighlightRanges;
    private final SpellCheckingService  spellCheckingService;
    private final String                assetLanguage;

    private static final Logger logger = MiscUtil.getLogger();

    public SpellingContextMenuItemProvider(ETextPane editPane, TextRangeManager spellCheckHighlightPainter, SpellCheckingService spellCheckingService, String assetLanguage) {
        this.editPane = editPane;
        this.spellCheckHighlightRanges = spellCheckHighlightPainter;
        this.spellCheckingService = spellCheckingService;
        this.assetLanguage = assetLanguage;
    }

    @Override
    public void provideItems(int offset, boolean onSelection, StructureNode nodeAtLocation, StructureNode currentNode, Handler<JMenuItem> handler) {
        // Only a click on an underlined word yields a menu; anywhere else nothing is passed to the
        // handler.
        TextRange r = spellCheckHighlightRanges.getRangeAtOffset(offset);
        if (r != null) {
            SpellCheckResultItem item = (SpellCheckResultItem) r.info;
            final String word = item.text;
            // Starts with one slot, which holds the word itself or an error message when the
            // service gives no suggestion list.
            String[] suggestions = new String[1];
            try {
                // perform server spelling suggestions fetch
                SpellCheckingResult result = spellCheckingService.getSpellingSuggestions(word, assetLanguage);
                if (result.resultItems != null) {
                    // Only the first item's suggestions are used, since a single word was sent.
                    suggestions = result.resultItems[0].suggestions;
                }
                else {
                    // no suggestions available: offer the word itself
                    suggestions[0] = word;
                }
            } catch (Exception e) {
                String msg = "Error while trying to retrieve spelling corrections: " + e.toString();
                suggestions[0] = msg;
                logger.warning(msg);
            }

            JMenu spellingMenu = new JMenu(editPane.getLocalizedString("spelling"));
            // Suggestions are offered only in an editable pane; an empty array leaves just the
            // learn item.
            if (suggestions.length > 0 && editPane.isEditable()) {
                for (String suggestion : suggestions)
                    spellingMenu.add(new JMenuItem(new UseSuggestionAction(r, suggestion)));
                spellingMenu.addSeparator();
            }
            spellingMenu.add(new LearnAction(r));
            handler.handle(spellingMenu);
        }
    }

    private class UseSuggestionAction extends AbstractAction {
        private final TextRange     range;
        private final String        suggestion;
        public UseSuggestionAction(TextRange range, String suggestion) {
            super(suggestion);
            this.range = range;
            this.suggestion = suggestion;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The highlight is removed before the text is replaced, while range.start and
            // range.end still match the old word.
            spellCheckHighlightRanges.removeRanges(range.start, range.end);
            editPane.replaceText(range.start, range.end, suggestion);
        }
    }

    private class LearnAction extends AbstractAction {
        private final TextRange     range;
        public LearnAction(TextRange range) {
            super(editPane.getLocalizedString("learn"));
            this.range = range;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // remove all range highlights in the spell check painter that correspond to this text
            SpellCheckResultItem item = (SpellCheckResultItem) range.info;
            // Removes every highlight for the same word, not only the one that was clicked.
            spellCheckHighlightRanges.removeHighlightedRangesForThisText(item.text);
            editPane.repaint();

            try {
                // Reads the document's current text in the range rather than using item.text.
                String text = editPane.getStyledDocument().getText(
                    range.start, range.end - range.start);
                spellCheckingService.learnSpelling(text, assetLanguage);
            }
            catch (Exception exc) {
                // A failure in reading or learning is shown as an error dialog with the stack
                // trace as detail; the highlights have already been removed by then.
                String message = Resources.getLocalizedString("spellchecking-learn-error", exc.getMessage());
                String detail = AppletUtil.getStackTraceAsString(exc);
                AppletUtil.showErrorDialog(SpellingContextMenuItemProvider.this.editPane, message, detail);
            }
        }
    }
}
