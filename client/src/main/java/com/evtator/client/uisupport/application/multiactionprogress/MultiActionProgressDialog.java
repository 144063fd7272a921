/*
 * Shows a floating window with one progress row per non-background action known to the actions
 * registry. init builds the rows from a snapshot of the registry; windowRealized then registers a
 * listener that drives all later changes. A started action enters an ActionQueue and gets a row
 * only if it is still running after DELAY_MS. A finished action either leaves the queue or loses
 * its row, and progress callbacks update the matching row. cleanupOnClose stops the queue and
 * removes the listener before dispose releases the rows.
 */
package com.evtator.client.uisupport.application.multiactionprogress;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActiveActionsRegistry;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FloatingDialogImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.util.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * A dialog with a list of progress bars for all (user) actions.
 */
public final class MultiActionProgressDialog extends AbstractWindow {

    /**
     * Caps the row count: the initial snapshot stops at 50, and actions that come due while 50
     * rows exist are dropped rather than shown later.
     */
    private static final int MAX_ACTIONS = 50;
    /**
     * An action must still be running this many milliseconds after it started to get a row;
     * shorter actions are dequeued when they finish and never appear.
     */
    private static final int DELAY_MS = 500;

    private static final Font BOLD_LABEL_FONT = new JLabel().getFont().deriveFont(Font.BOLD);
    /**
     * Resolved once when the class loads, so the application instance must exist by then.
     */
    private static final Icon DEFAULT_ACTION_ICON = AbstractApplication.getInstance().getIcon("server-action");

    /**
     * Zero-height label on top whose preferred width sets the window width when adjustWindowHeight
     * packs.
     */
    private JLabel spacer = new JLabel();
    /**
     * Rows in display order, top first; it mirrors listComponent's children and is what
     * getProgressBarComponent searches.
     */
    private List<ProgressBarComponent> progressList = new LinkedList<>();
    private Box listComponent;
    private ActiveActionsRegistry.ActiveActionsListener listener;
    private ActionQueue actionQueue;


    /**
     * Pairs an action with its enqueue time; ActionQueue treats an entry as due once timestamp
     * plus its delay is not after the current time.
     */
    public static final class QueueEntry {

        public final Action action;
        public final long timestamp;

        QueueEntry(Action action) {
            this.action = action;
            this.timestamp = System.currentTimeMillis();
        }

    }


    public MultiActionProgressDialog() {
        super("multi-action-progress");
    }



    @Override
    protected WindowImpl createWindowComponent() {
        return new FloatingDialogImpl(this);
    }


    /**
     * The listener is registered only in windowRealized, which runs after init, so actionQueue
     * already exists when the first callback arrives.
     */
    @Override
    protected void init(Map<String,Object> properties) {
        getMainPane().setLayout(new BorderLayout());

        // remember listener to be able to remove it later
        listener = new ActiveActionsRegistry.ActiveActionsListener() {
            @Override
            public void actionStarted(Action action) {
                assert action != null;

                // Background actions get no row, matching the snapshot filter below.
                if (action.isBackgroundAction()) {
                    return;
                }

                actionQueue.enqueueAction(action);
            }

            @Override
            public void actionFinished(Action action) {
                // True means the action finished within the delay and never got a row, so there is
                // nothing to remove.
                if (actionQueue.dequeueAction(action)) {
                    return;
                }

                ProgressBarComponent component = getProgressBarComponent(action);

                if (component != null) {
                    listComponent.remove(component);
                    progressList.remove(component);

                    // re-set "isFirst", as first element may have changed
                    if (progressList.isEmpty() == false) {
                        ((ProgressBarComponent) listComponent.getComponent(0)).setIsFirst(true);
                    }

                    component.dispose();

                    getMainPane().revalidate();
                    getMainPane().repaint();
                }
            }

            @Override
            public void actionProgress(Action action, Progress.ProgressState progress) {
                // Progress for actions without a row (background, still queued, or beyond the cap)
                // is ignored.
                ProgressBarComponent component = getProgressBarComponent(action);

                if (component != null) {
                    component.progressNotification(progress);
                }
            }
        };

        getMainPane().add(spacer, BorderLayout.NORTH);
        spacer.setPreferredSize(new Dimension(200, 0));

        listComponent = new Box(BoxLayout.Y_AXIS);
        getMainPane().add(listComponent, BorderLayout.CENTER);

        setTitle(ApplicationSession.getSession().getLocalizedString("progress-overview"));

        getMainPane().setBorder(BorderFactory.createEmptyBorder());

        initKeyListener();

        // take a snapshot of the current action list and add progress bars for them.
        ActiveActionsRegistry registry = AbstractApplication.getInstance().getActionsRegistry();
        List<Action> actions = registry.getActions();
        // Walks the registry's list from last to first, so the last-listed action lands in the top
        // row, where processAction also inserts new actions.
        ListIterator<Action> iter = actions.listIterator(actions.size());
        boolean isFirst = true;

        while (iter.hasPrevious()) {
            Action action = iter.previous();
            if (action.isBackgroundAction()) {
                continue;
            }

            if (progressList.size() >= MAX_ACTIONS) {
                // display no more than MAX_ACTIONS actions
                break;
            }

            ProgressBarComponent component = new ProgressBarComponent(action);
            // Only the first row added is marked first; false is the component's default, so later
            // calls change nothing.
            component.setIsFirst(isFirst);
            isFirst = false;

            progressList.add(component);
            listComponent.add(component);
        }

        actionQueue = new ActionQueue(DELAY_MS) {
            @Override
            protected void processAction(Action action) {
                if (progressList.size() >= MAX_ACTIONS) {
                    return;
                }

                // Guards against a second row for the same action, e.g. one already taken from the
                // snapshot.
                if (getProgressBarComponent(action) != null) {
                    logger.warning("action already added: " + action);
                    return;
                }

                ProgressBarComponent component = new ProgressBarComponent(action);
                // New actions go on top; the box is rebuilt from progressList so its children keep
                // that order and only the top row lacks a separator.
                progressList.add(0, component);
                listComponent.removeAll();
                boolean isFirst = true;

                for (ProgressBarComponent comp : progressList) {
                    // re-set "isFirst", as first element may have changed
                    comp.setIsFirst(isFirst);
                    isFirst = false;

                    listComponent.add(comp);
                }
            }

            @Override
            protected void refreshGUI() {
                adjustWindowHeight();
            }
        };
    }


