/*
 * Validates only on an explicit validate() call, always over the whole document from 0 to its
 * length. The constructor attaches a listener, so each insert, removal or attribute change tells
 * the ValidateAction that its results are stale by calling invalidate(this). With no range to
 * track, validateActionFinished() has nothing to reset. dispose() detaches the listener, cancels
 * background work and disposes the action.
 */
package com.evtator.client.support.applet.textediting.validation;

import com.evtator.client.support.applet.util.MiscUtil;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class UserTriggeredValidator implements ValidateActionOwner {
    private final Document document;
    private final ValidateAction validateAction;
    private DocumentListener documentListener;


    public UserTriggeredValidator(Document document, ValidateAction validateAction) {
        this.document = document;
        this.validateAction = validateAction;
        this.documentListener = new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                invalidate();
            }
            @Override
            public void insertUpdate(DocumentEvent e) {
                invalidate();
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
                invalidate();
            }
        };
        document.addDocumentListener(documentListener);
    }

    private void invalidate() {
        validateAction.invalidate(this);
    }

    @Override
    public void validate() {
        validateAction.startValidation(this, 0, document.getLength());
    }

    @Override
    public void validateActionFinished() {
        // Nothing to do ...
    }

    public void dispose() {
        document.removeDocumentListener(documentListener);
        validateAction.cancelBackgroundTask();
        MiscUtil.dispose(validateAction);
    }
}
