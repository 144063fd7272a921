package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionCancelExecution;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.action.ProgressStateImpl;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** A progress dialog.
 *
 */
public class DefaultProgressDialog implements Progress
{
    private final static Logger logger = Logger.getLogger(DefaultProgressDialog.class.getName());

    /**
     * Placeholder text so the packed dialog is wide enough for later notes; the label is replaced
     * by the first note shown.
     */
    private final static String SPACER = "nnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn";

    /**
     * Minimum change in percent that triggers a repaint; with 1, any value change is shown.
     */
    private static final int REPORT_DELTA = 1;

    /** The AppSession for which this progress was created. */
    private final ApplicationSession appSession;

    /** The ID of the toplevel progress. */
    private int id;

    /**
     * The number of milliseconds an action has to run before the dialog
     * pops up.
     */
    private int millisToDecideToPopup = 2000;

    /** Counter for dialog visibility. */
    private int checkNumber = 0;

    /** <code>true</code> while the progress bar is active.
     */
    private boolean progressStarted = false;

    private boolean progressBarShown = false;

    private MyDialog dialog;

    /** The swing component which I have created and of which I hold a reference. */
    private JProgressBar progBar = null;
    private JLabel progLabel = null;


    /** The last set value for the progress. */
    private int currentValue = 0;

    /** The last set note for the progress. */
    private String currentNote = "";

    /** The last set indeterminate value for the progress. */
    private boolean currentIndeterminate = true;

    /** The time at which the last progress action started. */
    private long T0;

    /** The stack of items to show up one state previously after
     a child action has ended.*/
    private Stack<ProgressStackItem> stack = new Stack<>();

    /**
     * This background action, if any, gets a cancelExecution() call if the
     * corresponding cancel button on the progress dialog was pressed.
     */
    private ActionCancelExecution cancelExecution;

    /** Component for which the GUI should be shown, may be <code>null</code>. The parentComponents
     * parent window is used to locate the dialog for showing a progress. */
    private Component parentComponent;

    private boolean modal;

    private Object[] cancelOption = null;

    /** Already localized message of dialog. */
    private Object message;

    /** <code>true</code> once the progress was canceled. */
    private volatile boolean isCanceled = false;

    /** Whether the dialog stays visible and shows a cancel note while canceling. */
    private volatile boolean showCancelProgress = true;

    /**
     * The dialog may be hidden by hide(). In that case this flag is <code>true</code>
     * but progressStarted remains <code>true</code>.
     */
    private volatile boolean dialogHidden = false;

    private ProgressOptionPane progressOptionPane;

    public DefaultProgressDialog(
            ApplicationSession appSession, Component parentComponent, Object message, String note,
            ActionCancelExecution cancelExecution)
    {
        this(appSession, parentComponent, message, note, false, cancelExecution);
    }

    public DefaultProgressDialog(
            ApplicationSession appSession, Component parentComponent, Object message, String note)
    {
        this(appSession, parentComponent, message, note, false, null);
    }

    public DefaultProgressDialog(
            ApplicationSession appSession, Component parentComponent, Object message, String note,
            boolean modal)
    {
        this(appSession, parentComponent, message, note, modal, null);
    }

    public DefaultProgressDialog(
            ApplicationSession appSession, Component parentComponent, Object message, String note,
            boolean modal, ActionCancelExecution cancelExecution)
    {
        if (appSession == null)
        {
            throw new NullPointerException("no session");
        }
        this.appSession = appSession;
        this.currentNote = note;
        this.cancelExecution = cancelExecution;

        this.parentComponent = parentComponent;
        this.modal = modal;
        this.cancelOption = new Object[1];
        this.cancelOption[0] = AbstractUIApplication.getCancelButtonText();

        this.message = message;
    }


    /** Returns the currently representing progress state. */
    public ProgressState getCurrentState()
    {
        // A cancel may have been triggered on the callback directly, without this dialog's cancel
        // button.
        boolean canceled = isCanceled || cancelExecution != null && cancelExecution.isCanceled();
        // The value is kept in percent, so 50 is reported as 0.5.
        return new ProgressStateImpl(currentNote, currentValue/100f, currentIndeterminate, canceled, !dialogHidden);
    }

    @Override
    public synchronized void setCancelCallback(ActionCancelExecution cancel)
    {
        this.cancelExecution = cancel;
    }

    @Override
    public boolean isCanceled()
    {
        return isCanceled;
    }

