/*
 * Shows an About dialog with the client version, build date and server details, and is also the
 * way to toggle admin and experimental modes. uiActionPerformed either toggles admin mode at once
 * when Alt or AltGr is held and the server does not require secure admin mode, or queues
 * showAboutDialog on the Swing event thread. The dialog's OK button closes it and reads its own
 * modifier keys. With Shift it toggles experimental mode; without Shift it toggles admin mode.
 * Under secure admin mode, the main role's permissions decide whether the toggle happens directly
 * or AuthenticationAdminModeDialog is opened to collect credentials. getLoginName supplies the
 * name passed to the server's admin-mode tracking call.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.data.PPartyRole;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.SplashWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowManager;
import com.evtator.model.corpus.impl.Party;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * UI Action to handle About view.
 *
 */
public class AboutUIAction extends UIAction {

    /**
     * For {@link Serializable}.
     */
    private static final long serialVersionUID = 8898198431005028063L;

    /**
     * Creates the about UI action.
     *
     * @param appSession the app session.
     * @param window the window.
     * @param actionXml the XML for this action.
     */
    public AboutUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void uiActionPerformed(ActionEvent e) {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);

        // On a server without secure admin mode, or offline with no server version, Alt or AltGr
        // on the About action toggles admin mode at once, with no dialog, and returns before any
        // dialog is built.
        VersionNumber serverVersion = VersionNumber.fromStringNoEx(appSession.getRMIConnection().getServerVersion());
        if ((isModifierAlt() || isModifierAltGraph()) && (serverVersion == null || !serverVersion.isSecureAdminMode())) {
        	// Enter or leave admin mode directly without showing the dialog
        	getApplication().setAdminMode(!AppEnvironment.isAdminMode());
        	// Notifies the window manager after the mode flip, so that window state depending on
        	// admin mode can be reapplied.
        	WindowManager.getInstance().windowDefinitionsChanged();
        	return;
        }