    @Override
    protected void windowRealized() {
        super.windowRealized();

        adjustWindowHeight();
        // From here on, started, finished and progressing actions update the rows.
        AbstractApplication.getInstance().getActionsRegistry().addListener(listener);
    }



    /**
     * Only grows the window: when rows need more height than it has, the spacer's width is pinned
     * to the current width (200 px if not yet laid out), so pack() changes the height, not the
     * width. Removed rows leave the window at its size.
     */
    private void adjustWindowHeight() {
        getMainPane().revalidate();

        JFrame window = (JFrame) this.windowImpl;

        if (window.getPreferredSize().height > window.getHeight()) {
            int currentWidth = spacer.getWidth();

            if (currentWidth <= 0) {
                // the window may have width == 0 on activation!
                currentWidth = 200;
            }

            spacer.setPreferredSize(new Dimension(currentWidth, 0));
            ((JFrame) windowImpl).pack();
        }

        getMainPane().repaint();
    }



    /**
     * Delays actions with a single-shot Swing timer, so processAction runs on the event thread.
     * enqueueAction arms the timer when the queue goes from empty to non-empty. actionPerformed
     * processes every entry at least delayMs old and re-arms the timer for the oldest remaining
     * one. dequeueAction drops entries that finish early. Subclasses supply processAction, called
     * per due action, and refreshGUI, called once per run that processed any.
     */
    public static abstract class ActionQueue implements ActionListener {

        private final int delayMs;
        private final Timer timer;

        private boolean wasStarted;
        /**
         * Entries in enqueue order; null after dispose.
         */
        private List<QueueEntry> queue;


        ActionQueue(int delayMs) {
            this.delayMs = delayMs;
            this.timer = new Timer(delayMs, this);
            this.timer.setRepeats(false);
            this.queue = new LinkedList<>();
        }

        protected abstract void processAction(Action action);

        protected abstract void refreshGUI();

