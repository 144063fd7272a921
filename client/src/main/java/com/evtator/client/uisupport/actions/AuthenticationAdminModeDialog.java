/*
 * Collects a user name, password and authentication method in a small non-resizable window. On OK,
 * it hands them to SwitchAdminModeAction, which switches admin mode through the session's
 * connection. The constructor keeps the session, the connection and the connection's host name.
 * init builds the grid form and wires both buttons to actionPerformed, which tells them apart by
 * event source. Closing the window quits the application when no main window remains in the
 * registry.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.DefaultActionStateListener;
import com.evtator.client.uisupport.application.DefaultProgressDialog;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.application.SwitchAdminModeAction;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowManager;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.util.WindowUtils;
import com.evtator.support.util.TypeConversion;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;

/**
 * Acts as the ActionListener for both of its own buttons.
 */
public class AuthenticationAdminModeDialog extends AbstractWindow implements ActionListener {

	/**
	 * Login User label.
	 */
	protected JLabel labelUser = new JLabel();

	/**
	 * Login User field.
	 */
	public JTextField textFieldUser = new JTextField();

	/**
	 * Login Password label.
	 */
	protected JLabel labelPassword = new JLabel();

	/**
	 * Login Password field.
	 */
	private JPasswordField textFieldPassword = new JPasswordField();

	/**
	 * Login Authentication label.
	 */
	protected JLabel labelMethod = new JLabel();

	/**
	 * Login Authentication field.
	 */
	public JComboBox<String> comboBoxMethod = new JComboBox<String> (new String[]{"", "custom", "custom-dh", "evtator-dh", "kerberos",
            "kerberos_win_sspi", "spnego", "ticket", "ticket-dh", "private-public-key", "private-public-key-ssh"});

	/**
	 * Dialog Quit button.
	 */
	private JButton buttonQuit = new JButton();

	/**
	 * Dialog OK button.
	 */
	private JButton buttonOk = new JButton();

    /**
     * Name of the host.
     */
    private String hostName;

    /**
     * Application session.
     */
    private ApplicationSession session;

    /**
     * Client connection.
     */
    private RMIClientConnection connection;


    /**
     * Protected, so AboutUIAction in the same package can create it, which it does with the key
     * "login". The host name is read once here and used for every OK press.
     */
    protected AuthenticationAdminModeDialog(String key, ApplicationSession session, RMIClientConnection connection) {
        super(key);

        this.session = session;
        this.connection = connection;
        this.hostName = connection.getHostName();

    }

