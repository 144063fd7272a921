/*
 * Asks the user to pick one item from a combobox in a modal dialog and returns it, or null on
 * cancel. selectItem wraps the request in a DialogTask, runs it through UIUtilities.invokeAndWait
 * and then reads the task's result. The task builds the dialog for the given parent, packs,
 * centers and shows it. Because the dialog is modal, setVisible(true) returns only after the
 * dialog is hidden. Both buttons route to actionPerformed, which stores the choice in the dialog's
 * result field before disposing; computeResult reads that field afterwards.
 */
package com.evtator.client.uisupport.dialogs;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.util.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

/**
 * A modal input dialog for selecting a single item from a list of items in a ComboBox.<br>
 * Null entries in the item list are added as separators.
 */
public class SelectItemDialog<T> extends JDialog implements ActionListener {

    /**
     * Loaded once at class initialization and shared by every dialog instance as the 64 by 64 icon
     * on the left.
     */
    private static Icon applicationIcon = AbstractUIApplication.getApplicationIcon(64, 64);

    private String title;
    private String message;
    private T items[];
    private T defaultItem;

    /**
     * Stays null unless OK is pressed, so closing the window by other means gives callers the same
     * value as Cancel.
     */
    T result;

    protected JPanel mainPanel;
    protected JComboBox itemComboBox;
    protected JButton okButton;
    protected JButton cancelButton;