    private void cancel()
    {
        // Pressing cancel again, or a second property event, must not queue a second CancelTask.
        if (isCanceled)  // Do not cancel multiple times.
        {
            return;
        }
        if (!showCancelProgress)
        {
            setDialogVisible(false);
        }
        if (showCancelProgress && appSession != null)
        {
            // The cancel note is set before isCanceled is raised, because setState ignores every
            // change once canceled.
            setIndeterminate(true);
            setNote(appSession.getLocalizedString("progress-dialog-cancel"));
        }
        isCanceled = true;
        if (cancelExecution != null)
        {
            // The callback runs later off the calling thread, so a slow cancelExecution() does not
            // block the dialog.
            UIUtilities.invokeNoWait(new CancelTask(cancelExecution), 5);
        }
    }

    /** This task is used if there is somebody who has to be notified about the cancel event.
     */
    private final class CancelTask implements Runnable
    {
        /** The action to cancel; released after it was canceled. */
        private ActionCancelExecution toCancel;

        CancelTask(ActionCancelExecution toCancel)
        {
            this.toCancel = toCancel;
        }

        @Override
        public void run()
        {
            // If the action already completed there is nothing to stop, and the dialog would
            // otherwise stay open with the cancel note.
            if (isFinished(toCancel))
            {
                setDialogVisible(false);
                return;
            }
            toCancel.cancelExecution();
            // Releases the action so this task does not keep it reachable.
            toCancel = null;
        }
    }

    private static boolean isFinished(ActionCancelExecution action)
    {
        return action instanceof Action && ((Action)action).getState().isCompleteState();
    }

    @SuppressWarnings("serial")
    private class ProgressOptionPane extends JOptionPane
    {
        private PropertyChangeListener propertyChangeListener;

        ProgressOptionPane(final Object messageList)
        {
            super(messageList, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION,
                    DialogFactory.getApplicationIcon(), cancelOption, null);
        }

        @Override
        public int getMaxCharactersPerLineCount()
        {
            // Maximum number of characters per line of the message.
            return 80;
        }

