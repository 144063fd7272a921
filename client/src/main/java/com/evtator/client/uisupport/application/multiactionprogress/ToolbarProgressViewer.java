/*
 * A toolbar panel that shows the progress of non-background actions owned by its window;
 * double-clicking it opens the full progress dialog. Started actions pass through an ActionQueue
 * and join activeActions only if still running after MILLIS_TO_SHOW_PROGRESS. The first entry of
 * activeActions drives the message, the cancel button and its tooltip, and a count label appears
 * when more than one action is active. Subclasses decide how the bar is shown and hidden. dispose
 * must be called to unregister the listener; afterwards activeActions is null, which every
 * callback checks.
 */
package com.evtator.client.uisupport.application.multiactionprogress;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionOwner;
import com.evtator.client.support.action.ActiveActionsRegistry;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractWindow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public abstract class ToolbarProgressViewer extends TransparentPanel {

    /**
     * Actions that finish within this delay never reach activeActions.
     */
    public final int MILLIS_TO_SHOW_PROGRESS = 500;


    private final JButton cancelButton;
    private final JLabel messageLabel;
    private final JLabel actionCountLabel;
    private final JProgressBar progressBar;
    private final AbstractWindow window;
    private final ActiveActionsRegistry.ActiveActionsListener listener;
    private final MultiActionProgressDialog.ActionQueue actionQueue;
    /**
     * Last state passed to showProgressBar or hideProgressBar, so each is called only on a change.
     */
    private boolean isVisible;
    /**
     * Actions in the order they came due; index 0 is the one displayed and cancelled.
     */
    private LinkedList<Action> activeActions = new LinkedList<Action>();


    public ToolbarProgressViewer(AbstractWindow owner) {
        super(new BorderLayout());

        this.window = owner;

        messageLabel = new JLabel();
        messageLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        add(messageLabel, BorderLayout.CENTER);

        progressBar = new JProgressBar();
        progressBar.setIndeterminate(false);
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);

        // keep the preferred height, but use a fixed width
        int height = progressBar.getPreferredSize().height;
        // A fixed 50 px width keeps the bar from stretching along the toolbar.
        progressBar.setPreferredSize(new Dimension(50, height));

        cancelButton = new JButton();
        Icon icon = ApplicationSession.getSession().getIcon("cancel");
        cancelButton.setIcon(icon);
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelActiveAction();
            }
        });
        cancelButton.setFocusable(false);
        cancelButton.setBorder(null);
        cancelButton.setContentAreaFilled(true);
        // Stays disabled until an active action's state is not cancelled.
        cancelButton.setEnabled(false);

        actionCountLabel = new JLabel();

        JComponent panel = new TransparentPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalStrut(5));
        panel.add(progressBar);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(actionCountLabel);
        add(panel, BorderLayout.EAST);

        actionQueue = new MultiActionProgressDialog.ActionQueue(MILLIS_TO_SHOW_PROGRESS) {
            @Override
            protected void processAction(Action action) {
                newActionStarted(action);
            }

            @Override
            protected void refreshGUI() {
                // nothing to do here
            }
        };

        listener = new ActiveActionsRegistry.ActiveActionsListener() {
            @Override
            public void actionStarted(Action action) {
                if (activeActions == null) {
                    // after dispose
                    return;
                }

                if (isForUs(action) == false) {
                    return;
                }

                actionQueue.enqueueAction(action);
            }

            @Override
            public void actionFinished(Action action) {
                if (activeActions == null) {
                    // after dispose
                    return;
                }

                // A still-queued action never reached activeActions, so dequeuing it is all that
                // is needed.
                if (actionQueue.dequeueAction(action)) {
                    return;
                }

                if (isForUs(action) == false) {
                    return;
                }

                ToolbarProgressViewer.this.actionFinished(action);
            }

            // Accepts an action whose owner is this window, or whose owner shares this window's
            // window component.
            private boolean isForUs(Action action) {
                if (action.isBackgroundAction()) {
                    // never for background actions
                    return false;
                }

                ActionOwner owner = action.getOwner();
                if (owner != null && (owner == window || owner.getWindowComponent() == window.getWindowComponent())) {
                    // for us!
                    return true;
                }

                return false;
            }

            @Override
            public void actionProgress(Action action, Progress.ProgressState progress) {
                // Progress from any of our actions redisplays the first active action's state, not
                // the notifying action's.
                if (activeActions == null || activeActions.isEmpty() || isForUs(action) == false) {
                    return;
                }

                // always show the state of the first active action
                updateProgressBar(activeActions.get(0).getCurrentState());
            }
        };

        AbstractApplication.getInstance().getActionsRegistry().addListener(listener);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    MultiActionProgressDialog.showProgressDialog();
                }
            }
        });
    }

    protected abstract void showProgressBar();
    protected abstract void hideProgressBar();


    public void dispose() {
        AbstractApplication.getInstance().getActionsRegistry().removeListener(listener);
        actionQueue.dispose();
        activeActions.clear();
        activeActions = null;
    }

    /**
     * Appending keeps the display on the earliest action until it finishes.
     */
    private void newActionStarted(Action action) {
        assert activeActions.contains(action) == false;
        activeActions.add(action);

        updateProgressBar(activeActions.get(0).getCurrentState());
    }


    private void actionFinished(Action action) {
        assert activeActions.isEmpty() == false;
        activeActions.remove(action);

        // After removal the next action becomes index 0; an empty list yields null, which clears
        // and hides the bar.
        Progress.ProgressState state = activeActions.isEmpty() == false ? activeActions.get(0).getCurrentState() : null;
        updateProgressBar(state);
    }


    /**
     * Must run on the event thread. For a visible state the message is the state's message; if
     * that is empty, or the state is indeterminate, it is the first non-empty progress description
     * up the parent chain from the active sub-action, else the first action's description. A
     * determinate state appends the percent, e.g. "Loading" at 0.25 becomes "Loading (25%)". An
     * invisible state shows an empty message.
     */
    private void updateProgressBar(Progress.ProgressState state) {
        CSSwingUtilities.checkOnEDTEx();

        if (state == null) {
            messageLabel.setText("");
            actionCountLabel.setText("");
            progressBar.setIndeterminate(false);
            cancelButton.setEnabled(false);

            hideProgressBar();

            isVisible = false;

            return;
        }

        int n = activeActions.size();
        Action activeAction = activeActions.get(0);
        String message = null;

        if (state.isVisible()) {
            message = state.getMessage();

            if (state.isIndeterminate() || message == null || message.isEmpty()) {
                Action action = activeAction.getActiveAction();

                // try to find detailed progress description from active action
                do {
                    message = action.getProgressDescription();
                    if (message != null && message.isEmpty() == false) {
                        break;
                    }

                    action = action.getParentAction();

                } while (action != null);

                // fall back to GUI action if top action does not define a progress description
                if (message == null || message.isEmpty()) {
                    message = activeAction.getDescription();
                }
            }

            if (state.isIndeterminate() == false) {
                // append percent to message
                int percent = Math.round(state.getProgress() * 100);

                if (message != null && message.length() > 0) {
                    message += " (" + percent + "%)";
                } else {
                    message = "(" + percent + "%)";
                }
            }
        }

        if (message == null) {
            message = "";
        }

        messageLabel.setText(message);

        progressBar.setIndeterminate(true);

        boolean enabled = (state.isCanceled() == false);
        if (cancelButton.isEnabled() != enabled) {
            cancelButton.setEnabled(enabled);
        }

        cancelButton.setToolTipText(enabled ? activeAction.getDescription() : null);

        // Shows the localized count only when more than one action is active.
        if (n > 1) {
        	actionCountLabel.setText(ApplicationSession.getSession().getLocalizedString("progressbar-n-actions", n));
        } else {
            actionCountLabel.setText("");
        }

        // keep progress bar visible as long as any of the active actions has progress to show
        boolean newVisible = state.isVisible();
        // The bar stays shown while any active action is visible. E.g. if the first action's state
        // is hidden but the second's is visible, the bar remains.
        if (newVisible == false && n > 1) {
            for (Action action : activeActions) {
                if (action.getCurrentState().isVisible()) {
                    newVisible = true;
                    break;
                }
            }
        }

        if (newVisible != isVisible) {
            isVisible = newVisible;
            if (newVisible) {
                showProgressBar();
            } else {
                hideProgressBar();
            }
        }
    }


    /**
     * Cancels only the first active action; the button stays disabled until a state that is not
     * cancelled re-enables it.
     */
    private void cancelActiveAction() {
        if (activeActions.isEmpty()) {
            return;
        }

        cancelButton.setEnabled(false);
        activeActions.get(0).cancelExecution();
    }
}