    protected final Border componentBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);

    public SelectItemDialog(Dialog dialog, ApplicationSession appSession, String title, String message, T[] items, T defaultItem) {
        // The third argument makes the dialog modal; the graphics configuration comes from
        // UIUtilities for the given parent.
        super(dialog, title, true, UIUtilities.getGraphicsConfiguration(dialog));
        this.title = title;
        this.message = message;
        this.items = items;
        this.defaultItem = defaultItem;
        // init reads the fields assigned above, so they must be set first.
        init(appSession);
    }

    public SelectItemDialog(Frame frame, ApplicationSession appSession, String title, String message, T[] items, T defaultItem) {
        super(frame, title, true, UIUtilities.getGraphicsConfiguration(frame));
        this.title = title;
        this.message = message;
        this.items = items;
        this.defaultItem = defaultItem;
        init(appSession);
    }

    protected void init(ApplicationSession appSession) {
        setTitle(title);
        getContentPane().setLayout(new BorderLayout());

        getContentPane().add(new JLabel(applicationIcon), BorderLayout.WEST);

        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        JLabel label = new JLabel(message);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.add(label);

        mainPanel.add(Box.createVerticalStrut(10));

        // The combobox is raw, so items go in as Object and come back out through cast.
        itemComboBox = new JComboBox();

        for (int i = 0; i < items.length; i++) {
            // Null entries are never added as items, so they can't be selected or returned.
            if (items[i] == null) {
                itemComboBox.add(new JPopupMenu.Separator());
            } else {
                itemComboBox.addItem(items[i]);
            }
        }

        // With no default, the selection stays on the first item that addItem added. An empty
        // array leaves nothing selected, and OK then yields null.
        if (defaultItem != null) {
            itemComboBox.setSelectedItem(defaultItem);
        }

        itemComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        itemComboBox.setFocusable(true);

        mainPanel.add(itemComboBox);

        mainPanel.setBorder(componentBorder);

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        okButton = new JButton(appSession.getLocalizedString("ok"));
        // actionPerformed matches these action commands, not the localized button labels.
        okButton.setActionCommand("OK");
        okButton.addActionListener(this);

        cancelButton = new JButton(appSession.getLocalizedString("cancel"));
        cancelButton.setActionCommand("CANCEL");
        cancelButton.addActionListener(this);

        JComponent buttonPane = CSSwingUtilities.createButtonPanel(okButton, cancelButton);
        getContentPane().add(buttonPane, BorderLayout.SOUTH);

        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);

        MacUIUtilities.setDialogContentPaneBorder(getContentPane());
    }

    public T getResult() {
        return result;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if ("OK".equals(cmd)) {
            // The result is set before the dialog is hidden, so it is already in place when the
            // modal setVisible(true) in computeResult returns.
            result = cast(itemComboBox.getSelectedItem());
            setVisible(false);
            dispose();
        }
        else if ("CANCEL".equals(cmd)) {
            result = null;
            setVisible(false);
            dispose();
        }
    }

    /**
     * The cast is unchecked, but every item in the combobox came from the T[] array.
     */
    @SuppressWarnings("unchecked")
    private T cast(Object o) {
        return (T)o;
    }

    /**
     * Show modal dialog to select a single item element.
     *
     * @param appSession application session
     * @param title title
     * @param message message
     * @param items items
     * @param parentWindow parent window
     * @return selected item element or null
     */
    public static <T> T selectItem(ApplicationSession appSession, String title, String message, T[] items, Window parentWindow) {
        return selectItem(appSession, title, message, items, null, parentWindow);
    }

    /**
     * Show modal dialog to select a single item element.
     *
     * @param appSession application session
     * @param title title
     * @param message message
     * @param items items
     * @param defaultItem default item
     * @param parentWindow parent window
     * @return selected item element or null
     */
    public static <T> T selectItem(ApplicationSession appSession, String title, String message, T[] items, T defaultItem, Window parentWindow) {
        // The result is read right after invokeAndWait returns, so the task must have run by then.
        DialogTask<T> task = new DialogTask<>(appSession, title, message, items, defaultItem, parentWindow);
        UIUtilities.invokeAndWait(task);
        return task.getResult();
    }

    /**
     * Called on every focus gain of the dialog, putting keyboard focus on the combobox.
     */
    private void setInitialFocus() {
        itemComboBox.requestFocusInWindow();
    }

    // --------------------------------------------------------------------------------------------

    public static class DialogTask<T> implements Runnable {

        private ApplicationSession appSession;
        private String title;
        private String message;
        private T items[];
        private T defaultItem;
        private Window parentWindow;
        private SelectItemDialog<T> dialog;
        /**
         * Volatile because run writes it on the thread that executes the task, while getResult may
         * read it from another thread.
         */
        private volatile T result;

        public DialogTask(ApplicationSession appSession, String title, String message, T[] items, T defaultItem, Window parentWindow) {
            this.appSession = appSession;
            this.title = title;
            this.message = message;
            this.items = items;
            this.defaultItem = defaultItem;
            this.parentWindow = parentWindow;
        }

        @Override
        public void run() {
            result = computeResult();
        }

        public T getResult() {
            return result;
        }

        protected SelectItemDialog<T> newDialogInstance() {
            // A Frame or Dialog parent becomes the owner; anything else, including null, gives a
            // dialog with no owner.
            if (parentWindow instanceof Frame) {
                return new SelectItemDialog<>((Frame) parentWindow, appSession, title, message, items, defaultItem);
            } else if (parentWindow instanceof Dialog) {
                return new SelectItemDialog<>((Dialog) parentWindow, appSession, title, message, items, defaultItem);
            } else {
                // The cast picks the Frame constructor from the two overloads when the owner is
                // null.
                return new SelectItemDialog<>((JFrame) null, appSession, title, message, items, defaultItem);
            }
        }

        public T computeResult() {
            // Assigned first so the focus listener below can reach the dialog.
            dialog = newDialogInstance();

            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    MacUIUtilities.activateApplication();
                }
            });

            dialog.addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowGainedFocus(WindowEvent e) {
                    dialog.setInitialFocus();
                }
            });

            // Packing before centering gives centerOnParentComponent the dialog's final size.
            dialog.pack();
            UIUtilities.centerOnParentComponent(dialog, parentWindow);

            // Blocks here while the modal dialog is shown, until OK or Cancel hides it.
            dialog.setVisible(true);
            dialog.toFront();

            // Null after cancel or a window close.
            return dialog.getResult();
        }

        public SelectItemDialog<T> getDialog() {
            return dialog;
        }

    }

}
