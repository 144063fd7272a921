/*
 * Loads the user preference XML from the server by running a ServerCommandAction named by the
 * template name, then merges the result into the session's UserPreferences. Loading runs either
 * inside a caller's parent action, or on its own through ActionManager, where the merge happens
 * inside the action's execute. handleServerEvents watches for CommandManager refresh events naming
 * the template or the styles command and starts one asynchronous reload per batch of events.
 */
package com.evtator.client.support.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ServerCommandAction;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.xml.AXml;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manager of {@link UserPreferences} updates. If a preferences update from server occurs, it will be handled
 * in the background.
 * 
 */
public final class UserPreferencesManager implements ServerEventListener {

	private static final String CMD_STYLES = "client.common.styles";	// a refresh of this command also reloads the preferences
	private static final Logger logger = Logger.getLogger(UserPreferencesManager.class.getName());
	private String templateName;

	public UserPreferencesManager(final String templateName) {
		this.templateName = templateName;
		logger.info("UserPreferencesManager installed");
	}

	/**
	 * Loads (client) preferences from server. Should be used only for initial loading of preferences.
	 *
	 * @param parentAction
	 * @throws UserCancelledException
	 * @throws Exception
	 */
	public void loadPreferencesFromServer(Action parentAction) throws UserCancelledException, Exception {
		logger.info("loading preferences from server (command '" + templateName + "')");
		ServerCommandAction action = new ServerCommandAction(ApplicationSession.getSession(), templateName);
		// The command runs as the next step of the parent action; the merge below happens only
		// after it returns, on the same thread.
		parentAction.executeNextEx(action);
		preferencesLoaded(action);
	}

	public void loadClientPreferencesFromServerAsync() {
		logger.info("loading preferences from server (command '" + templateName + "')");
		ServerCommandAction action = new ServerCommandAction(ApplicationSession.getSession(), templateName) {
			@Override
			public void execute() throws Exception {
				super.execute();
				// The merge is done inside execute, after super.execute has produced the result
				// XML, so it runs wherever ActionManager runs this action.
				preferencesLoaded(this);
			}
		};
		ActionManager.execute(action);
	}

	private void preferencesLoaded(ServerCommandAction action) {
		logger.info("preferences loaded");
		AXml resultXml = action.getResultXml();

		UserPreferences prefs = ApplicationSession.getSession().getUserPreferences();
		// When the session has no UserPreferences object, the loaded XML is dropped without
		// merging.
		if (prefs == null)
			return;

		prefs.mergePreferences(resultXml);
		logger.info("server preferences merged with local prefs");
	}

	@Override
	public void handleServerEvents(final ServerEvent[] serverEvents) {
		try {
			// Several matching events in one batch still lead to a single reload.
			boolean clientPrefsChanged = false;
			for (ServerEvent serverEvent : serverEvents) {
				String eventMethod = serverEvent.getMethod();
				String target = serverEvent.getTarget();
				String commandName = serverEvent.getParam(0);
				if (target.equals("CommandManager")) {
					if (eventMethod.equals("refresh")) {
						if (commandName.equals(templateName) || commandName.equals(CMD_STYLES)) {
							clientPrefsChanged = true;
						}
					}
				}
			}

			if (clientPrefsChanged) {
				loadClientPreferencesFromServerAsync();
			}
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Exception in cached tables event handler", t);
		}
	}

}
