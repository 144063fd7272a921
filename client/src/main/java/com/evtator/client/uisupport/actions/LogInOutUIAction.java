/*
 * Offers one menu action that logs in when the session is offline and logs out when it is online.
 * Its label comes from the application definition XML entry keyed "loginout" or "log-in-out".
 * Login opens LoginDialog prefilled from user preferences. When the dialog closes, dialogClosed
 * builds a login action with a progress dialog and runs it asynchronously under
 * LoginStateListener. When that action finishes, the listener offers a retry without the trust
 * manager on SSL errors, changes an expired password and retries, or shows other errors, and
 * reopens the login dialog unless the outcome counts as completed.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ChangePasswordAction;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.DefaultActionStateListener;
import com.evtator.client.uisupport.application.DefaultProgressDialog;
import com.evtator.client.uisupport.application.GenericLoginAction;
import com.evtator.client.uisupport.application.GenericLogoutAction;
import com.evtator.client.uisupport.application.SplashWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.net.ssl.SSLException;
import javax.swing.SwingUtilities;

/**
 * Generic UI action executed on the local client. Login text can be configurated by the
 * following XML:
 * 
 * <pre>
 * &lt;action key="loginout" classname="com.evtator.client.uisupport.actions.LogInOutUIAction" text-login="Connect to intranet" text-logout="Disconnect from intranet"/&gt;
 * </pre>
 *
 */
public class LogInOutUIAction extends UIAction implements LoginDialog.LoginDialogListener
{
	/**
	 * Stays null when the single-argument constructor is used, which is why dispose checks it.
	 */
	private ConnectionObservable connectionObservable;
    private ConnectionObserver connectionObserver;

	public LogInOutUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
	{
		super(appSession, window, actionXml);
        connectionObserver = new ConnectionObserver();
        connectionObservable = getApplication().getConnectionObservable();
        connectionObservable.addConnectionListener(connectionObserver);
	}

	/**
	 * Registers no connection listener; it only takes the action XML registered under "loginout",
	 * if any.
	 */
	public LogInOutUIAction(ApplicationSession appSession)
	{
        AbstractUIApplication.UIActionInfo actionInfo = AbstractUIApplication.getInstance().getUIActionInfos("loginout");
        if (actionInfo != null) {
            // With no registered info, actionXml stays as set by the superclass, and getText
            // returns null if it is null.
            actionXml = actionInfo.xml;
        }
	}

	@Override
    public void dispose()
	{
        // Guards against instances built by the single-argument constructor, which never
        // registered a listener.
        if (connectionObservable != null) {
            connectionObservable.removeConnectionListener(connectionObserver);
        }
	}

	public class ConnectionObserver implements ConnectionListener
	{
        public void connectionStateChanged(ApplicationSession appSession, final boolean isOnline, boolean isReconnect)
		{
        	// The label update is posted to the Swing event thread because it changes the action's
        	// NAME value.
        	SwingUtilities.invokeLater(new Runnable() {
				public void run() {
		            LogInOutUIAction.this.connectionStateChanged();
				}});
        }
    }

    protected void connectionStateChanged()
	{
        setText();
    }

	@Override
    public void uiActionPerformed(ActionEvent e) {
        logger.finer("LoginUIAction.uiActionPerformed: " + e);
        // The branch depends on the current online state; login opens a dialog and logout runs
        // asynchronously, so the label set right after can change again through
        // ConnectionObserver.
        if (! appSession.isOnline()) {
            doLogin();
        } else {
            doLogout();
        }
        setText();
    }

    protected void doLogin()
	{
        UserPreferences prefs = appSession.getUserPreferences();
        AXml prefXml = prefs.getXml();
        // Last host, user and auto-logon flag come from the "rmi" element of the preferences;
        // auto-logon defaults to false.
        String lastHostName = prefXml.get("rmi@lasthost");
        String lastLoginName = prefXml.get("rmi@lastuser");
        boolean lastAutoLogon = prefXml.getBoolean("rmi@autologon", false);
        // Passing this as the listener routes the entered parameters to dialogClosed.
        LoginDialog.show(appSession, lastHostName, lastLoginName, lastAutoLogon, this);

        // skip splash window after logout
        SplashWindow splashWin = SplashWindow.getInstance();
        // The splash window may be absent; when present it is sent back and disposed later.
        if (splashWin != null)
        {
			splashWin.toBack();
			splashWin.disposeLater();
        }
	}

	private void doLogout()
	{
    	// Returns without logging out when the quit confirmation is declined.
    	if (! QuitUIAction.showQuitConfirmDialog(appSession, window.getWindowComponent(), true)) return;

    	GenericLogoutAction.executeLogoutActionAsync();
	}

	@Override
	public void dialogClosed(RMIClientConnection.LoginParameters params) {
    	AbstractUIApplication application = AbstractUIApplication.getInstance();

		// The login action is owned by this window and reports progress to a progress dialog;
		// LoginStateListener decides what happens once it completes.
		Action action = application.createLoginAction(appSession, params);
		action.setOwner(window);
		DefaultProgressDialog progressDialog = new DefaultProgressDialog(appSession, null, action.getDescription(), "", true, action);
		AbstractUIApplication.getUIInstance().setProgressDialogMillis(progressDialog);
		action.setProgressListener(progressDialog);

		ActionStateListener actionStateListener = new LoginStateListener();
		GenericLoginAction.executeLoginActionAsync(action, actionStateListener);
	}