        /**
         * Enqueued actions which have been in queue more than "delayMs" will
         * be processed; newer actions will not be processed.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            wasStarted = true;
            long minTimestamp = Long.MAX_VALUE;
            long now = System.currentTimeMillis();
            boolean mustRefresh = false;

            if (queue.isEmpty() == false) {
                Iterator<QueueEntry> iter = queue.iterator();

                while (iter.hasNext()) {
                    QueueEntry entry = iter.next();
                    // With delay 500, an entry stamped 1000 is due at now=1500 but not at
                    // now=1300.
                    if (entry.timestamp + delayMs <= now) {
                        iter.remove();
                        processAction(entry.action);
                        mustRefresh = true;
                    } else {
                        minTimestamp = Math.min(minTimestamp, entry.timestamp);
                    }
                }

                if (mustRefresh) {
                    refreshGUI();
                }
            }

            if (queue.isEmpty() == false) {
                if (minTimestamp == Long.MAX_VALUE) {
                    timer.setInitialDelay(delayMs);
                } else {
                    // wait until the oldest remaining entry is due
                    timer.setInitialDelay((int) (minTimestamp + delayMs - now));
                }

                timer.restart();
            }
        }


        public void enqueueAction(Action action) {
            boolean wasEmpty = queue.isEmpty();

            queue.add(new QueueEntry(action));

            // A non-empty queue already has the timer armed, so only the first entry arms it with
            // the full delay.
            if (wasEmpty) {
                timer.setInitialDelay(delayMs);

                // wasStarted becomes true on the first timer fire; before that the timer is
                // started, afterwards restarted.
                if (wasStarted) {
                    timer.restart();
                } else {
                    timer.start();
                }
            }
        }


        /**
         * If action is currently enqueued, remove it and return <code>true</code>.
         *
         * @param action
         * @return Returns <code>true</code> if action was dequeued.
         */
        public boolean dequeueAction(Action action) {
            boolean wasQueued = false;

            if (queue.isEmpty() == false) {
                Iterator<QueueEntry> iter = queue.iterator();

                while (iter.hasNext()) {
                    QueueEntry entry = iter.next();
                    // Matches by identity and removes every matching entry, so an action enqueued
                    // twice is fully removed.
                    if (entry.action == action) {
                        iter.remove();
                        wasQueued = true;
                    }
                }
            }

            return wasQueued;
        }


        /**
         * Stops the timer and nulls the queue; the object is not meant to be used after this.
         */
        public void dispose() {
            this.timer.stop();
            this.queue.clear();
            this.queue = null;
        }
    }


