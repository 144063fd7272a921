package com.evtator.client.uisupport.exception;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.UserErrorException;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationDefListener;
import com.evtator.client.support.application.ApplicationDefManager;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.rmi.RMIConnectException;
import com.evtator.client.support.rmi.RMIHostsConfig;
import com.evtator.client.support.util.LocalizedException;
import com.evtator.client.support.util.LocalizedExceptionUtil;
import com.evtator.client.support.vfs.VFileSystemFactory;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.WindowManager;
import com.evtator.client.uisupport.util.CSFileChooser;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.ExpandContainer;
import com.evtator.client.uisupport.util.WindowUtils;
import com.evtator.model.corpus.impl.Party;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Provides standard exception dialog.
 */
public final class ExceptionDialog {

    /** Localizable string for "Details" button, set from UI application class */
    private static String detailsText = "Details";

    /** Localizable string for save error button, set from UI application class */
    private static String doSaveError = "Save Error";

    /** Localizable string for send error button, set from UI application class */
    private static String doSendError = "Send Error";

    /** Localizable string for error title, set from UI application class */
    private static String errorTitle = "Application error";

    /** Localizable string for cancelled action description, set from UI application class */
    private static String cancelledDesc = "User canceled action";

    /** Localizable string for "Error" (or "Message"), set from UI application class */
    private static String messageDesc = "Error:";

    /** Localizable string for "Informative text" (or "Description"), set from UI application class */
    private static String infoTextDesc = "Description:";

    /** Localizable string for "Error code", set from UI application class */
    private static String errorCodeDesc = "Error code:";

    /** Localizable string for "OK" button, set from UI application class */
    private static String okButtonText = "OK";

    /** Localizable string for overwrite error, set from UI application class */
    private static String overwriteText = "File yet exists, overwrite?";

    /** Localizable string for Warning, set from UI application class */
    private static String warningText = "Warning";

    /**
     * Maximum width of message in pixels.
     * This is the width of the message labels, not of the whole dialog. The height is determined based on the
     * font size and the length of the message.
     **/
    public static int MESSAGE_WIDTH = 500;

    // Set while a detailed exception dialog is shown.
    private static volatile boolean exceptionDialogOpen = false;

    static {
        // The defaults above stay in place when no UI application exists yet; localise returns
        // early in that case.
        localise();

        // If ApplicationSession is reloaded also reload the localised strings here
        if (AbstractApplication.getInstance() != null) {
            ApplicationDefManager appDefManager = AbstractApplication.getInstance().getApplicationDefManager();

            if (appDefManager != null) {
                // The listener is only registered if an application and its definition manager
                // already exist when this class is loaded. Otherwise later locale changes do not
                // reach these strings.
                appDefManager.addApplicationDefListener(new ApplicationDefListener() {
                    @Override
                    public void localeChanged(Locale locale) {
                        localise();
                    }
                    @Override
                    public void applicationDefChanged() { }
                    @Override
                    public void dialogsChanged() { }
                    @Override
                    public void contentChanged() { }
                });
            }
        }
    }
    @SuppressWarnings("resource")
    private static ApplicationSession localise() {
        if (AbstractUIApplication.getUIInstance() == null) {
            return null;
        }
        ApplicationSession session = AbstractUIApplication.getUIInstance().getApplicationSession();
        detailsText = session.getLocalizedString("details-button");
        errorTitle = session.getLocalizedString("error-title");
        cancelledDesc = session.getLocalizedString("canceled-desc");
        messageDesc = session.getLocalizedString("message-desc");
        infoTextDesc = session.getLocalizedString("informative-text-desc");
        errorCodeDesc = session.getLocalizedString("error-code-desc");
        okButtonText = session.getLocalizedString("ok-button-text");
        doSaveError = session.getLocalizedString("error-save");
        doSendError = session.getLocalizedString("error-send");
        overwriteText = session.getLocalizedString("error-overwrite");
        warningText = session.getLocalizedString("error-warning");
        return session;
    }
    /** Private constructor, no instantiation */
    private ExceptionDialog() {
        throw new IllegalStateException();
    }

