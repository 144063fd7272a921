/*
 * Supplies a user name and password to JAAS callbacks by showing an authentication dialog on the
 * Swing event thread and reusing the entered credentials for every later callback. handle() walks
 * the callbacks in order, and only the first callback that needs credentials opens the dialog. If
 * the user cancels, the handler throws IOException.
 */
package com.evtator.client.support.rmi;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.util.AuthenticationDialog;

import java.awt.Frame;
import java.io.IOException;
import java.net.PasswordAuthentication;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.SwingUtilities;

/**
 *  Callback handler for RMI server authentication 
 */
public class AuthCallbackHandlerImpl implements CallbackHandler {
	
	private static Logger logger = Logger.getLogger(AuthCallbackHandlerImpl.class.getName());

	/**
	 * Set only after a successful dialog, so a cancel lets the next name or password callback ask
	 * again.
	 */
	private boolean dialogShown = false;
	private String defaultName;
	private PasswordAuthentication authentication;

	private void checkDialogShown() throws IOException {
		if (!dialogShown) {
			AuthDialogRunnable r = new AuthDialogRunnable();
			try {
				// invokeAndWait blocks until the dialog code returns and cannot be called from the
				// event dispatch thread, so handle() must run on another thread. Failures of the
				// wait are rethrown unchecked.
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// A null dialog result means the user canceled.
			if (r.result == null) {
				throw new IOException("User canceled");
			}
			dialogShown = true;
			authentication = r.result;
		}
	}
	
	/**
	 * Handle server callback.
	 * 
	 */
	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		if (callbacks == null || callbacks.length == 0) return;

		for (Callback cb : callbacks) {
			if (cb == null) continue;
			if (cb instanceof NameCallback) {
				NameCallback ncb = (NameCallback)cb;
				// The default name is recorded before the dialog opens so it can be prefilled. If
				// a PasswordCallback comes first, the dialog gets whatever defaultName holds at
				// that point.
				defaultName = ncb.getDefaultName();
				checkDialogShown();
				ncb.setName(authentication.getUserName());
			} else if (cb instanceof PasswordCallback) {
				PasswordCallback pcb = (PasswordCallback)cb;
				checkDialogShown();
				pcb.setPassword(authentication.getPassword());
			} else {
				// Unknown callbacks are logged and skipped rather than raising
				// UnsupportedCallbackException.
				logger.warning("unsupported callback: " + cb.getClass().getName());
			}
		}
	}

	private class AuthDialogRunnable implements Runnable {
		/**
		 * Written on the event thread and read by the caller after invokeAndWait returns.
		 */
		public PasswordAuthentication result;
		@Override
		public void run() {
			ApplicationSession appSession = ApplicationSession.getSession();
			String title = appSession.getLocalizedString("authentication");
			String promt = appSession.getLocalizedString("login-authentication-necessary");
			AuthenticationDialog dialog = new AuthenticationDialog((Frame) null, appSession, title, promt, defaultName);
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			dialog.toFront();
			dialog.setVisible(true);
			// The result is read after setVisible returns, and a null value is treated as a cancel
			// by checkDialogShown.
			result = dialog.getResult();
		}
		
	}
}