    private void initKeyListener() {
        ActionMap actionMap = getRootPane().getActionMap();
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        int modifiers = getRootPane().getToolkit().getMenuShortcutKeyMask();
        // Menu-shortcut+W (Ctrl+W, or Command+W on macOS) closes the dialog wherever focus is in
        // the window.
        KeyStroke qvKs = KeyStroke.getKeyStroke(KeyEvent.VK_W, modifiers);

        inputMap.put(qvKs, "progress-overview-dialog-close");
        actionMap.put("progress-overview-dialog-close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });

        // remove the ctrl-w binding from the contentPane InputMap
        UIUtilities.removeKeyBinding((JComponent) getRootPane().getContentPane(), qvKs);
    }


    @Override
    protected void cleanupOnClose() {
        // Stopping the timer keeps queued actions from becoming rows after close; removing the
        // listener stops registry callbacks.
        actionQueue.dispose();
        AbstractApplication.getInstance().getActionsRegistry().removeListener(listener);
    }


    @Override
    protected void dispose() {
        // Nulls each row's action so no row can match an action any more; progressList and
        // actionQueue end up null.
        for (ProgressBarComponent component : progressList) {
            component.dispose();
        }

        progressList.clear();
        progressList = null;
        listComponent.removeAll();
        actionQueue = null;

        super.dispose();
    }



    /**
     * Single static instance of MultiActionProgressDialog for application.
     */
    public static MultiActionProgressDialog showProgressDialog() {
        // Must run on the event thread; reuses the instance found in WindowRegistry and creates
        // and initializes a new one only when none is found.
        CSSwingUtilities.checkOnEDTEx();
        MultiActionProgressDialog window = WindowRegistry.getWindow(MultiActionProgressDialog.class);

        if (window == null) {
            window = new MultiActionProgressDialog();
            window.initWindow();
        }

        window.showWindow();
        return window;
    }


    /**
     * Identity search over at most MAX_ACTIONS rows; returns null when the action has no row.
     */
    private ProgressBarComponent getProgressBarComponent(Action action) {
        CSSwingUtilities.checkOnEDTEx();

        for (ProgressBarComponent component : progressList) {
            if (component.getAction() == action) {
                return component;
            }
        }

        return null;
    }



    /**
     * One row: an icon on the left, and a panel with the bold description on top, the progress bar
     * in the middle, the message below and the cancel button on the right.
     */
    protected class ProgressBarComponent extends JComponent {

        private Action action;
        private JButton cancelButton;
        private JProgressBar progressBar;
        private JLabel messageLabel;
        private boolean isFirst;


        public ProgressBarComponent(Action action) {
            this.setLayout(new BorderLayout());

            this.action = action;

            Icon icon;
            final Action.ActionContext context = action.getActionContext();

            // The action context's icon wins; otherwise the shared default icon is used.
            if (context != null && context.icon != null) {
                icon = context.icon;
            } else {
                icon = DEFAULT_ACTION_ICON;
            }

            final JLabel iconLabel = new JLabel(icon);
            iconLabel.setBorder(BorderFactory.createEmptyBorder(0,0,0,8));
            add(iconLabel, BorderLayout.WEST);

            // transparent
            final JComponent panel = new TransparentPanel(new BorderLayout());

            final JLabel actionDescription = new JLabel(action.getDescription());
            actionDescription.setFont(BOLD_LABEL_FONT);
            panel.add(actionDescription, BorderLayout.NORTH);

            this.cancelButton = new JButton(AbstractApplication.getInstance().getIcon("cancel"));
            this.cancelButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Disabling first stops repeated cancel clicks; progressNotification
                    // re-enables the button only for a state that is not cancelled.
                    cancelButton.setEnabled(false);
                    action.cancelExecution();
                }
            });
            cancelButton.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));
            cancelButton.setContentAreaFilled(false);
            panel.add(cancelButton, BorderLayout.EAST);

            this.messageLabel = new JLabel(" ");
            panel.add(messageLabel, BorderLayout.SOUTH);

            this.progressBar = new JProgressBar();
            progressBar.setIndeterminate(false);
            progressBar.setMinimum(0);
            progressBar.setMaximum(100);
            panel.add(progressBar, BorderLayout.CENTER);

            add(panel, BorderLayout.CENTER);

            createBorder();

            // init the components with the current state
            progressNotification(action.getCurrentState());
        }


        /**
         * 8 px padding on every side; rows not marked first also get a 1 px top line separating
         * them from the row above.
         */
        private void createBorder() {
            Border border = BorderFactory.createEmptyBorder(8,8,8,8);

            if (isFirst == false) {
                Color separatorColor = Colors.isDarkLookAndFeel() ? Color.LIGHT_GRAY : Color.LIGHT_GRAY;
                border = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, separatorColor), border);
            }

            setBorder(border);
        }


        void dispose() {
            this.action = null;
        }


        /**
         * Rebuilds the border only when the flag actually changes.
         */
        void setIsFirst(boolean isFirst) {
            if (this.isFirst != isFirst) {
                this.isFirst = isFirst;
                createBorder();
            }
        }


        /**
         * Stripes rows like a table: i is this row's position among its parent's children, and
         * even positions get the table background while odd ones get the alternate row colour.
         * E.g. the third row has i=2 and gets bgColor.
         */
        @Override
        public void paint(Graphics g) {
            int i = 0;

            // find this component's row index for alternating background colors
            for (i = 0; i < getParent().getComponentCount(); i++) {
                if (getParent().getComponent(i) == this) {
                    break;
                }
            }

            final Color bgColor = UIManager.getColor("Table.background");
            final Color alternateBgColor = MiscUtil.dflt(UIManager.getColor("Table.alternateRowColor"), bgColor);

            g.setColor(i % 2 == 0 ? bgColor : alternateBgColor);
            g.fillRect(0, 0, getWidth(), getHeight());

            super.paint(g);
        }


        @Override
        public Dimension getMaximumSize() {
            // Height stays at the minimum so the vertical Box does not stretch rows, while width
            // Short.MAX_VALUE lets each row fill the window width.
            final Dimension minimumSize = this.getMinimumSize();
            // expand the component as much as possible horizontally
            minimumSize.width = Short.MAX_VALUE;
            return minimumSize;
        }


        Action getAction() {
            return this.action;
        }


        /**
         * Each widget is touched only when its value differs. The fraction becomes a 0–100 value,
         * e.g. 0.456 rounds to 46.
         */
        void progressNotification(Progress.ProgressState state) {
            if (progressBar.isIndeterminate() != state.isIndeterminate()) {
                progressBar.setIndeterminate(state.isIndeterminate());
            }

            int newValue = Math.round(state.getProgress() * 100);
            if (newValue != progressBar.getValue()) {
                progressBar.setValue(newValue);
            }

            String message = state.getMessage();
            messageLabel.setText(message != null ? message : "");

            boolean enabled = !state.isCanceled();
            if (cancelButton.isEnabled() != enabled) {
                cancelButton.setEnabled(enabled);
            }
        }

    }

}
