package com.evtator.client.uisupport.util;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.applet.option.ui.ListItemSelector;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.FloatingPaletteHandler;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.application.WindowManager;
import com.evtator.client.uisupport.dialogs.SelectItemDialog;
import com.evtator.client.uisupport.dialogs.TextInputDialog;
import com.evtator.client.uisupport.dialogs.TextareaDialog;
import com.evtator.support.util.MiscUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Util class about dialogs.
 */
public class DialogFactory {
    private static final int DEFAULT_CHARS_PER_LINE = 80;
    /**
     * Shared by every OptionPaneRunner: run() sets it from its own charsPerLine just before
     * building the pane, and OptionPaneDialog reads it through getMaxCharactersPerLineCount, so
     * the value holds only for the dialog built most recently.
     */
    private static int maxCharsPerLine = 20;
    private static Icon applicationIcon = AbstractUIApplication.getApplicationIcon(64, 64);

    /**
     * Creates a JDialog which is not modal. This can be used together with {@link JDialog#setVisible(boolean)} or depending on the result
     * {@link JDialog#show()} or {@link JDialog#dispose()}.
     *
     * @param title the dialog title
     * @param message the message as string
     * @param owner the owner of this dialog
     * @return the JDialog
     * @throws HeadlessException
     */
    public static JDialog createNonModalInfoDialog(String title, String message, Window owner) throws HeadlessException {
        owner = resolveOwner(owner);

        final JDialog dialog;
        if (owner instanceof Frame) {
            dialog = new JDialog((Frame) owner);
        }
        else if (owner instanceof Dialog) {
            dialog = new JDialog((Dialog) owner);
        }
        else {
            dialog = new JDialog();
        }

        final JOptionPane optionPane =
                new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE,
                        JOptionPane.DEFAULT_OPTION);
        optionPane.setComponentOrientation(JOptionPane.getRootFrame().getComponentOrientation());

        dialog.setModal(false);
        dialog.setTitle(title);