        Runnable runnable = new Runnable() {
            public void run() {
                showAboutDialog(appSession, window.getWindowComponent());
            }
        };
        // The dialog is built and shown later on the event thread. JDialog created with only an
        // owner is modeless, so showAboutDialog returns once the dialog is visible.
        SwingUtilities.invokeLater(runnable);
    }

    /**
     * Shows the about dialog.
     *
     * @param appSession the application session, used for localizing strings.
     * @param window the owning window, or null.
     */
    public static void showAboutDialog(final ApplicationSession appSession,
        final Window window) {

        // The version line ends with a newline, so the server text appended below starts on its
        // own line, for example "Version 5.1, <build date>" followed by the server description.
        final String version = "Version " + AbstractUIApplication.getInstance().getVersion() +
                    ", " + AbstractUIApplication.getInstance().getBuildDate() + "\n";
        String serverInfoMsg = "";
        // The server text is chosen from three cases: offline, online without server info XML, or
        // online with info. In the last case a localized template is filled with five attributes,
        // and the database and Java versions fall back to empty strings when absent.
        if (!appSession.isOnline()) {
            serverInfoMsg = appSession.getLocalizedString("serverinfo-offline-desc");
        } else {
            AXml serverInfoXml = appSession.getRMIConnection().getServerInfoXml();
            if (serverInfoXml == null) {
                serverInfoMsg = appSession.getLocalizedString("serverinfo-noinfo-desc");
            } else {
                serverInfoMsg = appSession.getLocalizedString("about-serverinfo-info-desc",
                        new Object[] {serverInfoXml.get("@server-name"),
                            serverInfoXml.get("@server-version"),
                            serverInfoXml.get("@build-number"),
                            serverInfoXml.get("@server-db-version", ""),
                            serverInfoXml.get("@java-version", "")});
            }
        }
        String msg = version
                + serverInfoMsg;

        final URL img = AbstractUIApplication.getInstance().getSplashResource();
        final Component imageComponent = SplashWindow.createLabelComponent(
                img, true, msg, "\u00A9 Example GmbH");

        JPanel imageLabel = new JPanel();
        imageLabel.add(imageComponent);
        // The same 15-pixel gap pads the image panel on all sides and the button panel on left,
        // right and bottom. Because the button panel has no top gap, the space between image and
        // button is a single 15.
        int gap = 15;
        imageLabel.setBorder(BorderFactory.createEmptyBorder(gap, gap, gap, gap));

        final JDialog dialog;
        // The dialog is owned by the given window only when that window is a Frame or a Dialog.
        // Any other window, or null, gives an ownerless dialog; the (Frame) null cast selects the
        // JDialog(Frame) constructor.
        if (window instanceof Frame) {
            dialog = new JDialog((Frame) window);
        } else if (window instanceof Dialog) {
            dialog = new JDialog((Dialog) window);
        } else {
            dialog = new JDialog((Frame) null);
        }
        dialog.setTitle(AbstractUIApplication.getInstance().getClientUIName());

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(imageLabel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        final JButton okButton = new JButton(appSession.getLocalizedString(
            "ok"));
        buttonPanel.add(okButton);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, gap, gap, gap));

        // As the default button, OK also fires on Enter, and the listener then sees the modifiers
        // of that key event.
        dialog.getRootPane().setDefaultButton(okButton);

        final JDialog dialog2 = dialog;
        okButton.addActionListener(new ActionListener() {
        	/**
        	 * {@inheritDoc}
        	 */
        	@Override
            public void actionPerformed(ActionEvent e) {
                // The About dialog is disposed before any mode switch or follow-up dialog.
                dialog2.dispose();

                // Check for special menu modifiers
                final boolean isModifierAlt = (e.getModifiers() & ActionEvent.ALT_MASK) != 0;
                // AltGr is treated the same as Alt.
                final boolean isModifierAltGraph = (e.getModifiers() & InputEvent.ALT_GRAPH_MASK) != 0;
                final boolean isShift = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;

                // Without Alt or AltGr, OK only closes the dialog.
                if (isModifierAlt || isModifierAltGraph) {
                	AbstractApplication application = AbstractApplication.getInstance();
                	// Alt plus Shift flips experimental mode; Alt alone takes the admin-mode path.
                	if (isShift) {
                		application.setExperimentalMode(!AppEnvironment.isExperimentalMode());
                	} else {
                        final ApplicationSession session = application.getSession();
                        final VersionNumber serverVersion = VersionNumber.fromStringNoEx(session.getRMIConnection().getServerVersion());
                        // When the server does not enforce secure admin mode, the flip is
                        // immediate. This branch makes its own windowDefinitionsChanged call and
                        // returns, so it skips the shared call at the end.
                        if (!serverVersion.isSecureAdminMode()) {
                            //No user check necessary without secure admin mode.
                            application.setAdminMode(!AppEnvironment.isAdminMode());
                    		WindowManager.getInstance().windowDefinitionsChanged();
                            return;
                        }

                        //check, if this user needs to be asked for current system role
                        final String mainRole = session.getRole();
                        // Takes the first party role whose role name equals the session's main
                        // role. The variable stays null when no role matches.
                        PPartyRole mainPPartyRole = null;
                        for (PPartyRole pPartyRole : session.getPartyRoles()) {
                            if (mainRole.equals(pPartyRole.getPartyRole().getRole())) {
                                mainPPartyRole = pPartyRole;
                                break;
                            }
                        }

                        //close ABOUT-Dialog
                        dialog2.dispose();

                        // A main role holding "all" or "app_admin_enter_mode" may toggle either
                        // way without credentials. The change is reported to the server with the
                        // login name and whether admin mode was left.
                        if (mainPPartyRole != null && (mainPPartyRole.getPRole().hasPermission("all") || mainPPartyRole.getPRole().hasPermission("app_admin_enter_mode"))) {
                            //the "mainRole" has at least one of this permission and therefore no user asks is needed
                            final boolean isLeaveMode = AppEnvironment.isAdminMode();
                            application.setAdminMode(!isLeaveMode);
                            session.getRMIConnection().trackLeaveEnterAdminMode(getLoginName(session), isLeaveMode, false);   //client tracking

                        } else if (AppEnvironment.isAdminMode()) {
                            // Leaving admin mode never asks for credentials, even when the main
                            // role lacks both permissions.
                            application.setAdminMode(false);
                            session.getRMIConnection().trackLeaveEnterAdminMode(getLoginName(session), true, false);   //client tracking

                        } else {
                            //the "mainRole" has NO current permission and need to be confirmed by user
                            AuthenticationAdminModeDialog dialogNext = new AuthenticationAdminModeDialog(
                                    "login", session, session.getRMIConnection());
                            // initWindow runs before showWindow. Any admin-mode change in this
                            // case is made by the credential dialog, not here.
                            dialogNext.initWindow();
                            dialogNext.showWindow();
                        }
                	}
            		// Reached after the experimental toggle and after all three secure admin-mode
            		// branches, including the one that only opens the credential dialog.
            		WindowManager.getInstance().windowDefinitionsChanged();
                }
            }
        });

        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setResizable(false);
        dialog.setVisible(true);
    }

    /**
     * Uses the party's own login when it is set. Otherwise it looks the party up again by the
     * connection's user ID in the cached party table and takes that entry's login.
     */
    private static String getLoginName(ApplicationSession appSession) {
        Party party = appSession.getParty();
        String login = party.getLogin();
        if (login != null) {
            // Good enough
            return login;
        } else {
            // Resolve
            CachedTables tables = appSession.getCachedTables();
            @SuppressWarnings("unchecked")
            CachedTable<Party> partyTable = tables != null ? tables.getTable(Party.class) : null;
            // Without cached tables, a party table or a matching entry, the login stays null and
            // null is returned.
            if (partyTable != null) {
                party = partyTable.getEntry(Party.newPk(appSession.getRMIConnection().getUserID()));
                login = party != null ? party.getLogin() : login;
            }
        }
        return login;
    }
}
