/*
 * Wraps a text field and shows suggestions in the popup of a JMenu. Each insert or removal in the
 * document asks the DelayedUpdater to run handleTextChanged later. That call hands the current
 * text to the SuggestionsProvider with a fresh SuggestionsHandler and marks the previous handler
 * canceled, so only the newest request fills the menu. Choosing a menu item writes the
 * suggestion's value into the field while the document listener is switched off, then publishes an
 * ItemSelectedNotification. Keys typed while the popup has focus go on to the field, so typing
 * continues.
 */
package com.evtator.client.uisupport.suggestbox;

import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.NotificationCenter;
import com.evtator.client.support.applet.misc.Publisher;
import com.evtator.client.support.applet.util.DelayedUpdater;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.MenuKeyListener;

/**
 * A text field with a dropdown list of suggestions.
 */
@Deprecated
public class SuggestBox extends JComponent implements Publisher<Object> {


    private final JTextField textField;
    private final SuggestionsProvider<String> suggestionsProvider;
    /**
     * This JMenu is used only for its popup menu, which holds one item per suggestion.
     */
    private final JMenu suggestionMenu;
    private final DocumentListenerImpl documentListener;
    private final DelayedUpdater delayedUpdater;
    /**
     * Handler of the most recent provider request; null until the first text change.
     */
    private SuggestionsHandler currentSuggestionsHandler;


    /**
     * Uses a popup delay of 500 ms.
     */
    public SuggestBox(String text, int columns, SuggestionsProvider<String> sp) {
        this(text, columns, sp, 500);
    }


    public SuggestBox(String text, int columns, SuggestionsProvider<String> sp, int popupDelayMS) {
        textField = new JTextField(text, columns);
        suggestionsProvider = sp;
        suggestionMenu = new JMenu();
        // While the popup is open it receives the key events. Every key except the navigation keys
        // is dispatched again to the text field as a new event of the same type, then consumed, so
        // typing still edits the text.
        suggestionMenu.getPopupMenu().addMenuKeyListener(new MenuKeyListener() {
            @Override
            public void menuKeyTyped(MenuKeyEvent e) {
                if (filter(e)) {
                    textField.dispatchEvent(new KeyEvent(textField, KeyEvent.KEY_TYPED, e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar()));
                    e.consume();
                }
                // Runs for every key, including keys left to the menu, so the field's caret stays
                // shown.
                textField.getCaret().setVisible(true);
            }


            @Override
            public void menuKeyReleased(MenuKeyEvent e) {
                if (filter(e)) {
                    textField.dispatchEvent(new KeyEvent(textField, KeyEvent.KEY_RELEASED, e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar()));
                    e.consume();
                }
                textField.getCaret().setVisible(true);
            }


            @Override
            public void menuKeyPressed(MenuKeyEvent e) {
                if (filter(e)) {
                    textField.dispatchEvent(new KeyEvent(textField, KeyEvent.KEY_PRESSED, e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar()));
                    e.consume();
                }
                textField.getCaret().setVisible(true);
            }


            private boolean filter(MenuKeyEvent e) {
                int keyCode = e.getKeyCode();
                // Up, Down, Escape, Enter and Tab stay with the menu so it can move through, close
                // and choose items.
                if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_ESCAPE || keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_TAB) {
                    return false;
                }
                return true;
            }
        });

        setLayout(new BorderLayout());
        add(textField, BorderLayout.CENTER);
        // Gives DelayedUpdater the popupDelayMS value together with the handleTextChanged
        // callback.
        delayedUpdater = new DelayedUpdater(popupDelayMS, new Runnable() { public void run() { handleTextChanged(); } });
        documentListener = new DocumentListenerImpl();
        textField.getDocument().addDocumentListener(documentListener);
    }

    public String getText() {
        return textField.getText();
    }
    public void setText(String text) {
        textField.setText(text);
    }
    public void selectAllText() {
        textField.selectAll();
    }
    /**
     * Empties the menu before hiding its popup, so the next show starts from new items.
     */
    public void hideSuggestions() {
        suggestionMenu.removeAll();
        suggestionMenu.getPopupMenu().setVisible(false);
    }
    public JTextField getTextField() {
        return textField;
    }


    private void handleTextChanged() {
        // Marking the old handler canceled makes its reply be ignored if it arrives after newer
        // text.
        if (currentSuggestionsHandler != null) {
            currentSuggestionsHandler.isCanceled = true;
        }
        currentSuggestionsHandler = new SuggestionsHandler();
        suggestionsProvider.provideSuggestions(textField.getText(), currentSuggestionsHandler);
    }


    private class SuggestionsHandler implements Handler<Collection<Suggestion<String>>> {


        public boolean isCanceled;

        public void handle(Collection<Suggestion<String>> suggestions) {
            if (isCanceled) {
                return;
            }
            suggestionMenu.removeAll();
            for (Suggestion<String> s : suggestions) {
                suggestionMenu.add(new JMenuItem(new SuggestionAction(s)));
            }
            JPopupMenu popupMenu = suggestionMenu.getPopupMenu();
            popupMenu.pack();
            // An empty result leaves the popup as it is, with its items removed. A popup that is
            // already visible is only repacked. Otherwise the popup opens just below the field's
            // left edge.
            if (suggestionMenu.getItemCount() > 0 && !popupMenu.isVisible()) {
                popupMenu.show(textField, 0, textField.getHeight());
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // keep the caret visible while the popup is shown
                    textField.getCaret().setVisible(true);
                }
            });
        }
    }


    private class SuggestionAction extends AbstractAction {


        private final Suggestion<String> suggestion;


        public SuggestionAction(Suggestion<String> s) {
            // The label comes from MiscUtil.dflt applied to renderText() and value().
            super(MiscUtil.dflt(s.renderText(), s.value()));
            suggestion = s;
        }

        public void actionPerformed(ActionEvent e) {
            // setText fires remove and insert events; with the listener off, picking a suggestion
            // does not start a new lookup. The finally block turns the listener back on even if
            // publishing throws.
            documentListener.enabled = false;
            try {
                textField.setText(suggestion.value());
                NotificationCenter.defaultInstance().publish(SuggestBox.this, new ItemSelectedNotification());
            } finally {
                documentListener.enabled = true;
            }
        }
    }


    private class DocumentListenerImpl implements DocumentListener {

        public boolean enabled = true;

        /**
         * Attribute changes leave the text as it is, so they start no lookup.
         */
        public void changedUpdate(DocumentEvent e) {
        }

        public void insertUpdate(DocumentEvent e) {
            if (!enabled) return;
            delayedUpdater.updateLater();
        }

        public void removeUpdate(DocumentEvent e) {
            if (!enabled) return;
            delayedUpdater.updateLater();
        }
    }

}