    /**
     * Show exception <code>ex</code> in a dialog. If <code>ex</code> is an {@link UserErrorException},
     * a standard error dialog will be shown to inform the user about the error.
     * Otherwise a detailed report will be presented in a dialog allowing the user to copy or save the exception's
     * stack trace. Creates standard window title like "Application error: title-extension".
     *
     * @param parentAppWindow
     *      Main parent application window for which the dialog is shown on top.
     *      Can be <code>null</code> - then an arbitrary application window is chosen as parent. 
     * @param ex
     *      The exception to be shown.
     * @param titleExt
     *      Extension for dialog window title.
     * @param logger
     *      The error is logged to this logger.
     */
    public static void showDialog(AppWindowBase parentAppWindow, Throwable ex, String titleExt, Logger logger) {
        Window parentWindow = parentAppWindow != null ? parentAppWindow.getWindowComponent() : null;
        showDialogOnWindow(parentWindow, ex, titleExt, logger);
    }

    /**
     * Show exception <code>ex</code> in a dialog. If <code>ex</code> is an {@link UserErrorException},
     * a standard error dialog will be shown to inform the user about the error.
     * Otherwise a detailed report will be presented in a dialog allowing the user to copy or save the exception's
     * stack trace. Creates standard window title like "Application error: title-extension".
     *
     * @param parentWindow
     *      Parent window which will be en ancestor of the created dialog. This window will be
     *      shown and brought to front before the exception dialog is opened.
     *      Can be <code>null</code> - then an arbitrary application window is chosen as parent. 
     * @param ex
     *      The exception to be shown.
     * @param titleExt
     *      Extension for dialog window title.
     * @param logger
     *      The error is logged to this logger.
     */
    public static void showDialogOnWindow(Window parentWindow, Throwable ex, String titleExt, Logger logger) {
        // On Windows the OK text is padded with spaces, which makes the only button wider. The
        // padded text is also the value returned when the user picks it.
        String okText = AppEnvironment.isWindows() ? ("      " + okButtonText + "      ") : okButtonText;
        showDialogOnWindowWithOptions(parentWindow, ex, titleExt, logger, new String[] {okText}, okText);
    }

    /**
     * Show exception <code>ex</code> in a dialog. If <code>ex</code> is an {@link UserErrorException},
     * a standard error dialog will be shown to inform the user about the error.
     * Otherwise a detailed report will be presented in a dialog allowing the user to copy or save the exception's
     * stack trace. Creates standard window title like "Application error: title-extension".
     *
     * @param parentAppWindow
     *      Main parent application window for which the dialog is shown on top.
     *      Can be <code>null</code> - then an arbitrary application window is chosen as parent. 
     * @param ex
     *      The exception to be shown.
     * @param titleExt
     *      Extension for dialog window title.
     * @param logger
     *      The error is logged to this logger.
     * @param options
     *      Array of (button) options for the dialog.
     * @param defaultOption
     *      The default (button) option of the dialog.
     * @return
     *      The option chosen in the dialog, or <code>null</code> if no option dialog was shown.
     */
    public static Object showDialogWithOptions(AppWindowBase parentAppWindow, Throwable ex, String titleExt, Logger logger,
            String[] options, String defaultOption) {
        Window parentWindow = parentAppWindow != null ? parentAppWindow.getWindowComponent() : null;
        return showDialogOnWindowWithOptions(parentWindow, ex, titleExt, logger, options, defaultOption);
    }

