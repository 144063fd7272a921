/*
 * Publishes the author and date of the change under the caret as a property of the edit pane. Each
 * caret move restarts a single-shot Swing timer, so the lookup runs only once the caret has rested
 * for the delay. install attaches the updater to one pane at a time and runs an immediate update.
 * The published text is empty when there is a selection or no change at the caret.
 */
package com.evtator.client.support.applet.richtexteditor.changetracking;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/** Updater for change info of pointed change mark (based on caret position). */
public class ChangeInfoUpdater implements CaretListener {
    private static final int UPDATE_DELAY_MS = 750;

    private final ChangeTrackingHandler changeTrackingHandler;
    private final Timer updateTimer;
    private StructureEditPane editPane;

    public ChangeInfoUpdater(ChangeTrackingHandler changeTrackingHandler) {
        this.changeTrackingHandler = changeTrackingHandler;
        updateTimer = new Timer(UPDATE_DELAY_MS, new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                update();
            }});
        // Single-shot, so a burst of caret moves ends in one update after the delay.
        updateTimer.setRepeats(false);
    }

    @Override public void caretUpdate(CaretEvent e) {
        updateLater();
    }

    public void install(StructureEditPane editPane) {
        // Installing the same pane again, including null twice, does nothing, so the listener is
        // never added twice.
        if (editPane == this.editPane) {
            return;
        }

        // Cancels any pending delayed update before the pane changes.
        updateTimer.stop();
        if (this.editPane != null) {
            this.editPane.removeCaretListener(this);
        }
        this.editPane = editPane;
        if (this.editPane != null) {
            editPane.addCaretListener(this);
            update();
        }
    }

    private void updateLater() {
        // Stopping and then starting restarts the countdown, so rapid caret moves push the update
        // back until they pause.
        updateTimer.stop();
        updateTimer.start();
    }

    private void update() {
        if (editPane == null) {
            return;
        }

        int selStart = editPane.getSelectionStart();
        int selEnd = editPane.getSelectionEnd();
        String changeInfoText = "";
        if (selEnd == selStart) {
            // Looks at the one character after the caret, e.g. a caret at 10 queries [10, 11).
            // Only the first change found is reported.
            List<ChangeRange> changes = changeTrackingHandler.getChanges(selStart, selStart + 1);
            if (changes.size() > 0) {
                ChangeRange c = changes.get(0);
                changeInfoText = MessageFormat.format(Resources.getLocalizedString(
                        "incopy-editor-change-info"), c.userName, c.date);
            }
        }
        // The property is written even when empty, which clears the info left from a previous
        // position.
        editPane.getProperties().put(ChangeTrackingSupport.PROPERTY_KEY_CHANGE_INFO, changeInfoText);
    }
}
