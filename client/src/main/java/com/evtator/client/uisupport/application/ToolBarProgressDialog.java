/*
 * Drives a progress bar, cancel button and note label that sit in a container's parent pane, for
 * one action at a time. createStatic builds the panel. progressStart binds an action id, disables
 * input to the window and starts a timer, and every later update passes through setState. setState
 * filters small changes and hands the rest to the Swing event thread, and the bar first appears
 * only after millisToDecideToPopup has passed. Child progresses save the current state on a stack,
 * and progressEnd restores it; the outermost progressEnd hides the bar and enables input again.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionCancelExecution;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.action.ProgressStateImpl;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.application.ApplicationSession;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Progress bar showing progress of an {@link Action} inside a tool bar window.
 * The display is window specific. As soon another action is invoked,
 * the progress bar display is changed. It is not allowed to display
 * (multi) actions at the same time.
 */
public class ToolBarProgressDialog implements Progress {

    private static final Logger logger = Logger.getLogger(ToolBarProgressDialog.class.getName());

    /**
     * Minimum change, in percent, that setState needs before it redraws; for example, 40 followed
     * by 40 with the same note is skipped.
     */
    private static final int REPORT_DELTA = 1; // 1%

    private ToolBarProgressDialogContainer win;
    private ApplicationSession appSession;
    private double progressBarFraction;
    /**
     * Delay from progressStart before the bar may first be drawn; updates that arrive earlier are
     * only stored.
     */
    private int millisToDecideToPopup = 1000;
    /**
     * Action id bound by progressStart; a nested start with a different id only logs a warning.
     */
    private int id;

    /**
     * Incremented by each hide(); a delayed show captures it and gives up if it has changed in the
     * meantime.
     */
    private int checkNumber = 0;

    private boolean progressStarted = false;
    private boolean progressBarInitialized = false;
    private boolean progressBarHidden = false;

    private JPanel progPanel = null;
    private JProgressBar progBar = null;
    private JLabel progLabel = null;
    /**
     * Percent in 0..100, matching the bar's range; getCurrentState divides it by 100.
     */
    private int currentValue = 0;
    private String currentNote = "";
    private boolean currentIndeterminate = true;
    /**
     * Saved parent states, one per open child progress created by createChildProgress.
     */
    private Stack<ProgressStackItem> stack = new Stack<ProgressStackItem>();

    private ActionCancelExecution cancelExecution;

    /**
     * Start time in milliseconds of the current outermost progress, compared against
     * millisToDecideToPopup.
     */
    private long T0;

    /**
     * When true, a cancel shows the localized cancel note, and setState then freezes the display
     * by dropping every later update.
     */
    private volatile boolean showCancelProgress = true;

    /**
     * Read without the lock by isCanceled and getCurrentState, so it is volatile.
     */
    private volatile boolean isCanceled = false;

    @Deprecated
    private ToolBarProgressDialog(ToolBarProgressDialogContainer win, ApplicationSession appSession, double progressBarFraction) {
        // appSession is required because later calls use it for localized strings and the cancel
        // icon.
        if (appSession == null) {
            throw new NullPointerException("appSession=null");
        }
        this.win = win;
        this.appSession = appSession;
        this.progressBarFraction = progressBarFraction;
    }

    private ToolBarProgressDialog(ToolBarProgressDialogContainer win, ApplicationSession appSession,
            double progressBarFraction, String note, ActionCancelExecution cancelExecution) {
        if (appSession == null) {
            throw new NullPointerException("appSession=null");
        }
        this.win = win;
        this.appSession = appSession;
        this.progressBarFraction = progressBarFraction;
        this.currentNote = note;
        this.cancelExecution = cancelExecution;
    }

    /**
     * Builds the instance and at once builds its panel, which replaces everything in the
     * container's parent pane.
     */
    public static ToolBarProgressDialog createStatic(ToolBarProgressDialogContainer win, ApplicationSession appSession,
            double progressBarFraction) {
        ToolBarProgressDialog dialog = new ToolBarProgressDialog(win, appSession, progressBarFraction);
        dialog.createPanel();
        return dialog;
    }


    public ProgressState getCurrentState() {

        // Reports canceled if either the local flag or the callback's own flag is set; a value of
        // 45 becomes 0.45f.
        boolean canceled = isCanceled || (cancelExecution != null && cancelExecution.isCanceled());

        return new ProgressStateImpl (currentNote, currentValue / 100.0f, currentIndeterminate, canceled, !progressBarHidden);
    }

