/*
 * Toggles the application between normal and admin mode after asking the server whether the
 * session user's login may enter admin mode, using the given RMI connection and login parameters.
 * When the session party carries no login, the party is looked up again in the cached party table
 * by the connection's user ID. A granted request flips the mode and tells the window manager that
 * window definitions changed; a refusal does nothing. Any exception is logged as a warning instead
 * of being passed on.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.model.corpus.impl.Party;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.XsDateTime;

/**
 * Switches between normal and admin mode.
 *
 */
public class SwitchAdminModeAction extends Action
{
	/**
	 * Login parameters passed to the server check; their login name is logged as the one granting
	 * permission.
	 */
	private RMIClientConnection.LoginParameters authanticationInfo;
	private RMIClientConnection connection;

	public SwitchAdminModeAction(ApplicationSession appSession,
			RMIClientConnection.LoginParameters params,
			RMIClientConnection connection)
	{
		super(appSession);
		this.authanticationInfo = params;
		this.connection = connection;
	}

	@Override
	protected void execute() throws UserCancelledException, Throwable
	{
		try
		{
			Party party = appSession.getParty();
			logger.finer("--------------------party xml-----------------");
			// The full party XML is written only at FINER level, to trace which party the check
			// used.
			logger.finer(party.xml().toStringPretty());
			logger.finer("----------------------------------------------");
			String login = party.getLogin();

			// If the session party has no login, look the party up in the cached party table.
			if (login == null)
			{
				CachedTables tables = appSession.getCachedTables();
				CachedTable<Party> partyTable = tables != null ? tables.getTable(Party.class) : null;
				if (partyTable != null)
				{
					// The key is built from the user ID of the session's own RMI connection, not
					// from the connection field.
					party = partyTable.getEntry(Party.newPk(appSession.getRMIConnection().getUserID()));
					login = party != null ? party.getLogin() : login;
				}
				if (party != null)
				{
					logger.finer("--------------------2 party xml-----------------");
					logger.finer(party.xml().toStringPretty());
					logger.finer("----------------------------------------------");
				}
				else
				{
					logger.finer("--------------------2 party = null-----------------");
				}
			}

			// login may still be null here when neither the session party nor the cached entry has
			// one.
			boolean adminModeAllowed = connection.authorizationForAdminMode(authanticationInfo, login);
			if (adminModeAllowed)
			{
				// Flips the current mode, so the same action also leaves admin mode when
				// permission is granted again.
				AbstractApplication.getInstance().setAdminMode(!AppEnvironment.isAdminMode());	
				// notify that the window definitions have changed
				WindowManager.getInstance().windowDefinitionsChanged();
				logger.fine("The user "+login+" switch into admin mode by time stamp= "+TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE_TIME, System.currentTimeMillis())+". Permission granted by " +authanticationInfo.getLoginName());
			}
		}
		catch (Exception e)
		{
			// Only the exception message is logged; the action completes normally, so callers see
			// no failure.
			logger.warning("exception by trying to enter into admin mode: " + e.getMessage());
		}
	}
}