        final Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(optionPane, BorderLayout.CENTER);
        dialog.setResizable(false);
        // Like JOptionPane.createDialog: when the look and feel draws the window decorations, the
        // native frame is removed and the root pane gets the info-dialog style.
        if (JDialog.isDefaultLookAndFeelDecorated())
        {
            boolean supportsWindowDecorations =
                    UIManager.getLookAndFeel().getSupportsWindowDecorations();
            if (supportsWindowDecorations)
            {
                dialog.setUndecorated(true);
                optionPane.getRootPane().setWindowDecorationStyle(JRootPane.INFORMATION_DIALOG);
            }
        }
        optionPane.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                String prop = e.getPropertyName();
                // Showing the dialog is left to the caller, so it is disposed only if it is
                // visible when a value is chosen.
                if (dialog.isVisible() && e.getSource() == optionPane && prop.equals(JOptionPane.VALUE_PROPERTY)) dialog.dispose();
            }
        });
        dialog.pack();

        // position in middle of screen
        Rectangle bounds = dialog.getBounds();
        // Only the bounds get the 400 pixel minimum width; centering below uses the packed size,
        // so a widened dialog is offset a little right of center.
        if (bounds.width < 400) bounds.width = 400;
        final Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        final int x = (int) screen.getCenterX() - dialog.getWidth() / 2;
        final int y = (int) screen.getCenterY() - dialog.getHeight() / 2;
        // Centering is used only if the dialog fits fully on the primary screen size; otherwise
        // the packed position stays.
        if (screen.contains(x, y, dialog.getWidth(), dialog.getHeight())) {
            bounds.x = x;
            bounds.y = y;
        }
        dialog.setBounds(bounds);
        return dialog;
    }

    /**
     * Shows a non modal info dialog.
     * 
     * @param title the dialog title
     * @param message the message to display
     * @param owner owner window used to position the dialog
     * @throws HeadlessException
     */
    public static void showNonModalInfoDialog(String title, String message, Window owner) throws HeadlessException {
        JDialog dialog = createNonModalInfoDialog(title, message, owner);
        dialog.setVisible(true);
    }

    /**
     * Shows a modal confirm dialog with default chars per line setting of 80 characters.
     * 
     * @see #showConfirmDialog(String, String, Window, int)
     */
    public static boolean showConfirmDialog(String title, String message, Window parent)
    {
        return showConfirmDialog(title, message, parent, DEFAULT_CHARS_PER_LINE);
    }
    
    public static boolean showConfirmDialog(String title, String message, Window parent, boolean alwaysOnTop)
    {
        return showConfirmDialog(title, message, parent, DEFAULT_CHARS_PER_LINE, alwaysOnTop);
    }    

    /**
     * Shows a modal confirm (Ok and Cancel) dialog
     * 
     * @return true if 'Ok' option is selected, otherwise false.
     * @see #createOptionDialog(Component, String, JComponent, String[], String)
     */
    public static boolean showConfirmDialog(String title, String message, Window parent, int charsPerLine) {
        return showOkCancelDialog(title, message, parent, JOptionPane.QUESTION_MESSAGE, charsPerLine, false);
    }

    /**
     * Shows a modal confirm (Ok and Cancel) dialog
     *
     * @return true if 'Ok' option is selected, otherwise false.
     * @see #createOptionDialog(Component, String, JComponent, String[], String)
     */
    public static boolean showConfirmDialog(String title, String message, Window parent, int charsPerLine, boolean alwaysOnTop) {
        return showOkCancelDialog(title, message, parent, JOptionPane.QUESTION_MESSAGE, charsPerLine, alwaysOnTop);
    }

    /**
     * Shows a modal confirm (Ok and Cancel) dialog
     * 
     * @return true if 'Ok' option is selected, otherwise false.
     * @see #createOptionDialog(Component, String, JComponent, String[], String)
     */
    private static boolean showOkCancelDialog(String title, String message, Window parent, int messageType, int charsPerLine, boolean alwaysOnTop) {
        ApplicationSession session = ApplicationSession.getSession();
        // put 'Ok' and 'Cancel' in order as common in the OS
        String okButtonText = session.getLocalizedString("ok-button-text");
        String cancelButtonText = session.getLocalizedString("cancel-button-text");
        Object[] options = new Object[] {okButtonText, cancelButtonText};
        options = toPlatformOptionOrder(options);
        parent = resolveOwner(parent);
        OptionPaneRunner runner = new OptionPaneRunner(title, message, messageType, JOptionPane.OK_CANCEL_OPTION, options, okButtonText, charsPerLine, parent, alwaysOnTop);
        runner.show();
        // Reference comparison on purpose: the options array holds this exact String instance, and
        // JOptionPane reports the clicked option object itself, so == tells Ok from Cancel even if
        // both localized texts were equal. Closing the window gives "0" or null, which never
        // matches, so it counts as cancel.
        return runner.getResultOption() == okButtonText;
    }

    /**
     * Returns the caller's array itself when no reordering applies, and a reversed copy only on
     * Mac with the Synthetica look and feel.
     */
    private static Object[] toPlatformOptionOrder(Object[] options)
    {
        // reversed copy on Mac with the Synthetica look and feel
        if (AppEnvironment.isMacintosh() && AppEnvironment.isSynthetica())
        {
            // Clone first so the caller's array keeps its order; callers map the clicked option
            // back to an index in the original array.
            options = options.clone();
            Collections.reverse(Arrays.asList(options));
        }
        return options;
    }

    /**
     * Show a modal one option dialog.
     * 
     * @see #showInfoDialog(String, String, Window, int)
     */
    public static void showInfoDialog(String title, String message, Window parent) {
        showInfoDialog(title, message, parent, DEFAULT_CHARS_PER_LINE);
    }

    /**
     * Show a modal one option dialog.
     */
    public static void showInfoDialog(String title, String message, Window parent, int charsPerLine) {
        parent = resolveOwner(parent);

        ApplicationSession session = ApplicationSession.getSession();
        String okButtonText = session.getLocalizedString("ok-button-text");
        Object[] options = new Object[] {okButtonText};
        OptionPaneRunner runner = new OptionPaneRunner(title, message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, options, options[0], charsPerLine, parent);
        runner.show();
    }

    /**
     * Resolves the owner/parent window of a dialog.
     */
    private static Window resolveOwner(Window parent) {
        if (parent != null && (!parent.isDisplayable() || !parent.isVisible())) {
            parent = null;
        }
        if (parent == null) {
            parent = WindowManager.getActiveWindow();
            if (parent == null) {
                AppWindowBase mainWin = WindowManager.getAnyVisibleMainWindow();
                if (mainWin != null) {
                    parent = mainWin.getWindowComponent();
                }
            }
        }
        if (parent != null) {
            parent.toFront();
        }

        return parent;
    }

    /**
     * Show a modal button dialog and returns the clicked button number.
     * 
     * @deprecated use {@link #showOptionDialog(String, Object, String[], String, Window)}
     */
    @Deprecated
    public static int showButtonDialog(String title, String message, Window parent, Object[] options) {
        parent = resolveOwner(parent);

        Object initSelectItem = options[0];
        Object[] orderedOptions = toPlatformOptionOrder(options);

        OptionPaneRunner runnable = new OptionPaneRunner(title, message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, orderedOptions, initSelectItem, DEFAULT_CHARS_PER_LINE, parent);
        runnable.show();

        Object res = runnable.getResultOption();
        if (res != null) {
            for (int i = 0; i < options.length; i++) {
                // Identity match against the caller's own array, not the reordered copy;
                // toPlatformOptionOrder clones before reversing, so the same String instances are
                // still present and the index refers to the caller's order. For example, with
                // {"A","B","C"} reversed on Mac, clicking the leftmost button ("C") still returns
                // 2.
                if (res == options[i]) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Shows a modal option dialog with default chars per line setting of {@link #DEFAULT_CHARS_PER_LINE} characters.
     * 
     * @param title the title text
     * @param message the message to display, {@link String} is wrapped similar to {@link JOptionPane}
     * @param options list of options to select
     * @param defaultOption the default option (optional)
     * @param parent the parent to attach to modally
     */
    public static int showOptionDialog(String title, Object message, String[] options, String defaultOption, Window parent) {
        return showOptionDialog(title, message, options, defaultOption, parent, DEFAULT_CHARS_PER_LINE);
    }

    /**
     * Show a modal option dialog.
     * 
     * @param title the title text
     * @param message the message to display, {@link String} is wrapped similar to {@link JOptionPane}
     * @param options list of options to select
     * @param defaultOption the default option (optional)
     * @param parent the parent to attach to modally
     * @param charsPerLine the max amount of characters per line
     * @return index of selected option, or -1 if cancelled
     */
    public static int showOptionDialog(String title, Object message, String[] options, String defaultOption, Window parent, int charsPerLine) {
        return showOptionDialogI(parent, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, defaultOption, charsPerLine);
    }

    private static int showOptionDialogI(Window parent, Object message, String title, int optionType, int messageType, Icon icon, String[] options, String defaultOption, int charsPerLine) {
        parent = resolveOwner(parent);
        Object[] orderedOptions = toPlatformOptionOrder(options);
        OptionPaneRunner runnable = new OptionPaneRunner(title, message, messageType, optionType, orderedOptions, defaultOption, charsPerLine, parent);
        runnable.show();
        Object res = runnable.getResultOption();
        if (res != null) {
            // Same identity lookup as in showButtonDialog: the index is into the caller's options,
            // not the reordered display array, and -1 means closed or no match.
            for (int i = 0; i < options.length; i++) {
                if (res == options[i]) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Shows a modal error dialog with default chars per line setting of 80 characters.
     * 
     * @param title the title text
     * @param message the message to display
     * @param parent the parent to attach to modally
     */
    public static void showErrorDialog(String title, String message, Window parent) {
        showErrorDialog(title, message, parent, DEFAULT_CHARS_PER_LINE);
    }

    /**
     * Shows a modal error dialog
     * 
     * @param title the title text
     * @param message the message to display.
     * @param parent the parent to attach to modally
     * @param charsPerLine the max amount of characters per line
     */
    public static void showErrorDialog(String title, String message, Window parent, int charsPerLine) {
        parent = resolveOwner(parent);
        OptionPaneRunner runnable = new OptionPaneRunner(title, message, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null, null, charsPerLine, parent, true);
        runnable.show();
    }

    /**
     * Shows a modal warning dialog.
     * 
     * @param title the title text
     * @param message the message to display
     * @param parent the parent to attach to modally
     */
    public static void showWarningDialog(String title, String message, Window parent) {
        showWarningDialog(title, message, parent, DEFAULT_CHARS_PER_LINE);
    }

    /**
     * Shows a modal warning dialog.
     * 
     * @param title the title text
     * @param message the message to display
     * @param parent the parent to attach to modally
     * @param charsPerLine the max amount of characters per line
     */
    public static void showWarningDialog(String title, String message, Window parent, int charsPerLine) {
        showWarningDialog(title, message, parent, charsPerLine, null);
    }

    /**
     * Shows a modal warning dialog with a clickable url in the message.
     * 
     * @param title the title text
     * @param message the message to display
     * @param parent the parent to attach to modally
     * @param url the url that should be clickable in the message
     */
    public static void showWarningDialog(String title, String message, Window parent, String url) {
        showWarningDialog(title, message, parent, DEFAULT_CHARS_PER_LINE, url);
    }

    /**
     * Shows a modal warning dialog with a clickable url in the message.
     *
     * @param title the title text
     * @param message the message to display
     * @param parent the parent to attach to modally
     * @param charsPerLine the max amount of characters per line
     * @param url the url that should be clickable in the message
     */
    public static void showWarningDialog(String title, String message, Window parent, int charsPerLine, String url) {
        // Checked before the dialog is built so the caller gets the exception on its own thread.
        // Inside OptionPaneDialog the same check would run inside invokeAndWait, whose exceptions
        // show() swallows.
        if (url != null && !url.isEmpty() && (message == null || !message.contains(url))) {
            throw new IllegalArgumentException("URL \"" + url + "\" is not contained in message \"" + message + "\".");
        }

        parent = resolveOwner(parent);
        OptionPaneRunner runnable = new OptionPaneRunner(title, message, JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION,
            charsPerLine, parent, url);
        runnable.show();
    }

    /**
     * Shows a modal warning dialog with 2 buttons: 'ok' and 'cancel'.
     * 
     * @param title the title text
     * @param message the message to display
     * @param parent the parent to attach to modally
     */
    public static boolean showWarningCancelDialog(String title, String message, Window parent) {
        return showOkCancelDialog(title, message, parent, JOptionPane.WARNING_MESSAGE, DEFAULT_CHARS_PER_LINE, false);
    }

    /**
     * Shows a modal warning dialog with 2 buttons: 'ok' and 'cancel'.
     * 
     * @param title the title text
     * @param message the message to display
     * @param parent the parent to attach to modally
     * @param charsPerLine the max amount of characters per line
     */
    public static boolean showWarningCancelDialog(String title, String message, Window parent, int charsPerLine) {
        return showOkCancelDialog(title, message, parent, JOptionPane.WARNING_MESSAGE, charsPerLine, false);
    }

    /**
     * Shows a modal input dialog with buttons: 'ok' and 'cancel'.
     * <p>
     * HINT: to get the real type use
     * {@link #showSelectDialogTyped(String, String, List, Window)}
     * 
     * @param title the title text
     * @param message the message to display
     * @param items the items to select
     * @param parent the parent to attach to modally
     * @return selected item
     * @see #showSelectDialog(ApplicationSession, String, String, Object[], Object, Window)
     */
    public static Object showSelectDialog(String title, String message, List<?> items, Window parent) {
        return showSelectDialog(title, message, items, null, parent, DEFAULT_CHARS_PER_LINE);
    }

    /**
     * Shows a modal input dialog with buttons: 'ok' and 'cancel'.
     *
     * @param title the title text
     * @param message the message to display
     * @param items the items to select
     * @param parent the parent to attach to modally
     * @return selected item
     * @see #showSelectDialog(ApplicationSession, String, String, Object[], Object, Window)
     * @see #showSelectDialog(String, String, List, Object, Window, int)
     */
    public static <T> T showSelectDialogTyped(String title, String message, List<T> items, Window parent) {
        return showSelectDialogTyped(title, message, items, null, parent, DEFAULT_CHARS_PER_LINE);
    }

    /**
     * Shows a modal input dialog with buttons: 'ok' and 'cancel'.
     *
     * @param title the title text
     * @param message the message to display
     * @param items the items to select
     * @param initSelectItem item to be selected at dialog opening
     * @param parent the parent to attach to modally
     * @return selected item
     * @see #showSelectDialog(ApplicationSession, String, String, Object[], Object, Window)
     * @see #showSelectDialog(String, String, List, Object, Window, int)
     */
    public static <T> T showSelectDialogTyped(String title, String message, List<T> items, T initSelectItem, Window parent) {
        return showSelectDialogTyped(title, message, items, initSelectItem, parent, DEFAULT_CHARS_PER_LINE);
    }

    public static <T> T showSelectDialogTyped(String title, String message, List<T> items, T initSelectItem, Window parent, int charsPerLine) {
        return (T) showSelectDialog(title, message, items, initSelectItem, parent, charsPerLine);
    }

    /**
     * Shows a modal input dialog with buttons: 'ok' and 'cancel'.
     * <p>
     * HINT: to get the real type use
     * {@link #showSelectDialogTyped(String, String, List, Object, Window)}
     *
     * @param title the title text
     * @param message the message to display
     * @param items the items to select
     * @param initSelectItem item selected at dialog opening
     * @param parent the parent to attach to modally
     * @return selected item
     * @see #showSelectDialog(ApplicationSession, String, String, Object[], Object, Window)
     * @see #showSelectDialog(String, String, List, Object, Window, int)
     */
    public static Object showSelectDialog(String title, String message, List<?> items, Object initSelectItem, Window parent) {
        return showSelectDialog(title, message, items, initSelectItem, parent, DEFAULT_CHARS_PER_LINE);
    }

    /**
     * Shows a modal input dialog with buttons: 'ok' and 'cancel'.
     * <p>
     * HINT: to get the real type use
     * {@link #showSelectDialogTyped(String, String, List, Object, Window, int)}
     * 
     * @param title the title text
     * @param message the message to display
     * @param items the items to select
     * @param initSelectItem item selected at dialog opening
     * @param parent the parent to attach to modally
     * @param charsPerLine the max amount of characters per line
     * @return selected item, or null if cancelled
     * @see #showSelectDialog(ApplicationSession, String, String, Object[], Object, Window)
     * @see #showSelectDialog(String, String, List, Object, Window)
     */
    public static Object showSelectDialog(String title, String message, List<?> items, Object initSelectItem, Window parent, int charsPerLine) {
        ApplicationSession session = ApplicationSession.getSession();
        // put 'Ok' and 'Cancel' in order as common in the OS
        String okButtonText = session.getLocalizedString("ok-button-text");
        String cancelButtonText = session.getLocalizedString("cancel-button-text");
        Object[] options = new Object[] {okButtonText, cancelButtonText};
        options = toPlatformOptionOrder(options);
        parent = resolveOwner(parent);
        OptionPaneRunner runnable = new OptionPaneRunner(title, message, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
                items, initSelectItem, options, okButtonText, charsPerLine, parent);
        runnable.show();

        Object res = runnable.getResultOption();
        // UNINITIALIZED_VALUE counts as Ok here, so the input value is returned whenever the
        // option value was never set; getInputResult maps an unset input to null, so a dialog with
        // no selection still returns null.
        if (res == okButtonText || res == JOptionPane.UNINITIALIZED_VALUE) {
            return runnable.getInputResult();
        }
        return null;
    }

    /**
     * Shows a modal input dialog with buttons: 'ok' and 'cancel'.
     * <p>
     * HINT: to get the real type use
     * {@link DialogFactory#showSelectDialogTyped(String, String, List, Window)}
     */
    public static Object showSelectDialog(String title, String message, Object[] items, Window parent) {
        return showSelectDialog(title, message, Arrays.asList(items), parent);
    }

    /**
     * Shows a modal input dialog with buttons: 'ok' and 'cancel'.
     * <p>
     * HINT: to get the real type use
     * {@link DialogFactory#showSelectDialogTyped(String, String, List, Object, Window, int)}
     */
    public static Object showSelectDialog(String title, String message, Object[] items, Window parent, int charsPerLine) {
        return showSelectDialog(title, message, Arrays.asList(items), null, parent, charsPerLine);
    }

    /**
     * Shows a modal dialog for selecting an item of type T.
     * 
     * @param appSession the app session
     * @param title dialog title
     * @param message message
     * @param items selection items
     * @param defaultItem the item selected initially
     * @param parent the parent
     * @return the selected item or null if cancelled
     */
    public static <T> T showSelectDialog(ApplicationSession appSession, String title, String message, final T[] items,
            final T defaultItem, Window parent) {
        return SelectItemDialog.selectItem(appSession, title, message, items, defaultItem, parent);
    }

    /**
     * Shows a modal dialog for selecting an item of type T.
     * 
     * @param appSession the app session
     * @param title dialog title
     * @param message message
     * @param items selection items
     * @param parent the parent
     * @return the selected item or null if cancelled
     */
    public static <T> T showSelectDialog(ApplicationSession appSession, String title, String message, final T[] items,
            Window parent) {
        return showSelectDialog(appSession, title, message, items, null, parent);
    }

    /**
     * Shows a modal dialog for selecting items of a list item option.
     * Must be called on the event dispatch thread.
     * 
     * @param appSession the app session
     * @param title dialog title
     * @param message message
     * @param option selection option
     * @param parent the parent
     * @return true if 'Ok' was pressed
     */
    public static <T> boolean showSelectDialog(ApplicationSession appSession, String title, String message, final ListItemOption<T> option,
            Window parent) {
        // This method calls JOptionPane directly with no thread handoff, so it refuses to run off
        // the event dispatch thread instead of blocking the wrong thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Not on EDT");
        }
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        CSSwingUtilities.addMessageLines(mainPanel, message);
        mainPanel.add(Box.createVerticalStrut(10));
        final ListItemSelector<T> selector = ListItemSelector.create(option);
        selector.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.add(selector);
        int res = JOptionPane.showConfirmDialog(parent, mainPanel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (res == JOptionPane.OK_OPTION) {
            return true;
        }
        return false;
    }

    public static String showTextInputDialog(ApplicationSession appSession, String title, String message, int textFieldLength,
            String initText, Window parent) {
        return TextInputDialog.showDialog(appSession, title, message, textFieldLength, initText, parent);
    }

    /**
     * Show a generic modal option dialog.
     *
     * @param title the title text
     * @param message the message to display
     * @param options list of options to select
     * @param defaultOption the default option
     * @param parent the parent to attach to modally
     * @return the selected option, or the default option if cancelled
     * @see DialogOption
     */
    public static DialogOption showOptionDialog(String title, String message, List<? extends DialogOption> options, DialogOption defaultOption,
            Window parent) {
        ApplicationSession appSession = ApplicationSession.getSession();
        String[] optionStrs = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            optionStrs[i] = options.get(i).getName(appSession);
        }
        String defaultOptionStr = defaultOption.getName(appSession);
        int index = showOptionDialog(title, message, optionStrs, defaultOptionStr, parent);
        // A closed or cancelled dialog gives -1, which maps to defaultOption; defaultOption must
        // be non-null because its name is read above.
        return index >= 0 ? options.get(index) : defaultOption;
    }

    /**
     * Show a generic modal dialog.
     *
     * @param parent the parent
     * @param message the message to display
     * @param title the title text
     * @return the selected option, or the default option if cancelled
     * @see #showOptionDialog(String, Object, String[], String, Window)
     */
    public static Object showOptionDialog(Window parent, Object message, String title, int optionType, int messageType, Icon icon, String[] options, String defaultOption) {
        int index = showOptionDialogI(parent, message, title, optionType, messageType, icon, options, defaultOption, DEFAULT_CHARS_PER_LINE);
        // Returns defaultOption, which may be null, when the dialog was closed or nothing matched.
        return index >= 0 ? options[index] : defaultOption;
    }

    private static final class OptionPaneRunner implements Runnable {
        private final boolean allwaysOnTop;
        private String title;
        private Object message;
        private int messageType;
        private int optionType;
        private Object[] options;
        private Object initValue;
        private List<?> selectItems;
        private Object initSelectItem;
        private Component owner;
        private int charsPerLine;

        /**
         * Volatile because run() writes these on the event dispatch thread while the caller of
         * show() reads them from its own thread after invokeAndWait returns.
         */
        private volatile Object inputResult;
        private volatile Object resultOption;
        private String url;

        /**
         * Error and warning dialogs pass null options, so JOptionPane builds its own buttons for
         * the option type. url is applied after delegation so the pane can turn it into a link.
         */
        OptionPaneRunner(String title, Object message, int messageType, int optionType, int charsPerLine, Component owner, String url) {
            this(title, message, messageType, optionType, null, null, charsPerLine, owner);
            this.url = url;
        }

        OptionPaneRunner(String title, Object message, int messageType, int optionType, Object options[], Object initValue, int charsPerLine,
                Component owner) {
            this(title, message, messageType, optionType, options, initValue, charsPerLine, owner, false);
        }

        /**
         * This is the only constructor that sets selectItems, which is what makes run() show the
         * pane as an input dialog.
         */
        OptionPaneRunner(String title, Object message, int messageType, int optionType, List<?> selectItems, Object initSelectItem, Object[] options,
                Object initOption, int charsPerLine, Component owner) {
            this.title = title;
            this.message = message;
            this.messageType = messageType;
            this.optionType = optionType;
            this.options = options;
            this.initValue = initOption;
            this.selectItems = selectItems;
            this.initSelectItem = initSelectItem;
            this.charsPerLine = charsPerLine;
            this.owner = owner;
            this.allwaysOnTop = false;
        }

        public OptionPaneRunner(String title, Object message, int messageType, int optionType, Object options[], Object initValue, int charsPerLine,
                Component owner, boolean alwaysOnTop) {
            this.title = title;
            this.message = message;
            this.messageType = messageType;
            this.optionType = optionType;
            this.options = options;
            this.initValue = initValue;
            // These two assign fields to themselves, so here selectItems and initSelectItem stay
            // null and run() takes the branch without input.
            this.selectItems = selectItems;
            this.initSelectItem = initSelectItem;
            this.charsPerLine = charsPerLine;
            this.owner = owner;
            this.allwaysOnTop = alwaysOnTop;
        }

        public void run() {
            // Set here, on the event dispatch thread, right before the pane is built, because the
            // pane reads this static for its line wrapping; nested dialogs run one at a time on
            // this thread, so each sees its own value while it lays out.
            maxCharsPerLine = charsPerLine;

            final OptionPaneDialog optionPane = new OptionPaneDialog(message, messageType, optionType, options, initValue, url);
            // With selectItems set, the pane shows a selection control, and both the chosen item
            // and the pressed option are kept; callers need both to tell Ok from Cancel.
            if (selectItems != null) {
                optionPane.setWantsInput(true);
                optionPane.setSelectionValues(selectItems.toArray());
                optionPane.setInitialSelectionValue(initSelectItem);
                optionPane.showDialog(owner, title, allwaysOnTop);

                inputResult = optionPane.getInputResult();
                resultOption = optionPane.getResultOption();
            }
            else {
                optionPane.showDialog(owner, title, allwaysOnTop);
                resultOption = optionPane.getResultOption();
            }
        }

        void show() {
            // Off the event dispatch thread this blocks until the modal dialog closes, and the
            // results are read afterwards through the volatile fields. Any exception from the
            // dialog, and any interruption, is swallowed, so the results then stay null and
            // callers see cancel or -1.
            if (!SwingUtilities.isEventDispatchThread()) {
                try {
                    SwingUtilities.invokeAndWait(this);
                }
                catch (Exception e) {
                }
            }
            else {
                run();
            }
        }

        public Object getResultOption() {
            return resultOption;
        }

        Object getInputResult() {
            return inputResult;
        }
    }

    private static final class OptionPaneDialog extends JOptionPane {

        private OptionPaneDialog(Object message, int messageType, int optionType, Object[] options, Object initialValue, String url) {
            super(message, messageType, optionType, applicationIcon, options, initialValue);
            checkSettingUrlMessage(message, url);
        }

        private void checkSettingUrlMessage(Object message, String url) {
            if (url != null && !url.isEmpty()) {
                // The message is HTML-escaped first and the escaped url is then replaced, so the
                // raw url must appear in the plain message to be found. If it does not appear, or
                // the message is not a String, an exception is thrown. The body uses the pane's
                // font family and size so the HTML text matches the normal message look.
                if (message instanceof String && ((String) message).contains(url)) {
                    Font font = getFont();
                    String htmlMessageString = "<html><body style=\"font-family: "
                        + font.getFamily() + "; font-size: " + font.getSize() + "pt\">"
                        + MiscUtilities.escapeHtml((String) message).replace(
                            MiscUtilities.escapeHtml(url),
                            "<a href=\"" + url + "\">" + url + "</a>")
                        + "</body></html>";
                    JEditorPane editorPane = new JEditorPane("text/html", htmlMessageString);
                    editorPane.setEditable(false);
                    editorPane.setBackground(getBackground());
                    UIUtilities.addHyperLinkListener(editorPane);

                    setMessage(editorPane);
                }
                else {
                    throw new IllegalArgumentException("URL \"" + url + "\" is not contained in message \"" + message + "\".");
                }
            }
        }

        /**
         * JOptionPane wraps String messages at this count; the value comes from the shared static
         * that the runner set just before building this pane.
         */
        @Override
        public int getMaxCharactersPerLineCount() {
            return maxCharsPerLine;
        }

        public Object getResultOption() {
            return getValue();
        }

        public Object getInputResult() {
            Object value = getInputValue();
            // Maps JOptionPane's "no input yet" marker to null so callers see null for an unset
            // selection.
            if (value == JOptionPane.UNINITIALIZED_VALUE) {
                return null;
            }
            return value;
        }

        public void showDialog(Component parentComponent, String title) {
            showDialog(parentComponent, title, false);
        }

        /**
         * Builds a modal dialog by hand instead of calling JOptionPane.createDialog, so that it
         * can pass the graphics configuration, set always-on-top, and notify palettes. setVisible
         * blocks until a value or input change hides the dialog.
         */
        private void showDialog(Component parentComponent, String title, boolean isAlwaysOnTop) {
            final Window parentWindow = getWindowForComponent(parentComponent);
            final GraphicsConfiguration gc = UIUtilities.getGraphicsConfiguration(parentWindow);
            final JDialog dialog;
            if (parentWindow instanceof Dialog)
                dialog = new JDialog((Dialog) parentWindow, title, true, gc);
            else
                dialog = new JDialog((Frame) parentWindow, title, true, gc);

            // A dialog opened from a palette window is forced on top, or it could be hidden behind
            // the floating palette that owns it.
            isAlwaysOnTop = isAlwaysOnTop || AbstractWindow.isPaletteWindow(parentWindow);

            Container contentPane = dialog.getContentPane();
            contentPane.setLayout(new BorderLayout());
            if (AppEnvironment.isSynthetica() && contentPane instanceof JComponent) {
                ((JComponent) contentPane).setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            }
            contentPane.add(this, BorderLayout.CENTER);
            dialog.pack();
            dialog.setAlwaysOnTop(isAlwaysOnTop);
            UIUtilities.centerOnParentComponent(dialog, parentComponent);

            dialog.addWindowListener(new WindowAdapter() {
                boolean gotFocus = false;

                public void windowClosing(WindowEvent we) {
                    // Closing the window sets the value to the literal "0", which is never one of
                    // the caller's option instances, so the identity loops in the callers return
                    // -1 and the Ok checks fail, which they treat as a cancel.
                    setValue("0");
                }

                // The initial value is selected only on the first activation, so reactivating the
                // dialog later does not move focus back.
                public void windowActivated(WindowEvent we) {
                    if (!gotFocus) {
                        selectInitialValue();
                        gotFocus = true;
                    }
                }
            });

            addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent event) {
                    // Both the value and the input value end the dialog, and only while it is
                    // visible, so values set during setup do not close it early.
                    if (dialog.isVisible() && event.getSource() == OptionPaneDialog.this && (event.getPropertyName().equals(VALUE_PROPERTY) || event.getPropertyName().equals(INPUT_VALUE_PROPERTY))) {
                        dialog.setVisible(false);
                        dialog.dispose();
                    }
                }
            });

            dialog.addWindowListener(new WindowAdapter() {
                public void windowOpened(WindowEvent e) {
                    MacUIUtilities.activateApplication();
                }
            });

            // Palettes are told about the dialog later through invokeLater; here the dialog is not
            // yet visible, because setVisible blocks below.
            if (parentWindow instanceof FloatingPaletteHandler.Palette) {
                signalDialogOpenedToPalette((FloatingPaletteHandler.Palette) parentWindow, dialog);
            }

            dialog.setVisible(true);
            dialog.dispose();
        }
    }

    /**
     * Walks up the parents until it reaches a Frame or a Dialog; a null component, or a chain with
     * neither, ends at JOptionPane's shared root frame, which is itself a Frame, so the cast in
     * showDialog holds.
     */
    private static Window getWindowForComponent(Component parentComponent) {
        if (parentComponent == null)
            return JOptionPane.getRootFrame();
        if (parentComponent instanceof Frame)
            return (Frame) parentComponent;
        if (parentComponent instanceof Dialog)
            return (Dialog) parentComponent;
        return getWindowForComponent(parentComponent.getParent());
    }

    public static void signalDialogOpenedToPalette(final FloatingPaletteHandler.Palette palette, final Dialog dialog) {
        final Window parentWindow = (Window) palette;
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Runs later on the event dispatch thread, and by then either window may already
                // be disposed, so this is checked again. Any failure in the palette is printed and
                // does not reach the dialog code.
                if (parentWindow.isDisplayable() && dialog.isDisplayable()) {
                    try {
                        palette.dialogOpened(dialog);
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        });
    }

    public static Icon getApplicationIcon() {
        return applicationIcon;
    }

    // Creating a new option dialog
    public static OptionDialog createOptionDialog(Component parent, String title, JComponent panel, String[] buttons, final String defaultButton) {
        Window window = null;
        if (parent instanceof Window) {
            window = (Window) parent;
        }
        else if (parent != null) {
            window = SwingUtilities.getWindowAncestor(parent);
        }
        final OptionDialog dialog;
        if (window instanceof Frame) {
            dialog = new OptionDialog((Frame) window, title, true);
        }
        else if (window instanceof Dialog) {
            dialog = new OptionDialog((Dialog) window, title, true);
        }
        else {
            dialog = new OptionDialog((Frame) null, title, true);
        }
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(BorderLayout.CENTER, panel);
        JComponent buttonPanel = Box.createHorizontalBox();

        // Create buttons.
        if (AppEnvironment.isMacintosh()) {
            buttonPanel.add(Box.createHorizontalGlue());
            for (int i = buttons.length - 1; i >= 0; i--) {
                buttonPanel.add(createButton(i, buttons[i], defaultButton, dialog));
                buttonPanel.add(Box.createHorizontalStrut(3));
            }
        }
        else {
            for (int i = 0; i < buttons.length; i++) {
                buttonPanel.add(createButton(i, buttons[i], defaultButton, dialog));
                buttonPanel.add(Box.createHorizontalStrut(3));
            }
        }
        contentPane.add(BorderLayout.SOUTH, buttonPanel);

        if (AppEnvironment.isMacintosh()) {
            MacUIUtilities.setButtonPanelBorder(buttonPanel, true, false);
            MacUIUtilities.setDialogContentPaneBorder(contentPane);
        }
        else {
            ((JComponent) contentPane).setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        }
        return dialog;
    }

    private static JButton createButton(final int index, final String text, final String defaultButton, final OptionDialog dialog) {
        final JButton button = new JButton(text);
        button.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                // The result is stored before dispose so that callers waiting on the modal
                // setVisible can read it once it returns. If the dialog is closed without a
                // button, the index stays 0 and the result stays null.
                dialog.setResult(index, text);
                dialog.dispose();
            }
        });
        // Several buttons may share the default text; each match replaces the previous default
        // button, so the last one wins.
        if (text.equals(defaultButton)) {
            dialog.getRootPane().setDefaultButton(button);
        }
        return button;
    }

    // Class which extends JDialog.
    public static class OptionDialog extends JDialog {

        private int resultIndex;
        private Object result;

        public OptionDialog() throws HeadlessException {
            super();
        }

        public OptionDialog(Dialog owner, boolean modal) throws HeadlessException {
            super(owner, modal);
        }

        public OptionDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) throws HeadlessException {
            super(owner, title, modal, gc);
        }

        public OptionDialog(Dialog owner, String title, boolean modal) throws HeadlessException {
            super(owner, title, modal);
        }

        public OptionDialog(Dialog owner, String title) throws HeadlessException {
            super(owner, title);
        }

        public OptionDialog(Dialog owner) throws HeadlessException {
            super(owner);
        }

        public OptionDialog(Frame owner, boolean modal) throws HeadlessException {
            super(owner, modal);
        }

        public OptionDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
            super(owner, title, modal, gc);
        }

        public OptionDialog(Frame owner, String title, boolean modal) throws HeadlessException {
            super(owner, title, modal);
        }

        public OptionDialog(Frame owner, String title) throws HeadlessException {
            super(owner, title);
        }

        public OptionDialog(Frame owner) throws HeadlessException {
            super(owner);
        }

        public void setResult(int resultIndex, Object result) {
            this.resultIndex = resultIndex;
            this.result = result;
        }

        public int getResultIndex() {
            return resultIndex;
        }

        public Object getResult() {
            return result;
        }
    }

    /**
     * Displays a dialog which shows error texts (e.g. received by the server).
     *
     * @param window the main window
     * @param title the dialog title text
     * @param message the message to display
     * @param errors the error list
     * @param showCancelOption true to show ok and cancel button
     */
    public static boolean showErrorListDialog(AppWindow window, String title, String message, final List<String> errors, boolean showCancelOption) {
        if (title == null) {
            title = window.getSession().getLocalizedString("error");
        }
        return showTextListDialog(window, title, message, errors, showCancelOption, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Displays a dialog which shows warning texts.
     *
     * @param window the main window
     * @param title the dialog title text
     * @param message the message to display
     * @param errors the error list
     * @param showCancelOption true to show ok and cancel button
     */
    public static boolean showWarningListDialog(AppWindow window, String title, String message, final List<String> errors, boolean showCancelOption) {
        if (title == null) {
            title = window.getSession().getLocalizedString("warning");
        }
        return showTextListDialog(window, title, message, errors, showCancelOption, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Displays a dialog which shows important texts (e.g. received by the server).
     *
     * @param window the main window
     * @param title the dialog title text
     * @param message the message to display
     * @param items the item list
     * @param showCancelOption true to show ok and cancel button
     * @param messageType error, warning or information message type
     */
    public static boolean showTextListDialog(AppWindow window, String title, String message, final List<String> items, final boolean showCancelOption, final int messageType) {
        TaskRunnable<Integer> r = new TaskRunnable<Integer>() {

            public void run() {
                JTextArea errorTextArea = new JTextArea();
                for (String error : items) {
                    errorTextArea.append("\u2022 " + error + "\n");
                }
                errorTextArea.setColumns(40);
                errorTextArea.setRows(20);
                errorTextArea.setEditable(false);

                // An Object[] message makes JOptionPane stack the text and the scrolled list
                // vertically.
                Object messageObj = new Object[] {message, new JScrollPane(errorTextArea)};
                if (!showCancelOption) {
                    JOptionPane.showMessageDialog(window.getWindowComponent(), messageObj, title, messageType);
                }
                else {
                    int res = JOptionPane.showConfirmDialog(window.getWindowComponent(), messageObj, title, JOptionPane.OK_CANCEL_OPTION, messageType);
                    setResult(res);
                }
            }
        };

        // Make sure everything got done on the correct thread.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        }
        else {
            UIUtilities.invokeAndWait(r);
        }
        // Without a cancel option, true is always returned, even when the dialog could not be
        // shown.
        if (!showCancelOption) {
            return true;
        }
        else {
            // A null result means the confirm branch never stored a value, for example when
            // invokeAndWait failed, and that counts as Ok. Closing the window gives CLOSED_OPTION,
            // which counts as not Ok.
            int res = r.getResult() == null ? JOptionPane.OK_OPTION : r.getResult();
            return res == JOptionPane.OK_OPTION;
        }
    }

    /**
     * Shows a modal text area dialog.
     *
     * @param owner the owner window
     * @param title the title text
     * @param message the message to display
     * @param text the text to display in the text area
     * @param columns the number of columns
     * @param rows the number of rows
     * @param addCancelButton set true to show cancel button.
     */
    public static void showTextareaDialog(final Window owner, final String title, final String message, final String text, final int columns, final int rows, final boolean addCancelButton) {
        UIUtilities.invokeAndWait(new Runnable() {
            public void run() {
                TextareaDialog.showDialog(owner, ApplicationSession.getSession(), title, message, text, columns, rows, addCancelButton);
            }
        });
    }

    /**
     * Carries a value out of a Runnable run on the event dispatch thread. The field is plain, not
     * volatile, so reading it relies on the caller waiting for run() to finish.
     */
    private static abstract class TaskRunnable<T> implements Runnable {

        T result;

        public abstract void run();

        protected void setResult(T result) {
            this.result = result;
        }

        public T getResult() {
            return result;
        }
    }

}