        @Override
        public JDialog createDialog(final Component parentComponent, String title)
        {
            // The dialog is built here rather than by JOptionPane so that it is a MyDialog that
            // honours the modal flag.
            Frame frame = getFrameForComponent(parentComponent);
            final MyDialog dialog = new MyDialog(frame, title, modal);
            Container contentPane = dialog.getContentPane();
            contentPane.setLayout(new BorderLayout());
            contentPane.add(this, BorderLayout.CENTER);
            dialog.pack();
            UIUtilities.centerOnParentComponent(dialog, parentComponent);
            dialog.addWindowListener(new WindowAdapter()
            {
                // Closing by the window decoration is ignored; only the cancel button can cancel.
                boolean gotFocus = false;
                // Selects the initial value when the dialog is activated the first time.
                @Override
                public void windowClosing(WindowEvent we)
                {
                    // Ignore it
                }
                @Override
                public void windowActivated(WindowEvent we)
                {
                    if (!gotFocus)
                    {
                        selectInitialValue();
                        gotFocus = true;
                    }
                }
            });
            propertyChangeListener = new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent event)
                {
                    // The button sets VALUE_PROPERTY; the visibility check keeps value changes
                    // made while the dialog is hidden or being built from canceling.
                    if (dialog.isVisible()
                        && (event.getSource() == ProgressOptionPane.this)
                        && (event.getPropertyName().equals(VALUE_PROPERTY) || event.getPropertyName().equals(
                            INPUT_VALUE_PROPERTY)))
                    {
                        cancel();
                    }
                }
            };
            addPropertyChangeListener(propertyChangeListener);
            return dialog;
        }

        public void dispose()
        {
            if (propertyChangeListener != null)
            {
                removePropertyChangeListener(propertyChangeListener);
                propertyChangeListener = null;
            }
            // Drops the message, label and bar so they are not held after disposal.
            removeAll();
        }
    }

    private void updateGUI(final int value, final String note)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            updateGUI2(value, note);
        }
        else
        {
            // Use invokeLater(), not invokeAndWait().
            Runnable rr = new Runnable()
            {
                @Override
                public void run()
                {
                    updateGUI2(value, note);
                }
            };
            // invokeLater lets progress updates come from a worker that holds this object's lock
            // without blocking on the event thread.
            SwingUtilities.invokeLater(rr);
        }
    }

    private synchronized void updateGUI2(final int value, final String note)
    {
        if (!progressStarted)
        {
            return;
        }
        if (isCanceled && !showCancelProgress)
        {
            return;
        }
        Frame frame = JOptionPane.getFrameForComponent(parentComponent);
        // A parent frame that is closed or hidden gets no dialog; the shared root frame is used
        // when there is no parent and is never visible, so it is exempt.
        if ((frame != null) && (!frame.isDisplayable() || !frame.isVisible())
            && (frame != JOptionPane.getRootFrame()))
        {
            return;
        }
        // The dialog is built lazily on the first update that passes the popup delay.
        if (!progressBarShown)
        {
            progressBarShown = true;
            createPanel();
        }
        if (progBar.isIndeterminate() != currentIndeterminate)
        {
            progBar.setIndeterminate(currentIndeterminate);
        }
        progBar.setValue(value);
        if (note != null)
        {
            progLabel.setText(note);
        }
    }

    private void createPanel()
    {
        this.progBar = new JProgressBar();
        this.progBar.setMinimum(0);
        this.progBar.setMaximum(100);
        progLabel = new JLabel(SPACER);
        this.progressOptionPane = new ProgressOptionPane(new Object[]{this.message, this.progLabel, this.progBar});
        final JDialog dialog = this.progressOptionPane.createDialog(this.parentComponent,
                UIManager.getString("ProgressMonitor.progressText"));
        this.dialog = (MyDialog)dialog;
        // hide() may have been called between setState and this queued update.
        if (dialogHidden)  // dialog might just been hidden, before the gui was there.
        {
            return;
        }
        if (!modal)
        {
            setDialogVisible(true);
        }
        else
        {
            // A modal setVisible(true) blocks until the dialog closes, so it runs on its own
            // thread and the caller keeps working.
            Thread modalDialog =
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setDialogVisible(true);
                    }
                }, "Modal ProgressDialog Thread");
            modalDialog.start();
        }
    }

    public synchronized void setMillisToDecideToPopup(int ms)
    {
        this.millisToDecideToPopup = ms;
    }

    @Override
    public final void progressLog(String messageKey, Object... args)
    {
        String message = appSession.getLocalizedString(messageKey, args);
        logger.fine(message);
        setNote(message);
    }

    @Override
    public void progressMessage(String message)
    {
        logger.fine(message);
        setNote(message);
    }

    public synchronized void progressStart(int actionID)
    {
        // A second start for the same action is a no-op; a different ID is logged and ignored.
        if (this.progressStarted)
        {
            if (actionID != this.id)
            {
                logger.log(Level.WARNING, "progressStart: another action is already running and bound to this progress bar (" + actionID + " != " + this.id + ")",
                        new IllegalStateException());
            }
            return;
        }
        this.isCanceled = false;
        this.progressStarted = true;
        this.dialogHidden = false;
        this.id = actionID;
        this.T0 = System.currentTimeMillis();
        // Replays the value and note set before the start so they show once the dialog appears.
        setState(this.currentValue, null, this.currentIndeterminate);
    }

    public synchronized void setProgress(int value)
    {
        setState(value, null, this.currentIndeterminate);
    }

    private synchronized void setNote(String note)
    {
        if (note == null)
        {
            return;
        }
        setState(this.currentValue, note, this.currentIndeterminate);
    }

    private synchronized void setState(int value, String note, boolean indeterminate)
    {
        // After a cancel the dialog keeps showing the cancel note; later progress is dropped.
        if (isCanceled)
        {
            return;
        }
        // Before the start only the state is stored; nothing is shown.
        if (!this.progressStarted)
        {
            this.currentValue = value;
            if (note != null)
            {
                currentNote = note;
            }
            this.currentIndeterminate = indeterminate;
            return;
        }
        // Skips the repaint when nothing visible changed and the dialog already exists.
        if ((Math.abs(this.currentValue-value) < REPORT_DELTA
             && ((note == null) || note.equals(this.currentNote)))
            && this.progressBarShown && (this.currentIndeterminate == indeterminate))
        {
            return;
        }
        this.currentValue = value;
        if (note != null)
        {
            this.currentNote = note;
        }
        this.currentIndeterminate = indeterminate;

        if (!this.progressBarShown)
        {
            long T1 = System.currentTimeMillis();

            // nur anzeigen, wenn eine signifikante Zeit vergangen ist und es
            // nicht nur ein Set(0)-Set(100)-Fall ist.
            if (T1-this.T0 < this.millisToDecideToPopup)
            {
                return;
            }
        }

        updateGUI(this.currentValue, this.currentNote);
    }


    public synchronized void setShowCancelProgress(boolean value)
    {
        showCancelProgress = value;
    }


    /** Setzt, ob der Progressbalken einen bekannten oder unbekannten Fortschritt anzeigen soll.
     * @see JProgressBar#setIndeterminate(boolean)
     */
    @Override
    public synchronized void setIndeterminate(boolean value)
    {
        // Calls from cancel() itself are let through only to switch to indeterminate while the
        // cancel note shows.
        if (currentIndeterminate != value && (!isCanceled || !showCancelProgress))
        {
            setState(currentValue, currentNote, value);
        }
    }


    @Override
    public void progress(float currProgress)
    {
        // The fraction is cut to whole percent: 0.999 becomes 99.
        int percent = (int)(currProgress*100);
        setState(percent, null, this.currentIndeterminate);
    }

    public synchronized void progressActive()
    {
        setState(currentValue, currentNote, currentIndeterminate);
    }

    private boolean isChild()
    {
        return !stack.isEmpty();
    }

    /** Hides the dialog until progressEnd() is called or show() is called.
     *
     * Note: Changes via setProgress(), progressLog() or progressMessage() will not
     * show the dialog while it is hidden. 
     */
    @Override
    public synchronized void hide()
    {
        // Counted even when nothing is hidden, so a delayed show() queued earlier sees the change
        // and stays out.
        checkNumber++;
        if (!this.progressStarted || dialogHidden)
        {
            return;
        }
        this.dialogHidden = true;
        if (dialog != null)
        {
            showOrHide(false);
        }
    }

    private synchronized void showIfNotHiddenAgain(int oldCheckNumber)
    {
        if ((checkNumber != oldCheckNumber) || !this.progressStarted || !dialogHidden)  // hidden again meanwhile
        {
            return;
        }
        this.dialogHidden = false;
        if (dialog != null)
        {
            showOrHide(true);
        }
    }

    /** Shows the progress dialog again. Works only if the progress was started and currently hidden. */
    public void show()
    {
        show(0);
    }

    /** Shows the progress dialog again. Works only if the progress was started and
     * currently hidden.
     * <p>
     * With a delay the dialog is shown only if it was not hidden again meanwhile.
     */
    @Override
    public void show(int delayMs)
    {
        synchronized (this)
        {
            if (!this.progressStarted || !dialogHidden)
            {
                return;
            }
            if (delayMs == 0)
            {
                this.dialogHidden = false;
                if (dialog != null)
                {
                    showOrHide(true);
                }
                return;
            }
        }
        // Read outside the lock; a hide() after this point raises the counter and stops the
        // delayed show.
        final int currentNumber = checkNumber;  // do save this since the show may be delayed.
        UIUtilities.invokeNoWait(new Runnable()
        {
            @Override
            public void run()
            {
                showIfNotHiddenAgain(currentNumber);
            }
        }, delayMs);
    }

    private void showOrHide(final boolean show)
    {
        Runnable rr = new Runnable()
        {
            @Override
            public void run()
            {
                if (isCanceled && !showCancelProgress)
                {
                    return;
                }
                setDialogVisible(show);
            }
        };
        if (SwingUtilities.isEventDispatchThread())
        {
            rr.run();
        }
        else
        {
            SwingUtilities.invokeLater(rr);
        }
    }

    @Override
    public synchronized void progressEnd()
    {
        if (!this.progressStarted)
        {
            return;
        }

        // isCanceled must be current before the child check, so a canceled child ends the whole
        // progress.
        if (!isCanceled && cancelExecution != null)  // maybe the cancelExecution() was invoked but no cancel() here.
        {
            isCanceled = cancelExecution.isCanceled();
        }
        // A child progress returned by createChildProgress is this object; its end restores the
        // parent's saved state instead of closing.
        if (isChild() && !isCanceled && !isFinished(cancelExecution))
        {
            ProgressStackItem previous = stack.pop();
            this.setState(previous.value, previous.note, previous.indeterminate);
            return;
        }

        this.progressStarted = false;
        stack.clear();
        // Without a shown dialog there is nothing to dispose.
        if (this.progressBarShown)
        {
            if (SwingUtilities.isEventDispatchThread())
            {
                finished();
            }
            else
            {
                Runnable rr = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        finished();
                    }
                };
                try
                {
                    SwingUtilities.invokeLater(rr);
                }
                catch (Exception e1)
                {
                    // Ignore it
                }
            }
        }
        // Reset at once, so a new start shows its dialog only after the popup delay again.
        this.progressBarShown = false;
    }

    private synchronized void finished()
    {
        try
        {
            // A new progress may have started before this queued call ran; its dialog must stay.
            if (progressStarted || dialog == null)
            {
                return;
            }
            setDialogVisible(false);
            dialog.dispose();
            dialog = null;
            progBar = null;
            dialogHidden = false;
            cancelExecution = null;
            parentComponent = null;
        }
        catch (Throwable e)
        {
            logger.log(Level.WARNING, e.getMessage(), e);
        }
    }


    @Override
    public synchronized Progress createChildProgress(String messageKey, Object... params)
    {
        if (!progressStarted)
        {
            // Without a running progress a child gets a listener that shows nothing.
            return new Action.DummyProgressListener();
        }
        ProgressStackItem current = new ProgressStackItem();
        current.note = this.currentNote;
        current.value = this.currentValue;
        current.indeterminate = this.currentIndeterminate;

        // Saved here, restored by the matching progressEnd().
        this.stack.push(current);

        this.currentIndeterminate = false;
        String message = appSession.getLocalizedString(messageKey, params);
        this.setState(0, message, false);
        return this;
    }

    private final class ProgressStackItem
    {
        String note;
        int value;
        boolean indeterminate;
    }

    @SuppressWarnings("serial")
    public final class MyDialog extends JDialog implements ComponentListener
    {
        private boolean isDisposed;

        /** Called from createDialog() */
        MyDialog(Frame owner, String title, boolean modal)
        {
            // The owner may be null when no parent component is given.
            super(owner, title, modal, UIUtilities.getGraphicsConfiguration(owner));

            if (AbstractWindow.isPaletteWindow(owner))
            {
                setAlwaysOnTop(true);
            }
            // A progress dialog over a visible window must not take the focus from it.
            if (owner != null && owner.isDisplayable() && owner.isVisible())
            {
                // Do not become focus owner
                setFocusableWindowState(false);
            }
            if (owner != null && !AppEnvironment.isMacintosh())
            {
                // Give the owner window the application icon
                owner.setIconImage(AbstractUIApplication.getUIInstance().getAppIcon());
            }

            addComponentListener(this);
        }

        @Override
        protected void finalize() throws Throwable
        {
            try
            {
                this.removeComponentListener(this);
            }
            catch (Throwable e)
            {
                // Ignore it
            }
            super.finalize();
        }

        @Override
        public void dispose()
        {
            if (progressOptionPane != null)
            {
                progressOptionPane.dispose();
            }
            isDisposed = true;
            super.dispose();
            // Release the components of the root pane
            JRootPane rootPane = getRootPane();
            if (rootPane != null)
            {
                rootPane.removeAll();
            }
        }

        @Override
        public void componentHidden(ComponentEvent e)
        {
            // Ignore it
        }

        @Override
        public void componentMoved(ComponentEvent e)
        {
            // Ignore it
        }

        @Override
        public void componentResized(ComponentEvent e)
        {
            // Ignore it
        }

        @Override
        public void componentShown(ComponentEvent e)
        {
            // Guards against a disposed dialog shown again by the modal thread or a late
            // showOrHide.
            if (isDisposed)
            {
                removeComponentListener(this);
                this.setVisible(false);
                // A disposed dialog shown again gets disposed again
                this.dispose();
            }
        }
    }

    private void setDialogVisible(boolean visible)
    {
        if (dialog == null)
        {
            return;
        }
        if (!visible)
        {
            dialog.setVisible(false);
        }
        else
        {
            // Show the dialog only if its owner is visible and displayable,
            // or if the owner is the shared root frame.
            Window owner = dialog.getOwner();
            // A hidden or closed owner gets no dialog unless it is the shared root frame.
            if (owner != null && (!owner.isVisible() || !owner.isDisplayable()))
            {
                if (owner == JOptionPane.getRootFrame())
                {
                    dialog.setVisible(true);
                }
            }
            else
            {
                dialog.setVisible(true);
            }
        }
    }
}