    @Override
    public synchronized void setCancelCallback (ActionCancelExecution cancel) {
        cancelExecution = cancel;
    }
    
    @Override
    public boolean isCanceled() {
        return isCanceled;
    }
    
    /**
     * Runs from the cancel button and does nothing after the first call. The note is set before
     * isCanceled becomes true, because setState drops updates once both isCanceled and
     * showCancelProgress hold. The callback is copied to a final local and run on a daemon Timer
     * thread instead of the button's event thread.
     */
    private void cancel () {

        if (isCanceled) {
            return;
        }
        
        if (showCancelProgress && appSession != null) {
            setIndeterminate(true);
            setNote (appSession.getLocalizedString ("progress-dialog-cancel"));
        }
        
        isCanceled = true;

        if (cancelExecution != null) {
            final ActionCancelExecution  toCancel = cancelExecution;
            Timer timer = new Timer (true);
            timer.schedule (new TimerTask()
            {
               @Override
                 public void run()
                {
                    toCancel.cancelExecution();
                }
            }, 0);

        }
    }
    
    @Override
    public final void progressLog(String messageKey, Object... params) {
        // Localizes the key with its parameters, logs the result at FINE level and shows it as the
        // note.
        String message = appSession.getLocalizedString(messageKey, params);
        logger.fine(message);
        setNote (message);
    }

    @Override
    public void progressMessage(String message) {
        logger.fine(message);
        setNote (message);
    }

    /**
     * Calls updateGUI2 directly on the event thread and queues it otherwise; value and note are
     * captured as the call's own arguments.
     */
    private void updateGUI(final int value, final String note) {
        if (SwingUtilities.isEventDispatchThread()) {
            updateGUI2(value, note);
        } else {
            Runnable rr = new Runnable() {
                @Override
                public void run() {
                    updateGUI2(value, note);
                }
            };
            SwingUtilities.invokeLater(rr);
        }
    }

    private synchronized void updateGUI2(int value, String note) {
        // A queued update that arrives after progressEnd is dropped.
        if (!progressStarted) {
            return;
        }

        // On the first drawn update, the bar is sized to progressBarFraction of the parent pane's
        // width. With a width of 800 and a fraction of 0.25 it becomes 200 px. With a width of 400
        // the result is 100 px, which is not above 100, so the default size stays.
        if (!progressBarInitialized) {
            progressBarInitialized = true;

            JPanel statusPane = win.getParentPane();
            Dimension prefSize = new Dimension((int) (statusPane.getSize().width * progressBarFraction),
                    progBar.getPreferredSize().height);

            if (prefSize.width > 100) {
                progBar.setPreferredSize(prefSize);
                progBar.setMaximumSize(prefSize);
                progBar.setMinimumSize(prefSize);
            }
            // An earlier hide() keeps the bar hidden even when it is first drawn.
            if (!progressBarHidden) {
                win.showProgressBar();
            }
        }
        if (progBar.isIndeterminate() != currentIndeterminate) {
            progBar.setIndeterminate(currentIndeterminate);
        }
        progBar.setValue(value);
        // A null note leaves the label text unchanged.
        if (note != null) {
            progLabel.setText(note);
        }
        progPanel.validate();
        progPanel.repaint();
    }
    /**
     * Switches the window's input through the container on the event thread, queuing the call when
     * the caller is on another thread.
     */
    private void enableGUI(final boolean enable) {
        if(SwingUtilities.isEventDispatchThread()) {
            win.setProgressEnabled(enable);
        } else {
            Runnable rr = new Runnable() {
                @Override
                public void run() {
                    win.setProgressEnabled(enable);
                }
            };
            SwingUtilities.invokeLater(rr);
        }
    }
    public synchronized void setMillisToDecideToPopup(int ms) {
        millisToDecideToPopup = ms;
    }

