/*
 * Shows the login window in which the user picks a host from the hosts configuration, enters a
 * user name and password, and then goes online, works offline or quits. The constructor loads that
 * configuration through a provider that looks for hosts.xml near the running jar and otherwise
 * asks the user to choose a file. init then builds the form, fills in the last used values and
 * centers the frame. The static show method reuses one open instance, which finished clears before
 * it closes the window and hands LoginParameters to the listener. Picking a host enables or clears
 * the user, password and auto-login fields according to that host's authentication method.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.rmi.RMIClientConnection.LoginParameters;
import com.evtator.client.support.rmi.RMIHostsConfig;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.util.CSFileChooser;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.WindowUtils;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.URLUtil;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class LoginDialog extends AbstractWindow implements ActionListener {

   private static final Logger logger = Logger.getLogger(LoginDialog.class.getName());

   private boolean finished;

   private ApplicationSession appSession;
   private RMIHostsConfig hostsConfig;
   /**
    * These start as the last used values and are overwritten when Online is pressed; loginName
    * also changes when the preferences give a last user for the selected host, and windowOpened
    * reads both to choose the focused field.
    */
   private String hostName, loginName;
   private boolean autoLogon;
   private LoginDialogListener listener;

   protected JLabel labelHost = new JLabel();
   public JComboBox comboBoxHost = new JComboBox();
   protected JLabel labelUser = new JLabel();
   public JTextField textFieldUser = new JTextField();
   protected JLabel labelPassword = new JLabel();
   private JPasswordField textFieldPassword = new JPasswordField();
   protected JCheckBox autoLoginCheckbox = new JCheckBox();
   private JButton buttonQuit = new JButton();
   private JButton buttonOffline = new JButton();
   private JButton buttonOnline = new JButton();

   /**
    * The one dialog that show reuses; finished and windowClosing set it back to null, so the next
    * show builds a new dialog.
    */
   private static LoginDialog openInstance;
   /**
    * Set by the Offline and Online buttons so that windowClosed does not quit the application
    * after the window is hidden for a real login.
    */
   public boolean notQuitActionSelected;

   /**
    * Called from finished with the chosen parameters; a null host in them means offline.
    */
   public interface LoginDialogListener {
      void dialogClosed(LoginParameters info);
   }

   /**
    * Creates the dialog and loads the hosts configuration.
    */
	public LoginDialog(ApplicationSession appSession, String lastHostName, String lastLoginName,
		boolean lastAutoLogon, LoginDialogListener listener) {
      super("login");

      logger.finest("LoginDialog()");

      this.appSession = appSession;
      this.listener = listener;

      // The hosts configuration is loaded during construction, so a missing hosts.xml triggers its
      // prompt before the window is built.
      RMIClientConnection rmiConnection = appSession.getRMIConnection();
      hostsConfig = rmiConnection.loadHostsConfig(new CustomHostsXmlFileProvider(appSession));

      hostName = lastHostName;
	   loginName = lastLoginName;
      autoLogon = lastAutoLogon;
	}

   /**
    * Specific implementation to find the hosts file
    */
   private static final class CustomHostsXmlFileProvider implements RMIClientConnection.HostsXmlFileProvider {

      private static final String HOSTS_XML_FILE_NAME = "hosts.xml";

      private final ApplicationSession appSession;

      CustomHostsXmlFileProvider(ApplicationSession appSession) {
         this.appSession = appSession;
      }

      /**
       * The search starts in the jar's directory and goes up one parent, or, in a Mac bundle,
       * starts at Contents/Resources and goes up four. If nothing is found, declining the confirm
       * dialog or cancelling the chooser calls quitApplication; otherwise the chosen file is
       * returned.
       */
      @Override
      public File get() {
         // Try to locate hosts file
         File baseDir = new File(URLUtil.decodePart(getClass().getProtectionDomain().getCodeSource().getLocation().getPath())).getParentFile();
         int parentLevel; // it is located in the parent directory of our jar file, but maybe we are on a mac
         if (AppEnvironment.isMacintosh() && baseDir.getPath().endsWith("/Contents/Java")) {
            // Locate hosts file in ".../<appName>.app/Contents/Resources"
            // instead of ".../Contents/Java
            baseDir = new File(baseDir.getParentFile(), "Resources");
            // From .../X.app/Contents/Resources, get checks Resources, Contents, X.app and the
            // next two directories above it, five in all.
            parentLevel = 4;
         } else {
            if (AppEnvironment.isWindows() && baseDir.getPath().endsWith("\\app")) {
               // Locate hosts file a level higher:
               // .../client-0.#/<splaxProduct>.exe
               // .../client-0.#/app/<splaxProduct>.jar
               // instead of
               // .../client-0.#/app/setup.ini
               baseDir = baseDir.getParentFile();
            }
            // One level here means the start directory and its parent are checked.
            parentLevel = 1;
         }
         File hostsXmlFile = get(baseDir, parentLevel);
         if (hostsXmlFile != null) {
            return hostsXmlFile;
         }
         // File not exists, let user select the file
         if (!DialogFactory.showConfirmDialog(
               appSession.getLocalizedString("hosts-xml-file", new Object[0]),
               appSession.getLocalizedString("hosts-xml-file-not-found-message", new Object[0]),
               null)) {
            // Quit application
            AbstractApplication.getInstance().quitApplication(true, true);
         }
         // Select file
         CSFileChooser fileChooser = new CSFileChooser();
         fileChooser.setDialogTitle(appSession.getLocalizedString("hosts-xml-file", new Object[0]));
         fileChooser.setMultiSelectionEnabled(false);
         fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
         fileChooser.setApproveButtonText(appSession.getLocalizedString("hosts-xml-file-select", new Object[0]));
         fileChooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File file) {
               // The extension is lowercased, so a file named HOSTS.XML is accepted as well.
               return ".xml".equals(FileBase.getFileExtension(file.getName()).toLowerCase());
            }
            @Override
            public String getDescription() {
               return appSession.getLocalizedString("hosts-xml-file-xml-files", new Object[0]);
            }
         });
         // Cancelling the chooser is handled like declining the confirm dialog and quits the
         // application.
         if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            AbstractApplication.getInstance().quitApplication(true, true);
         }
         return fileChooser.getSelectedFile();
      }

      /**
       * Returns the first existing hosts.xml found in baseDir or its ancestors, up to
       * maxParentLevel levels, or null if there is none or the file system root is passed.
       */
      private File get(File baseDir, int maxParentLevel) {
         int parentLevel = 0;
         while (baseDir != null) {
            File hostsFile = new File(baseDir, HOSTS_XML_FILE_NAME);
            if (hostsFile.exists()) {
               return hostsFile;
            }
            // The post-increment compares the old value, so with maxParentLevel 1 the loop checks
            // level 0 and level 1 and stops before climbing a second time.
            if (parentLevel++ == maxParentLevel) {
               break;
            }
            baseDir = baseDir.getParentFile();
         }
       return null;
      }
   }

   @Override
   protected WindowImpl createWindowComponent() {
      // The window is a frame, which is why init can cast windowImpl to JFrame to turn resizing
      // off.
      return new FrameImpl(this);
   }

   @Override
   protected void init(Map<String, Object> properties) {
      // The components must exist before initValues fills them, and pack runs after both steps so
      // that the size fits the host names and texts.
      initComponents();

      setTitle(appSession.getLocalizedString("login-title", new Object[0]));

      getMainPane().setBorder(null);
      initValues();
      getWindowComponent().pack();
      ((JFrame) windowImpl).setResizable(false);
      // This adapter handles the close button, quitting the application and the initial focus.
      getWindowComponent().addWindowListener(new MyWindowAdapter());
      WindowUtils.centerWindow(getWindowComponent());
   }

   /*
    * This code reactivates a dialog if it is already open.
    */
	public static LoginDialog show(ApplicationSession appSession, String lastHostName, String lastLoginName,
			boolean lastAutoLogon, LoginDialogListener listener) {
		// An already open dialog is shown again as it is, and the arguments of this call,
		// including the listener, are ignored.
		if (openInstance == null) {
			openInstance = new LoginDialog(appSession, lastHostName, lastLoginName, lastAutoLogon, listener);
			openInstance.initWindow();
		}
		openInstance.showWindow();
      return openInstance;
	}

   @Override
   public AppWindowBase.WindowType getWindowType() {
      return AppWindowBase.WindowType.DIALOG;
   }

   @Override
   public boolean isInWindowList() {
      return false;
   }

   /**
    * The listener is notified only after openInstance has been cleared and the window closed, so
    * it may call show again to get a fresh dialog.
    */
   protected synchronized void finished(LoginParameters params) {
	   finished = true;
      openInstance = null;
      close();
      if (listener != null) {
         listener.dialogClosed(params);
      }
	}

	/**
	 * Initializes the user interface components.
	 */
   public void initComponents() {

      logger.finest("initComponents");

      CSSwingUtilities.setAutoSelect(textFieldUser);
      CSSwingUtilities.setupTextComponentNavigationAdditions(textFieldUser);
      CSSwingUtilities.setAutoSelect(textFieldPassword);
		CSSwingUtilities.setupTextComponentNavigationAdditions(textFieldPassword);

      JPanel contentPane = new JPanel();
      MacUIUtilities.setDialogContentPaneBorder(contentPane);
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		contentPane.setLayout(gridbag);

      // Host

		c.fill = GridBagConstraints.HORIZONTAL;

      labelHost.setText(appSession.getLocalizedString("login-server", new Object[0]));
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 1;
      // On the Mac the insets keep the GridBagConstraints default of zero, and spacing comes from
      // the border of the content pane.
      if (! AppEnvironment.isMacintosh()) {
	      c.insets = new Insets(12, 12, 0, 0);
      }
		gridbag.setConstraints(labelHost, c);
		contentPane.add(labelHost);

      c.gridx = 1;
      c.gridy = 0;
		c.gridwidth = 3;
      if (! AppEnvironment.isMacintosh()) {
	      c.insets = new Insets(12, 12, 0, 12);
      }
      gridbag.setConstraints(comboBoxHost, c);
		contentPane.add(comboBoxHost);

      // User

      labelUser.setText(appSession.getLocalizedString("login-user", new Object[0]));
		c.weightx = 0.0;
      c.gridx = 0;
      c.gridy = 1;
		c.gridwidth = 1;
      if (! AppEnvironment.isMacintosh()) {
	      c.insets = new Insets(6, 12, 0, 0);
      }
		gridbag.setConstraints(labelUser, c);
		contentPane.add(labelUser);

		c.weightx = 0.0;
      c.gridx = 1;
      c.gridy = 1;
		c.gridwidth = 3;
      if (! AppEnvironment.isMacintosh()) {
	      c.insets = new Insets(6, 12, 0, 12);
      }
      gridbag.setConstraints(textFieldUser, c);
		contentPane.add(textFieldUser);

      // Password

      labelPassword.setText(appSession.getLocalizedString("login-password", new Object[0]));
		c.weightx = 0.0;
      c.gridx = 0;
      c.gridy = 2;
		c.gridwidth = 1;
      if (! AppEnvironment.isMacintosh()) {
	      c.insets = new Insets(6, 12, 0, 0);
      }
		gridbag.setConstraints(labelPassword, c);
		contentPane.add(labelPassword);

		c.weightx = 0.0;
      c.gridx = 1;
      c.gridy = 2;
		c.gridwidth = 3;
      if (! AppEnvironment.isMacintosh()) {
	      c.insets = new Insets(6, 12, 0, 12);
      }
      gridbag.setConstraints(textFieldPassword, c);
      contentPane.add(textFieldPassword);

      // Autologin

      if (AbstractUIApplication.getInstance().isAllowedToSelectAutoLoginMode()) {
	      autoLoginCheckbox.setText(appSession.getLocalizedString("login-auto-login", new Object[0]));
	      c.weightx = 0.0;
	      c.gridx = 0;
	      c.gridy = 3;
			c.gridwidth = 4;
	      // This gives the checkbox a top inset of 16 and a left inset of 12 on every platform.
	      c.insets = new Insets(10, 0, 0, 0);
	      c.insets.top += 6;
          c.insets.left += 12;
			gridbag.setConstraints(autoLoginCheckbox, c);
			contentPane.add(autoLoginCheckbox);
		}

      // Spacer

      c.gridx = 1;
      c.gridy = 4;
		c.gridwidth = 1;
		c.insets = new Insets(0, 0, 0, 0);
      int separatorHeight = AppEnvironment.isMacintosh() ? 10 : 0;
		Component separator = Box.createVerticalStrut(separatorHeight);
		gridbag.setConstraints(separator, c);
		contentPane.add(separator);

      // Quit

      buttonQuit.setText(appSession.getLocalizedString("quit", new Object[0]));
      c.weightx = 0.0;
      c.gridx = 1;
      c.gridy = 5;
      c.gridwidth = 1;
      if (! AppEnvironment.isMacintosh()) {
	      c.insets = new Insets(12, 12, 12, 0);
      }
      gridbag.setConstraints(buttonQuit, c);
      contentPane.add(buttonQuit);

      // Offline

      buttonOffline.setText(appSession.getLocalizedString("offline", new Object[0]));
      c.weightx = 0.0;
      c.gridx = 2;
      c.gridy = 5;
      c.gridwidth = 1;
      if (! AppEnvironment.isMacintosh()) {
	      c.insets = new Insets(12, 6, 12, 0);
      }
      gridbag.setConstraints(buttonOffline, c);
      contentPane.add(buttonOffline);

      // Online

      buttonOnline.setText(appSession.getLocalizedString("online", new Object[0]));
      c.weightx = 0.0;
      c.gridx = 3;
      c.gridy = 5;
      c.gridwidth = 1;
      if (! AppEnvironment.isMacintosh()) {
	      c.insets = new Insets(12, 6, 12, 12);
      }
      gridbag.setConstraints(buttonOnline, c);
      contentPane.add(buttonOnline);

      // register events

      buttonQuit.addActionListener(this);
      // Without the local definition file, Offline is disabled and gets no listener, so the only
      // choices are Online and Quit.
      if (AbstractUIApplication.getInstance().isLocalDefinitionFileMissing()) {
         buttonOffline.setEnabled(false);
      } else {
         buttonOffline.addActionListener(this);
      }
      buttonOnline.addActionListener(this);

      getMainPane().add(contentPane);

      // Default button

      JRootPane rootPane = getRootPane();
      // Pressing Enter triggers Online.
      rootPane.setDefaultButton(buttonOnline);

      // The listener is registered after the layout is built, and handleHostSelected updates the
      // dependent fields whenever the host selection changes.
      comboBoxHost.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
             handleHostSelected();
         }
      });

   }

   /**
    * For a String selection, hosts that need neither login nor password count as special
    * authentication, and key-based hosts disable only the password. A Kerberos host, for example,
    * disables and clears the user, password and checkbox, while a key-based host clears just the
    * password. A null or non-String selection leaves every field enabled.
    */
   protected void handleHostSelected() {
      boolean usesSpecialAuthentication = false;
      boolean passwordDisabled = false;
      Object selectedItem = comboBoxHost.getSelectedItem();
      String hostName = null;
      if (selectedItem instanceof String) {
         hostName = (String) selectedItem;
         usesSpecialAuthentication = ! needLoginAndPassword(hostName);
         passwordDisabled = ! needLoginPassword(hostName);
      }
      textFieldUser.setEnabled(! usesSpecialAuthentication);
      textFieldPassword.setEnabled(! usesSpecialAuthentication && ! passwordDisabled);
      autoLoginCheckbox.setEnabled(! usesSpecialAuthentication);

      // Discard (user) data
      if (passwordDisabled) {
         textFieldPassword.setText("");
      }
      if (usesSpecialAuthentication) {
         textFieldUser.setText("");
         textFieldPassword.setText("");
         autoLoginCheckbox.setSelected(false);
      } else {
         // If the preferences file is missing, the method returns and the user field keeps its
         // text; if parsing fails, the error is logged and the field is also left as it is.
         File prefFile = AbstractApplication.getInstance().getResource("javaclient-preferences.xml");
         if (prefFile == null) {
            return;
         }
         AXml tempPrefXml = null;
         try {
            tempPrefXml = CXmlUtil.parse(prefFile);
         } catch (Exception e) {
            logger.warning("Error reading prefs for lasthost/lastuser selection: " + e.getMessage());
         }

         // Use last used user for the selected host
         if ((tempPrefXml != null) && (hostName != null)) {
            // When the preferences have an entry for this host, its lastuser attribute (empty if
            // absent) replaces both the field text and loginName.
            AXml hostInfo = tempPrefXml.find("rmi.host_info@value", hostName);
            if (hostInfo != null) {
               loginName = hostInfo.getAttr("lastuser", "");
               textFieldUser.setText(loginName);
            }
         }
      }
   }

   /**
    * Runs a linear search in which the first host with a matching name decides; the method is true
    * unless that host uses Kerberos or external authentication, and false for an unknown name.
    */
   private boolean needLoginAndPassword(String hostName) {
      // determine if current host in combobox needs login and password
      RMIHostsConfig.Host[] hosts = hostsConfig.getHosts();
      for (int i = 0; i < hosts.length; i++) {
         if (hostName.equals(hosts[i].getName())) {
            return !(hosts[i].getAuthenticationMethod().isKerberosBased() || hosts[i].getAuthenticationMethod().isExternalBased());
         }
      }
      return false;
   }

   /**
    * True unless the matching host is key-based; an unknown name gives false.
    */
   private boolean needLoginPassword(String hostName) {
      // determine if current host in combobox needs password
      RMIHostsConfig.Host[] hosts = hostsConfig.getHosts();
      for (int i = 0; i < hosts.length; i++) {
         if (hostName.equals(hosts[i].getName())) {
            return !hosts[i].getAuthenticationMethod().isKeyBased();
         }
      }
      return false;
   }
   
   /**
    * Fills the host list and restores the last used login values.
    */
   private void initValues() {
      logger.finest("setValues");
      // Hosts are added in configuration order, and the one whose name equals the last host is
      // selected right after it is added, since it is then the last item; if names repeat, the
      // last match wins.
      RMIHostsConfig.Host[] hosts = hostsConfig.getHosts();
      for (int i = 0; i < hosts.length; i++) {
         String newHostName = hosts[i].getName();
	      comboBoxHost.addItem(newHostName);
         if (newHostName.equals(hostName)) {
	    	   comboBoxHost.setSelectedIndex(comboBoxHost.getItemCount() - 1);
		   }
	   }
		// handleHostSelected runs last, so the restored user name can still be replaced by the
		// host's last user from the preferences, or cleared for special authentication.
		textFieldUser.setText(loginName);
		autoLoginCheckbox.setSelected(autoLogon);
      handleHostSelected();
   }   

   /**
    * Quit ends the application. Offline hides the window and finishes with a null host. Online
    * finishes with the selected host, the user name, the password and the auto-login choice; with
    * no host selected, the click does nothing and the dialog stays open.
    */
   @Override
   public void actionPerformed(ActionEvent ae) {

      LoginParameters loginInfo;

      logger.finest("- Action performed");

      Object eventSource = ae.getSource();
      if (eventSource == buttonQuit) {
         // QUIT was selected
         logger.finest("buttonQuit activated");

         AbstractApplication.getInstance().quitApplication(true, true);
      } else if (eventSource == buttonOffline) {
         // OFFLINE was selected
         logger.finest("buttonOffline activated");
         notQuitActionSelected = true;
      
         getWindowComponent().setVisible(false);

         loginInfo = new LoginParameters(null); // null host means offline
         checkForAdminMode(ae, loginInfo);
         finished(loginInfo);
      } else if (eventSource == buttonOnline) {
         // ONLINE was selected
		   logger.finest("buttonOnline activated");

         notQuitActionSelected = true;

         if (comboBoxHost.getSelectedItem() == null) {
            return;
         }
		   hostName = comboBoxHost.getSelectedItem().toString();
		   loginName = textFieldUser.getText();
         // getPassword returns the password as a char array, which is passed on to LoginParameters
         // as it is.
         char[] password = textFieldPassword.getPassword();

         loginInfo = new LoginParameters(hostName);
         loginInfo.setLoginName(loginName);
         loginInfo.password = password;
         loginInfo.enableAutoLogin = isAutoLoginSelected();
         checkForAdminMode(ae, loginInfo);
         getWindowComponent().setVisible(false);
         finished(loginInfo);
	   }
   }

   /**
    * Both the application flag and the checkbox must agree.
    */
   public boolean isAutoLoginSelected() {
      return AbstractUIApplication.getInstance().isAllowedToSelectAutoLoginMode() && autoLoginCheckbox.isSelected();
   }

   private void checkForAdminMode(ActionEvent ae, LoginParameters loginInfo) {
      // Examples: Ctrl-click gives admin mode without experimental mode, Ctrl-Shift-click gives
      // experimental mode and admin mode only through the system property, and a plain click gives
      // neither unless the property or the environment sets one.
      boolean isAltOrCtrl = (ae.getModifiers() & (ActionEvent.CTRL_MASK | ActionEvent.ALT_MASK)) != 0;
      boolean isShift = (ae.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
      // Ctrl or Alt without Shift requests admin mode, and the evtator.power.user system property
      // forces it on.
      loginInfo.isCheckAdminMode = (isAltOrCtrl && ! isShift) || TypeConversion.toBoolean(System.getProperty("evtator.power.user"), false);
      // This call always sets the mode, so a click without Ctrl or Alt and Shift turns
      // experimental mode off unless AppEnvironment reports it.
      AbstractApplication.getInstance().setExperimentalMode(AppEnvironment.isExperimentalMode() || (isAltOrCtrl && isShift));
   }

   /**
    * windowClosing clears openInstance so that a later show builds a new dialog. windowClosed
    * quits the application when the dialog was closed without Offline or Online, unless a main
    * window is registered.
    */
   private final class MyWindowAdapter extends WindowAdapter {
		@Override
      public void windowClosing(WindowEvent e) {
         logger.finest("dialog closed");
         openInstance = null;
      }

		@Override
      public void windowClosed(WindowEvent e) {
			if(notQuitActionSelected) return; // only do the following, when pressing the X

         // If by some reason the login dialog is closed without OK or QUIT
         // then just quit the application.
         for (AppWindowBase window : WindowRegistry.getWindows()) {
            if (window.isMainWindow()) {
               return;
            }
         }
         AbstractApplication.getInstance().quitApplication(true, true);
      }

		@Override
		public void windowOpened(WindowEvent e) {
			getWindowComponent().requestFocus();
			getWindowComponent().toFront();
			JComponent focusedComponent;
			// Set focus to missing login field or to password field if host and user are filled.
			if ((hostName == null) || hostName.equals("")) {
				focusedComponent = comboBoxHost;
			} else if ((loginName == null) || loginName.equals("")) {
				focusedComponent = textFieldUser;
      } else {
            // password
            focusedComponent = textFieldPassword;
         }
         focusedComponent.requestFocusInWindow();
         final JComponent comp = focusedComponent;
         // The request is made again on the event queue, so it also takes effect after the events
         // already queued have been processed.
         SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
               comp.requestFocusInWindow();
            }
         });
		}
   }

   @Override
   public boolean isMainWindow() {
      return false;
   }

   /**
    * Position and size are saved as zero, since init packs and centers the dialog on every opening
    * anyway.
    */
   @Override
   protected void savePreferences(AXml windowPrefXml, AXml instancePrefXml) {
      super.savePreferences(windowPrefXml, instancePrefXml);

      // dont save size / location
      instancePrefXml.put("@left", 0);
      instancePrefXml.put("@top", 0);
      instancePrefXml.put("@width", 0);
      instancePrefXml.put("@height", 0);
   }

}