	/**
	 * Specialized ActionStateListener to handle additional errors during login. 
	 */
	private final class LoginStateListener extends DefaultActionStateListener
	{
		public LoginStateListener()
		{
			super(null, LogInOutUIAction.this.logger, true);
		}

		/** Handle login exceptions and (if possible) return an updated action state */
		private Action.ActionState handleExceptionAndUpdateState(Action action, Action.ActionState newState) {

			// catch exceptions that are handled in 'other' was
			if (newState == Action.ActionState.ERROR) {
	    		// Only the ERROR state is handled here; any other state is returned unchanged.
	    		Throwable lastException = action.lastException();
		        // Headless runs only log the error and return ERROR, so stateChanged reopens the
		        // login.
		        if (AppEnvironment.isHeadless())
		        	LogInOutUIAction.this.logger.log(Level.SEVERE, "action " + action + " finished with error", lastException);
		        else {
		    		// On an SSL cause, "Continue" retries with the connection's last login
		    		// parameters and the trust manager disabled, and returns COMPLETED so the
		    		// dialog is not reopened; "Cancel" falls through to return ERROR.
		    		if (lastException.getCause() instanceof SSLException) {
						// The English labels are used when the localized strings are missing.
						String optContinue = MiscUtil.dflt(ApplicationSession.getSession().getLocalizedString("continue-button-text"), "Continue");
						String optAbort = MiscUtil.dflt(ApplicationSession.getSession().getLocalizedString("cancel-button-text"), "Cancel");
						String[] options = new String[] { optContinue, optAbort };

						Object selectedOption = ExceptionDialog.showDialogWithOptions(LogInOutUIAction.this.window, lastException, null, LogInOutUIAction.this.logger, options, optAbort);
						if (optContinue.equals(selectedOption)) {
		            		RMIClientConnection.LoginParameters params = appSession.getRMIConnection().getLoginParameters();
		            		params.disableTrustManager = true;
		            		dialogClosed(params);
		            		return Action.ActionState.COMPLETED;
		        		}
		            } else {
		            	// An expired password starts a password change without its info dialog; on
		            	// completion the login is retried with the new password, otherwise the
		            	// application quits. COMPLETED is returned at once so the login dialog is
		            	// not reopened.
		            	if (ChangePasswordUIAction.isPassWordExpiredError(action)) {
		                    ChangePasswordAction cpwAction = ChangePasswordAction.createInstance(appSession);
		                    cpwAction.setShowInfoDialog(false);
		                    // call action asynchron
		                    new AsyncUIAction(LogInOutUIAction.this.window, cpwAction)
		                    {
		                        @Override
		                        protected void doInEventDispatchThread(final Action.ActionState state) {
		                            if (state == Action.ActionState.COMPLETED) {
		                	            RMIClientConnection.LoginParameters loginParameters = appSession.getRMIConnection().getLoginParameters();
					            		loginParameters.password = cpwAction.getNewPassword();
		                	            dialogClosed(loginParameters); // login with new password
		                            } else {
		                                AbstractApplication.getInstance().quitApplication(true, true); // shutdown application
		                            }
		                        }
		                    }.start();
		                    return Action.ActionState.COMPLETED;
		            	}
		        		// Any other error is shown, then ERROR is returned, which reopens the
		        		// login dialog.
		        		ExceptionDialog.showDialog(LogInOutUIAction.this.window, lastException, null, LogInOutUIAction.this.logger);
		        	}
		        }
			}
			return newState;
		}

		@Override
		public void stateChanged(Action action, Action.ActionState newState) {
			// check error info and - unless somehow handled - show the login dialog again
			if (newState.isCompleteState()
					&& handleExceptionAndUpdateState(action, newState) != Action.ActionState.COMPLETED) {
				// Reached for any complete state not turned into COMPLETED above, such as an
				// unhandled ERROR; doLogin is posted to the Swing event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						LogInOutUIAction.this.doLogin();
					}});
			}
		}

		@Override
		public boolean invokeOnEDT() {
			return false;
		}
	}

	@Override
	public String getText() //method which returns the text for the active login (connect) and the non active login (disconnect) 
	{	
		// The label is read only from the application definition XML; without actionXml or that
		// XML the result is null.
		if(this.actionXml != null && this.appSession.getApplicationDefinitionXml() != null)
		{
			for(AXml actions : this.appSession.getApplicationDefinitionXml().findAll("actions"))
			{
				for(AXml action : actions.findAll("action"))
				{
					String key = action.getAttr("key");
					// The first action with either key under any "actions" element decides the
					// label.
					if("loginout".equals(key) || "log-in-out".equals(key))
					{
						// Offline returns the "text-login" attribute, online the "text-logout"
						// attribute.
						if(!this.appSession.isOnline())
							return action.getAttr("text-login");
						return action.getAttr("text-logout");
					}
				}	
			}
			// Null when no action in the definition has either key.
			return null;
			
		}
		
		return null;
	}
	/**
	 * returns the default text, e.g. for the title of the dialog
	 * @return super.getText()
	 */
	protected String getDefaultText() {
		return super.getText();
	}
	
	private void setText() {
		// Stores the computed label as the Swing action NAME, replacing any earlier value.
		putValue(NAME, getText());
	}
}
