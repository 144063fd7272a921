/*
 * Keeps a status label showing word and character counts for the edit pane's document and
 * selection. The constructor installs a DelayedValidator on the pane with ValidateActionImpl as
 * its action. When that validator runs the action, updateStatistics computes a DocumentStatistics
 * snapshot and writes the localized text into the label; invalidation clears the label.
 * getStatisticsInfo builds an independent snapshot on demand, and dispose must be called to
 * release the validator.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.textediting.validation.DelayedValidator;
import com.evtator.client.support.applet.textediting.validation.ValidateAction;
import com.evtator.client.support.applet.textediting.validation.ValidateActionOwner;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Manages and provides document statistics functionality.
 */
public class StatisticsManager {

    /**
     * Passed to the DelayedValidator as its delay, in milliseconds.
     */
    private static final int UPDATE_DELAY_MS = 1000;

    private StructureEditPane structureEditPane;
    private ValidateActionOwner validator;
    private JLabel statusLabel;

    /**
     * Creates a new StatisticsManager with the given StructureEditPane.
     */
    public StatisticsManager(StructureEditPane structureEditPane) {
        this.structureEditPane = structureEditPane;
        this.statusLabel = new JLabel();
        statusLabel.setFont(CSSwingUtilities.getSmallSystemFont());
        // The validator is kept only as a ValidateActionOwner, so that dispose can release it
        // later.
        DelayedValidator l = new DelayedValidator(UPDATE_DELAY_MS, structureEditPane, new ValidateActionImpl(), "document stats");
        l.install(true);
        validator = l;
    }

    /**
     * @return JComponent showing the statistics status
     */
    public JComponent getStatusComponent() {
        return statusLabel;
    }

    /**
     * @return StatisticsInfo reflecting the current document and selection states
     */
    public StatisticsInfo getStatisticsInfo() {
        // A new snapshot is computed on every call from the current document and selection;
        // nothing is cached and the label is not touched.
        StructuredDocument document = structureEditPane.getStructuredDocument();
        int selStart = structureEditPane.getSelectionStart();
        int selEnd = structureEditPane.getSelectionEnd();

        return new DocumentStatistics(document, selStart, selEnd);
    }

    /**
     * Must be called to clean-up used resources
     */
    public void dispose() {
        MiscUtil.dispose(validator);
    }

    private void updateStatistics() {
        StructureEditor.getLogger().fine("Update document statistics");

        StructuredDocument document = structureEditPane.getStructuredDocument();
        int selStart = structureEditPane.getSelectionStart();
        int selEnd = structureEditPane.getSelectionEnd();

        DocumentStatistics si = new DocumentStatistics(document, selStart, selEnd);

        String messageFormat;
        // The selected variant is chosen if either selected count is positive. For example, a
        // selection of three spaces gives 0 words and 3 chars and still uses
        // statistics-text-selected.
        if (si.getSelectedWordCount() <= 0 && si.getSelectedCharCount() <= 0) {
            messageFormat = "statistics-text";
        } else {
            messageFormat = "statistics-text-selected";
        }

        // Both formats receive all four counts in the same order: total words, total chars,
        // selected words, selected chars.
        String text = structureEditPane.getLocalizedString(
                messageFormat,
                si.getWordCount(),
                si.getCharCount(),
                si.getSelectedWordCount(),
                si.getSelectedCharCount());

        statusLabel.setText(text);
    }

    private class ValidateActionImpl implements ValidateAction {

        @Override
        public void invalidate(ValidateActionOwner validator) {
            statusLabel.setText("");
        }

        @Override
        public void startValidation(ValidateActionOwner validator, int dirtyRangeStart, int dirtyRangeEnd) {
            try {
                // The update runs synchronously here; the finally block tells the validator the
                // action has finished even if the update throws.
                updateStatistics();
            } finally {
                validator.validateActionFinished();
            }
        }

        @Override
        public void cancelBackgroundTask() {
            // noop
        }
    }
}