    /**
     * Show exception <code>ex</code> in a dialog. If <code>ex</code> is an {@link UserErrorException},
     * a standard error dialog will be shown to inform the user about the error.
     * Otherwise a detailed report will be presented in a dialog allowing the user to copy or save the exception's
     * stack trace. Creates standard window title like "Application error: title-extension".
     *
     * @param parentWindow
     *      Parent window which will be en ancestor of the created dialog. This window will be
     *      shown and brought to front before the exception dialog is opened.
     *      Can be <code>null</code> - then an arbitrary application window is chosen as parent. 
     * @param ex
     *      The exception to be shown.
     * @param titleExt
     *      Extension for dialog window title.
     * @param logger
     *      The error is logged to this logger.
     * @param options
     *      Array of (button) options for the dialog.
     * @param defaultOption
     *      The default (button) option of the dialog.
     * @return
     *      The option chosen in the dialog, or <code>null</code> if no option dialog was shown.
     */
    public static Object showDialogOnWindowWithOptions(final Window parentWindow, final Throwable ex, final String titleExt, final Logger logger,
            final String[] options, final String defaultOption) {
        if (AppEnvironment.isHeadless()) {
            throw new IllegalStateException("Attempt to open en exception dialog in headless mode");
        }

        // Swing dialogs must be built on the event dispatch thread. From any other thread this
        // method calls itself through invokeAndWait, and the nested call then takes the direct
        // path below.
        if (SwingUtilities.isEventDispatchThread() == false) {
            final AtomicReference<Object> atomicResult = new AtomicReference<Object>(null);

            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        Object result = showDialogOnWindowWithOptions(parentWindow, ex, titleExt, logger, options, defaultOption);
                        atomicResult.set(result);
                    }
                });
            } catch (InterruptedException | InvocationTargetException e) {
                // nothing can be done
            }

            // If the wait is interrupted or the dialog code throws, the exception is dropped and
            // null is returned, the same value as when no option dialog was shown.
            return atomicResult.get();
        }

        return showDialogInternal(parentWindow, ex, titleExt, logger, options, defaultOption);
    }

    private static Object showDialogInternal(Window parentWindow, Throwable ex, String titleExt, final Logger logger,
            String[] options, String defaultOption) {

        if (parentWindow == null) {
            // The parent window is chosen in this order: the given window, then the active window,
            // then any visible main window. If none exists the dialog has no parent.
            parentWindow = WindowManager.getActiveWindow();
            if (parentWindow == null) {
                AppWindowBase mainWindow = WindowManager.getAnyVisibleMainWindow();
                if (mainWindow != null) {
                    parentWindow = mainWindow.getWindowComponent();
                }
            }
        }

        if (parentWindow != null) {
            try {
                parentWindow.setVisible(true);
                parentWindow.toFront();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error while showing exception dialog: unable to bring parent window to front", t);
            }
        }

        ApplicationSession appSession = null;
        if (AbstractUIApplication.getUIInstance() != null) {
            appSession = AbstractUIApplication.getUIInstance().getApplicationSession();
        }

        RMIConnectException connectException = null;
        if (ex instanceof RMIConnectException) {
            connectException = (RMIConnectException) ex;
        } else if (ex.getCause() instanceof RMIConnectException) {
            connectException = (RMIConnectException) ex.getCause();
        }
        if (connectException != null) {
            // The flag is read and cleared in one step, so a connect failure that is reported
            // several times produces only one dialog; the later calls return null.
            boolean showDialog = connectException.getAndClearShowDialogFlag();
            if (showDialog == false) {
                return null;
            }

            String message = "Reconnecting to server failed";
            if (appSession != null) {
                message = appSession.getLocalizedString("server-reconnect-failed");
            }
            // The connect failure is wrapped in a DetailedException with a localized text, so it
            // takes the detailed-dialog path below and never the user-error path.
            DetailedException newEx = new DetailedException(message, connectException);
            ex = newEx;
        }

        // Develop title.
        String title;
        if (titleExt != null) {
            title = errorTitle + ": " + titleExt;
        } else {
            title = errorTitle;
        }

        // User errors get a plain option dialog with no details, no log entry and no save or send
        // buttons. Note that the title built above is not used here.
        if (ex instanceof UserErrorException) {

            // Special treatment of user errors: show window with option buttons.
            UserErrorException userEx = (UserErrorException) ex;
            JLabel messageLabel = createMessageLabel("<b>" + MiscUtilities.escapeHtml(userEx.getMessage()) + "</b>");
            Object[] msg;
            String description = userEx.getDescription();

            if (description != null && description.length() > 0) {
                JLabel descriptionLabel = createMessageLabel(MiscUtilities.escapeHtml(description));
                msg = new Object[] {messageLabel, descriptionLabel};
            } else {
                msg = new Object[] {messageLabel};
            }
            movePaletteDialogToTop(parentWindow);
            String titleMsg = appSession != null ? appSession.getLocalizedString("error") : "Error";
            return DialogFactory.showOptionDialog(parentWindow, msg, titleMsg, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, defaultOption);

        } else if (ex instanceof UserCancelledException) {

            if (logger != null) {
                logger.info("User cancelled action");
            }
            DialogFactory.showErrorDialog(errorTitle, cancelledDesc, parentWindow);
            return null;

        }

        // Details are shown for all exceptions except DetailedExceptions flagged as sensitive.
        boolean showDetails = true;
        if (ex instanceof DetailedException) {
            // DetailedException can have a "sensitive information" flag. Omit the stacktrace in that case.
            DetailedException detailedEx = (DetailedException) ex;
            // Sensitive exceptions are neither logged nor given a details pane. They still get a
            // message, and the save and send buttons are still created.
            showDetails = !detailedEx.isSensitiveInformation();
        }

        // Log the error only when details may be shown.
        // Don't report sensitive information which is not intended for log files.
        if (showDetails) {
            if (logger != null) {
                logger.log(Level.SEVERE, "Application Error:", ex);
            } else {
                Logger.getLogger(ExceptionDialog.class.getName()).log(Level.SEVERE, "Application Error:", ex);
            }
        }

        String message;
        if (ex instanceof DetailedException) {

            message = ex.getMessage();

        } else {
            // Retrieve localized message from LocalizedException.
            LocalizedException localizedException = LocalizedExceptionUtil.findLocalizedException(ex);
            if (localizedException != null && appSession != null) {
                message = localizedException.getLocalizedMessage(appSession);
            } else {
                message = ex.getMessage();
            }

            // From here on every exception is a DetailedException, which the cast below relies on.
            // The message was already taken from the original exception, so a localized text is
            // not lost by wrapping it.
            ex = new DetailedException(ex);
        }

        DetailedException detailedEx = (DetailedException) ex;
        // Limit the message shown to the first 500 characters, prevent
        // unreadability for a very long message.
        if (message != null && message.length() > 500) {
            message = message.substring(0, 500) + "...";
        }

        List<JLabel> labelList = new LinkedList<>();

        labelList.add(createMessageLabel("<b>" + messageDesc + "</b> " + MiscUtilities.escapeHtml(message)));

        if (detailedEx.getInformativeText() != null) {
            String informativeText = MiscUtilities.escapeHtml(detailedEx.getInformativeText());
            labelList.add(createMessageLabel("<b>" + infoTextDesc + "</b> " + informativeText));
        }

        if (detailedEx.getErrorCode() != null) {
            String errorCode = MiscUtilities.escapeHtml(detailedEx.getErrorCode());
            labelList.add(createMessageLabel("<b>" + errorCodeDesc + "</b> " + errorCode));
        }

        String versionInfo = createVersionInfo(appSession);
        JButton saveButton = createSaveButton(appSession, message, detailedEx, parentWindow, logger, versionInfo);
        List<JButton> buttonList;
        // The send button exists only on Macintosh and Windows, because those are the only
        // platforms the send action can hand a mailto URL to.
        if (AppEnvironment.isMacintosh() || AppEnvironment.isWindows()) {
            JButton sendButton = createSendButton(appSession, message, detailedEx, logger, versionInfo);
            buttonList = Arrays.asList(new JButton[] {sendButton, saveButton});
        } else {
            buttonList = Arrays.asList(new JButton[] {saveButton});
        }
        String detailText = detailedEx.getData();
        if (detailText == null) {
            detailText = DetailedException.getStackTrace(detailedEx);
        }

        String errorDateString = null;
        String dateString;
        if (appSession == null) {
            dateString = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new java.util.Date());
        } else {
            dateString = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, appSession.getLocale()).format(
                    new java.util.Date());
            errorDateString = appSession.getLocalizedString("exception-dialog-error-date", dateString);
        }
        if (errorDateString == null) {
            errorDateString = "The following error occurred at " + dateString + ".";
        }
        detailText = errorDateString + "\n\n" + detailText;

        if (versionInfo != null) {
            detailText = versionInfo + "\n\n" + detailText;
        }
        return showOptionPaneDialog(parentWindow, appSession, title, labelList, buttonList, showDetails ? detailText : null, options,
                defaultOption);
    }

    /**
     * Make a palette dialog owned by this window always on top when the JOptionPane is shown.
     * Otherwise the palette dialog would be on top of the error message and the user
     * would have to close the palette first.
     * @param parent
     *      the window whose owned modal dialogs are moved to top
     */
    private static void movePaletteDialogToTop(final Window parent) {
        // Only palette windows are handled. The work is posted with invokeLater so it runs once
        // the modal option dialog, which blocks the current call, has been opened.
        if (parent != null && AbstractWindow.isPaletteWindow(parent)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    for (Window win : parent.getOwnedWindows()) {
                        if (win instanceof JDialog) {
                            JDialog dialog = (JDialog) win;
                            if (dialog.getModalityType() == Dialog.ModalityType.APPLICATION_MODAL) {
                                dialog.setAlwaysOnTop(true);
                                dialog.toFront();
                            }
                        }
                    }
                }
            });
        }
    }

    private static Object showOptionPaneDialog(Window parent, ApplicationSession appSession, String title, List<JLabel> labelList,
            List<JButton> buttonList, String detailText, String[] options, String defaultOption) {
        // Details are also hidden when the text is empty or the environment is in secure mode,
        // even if the caller passed some text.
        boolean showDetails = (detailText != null && detailText.isEmpty() == false) && !AppEnvironment.isSecureMode();
        // The details pane takes the last slot of the array, after the labels that toArray copies
        // into the front of it.
        int n = showDetails ? labelList.size() + 1 : labelList.size();
        Object[] msgArr = new Object[n];
        labelList.toArray(msgArr);

        if (showDetails) {
            ExpandContainer detailsPane = new MyExpandContainer(detailsText, false);
            detailsPane.setAlignmentX(JComponent.LEFT_ALIGNMENT);

            createDetailComponents(detailsPane, buttonList, detailText);
            msgArr[msgArr.length - 1] = detailsPane;
        }
        movePaletteDialogToTop(parent);
        // The flag is reset in finally, so it returns to false even when showing the dialog
        // throws. It is a single boolean, so if two of these dialogs are nested, closing the inner
        // one clears it while the outer one is still open.
        exceptionDialogOpen = true;
        try {
            return DialogFactory.showOptionDialog(parent, msgArr, title, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, defaultOption);
        } finally {
            exceptionDialogOpen = false;
        }
    }

    /**
     * Returns boolean flag indicating whether the detailed exception dialog is open at the moment.
     * 
     * @return
     *      <code>true</code> while a detailed exception dialog is open,
     *      <code>false</code> otherwise.
     */
    public static boolean isExceptionDialogOpen() {
        return exceptionDialogOpen;
    }

    /**
     * Creates and adds components, which contain extended information.
     *
     * @param container
     *      the expand container to use for details section
     * @param buttonList
     *      the buttons shown below the details
     * @param data
     *      the detail text
     */
    private static void createDetailComponents(ExpandContainer container, List<JButton> buttonList, String data) {
        JTextArea textArea = new JTextArea(data);

        textArea.setRows(20);
        textArea.setColumns(75);
        textArea.setLineWrap(true);
        textArea.setEditable(false);

        EScrollPane scrollPane = new EScrollPane(textArea);

        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        JPanel containerPane = container.getContainerPane();

        containerPane.add(scrollPane, BorderLayout.CENTER);

        Box buttonPanel = new Box(BoxLayout.X_AXIS);

        for (JButton button : buttonList) {
            buttonPanel.add(button);
        }
        buttonPanel.add(Box.createHorizontalGlue());

        containerPane.add(buttonPanel, BorderLayout.SOUTH);
    }

    private static final class MyExpandContainer extends ExpandContainer {

        MyExpandContainer(String caption, boolean expanded) {
            super(caption, expanded);
        }

        @Override
        protected void toggleExpanded() {
            super.toggleExpanded();

            Window window = SwingUtilities.getWindowAncestor(this);

            if (window != null) {
                window.pack();

                // After growing the dialog by expanding the details, it is moved back on screen,
                // 10 pixels from the edge, because the larger window may now reach past the screen
                // border.
                if (expanded == true) {
                    WindowUtils.moveWindowToVisibleArea(window, 10);
                }

                window.repaint();
            }
        }
    }
    private static JLabel createMessageLabel(String message) {
        // A fixed table width inside the HTML label makes the text wrap at MESSAGE_WIDTH pixels
        // instead of stretching into a single long line.
        return new JLabel("<html><table width=\"" + MESSAGE_WIDTH + "\"><tr><td>" + message + "</td></tr></table></html>");
    }
    private static JButton createSaveButton(final ApplicationSession appSession, final String message,
            final DetailedException ex, final Window parentWindow, final Logger logger, final String versionInfo) {
        JButton saveButton = new JButton(doSaveError);

        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String output = createSaveMessageString(appSession, message, ex, versionInfo);
                CSFileChooser fileChooser = new CSFileChooser();

                fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                if (fileChooser.showSaveDialog(parentWindow, false) == JFileChooser.APPROVE_OPTION) {
                    File file = fileChooser.getSelectedFile();
                    // The ".txt" suffix is added before the overwrite check, so an existing file
                    // with that suffix is asked about. A name that already contains a dot is kept
                    // as typed.
                    if (file.getName().indexOf('.') == -1) {
                        file = new File(file.getAbsolutePath() + ".txt");
                    }
                    if (file.exists()) {
                        movePaletteDialogToTop(parentWindow);
                        int retValue = JOptionPane.showOptionDialog(parentWindow, overwriteText, warningText, JOptionPane.YES_NO_OPTION,
                                JOptionPane.ERROR_MESSAGE, null, null, null);
                        if (retValue != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }
                    try {
                        // FileWriter writes in the platform's default charset. If write throws,
                        // close is never reached and the writer stays open.
                        BufferedWriter bw = new BufferedWriter(new FileWriter(file));

                        bw.write(output);
                        bw.close();
                    } catch (IOException ioEx) {
                        DetailedException detEx = new DetailedException("", null, ioEx);

                        // A failure to write is shown in a new exception dialog of its own, with
                        // no parent window given.
                        showDialog(null, detEx, null, logger);
                    }
                }
            }
        });

        return saveButton;
    }

    private static JButton createSendButton(final ApplicationSession appSession, final String message, final DetailedException ex,
            final Logger logger, final String versionInfo) {
        JButton sendButton = new JButton(doSendError);

        sendButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    String out = createSaveMessageString(appSession, message, ex, versionInfo);

                    out = encodeStringForURL(out, AppEnvironment.isMacintosh());
                    String url = "mailto:?subject=Error&body=" + out;

                    if (AppEnvironment.isWindows()) {
                        // Limit the length of the URL handed to the mail client
                        if (url.length() > 1990) {
                            // The cut can fall inside a "%XX" escape and leave a broken one at the
                            // end. The "[...]" marker is added after the cut, so the final URL can
                            // be up to 1990 plus 11 characters long.
                            url = url.substring(0, 1990) + "%0D%0A[...]";
                        }
                        new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
                    } else if (AppEnvironment.isMacintosh()) {
                        Desktop.getDesktop().mail(new URI(url));
                    }
                } catch (Exception sendEx) {
                    DetailedException detEx = new DetailedException("", null, sendEx);
                    showDialog(null, detEx, null, logger);
                    // The logger is used here without a null check, even though the dialog paths
                    // above accept a null logger.
                    logger.log(Level.WARNING, sendEx.getMessage(), sendEx);
                }
            }
        });

        return sendButton;
    }

    private static String encodeStringForURL(String body, boolean isMacintosh) throws UnsupportedEncodingException {
        if (isMacintosh) {
            // URLEncoder writes spaces as '+', which a mailto body shows literally, so each '+' is
            // turned into "%20"; a '+' in the text itself is already "%2B" at this point and stays
            // as it is.
            body = URLEncoder.encode(body, "UTF-8").replaceAll("\\+", "%20");
        } else {
            // Each '%' already in the body must become "%25" before any other escape runs; if it
            // ran later, the '%' of every "%20" or "%0D%0A" just written would be escaped again.
            body = body.replaceAll("%", "%25"); // must be first
            body = body.replaceAll(" ", "%20");
            // "\r\n" is handled before the lone "\n" and "\r"; in the other order a Windows line
            // break would turn into two encoded line breaks.
            body = body.replaceAll("\r\n", "%0D%0A");
            body = body.replaceAll("\n", "%0D%0A");
            body = body.replaceAll("\r", "%0D%0A");
            body = body.replaceAll("\t", "%09"); // tab character
            body = body.replaceAll("!", "%21");
            body = body.replaceAll("#", "%23");
            // replaceAll takes a regular expression, so '*' and '?' have to be escaped here, while
            // plain characters such as '!' or '#' do not.
            body = body.replaceAll("\\*", "%2A"); // need to escape regex '*'
            body = body.replaceAll("/", "%2F");
            body = body.replaceAll("<", "%3C");
            body = body.replaceAll(">", "%3E");
            body = body.replaceAll("\\?", "%3F"); // need to escape regex '?'
            body = body.replaceAll(",", "%2C");
            body = body.replaceAll(";", "%3B");
            body = body.replaceAll("\"", "%22");
        }
        // These umlaut replacements run after encoding. On the Macintosh branch URLEncoder has
        // already turned these letters into UTF-8 percent escapes, so there they find nothing;
        // they only take effect on the other branch.
        body = body.replaceAll("Ä", "AE");
        body = body.replaceAll("ä", "ae");
        body = body.replaceAll("Ö", "OE");
        body = body.replaceAll("ö", "oe");
        body = body.replaceAll("Ü", "UE");
        body = body.replaceAll("ü", "ue");
        body = body.replaceAll("ß", "ss");
        return body;
    }

    private static String createSaveMessageString(ApplicationSession appSession, String message, DetailedException ex, String versionMsg) {
        String saveMessage;
        String data = ex.getData();
        if (data == null) {
            data = DetailedException.getStackTrace(ex);
        }
        saveMessage = "Error occurred: " + (new java.util.Date()).toString() + "\n";
        // If the version text is null this appends the word "null", and a null informative text or
        // error code below is written the same way.
        saveMessage += versionMsg + "\n\n";
        saveMessage += messageDesc + message + "\n\n";
        saveMessage += infoTextDesc + ex.getInformativeText() + "\n\n";
        saveMessage += errorCodeDesc + ex.getErrorCode() + "\n\n";
        saveMessage += "Stacktrace:" + "\n" + data;
        return saveMessage;
    }
    @SuppressWarnings("resource")
    static String createVersionInfo(ApplicationSession appSession) {
        String version;
        String versionMsg;
        // Client version
        String localizedString = getLocalizedString("exception-dialog-client-version", "Client Version", appSession);
        // Without an application instance the version and build date are omitted.
        version = localizedString + ": ";
        if (AbstractUIApplication.getInstance() != null) {
            version += AbstractUIApplication.getInstance().getVersion() + ", "
                    + AbstractUIApplication.getInstance().getBuildDate();
        }
        String serverInfoMsg = "";
        if (appSession != null && !appSession.isOnline()) {
            serverInfoMsg = appSession.getLocalizedString("serverinfo-offline-desc");
        }
        // Server version, only if available
        else if (appSession != null) {
            RMIClientConnection rmiConnection = appSession.getRMIConnection();
            // The connection is not checked for null; an online session is expected to always have
            // one.
            AXml serverInfoXml = rmiConnection.getServerInfoXml();
            if (serverInfoXml == null) {
                serverInfoMsg = appSession.getLocalizedString("serverinfo-noinfo-desc");
            } else {
                // Only db version and java version have a default of an empty string; the other server
                // attributes are passed on as they are.
                serverInfoMsg = appSession.getLocalizedString("about-serverinfo-info-desc", new Object[] {serverInfoXml.get("@server-name"),
                        serverInfoXml.get("@server-version"), serverInfoXml.get("@build-number"), serverInfoXml.get("@server-db-version", ""),
                        serverInfoXml.get("@java-version", "")});
            }
            // Party login
            version += getExceptionInfoLabel("exception-dialog-login-name", "Login Name", appSession);
            Party party = appSession.getParty();
            if (party != null) {
                String login = party.getLogin();
                if (login != null) {
                    version += login;
                }
            }
            // Host
            version += getExceptionInfoLabel("exception-dialog-host-url", "Host URL", appSession);
            RMIHostsConfig.Host host = rmiConnection.getHost();
            if (host != null) {
                String hostUrl = host.getURL();
                if (hostUrl != null) {
                    version += hostUrl;
                }
            }
        }
        versionMsg = version + "\n" + serverInfoMsg;

        // java version
        String javaVersion = System.getProperty("java.version", "");

        versionMsg += getExceptionInfoLabel("exception-dialog-java-version", "Java Version", appSession) + javaVersion;

        if (VFileSystemFactory.get() == null) {
            // When no virtual file system is present a "disabled" line is shown; otherwise its
            // splash info is appended on a new line.
            versionMsg += getExceptionInfoLabel("exception-dialog-vfs", "VFS", appSession) + getLocalizedString("exception-dialog-disabled", "Disabled", appSession);
        } else {
            versionMsg += "\n" + VFileSystemFactory.getSplashInfo();
        }

        // operating system
        versionMsg += getExceptionInfoLabel("exception-dialog-operating-system", "Operating System", appSession);
        versionMsg += System.getProperty("os.name", "") + ", " + System.getProperty("os.version", "") + ", " + System.getProperty("os.arch", "");

        return versionMsg;
    }
    private static String getExceptionInfoLabel(String labelKey, String defaultLabelString, ApplicationSession appSession) {
        return "\n" + getLocalizedString(labelKey, defaultLabelString, appSession) + ": ";
    }
    private static String getLocalizedString(String key, String defaultString, ApplicationSession appSession) {
        String localizedString = null;
        if (appSession != null) {
            localizedString = appSession.getLocalizedString(key);
        }
        // The default is used both when there is no session and when the session has no text for
        // the key.
        if (localizedString == null) {
            localizedString = defaultString;
        }
        return localizedString;
    }
}
