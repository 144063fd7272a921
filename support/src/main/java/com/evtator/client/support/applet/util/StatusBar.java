/*
 * Horizontal status panel with a status label on the left and, on the right, a task title and
 * throbber shown only while tasks run. Its TaskProgressListener counts running tasks. The first
 * start shows the progress widgets and swaps the frame's glass pane for one from
 * AppletUtil.createDisableWinGlassPane. When the last task completes, is canceled or fails, the
 * saved pane is restored and the widgets are hidden again. Failures and warnings also open
 * dialogs, so each start must be matched by exactly one end for the pane to come back.
 */
package com.evtator.client.support.applet.util;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.Task;
import com.evtator.client.support.applet.misc.TaskProgressListener;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;

public class StatusBar extends JPanel {

    private final JFrame              frame;

    private JLabel                    statusLabel;
    private JLabel                    progressLabel;
    private JLabel                    progressIndicator;

    private TaskProgressListener      progressListener;

    public StatusBar(JFrame frame) {
        this.frame = frame;

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        // A single space rather than empty text keeps the label's text height while idle;
        // setStatusText applies the same rule for null.
        this.statusLabel = new JLabel(" "); //$NON-NLS-1$
        this.statusLabel.setFont(CSSwingUtilities.getSmallSystemFont());
        // Registered up front so tooltips set later by setStatusText are shown without further
        // setup.
        ToolTipManager.sharedInstance().registerComponent(this.statusLabel);

        this.progressLabel = new JLabel(""); //$NON-NLS-1$
        this.progressLabel.setFont(CSSwingUtilities.getSmallSystemFont());

        this.progressIndicator = new JLabel(Resources.getIcon("throbber.gif")); //$NON-NLS-1$
        this.progressIndicator.setVisible(false);
        add(this.statusLabel);
        add(Box.createHorizontalGlue());
        add(this.progressLabel);
        add(this.progressIndicator);
        // A fixed 16-pixel gap keeps the throbber clear of the panel's right edge.
        add(Box.createRigidArea(new Dimension(16, 0)));

        // One listener per status bar, so every task reported to it shares the same active-task
        // count.
        this.progressListener = new ProgressListenerImpl();
    }

    public void setStatusText(Icon icon, String text, String detailBodyHTML) {
        if (text == null) {
            text = " "; //$NON-NLS-1$
        }
        this.statusLabel.setIcon(icon);
        this.statusLabel.setText(text);
        this.statusLabel.setToolTipText(CSSwingUtilities.createHtmlTooltipText(detailBodyHTML));
    }

    public TaskProgressListener getProgressListener() {
        return this.progressListener;
    }

    private class ProgressListenerImpl implements TaskProgressListener {

        /**
         * Each start adds one and each completion, cancellation or failure subtracts one;
         * progress, warning, pause and resume leave it unchanged.
         */
        private int        activeTaskCount = 0;
        /**
         * The glass pane in place before the first of the overlapping tasks started; it is
         * restored when the count returns to zero.
         */
        private Component  savedGlassPane;

        @Override
        public void handleTaskCompleted(Task task) {
            taskEnded();
        }

        @Override
        public void handleTaskCanceled(Task task) {
            taskEnded();
        }

        @Override
        public void handleTaskFailed(Task task, String message, String detail) {
            // The count is lowered first, so if this was the last task the frame is already
            // unblocked when the error dialog appears.
            taskEnded();
            AppletUtil.showErrorDialog(StatusBar.this, message, detail);
        }

        @Override
        public void handleTaskProgress(Task task, String message, float value) {
            /* nothing */
        }

        @Override
        public void handleTaskWarning(Task task, String message) {
            AppletUtil.showMessageDialog(StatusBar.this, message);
        }

        @Override
        public void handleTaskStarted(Task task) {
            if (this.activeTaskCount == 0) {
                progressLabel.setText(task.getTitle());
                progressLabel.setVisible(true);
                progressIndicator.setVisible(true);
                // Saving only on the first start means overlapping tasks keep the original pane,
                // not the blocking pane installed here.
                this.savedGlassPane = frame.getGlassPane();
                frame.setGlassPane(AppletUtil.createDisableWinGlassPane(false, false));
            } else {
                // Example: with one task running, a second start shows "2 tasks active"; that text
                // stays until all tasks end, even after the count falls back to one.
                progressLabel.setText((this.activeTaskCount + 1) + " tasks active"); //$NON-NLS-1$
            }
            this.activeTaskCount++;
        }

        private void taskEnded() {
            this.activeTaskCount--;
            if (this.activeTaskCount == 0) {
                progressLabel.setText(null);
                progressLabel.setVisible(false);
                progressIndicator.setVisible(false);
                // Puts back the pane saved at the first start and clears the reference so the next
                // first start saves afresh.
                frame.setGlassPane(this.savedGlassPane);
                this.savedGlassPane = null;
            }
        }

        @Override
        public void handleTaskPaused(Task task) {
            /* nothing */
        }

        @Override
        public void handleTaskResumed(Task task) {
            /* nothing */
        }

    }

}
