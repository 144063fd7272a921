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
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Simple dialog to get some textual input.
 *
 */
public class TextInputDialog extends JDialog implements ActionListener {

    /**
     * Loaded once for the class and shared by all instances as the 64x64 icon at the left.
     */
    private static Icon applicationIcon = AbstractUIApplication.getApplicationIcon(64, 64);

    private String title;
    private String message;
    private String result;

    protected JPanel mainPanel;
    protected JTextField textField;
    protected JButton okButton;
    protected JButton cancelButton;
    protected final Border componentBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);

    /**
     * Constructs the dialog.
     * @param dialog
     * @param appSession
     * @param title
     * @param message string shown on top of the text input field
     * @param textFieldLength length of input field
     * @param initText text shown in input field on open time
     */
    public TextInputDialog(Dialog dialog, ApplicationSession appSession, String title, String message,
            int textFieldLength, String initText) {
        super(dialog, title, true, UIUtilities.getGraphicsConfiguration(dialog));
        this.title = title;
        this.message = message;
        init(appSession, textFieldLength, initText);
    }

    /**
     * Constructs the dialog.
     * @param frame
     * @param appSession
     * @param title
     * @param message string shown on top of the text input field
     * @param textFieldLength length of input field
     * @param initText text shown in input field on open time
     */
    public TextInputDialog(Frame frame, ApplicationSession appSession, String title, String message,
            int textFieldLength, String initText) {
        super(frame, title, true, UIUtilities.getGraphicsConfiguration(frame));
        this.title = title;
        this.message = message;
        init(appSession, textFieldLength, initText);
    }

    /**
     * Initializes the dialog.
     * @param appSession
     * @param textFieldLength length of input field
     * @param initText text shown in input field on open time
     */
    protected void init(ApplicationSession appSession, int textFieldLength, String initText) {
        setTitle(title);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JLabel(applicationIcon), BorderLayout.WEST);

        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        JLabel label = new JLabel(message);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.add(label);
        mainPanel.add(Box.createVerticalStrut(10));

        textField = new JTextField(textFieldLength);
        // A null initial text leaves the field empty.
        if (initText != null) {
            textField.setText(initText);
        }
        // Capping the maximum size stops BoxLayout from stretching the field to the panel width.
        textField.setMaximumSize(textField.getPreferredSize());
        textField.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.add(textField);

        mainPanel.setBorder(componentBorder);
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        // button panel
        okButton = new JButton(appSession.getLocalizedString("ok"));
        okButton.setActionCommand("OK");
        okButton.addActionListener(this);
        cancelButton = new JButton(appSession.getLocalizedString("cancel"));
        cancelButton.setActionCommand("CANCEL");
        cancelButton.addActionListener(this);

        // Button order and spacing are left to the shared helper.
        JComponent buttonPane = CSSwingUtilities.createButtonPanel(okButton, cancelButton);
        getContentPane().add(buttonPane, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);

        MacUIUtilities.setDialogContentPaneBorder(getContentPane());
    }


    /**
     * Returns the result of an textInputDialog.
     * This is equivalent to the String in the text field at the time, the OK button was pressed.
     * If the dialog was canceled the result is <code>null</code>.
     * @return result
     */
    public String getResult() {
        return result;
    }

    /**
     *
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        String cmd = e.getActionCommand();
        // Commands not matching OK or CANCEL, for example from subclass components, are ignored
        // and leave the dialog open.
        if ("OK".equals(cmd)) {
            result = textField.getText();
            setVisible(false);
            dispose();
        } else if ("CANCEL".equals(cmd)) {
            // Cancel resets result to null even if an earlier OK had set it, so null always means
            // cancelled.
            result = null;
            setVisible(false);
            dispose();
        }
    }

    /**
     * Shows the textInputDialog and waits for the result.
     * This is equivalent to the String in the text field at the time, the OK button was pressed.
     * If the dialog was canceled the result is <code>null</code>.
     * @param appSession
     * @param title
     * @param message string shown on top of the text input field
     * @param textFieldLength length of input field
     * @param initText text shown in input field on open time
     *
     * @return result
     */
    public static String showDialog(ApplicationSession appSession, String title, String message,
            int textFieldLength, String initText, Window parentWindow) {
        DialogTask task = new DialogTask(appSession, title, message, textFieldLength, initText, parentWindow);
        // The dialog is built and shown on the event dispatch thread; the calling thread blocks
        // until the modal dialog closes.
        UIUtilities.invokeAndWait(task);
        return task.getResult();
    }

    void setInitialFocus() {
        textField.requestFocusInWindow();
    }

    /**
     * Runnable to modally open textInputDialog (using EDT via UIUtilities.invokeAndWait).
     */
    private static final class DialogTask implements Runnable {

        private ApplicationSession appSession;
        private String title;
        private String message;
        private int textFieldLength;
        private String initText;
        private Window parentWindow;
        private TextInputDialog dialog;
        /**
         * Volatile because the result is written on the event dispatch thread and read by the
         * calling thread after invokeAndWait returns.
         */
        private volatile String result;

        /**
         * @param appSession
         * @param title
         * @param message string shown on top of the text input field
         * @param textFieldLength length of input field
         * @param initText text shown in input field on open time
         * @param parentWindow parent window
         */
        public DialogTask(ApplicationSession appSession, String title, String message,
                int textFieldLength, String initText, Window parentWindow) {
            this.appSession = appSession;
            this.title = title;
            this.message = message;
            this.textFieldLength = textFieldLength;
            this.initText = initText;
            this.parentWindow = parentWindow;
        }

        /**
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            result = computeResult();
        }

        /**
         * Returns the result of the textInputDialog.
         * This is equivalent to the String in the text field at the time, the OK button was pressed.
         * If the dialog was canceled the result is <code>null</code>.
         *
         * @return the result
         */
        public String getResult() {
            return result;
        }

        /**
         * Creates the dialog instance matching the type of the parent window.
         * @return dialog
         */
        protected TextInputDialog newDialogInstance() {
            if (parentWindow instanceof Frame) {
                return new TextInputDialog((Frame)parentWindow, appSession, title, message, textFieldLength, initText);
            } else if (parentWindow instanceof Dialog) {
                return new TextInputDialog((Dialog)parentWindow, appSession, title, message, textFieldLength, initText);
            } else {
                // With no Frame or Dialog parent, the dialog is created without an owner.
                return new TextInputDialog((Frame)null, appSession, title, message, textFieldLength, initText);
            }
        }

        /**
         * Shows the textInputDialog modally and returns result.
         * This is equivalent to the String in the text field at the time, the OK button was pressed.
         * If the dialog was canceled the result is <code>null</code>.
         *
         * @return the result
         */
        public String computeResult() {

            dialog = newDialogInstance();
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    // Bringing the application forward on open keeps the modal dialog from
                    // appearing behind other applications' windows on macOS.
                    MacUIUtilities.activateApplication();
                };
            });
            dialog.addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowGainedFocus(WindowEvent e) {
                    // Focus is requested only once the window has focus, since
                    // requestFocusInWindow has no effect before then.
                    dialog.setInitialFocus();
                };
            });

            dialog.pack();
            UIUtilities.centerOnParentComponent(dialog, parentWindow);
            // Blocks here because the dialog is modal; the result is read only after it has
            // closed.
            dialog.setVisible(true);
            dialog.toFront();

            return dialog.getResult();
        }

    }

}
