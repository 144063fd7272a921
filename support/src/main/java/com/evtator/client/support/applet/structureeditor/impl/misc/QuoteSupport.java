/*
 * Makes configured quote keys insert an opening or closing quote character, chosen by the text
 * before the caret. The configuration comes from the "smart-quotes" child of the preferences and
 * is bound into a list of SmartQuote entries. Only entries whose locale matches the given locale
 * get a keyboard action, bound to the typed quote character.
 */
package com.evtator.client.support.applet.structureeditor.impl.misc;

import com.evtator.client.support.applet.misc.DataBinding;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.ErrorHandler;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Locale;

import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/**
 * Support class to provide smart quotes.
 */
public class QuoteSupport {

    private static class InsertQuoteAction extends TextAction {

        /**
         * The pane that supplies the text to scan and receives the inserted character.
         */
        private JTextComponent editPane;
        private final char c;
        private final char open;
        private final char close;

        public InsertQuoteAction(JTextComponent editPane, char c, char open, char close) {
            // The action name includes the typed character, for example Insert '"'.
            super("Insert '" + c + "'");
            this.editPane = editPane;
            this.c = c;
            this.open = open;
            this.close = close;
        }

        public void actionPerformed(ActionEvent e) {
            // The chosen character replaces the current selection, or is simply inserted when the
            // selection is empty.
            if (isClose()) {
                editPane.replaceSelection(String.valueOf(close));
            } else {
                editPane.replaceSelection(String.valueOf(open));
            }
        }

        /**
         * Scans backward for the nearest open character, close character or plain quote. Finding
         * open first means a closing quote is due; finding close or the plain quote first, or
         * nothing at all, means an opening quote. The character directly before the caret is not
         * examined.
         */
        private boolean isClose() {
            try {
                String text = editPane.getText(0, editPane.getSelectionStart());
                // Example with open '«', close '»' and caret at the end of "say «hi" (length 7):
                // the scan starts at index 5 ('h'), reaches '«' at index 4 and returns true, so
                // '»' is inserted.
                for (int i = text.length() - 2; i >= 0; i--) {
                    char c2 = text.charAt(i);
                    if (c2 == open) {
                        return true;
                    } else if (c2 == close || c2 == c) {
                        return false;
                    }
                }
            } catch (BadLocationException e) {
                // Only the text from 0 to the selection start is read, and a BadLocationException
                // is rethrown unchecked.
                throw new RuntimeException(e);
            }
            return false;
        }
    }

    public static void install(StructureEditPane editPane, ElementTreeNode prefsOpt, Locale localeOpt) {

        // Missing preferences or a missing "smart-quotes" node quietly install nothing.
        if (prefsOpt == null) {
            return;
        }

        ElementTreeNode smartQuotesConfigNode = prefsOpt.findChild("smart-quotes");
        if (smartQuotesConfigNode == null) {
            return;
        }

        // checked binding of smart quote configuration
        ErrorHandler errorHandler = new ErrorHandler();
        // Bind errors are collected rather than thrown, so every configuration problem can be
        // reported at once.
        Handler<DataBinding.BindError> bindErrorHandler = DataBinding.createBindErrorHandler(errorHandler);
        List<SmartQuote> smartQuotes = DataBinding.bindList(smartQuotesConfigNode, SmartQuote.class, bindErrorHandler);
        // If any entry failed to bind, the errors are shown in a dialog and no quote is installed,
        // not even the entries that bound correctly.
        if (errorHandler.hasErrors()) {
            AppletUtil.showErrorDialog(editPane, "Error(s) in smart quote configuration detected",
                    errorHandler.createCompoundErrorMessage(null));
            return;
        }

        install(editPane, smartQuotes, localeOpt);
    }


    /**
     * Installs smart quotes. The quotes will only be installed if the preferences configuration matches the
     * current locale.
     *
     * @param editPane    the edit pane
     * @param smartQuotes the smart quotes
     * @param localeOpt   optional locale
     */
    public static void install(StructureEditPane editPane, List<SmartQuote> smartQuotes, Locale localeOpt) {
        for (SmartQuote sq : smartQuotes) {
            // Each entry's locale string is turned into a Locale and compared with the optional
            // editor locale by matchLocale.
            Locale sqLocale = AppletUtil.createLocale(sq.locale);
            if (MiscUtil.matchLocale(sqLocale, localeOpt)) {
                // KeyStroke.getKeyStroke(char) binds to the typed character, and the action key
                // SMART_QUOTE_ plus the character keeps one binding per quote character.
                editPane.addKeyboardAction(KeyStroke.getKeyStroke(sq.quote),
                        "SMART_QUOTE_" + sq.quote, new InsertQuoteAction(editPane, sq.quote, sq.open, sq.close));
            }
        }
    }

    /**
     * Configuration entry with public fields, filled by DataBinding.bindList from the children of
     * the smart-quotes node.
     */
    public static class SmartQuote {
        public String locale;
        public char quote;
        public char open;
        public char close;
    }
}