    /*
     * starts a progress with a given ID (which identifies a progress so they can be nested)
     */
    public synchronized void progressStart(int actionID) {
        // A nested start keeps the first binding and returns without resetting anything. A
        // mismatched id logs a warning together with a fresh exception to record the stack trace.
        if (progressStarted) { // nested progress
            if (actionID != id) {
                logger.log(Level.WARNING,
                        "progressStart: another action is already running and bound to this progress bar ("
                                + actionID + " != " + id + ")", new IllegalStateException());
            }
            return;
        }

        // Clears the hidden and canceled flags left by a previous run.
        progressStarted = true;
        progressBarHidden = false;
        isCanceled = false;
        id = actionID;
        T0 = System.currentTimeMillis();
        enableGUI(false);
        // Replays state stored before the start. Because progressBarInitialized is false it passes
        // the filter, but it is drawn only after the delay.
        setState(currentValue, null, currentIndeterminate);
    }

    public synchronized void setProgress(int value) {
        setState(value, null, currentIndeterminate);
    }

    private synchronized void setNote(String note) {
        if (note == null) {
            return;
        }
        setState(currentValue, note, currentIndeterminate);
    }

    private synchronized void setState(int value, String note, boolean indeterminate) {
        
        // After a cancel with showCancelProgress set, the display stays on the cancel note.
        if (isCanceled && showCancelProgress) {
            return;
        }
        
        // Before start, the values are only stored so progressStart can replay them.
        if (!progressStarted) {
            this.currentValue = value;
            if (note != null) {
                this.currentNote = note;
            }
            this.currentIndeterminate = indeterminate;
            return;
        }

        // Redraws when the value moved by at least REPORT_DELTA, the note changed, the bar is not
        // drawn yet, or the indeterminate flag flipped.
        if (((Math.abs(currentValue - value) >= REPORT_DELTA) || (note != null && (!note.equals(currentNote)))
                || (!progressBarInitialized) || (this.currentIndeterminate != indeterminate))) {

            this.currentValue = value;
            if (note != null) {
                this.currentNote = note;
            }
            this.currentIndeterminate = indeterminate;
            // Within the popup delay, the new state is stored but nothing is drawn. The next call
            // still passes the filter through !progressBarInitialized and draws once the delay is
            // over.
            if (!progressBarInitialized) {
                long T1 = System.currentTimeMillis();
                if ((T1 - T0) < this.millisToDecideToPopup) {
                    return;
                }
            }
            updateGUI(currentValue, currentNote);
        }
    }

    /**
     * Clears the parent pane, then lays out a 24x24 cancel button, a 0..100 bar and a label
     * horizontally, with 5 px gaps between them.
     */
    private void createPanel() {
        JPanel statusPane = win.getParentPane();
        this.progPanel = new JPanel();
        progPanel.setLayout(new BoxLayout(progPanel, BoxLayout.X_AXIS));
        progPanel.setBackground(Colors.getBackground());
        statusPane.removeAll();
        statusPane.add(progPanel);

        JButton cancelButton = new JButton (appSession.getIcon ("cancel"));
        Dimension prefDim = new Dimension (24, 24);
        cancelButton.setPreferredSize (prefDim);
        cancelButton.setMaximumSize (prefDim);
        cancelButton.setMinimumSize (prefDim);
        progPanel.add (cancelButton);
        cancelButton.addActionListener (new ActionListener() {
            @Override
            public void actionPerformed (ActionEvent e) {
                cancel();
            }
        });
        
        progPanel.add(Box.createHorizontalStrut(5));
        progBar = new JProgressBar(0, 100);
        progPanel.add(progBar);
        progPanel.add(Box.createHorizontalStrut(5));
        progLabel = new JLabel();
        progPanel.add(progLabel);
    }

    public synchronized void  setShowCancelProgress (boolean value) {
        showCancelProgress = value;
    }
    
    /**
     * Once canceled with showCancelProgress set, flag changes are ignored. cancel() itself calls
     * this before setting isCanceled, so its own switch still goes through.
     */
    @Override
    public synchronized void setIndeterminate(boolean value) {
        
        if (currentIndeterminate != value) {
            if (!isCanceled || !showCancelProgress) {
                setState(currentValue, currentNote, value);
            }
        }
    }

    public boolean isIndeterminate() {
        return currentIndeterminate;
    }
    
    @Override
    public void progress(float currProgress) {
        // Converts a fraction to percent by truncation; 0.456 becomes 45.
        setState((int) (currProgress * 100), null, currentIndeterminate);
    }

