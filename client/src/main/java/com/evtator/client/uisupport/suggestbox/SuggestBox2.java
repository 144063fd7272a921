/*
 * Text field with suggestions, where display and key handling are delegated to a
 * SuggestionPopupImpl that calls back through the SuggestionHandler methods for location, parent
 * and selection. After the delay, document edits run handleTextChanged; results from the newest
 * request go to the popup's handleSuggestions, and older ones are dropped. The popup is cleared by
 * handing it an empty list when the field loses focus or fires its action event. The inner text
 * field routes each unconsumed key event through the popup first and handles forward traversal
 * keys itself.
 */
package com.evtator.client.uisupport.suggestbox;

import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.NotificationCenter;
import com.evtator.client.support.applet.misc.Publisher;
import com.evtator.client.support.applet.util.DelayedUpdater;
import com.evtator.client.uisupport.swing.CueTextField;

import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field with a dropdown list of suggestions.
 */
public class SuggestBox2 extends JComponent implements Publisher<Object>, SuggestionHandler<String> {
    
    
    private final TextFieldImpl textField;
    private final SuggestionsProvider<String> suggestionsProvider;
    private final DocumentListenerImpl documentListener;
    private final DelayedUpdater delayedUpdater;
    /**
     * Created with this box as its handler; dispose casts it back to SuggestionPopupImpl.
     */
    private final SuggestionPopup<String> suggestionPopup;
    private SuggestionsHandler currentSuggestionsHandler;
    /**
     * Last suggestion chosen through selectSuggestion. It is null before any choice and is not
     * cleared by later edits.
     */
    private Suggestion<String> selectedOption;


    public SuggestBox2(String text, int columns, SuggestionsProvider<String> sp) {
        this(text, columns, sp, 500);
    }


    public SuggestBox2(String text, int columns, SuggestionsProvider<String> sp, int popupDelayMS) {
        textField = new TextFieldImpl(text, columns);
        suggestionsProvider = sp;
        suggestionPopup = new SuggestionPopupImpl<String>(this);

        setLayout(new BorderLayout());
        add(textField, BorderLayout.CENTER);
        delayedUpdater = new DelayedUpdater(popupDelayMS, new Runnable() { public void run() { handleTextChanged(); } });
        documentListener = new DocumentListenerImpl();
        textField.getDocument().addDocumentListener(documentListener);
        // When the field loses focus, the suggestion list is cleared.
        textField.addFocusListener(new FocusListener() {
            public void focusLost(FocusEvent e) {
                hideSuggestions();
            }
            public void focusGained(FocusEvent e) {
                System.out.println("x");
            }
        });

        // The field's action event, such as Enter, also clears the list.
        textField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                hideSuggestions();
            }
        });
        addFocusListener(new FocusListener() {
            public void focusLost(FocusEvent e) {
                // empty
            }
            public void focusGained(FocusEvent e) {
                // When the box itself gets focus by forward traversal, focus moves on into the
                // text field. The event's runtime class name is checked before its cause is read.
                if (e.getClass().getName().equals("sun.awt.CausedFocusEvent") && e.getCause().equals(FocusEvent.Cause.TRAVERSAL_FORWARD)) {
                    textField.requestFocusInWindow();
                }
            }
        });
    }
    
    
    public void dispose() {
        ((SuggestionPopupImpl)suggestionPopup).dispose();
    }
    
    
    /**
     * Returns the Suggestion object, not its string value.
     */
    public Object getSelectedItem() {
        return selectedOption;
    }
    
    
    public JTextField getTextField() {
        return textField;
    }
    
    
    public SuggestionPopup<String> getSuggestionPopup() {
        return suggestionPopup;
    }
    
    
    /**
     * Clears the popup by passing it an empty list of suggestions.
     */
    private void hideSuggestions() {
        Collection<Suggestion<String>> ss = Collections.emptyList();
        suggestionPopup.handleSuggestions(this, ss);
    }


    /**
     * Cancels the previous request, so a late reply can't overwrite newer results.
     */
    public void handleTextChanged() {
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
            suggestionPopup.handleSuggestions(SuggestBox2.this, suggestions);
        }
    }


    /**
     * Selects the given suggestion
     */
    public void selectSuggestion(Suggestion<String> s) {
        // The listener is off so setText does not start another lookup; the finally block restores
        // it if publishing throws.
        documentListener.enabled = false;
        try {
            textField.setText(s.value());
            selectedOption = s;
            NotificationCenter.defaultInstance().publish(SuggestBox2.this, new ItemSelectedNotification());
        } finally {
            documentListener.enabled = true;
        }        
    }


    public JComponent getParentComponent() {
        return this;
    }


    /**
     * Bottom-left corner of the box in screen coordinates; for example, a 20-pixel-high box with
     * its origin at screen (100, 50) gives (100, 70).
     */
    public Point popupScreenLocation() {
        Point p = new Point(0, getHeight());
        SwingUtilities.convertPointToScreen(p, SuggestBox2.this);
        return p;
    }


    private class DocumentListenerImpl implements DocumentListener {

        public boolean enabled = true;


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


    private class TextFieldImpl extends CueTextField {

        private Set<AWTKeyStroke> traversalKeys;

        public TextFieldImpl(String text, int columns) {
            super(text, columns);
            // Saves the default forward traversal keys, then clears them so Tab reaches
            // processKeyEvent instead of being taken by the focus manager.
            traversalKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
            setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.<AWTKeyStroke>emptySet());
        }
        
        @Override
        protected void processKeyEvent(KeyEvent e) {
            if (e.isConsumed()) {
                return;
            }
            // The popup sees the key first and may consume it; a consumed event then skips the
            // field's own handling.
            suggestionPopup.handleTextFieldKeyEvent(SuggestBox2.this, e);
            // forward traversal keys (e.g. tab) move focus only after the popup has seen the event
            if (traversalKeys.contains(AWTKeyStroke.getAWTKeyStrokeForEvent(e))) {
                // A traversal key moves focus even when the popup consumed it.
                transferFocus();
            }
            if (!e.isConsumed()) {
                super.processKeyEvent(e);
            }
        }
    }

    
}