    @Override
    protected WindowImpl createWindowComponent() {
        // The window is backed by a frame implementation, which is why init can cast windowImpl to
        // JFrame.
        return new FrameImpl(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        logger.finest("Action performed method");

        Object eventSource = event.getSource();

        // Sources are compared by identity against the two buttons; any other source does nothing.
        if (eventSource == buttonQuit) {
            logger.finest("buttonQuit activated");
            close();

        } else if (eventSource == buttonOk) {
         // Log info
            logger.finest("buttonOnline activated");
            // The window is closed before the fields are read. The text and password remain in the
            // components' models after closing.
            close();
            String loginName = textFieldUser.getText();
            char[] password = textFieldPassword.getPassword();

        	RMIClientConnection.LoginParameters authanticationInfo = new RMIClientConnection.LoginParameters(hostName);
            authanticationInfo.setLoginName(loginName);
            authanticationInfo.password = password;
            // A null selection becomes the empty string, the same as the first combo entry.
            // fromString then turns the method string into the authentication method.
            authanticationInfo.method = TypeConversion.toString(comboBoxMethod.getSelectedItem(), "");
            authanticationInfo.authenticationMethod = RMIClientConnection.AuthenticationMethod.fromString(authanticationInfo.method);
            // enableAutoLogin takes the application's permission to select auto login. The form
            // has no auto-login control of its own.
            authanticationInfo.enableAutoLogin = isAutoLoginSelected();
            try {
                // The action is owned by this window. It reports progress to a dialog whose
                // display delay is set by the application, and reports its state through a
                // listener bound to the last activated main window.
                SwitchAdminModeAction switchModeAction = new SwitchAdminModeAction(session, authanticationInfo, connection);
                switchModeAction.setOwner(this);
                DefaultProgressDialog progressDialog = new DefaultProgressDialog(session, null,
                        switchModeAction.getDescription(), "", true, switchModeAction);
                AbstractUIApplication.getUIInstance().setProgressDialogMillis(progressDialog);
                switchModeAction.setProgressListener(progressDialog);
                switchModeAction.addStateListener(new DefaultActionStateListener(WindowManager.getInstance().
                        getLastActivatedMainWindow(), logger));
                // Execution starts only after the owner, progress listener and state listener are
                // attached.
                switchModeAction.startExecution();
            } catch (Exception e) {
                // Setup or start failures are only logged as warnings. The form is already closed
                // at this point.
                logger.warning(e.getMessage());
            }

        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WindowType getWindowType() {
        return WindowType.DIALOG;
    }

    /**
     * Gets if the auto login mode may be selected by the user.
     *
     * @return true if selecting the auto login mode is allowed.
     */
    public boolean isAutoLoginSelected() {
		return AbstractUIApplication.getInstance().isAllowedToSelectAutoLoginMode();
	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void init(Map<String, Object> properties) {
        // The form is built before pack, so the packed size fits it. The listener added afterwards
        // handles focus on open and the quit check on close.
        initComponents();

        setTitle(appSession.getLocalizedString("admin-login-title"));
        getMainPane().setBorder(null);
        getWindowComponent().pack();
        ((JFrame) windowImpl).setResizable(false);
        getWindowComponent().addWindowListener(new WindowAdapterImpl());
        // Centering follows pack because it depends on the final window size.
        WindowUtils.centerWindow(getWindowComponent());
    }

    /**
     * Creates the main form panel.
     */
    private void initComponents() {
        logger.finest("initComponents");

        // Both text fields get auto-select and extra navigation keys from the shared Swing
        // utilities.
        CSSwingUtilities.setAutoSelect(textFieldUser);
        CSSwingUtilities.setupTextComponentNavigationAdditions(textFieldUser);
        CSSwingUtilities.setAutoSelect(textFieldPassword);
        CSSwingUtilities.setupTextComponentNavigationAdditions(textFieldPassword);

        // Create the main panel
        JPanel contentPane = new JPanel();
        MacUIUtilities.setDialogContentPaneBorder(contentPane);

        // Create/Get the content pane and use gridbag layout
        GridBagLayout gridbag = new GridBagLayout();
        // A single GridBagConstraints is mutated and reused for every component. setConstraints
        // stores a copy, so any field not reset below carries over from the previous component.
        GridBagConstraints c = new GridBagConstraints();
        contentPane.setLayout(gridbag);
        c.fill = GridBagConstraints.HORIZONTAL;

        labelUser.setText(appSession.getLocalizedString("login-user"));
        c.weightx = 0;
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;

        // On Macintosh, the insets of rows 1 to 3 are never set and keep the default of zero.
        if (!AppEnvironment.isMacintosh()) {
            c.insets = new Insets(6, 12, 0, 0);
        }
        gridbag.setConstraints(labelUser, c);
        contentPane.add(labelUser);

        c.weightx = 0;
        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 6;
        c.fill = GridBagConstraints.HORIZONTAL;
        if (!AppEnvironment.isMacintosh()) {
            c.insets = new Insets(6, 12, 0, 12);
        }
        gridbag.setConstraints(textFieldUser, c);
        contentPane.add(textFieldUser);

        labelPassword.setText(appSession.getLocalizedString("login-password"));
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        if (!AppEnvironment.isMacintosh()) {
            c.insets = new Insets(6, 12, 0, 0);
        }
        gridbag.setConstraints(labelPassword, c);
        contentPane.add(labelPassword);

        c.weightx = 1;
        c.gridx = 1;
        c.gridy = 2;
        c.gridwidth = 6;
        c.fill = GridBagConstraints.HORIZONTAL;
        if (!AppEnvironment.isMacintosh()) {
            c.insets = new Insets(6, 12, 0, 12);
        }
        gridbag.setConstraints(textFieldPassword, c);
        contentPane.add(textFieldPassword);

        labelMethod.setText(appSession.getLocalizedString("login-method"));
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 1;
        if (!AppEnvironment.isMacintosh()) {
            c.insets = new Insets(6, 12, 0, 0);
        }
        gridbag.setConstraints(labelMethod, c);
        contentPane.add(labelMethod);

        c.weightx = 1;
        c.gridx = 1;
        c.gridy = 3;
        c.gridwidth = 6;
        c.fill = GridBagConstraints.HORIZONTAL;
        if (!AppEnvironment.isMacintosh()) {
            c.insets = new Insets(6, 12, 0, 12);
        }
        gridbag.setConstraints(comboBoxMethod, c);
        contentPane.add(comboBoxMethod);

        c.gridx = 1;
        c.gridy = 4;
        c.gridwidth = 6;
        c.insets = new Insets(0, 0, 0, 0);
        // Row 4 is a vertical strut, 10 pixels high on Macintosh and zero elsewhere. The insets
        // are reset to zero here on all platforms, and the Macintosh buttons keep that value.
        int separatorHeight = AppEnvironment.isMacintosh() ? 10 : 0;
        Component separator = Box.createVerticalStrut(separatorHeight);
        gridbag.setConstraints(separator, c);
        contentPane.add(separator);

        // Create OK/Cancel buttons


        Component fullerStart = Box.createHorizontalStrut(60);
        // Row 5 centres the buttons. Struts of 60 pixels in columns 1 and 4, each with weight
        // 0.45, take the spare width, while Cancel in column 2 and OK in column 3 have weight 0.
        c.weightx = 0.45;
        c.gridx = 1;
        c.gridy = 5;
        c.gridwidth = 1;
        if (!AppEnvironment.isMacintosh()) {
            c.insets = new Insets(12, 6, 12, 12);
        }
        gridbag.setConstraints(fullerStart, c);
        contentPane.add(fullerStart);

        buttonQuit.setText(appSession.getLocalizedString("dialog-cancel"));
        c.weightx = 0;
        c.gridx = 2;
        c.gridy = 5;
        c.gridwidth = 1;
        if (!AppEnvironment.isMacintosh()) {
            c.insets = new Insets(12, 12, 12, 0);
        }
        gridbag.setConstraints(buttonQuit, c);
        contentPane.add(buttonQuit);


        if (!AppEnvironment.isMacintosh()) {
            c.insets = new Insets(12, 6, 12, 0);
        }
        buttonOk.setText(appSession.getLocalizedString("dialog-ok"));
        c.weightx = 0;
        c.gridx = 3;
        c.gridy = 5;
        c.gridwidth = 1;
        if (!AppEnvironment.isMacintosh()) {
            c.insets = new Insets(12, 6, 12, 12);
        }
        gridbag.setConstraints(buttonOk, c);
        contentPane.add(buttonOk);

        Component fuller = Box.createHorizontalStrut(60);
        c.weightx = 0.45;
        c.gridx = 4;
        c.gridy = 5;
        c.gridwidth = 1;
        if (!AppEnvironment.isMacintosh()) {
            c.insets = new Insets(12, 6, 12, 12);
        }
        gridbag.setConstraints(fuller, c);
        contentPane.add(fuller);




        buttonQuit.addActionListener(this);
        buttonOk.addActionListener(this);

        // Add panel to form panel
        getMainPane().add(contentPane);

        // Set default buttons
        JRootPane rootPane = getRootPane();
        // Enter anywhere in the form triggers OK.
        rootPane.setDefaultButton(buttonOk);
    }

	/**
	 * Window adapter for window actions.
	 */
	private final class WindowAdapterImpl extends WindowAdapter {

		@Override
		public void windowClosing(WindowEvent e) {
			// Log info
			logger.finest("dialog closed");
		}

		@Override
		public void windowClosed(WindowEvent e) {
			// Quit the application if no main window is left
			for (AppWindowBase window : WindowRegistry.getWindows()) {
				// One window that reports itself as a main window is enough to keep the
				// application running.
				if (window.isMainWindow()) {
					return;
				}
			}
			AbstractApplication.getInstance().quitApplication(true, true);
		}

		@Override
		public void windowOpened(WindowEvent e) {
			// On open, the frame requests focus and is brought to the front, so typing goes
			// straight to the form.
			getWindowComponent().requestFocus();
			getWindowComponent().toFront();
		}
	}

}