    /**
     * Resubmits the unchanged state; before the bar is drawn this lets it pop up once the delay
     * has passed.
     */
    public synchronized void progressActive() {
        setState(currentValue, currentNote, currentIndeterminate);
    }

    /**
     * A non-empty stack means a child progress is open, so progressEnd only pops.
     */
    private boolean isChild() {
        return !stack.isEmpty();
    }
    @Override
    public synchronized void hide () {
        // Bumping checkNumber voids any delayed show scheduled before this hide.
        checkNumber++;
        progressBarHidden = true;
        Runnable rr = new Runnable() {
            @Override
            public void run() {
                win.hideProgressBar();
            }
        };
        if(SwingUtilities.isEventDispatchThread()) {
            rr.run();
        } else {
            SwingUtilities.invokeLater(rr);
        }
    }

    /**
     * Acts only while a progress runs and the bar is hidden; the flag is cleared under the lock
     * before the show is dispatched.
     */
    private synchronized void showInternal() {
        if (!progressStarted || !progressBarHidden) {
            return;
        }
        progressBarHidden = false;

        Runnable rr = new Runnable() {
            @Override
            public void run() {
                win.showProgressBar();
            }
        };

        if(SwingUtilities.isEventDispatchThread()) {
            rr.run();
        } else {
            SwingUtilities.invokeLater(rr);
        }
    }
    
    /**
     * Runs on the timer thread; a hide() since scheduling changed checkNumber, so the show is
     * skipped.
     */
    private synchronized void showIfNotHiddenAgain(int oldCheckNumber) {
        if (checkNumber != oldCheckNumber) {
            return;
        }
        showInternal();
    }

    public void show() {
        show (0);
    }

    @Override
    public void show (int delayMs) {

        synchronized (this) {

            // With no delay, the bar is shown at once while the lock is held.
            if (!progressStarted || !progressBarHidden) {
                return;
            }
            else
            if (delayMs == 0) {
                showInternal();
                return;
            }

        }

        // shown only if no hide() happened in the meantime
        int currentNumber = checkNumber;

        // The daemon timer calls back after delayMs with the checkNumber captured before
        // scheduling.
        Timer timer = new Timer (true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                showIfNotHiddenAgain (currentNumber);
            }
        }, delayMs);


    }

    @Override
    public synchronized void progressEnd() {
        // A progressEnd without a matching progressStart is ignored.
        if (!progressStarted) {
            // Progress end call must be matched by a progress start call.
            // Please fix the source code.
            return;
        }

        // Ending a child restores the parent's saved note, value and flag while the outer progress
        // keeps running.
        if (isChild()) {
            ProgressStackItem previous = stack.pop();
            setState(previous.value, previous.note, previous.indeterminate);
            return;
        }

        // The flags are reset under the lock before finished() is queued. finished() checks
        // progressStarted again, so a progressStart that slips in first keeps its bar.
        progressStarted = false;
        progressBarHidden = false;
        progressBarInitialized = false;

        if (SwingUtilities.isEventDispatchThread()) {
            finished();
        } else {
            Runnable rr = new Runnable() {
                @Override
                public void run() {
                    finished();
                }
            };
            SwingUtilities.invokeLater(rr);
        }
    }

    private synchronized void finished() {
        if (progressStarted) {
            return;
        }
        // Hides the bar and enables input again.
        if (win != null) {
            win.hideProgressBar();
            enableGUI(true);
        }
    }

    @Override
    public synchronized Progress createChildProgress(String messageKey, Object... params) {
        // Without a running progress, the caller gets a dummy listener and the stack is untouched.
        if (!progressStarted) {
            return new Action.DummyProgressListener();
        }
        ProgressStackItem current = new ProgressStackItem();
        current.note = this.currentNote;
        current.value = this.currentValue;
        current.indeterminate = this.currentIndeterminate;
        this.stack.push(current);
        // Setting the flag to true and then passing false makes the indeterminate test in setState
        // pass. The child therefore starts determinate at 0 with its localized message. The same
        // object is returned, so the child's progressEnd pops this entry.
        this.currentIndeterminate = true;
        String message = appSession.getLocalizedString(messageKey, params);
        this.setState(0, message, false);
        return this;
    }

    public void dispose() {
    }

    /**
     * Snapshot of a parent's note, value and indeterminate flag.
     */
    private final class ProgressStackItem {
        String note;
        int value;
        boolean indeterminate;
    }
}
