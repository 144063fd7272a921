/*
 * Keeps the session's list of server actions in step with the server and answers which of them are
 * usable for a selection. The constructor registers the manager for connection changes; going
 * online in the web environment, or a CommandManager server event about a server action, starts a
 * load that runs the server's list command. serverActionsLoaded turns each result.cmd element into
 * a ServerAction, stores the list in the ApplicationSession and notifies listeners on the EDT.
 * Query methods filter the stored list by enabled flag, permissions and selection expressions,
 * sharing one ExprEvaluator under the manager's lock.
 */
package com.evtator.client.support.serveractions;

import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.ServerCommandAction;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.application.ServerEventListener;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.Task;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An object that loads/installs the available server action commands which
 * can be presented in the client UI. The loaded actions are stored in the
 * {@link ApplicationSession}. They are reloaded when the server reports
 * changes of the ServerActions, and listeners are informed.
 */
public final class ServerActionManager implements ConnectionListener, ServerEventListener
{
	private static final Logger logger = Logger.getLogger(ServerActionManager.class.getName());

	/** Reference to the used ConnectionObservable to de-installation */
	private ConnectionObservable connectionObservable;
	/** Last state of the connection. */
	private boolean isOnline = false;
	/** Listeners to get actions when installed actions have been changed */
	private ThreadSafeListeners<ServerActionListener> listeners = new ThreadSafeListeners<>("ServerActionListener");
	/**
	 * Shared evaluator state: each query fills it with the flattened selection slots and clears it
	 * in a finally block, which is why the methods that use it are synchronized.
	 */
	private final ExprEvaluator exprEvaluator = new ExprEvaluator();

	
	/**
	 * Creates a new manager for the server actions and registers it as
	 * connection listener.
	 */
	public ServerActionManager()
	{
		// Kept in a field so close() can remove this listener from the same observable it was
		// added to.
		connectionObservable = AbstractApplication.getInstance().getConnectionObservable();
		connectionObservable.addConnectionListener(this);
		
		logger.info("ServerActionManager installed");
	}
	
	public void addServerActionListener(ServerActionListener l)
	{
		logger.finer("addServerActionListener: "+l.getClass().getName()+" ("+l.hashCode()+")");
		listeners.addListener(l);		
	}

	public void removeServerActionListener(ServerActionListener l)
	{
		logger.finer("removeServerActionListener: "+l.getClass().getName()+" ("+l.hashCode()+")");
		listeners.removeListener(l);		
	}

	public void fireServerActionsChanged()
	{
		// Listeners run on the EDT without waiting, so the caller returns at once and listeners
		// may update the UI directly.
		AbstractApplication.getInstance().invokeOnEDTNoWait(new Task<Void>()
		{
			@Override
			public Void run() throws Exception
			{
				for (ServerActionListener listener : listeners)
				{
					listener.serverActionsChanged();
				}
				return null;
			}
		});
	}
	

	/**
	 * remove the connection listener
	 */
	public void close()
	{
		// Only the connection listener is removed; registered ServerActionListeners and the
		// session's action list are left as they are.
		connectionObservable.removeConnectionListener(this);
	}
	
	
	/**
	 * Null or disabled actions are never active; an empty permission list means no permission is
	 * needed; otherwise one granted key is enough, e.g. keys ["a","b"] with only "b" granted gives
	 * true.
	 */
	public static boolean isActiveServerAction(ServerAction sa, ApplicationSession appSession)
	{
		if (sa == null || ! sa.isEnabled())
			return false;

		List<String> requiredPermissions = sa.getPermissionKeys();
		if (requiredPermissions.isEmpty())
			return true; // no permission keys = no required permission
		
		for (String serverCommandPermission : requiredPermissions)
		{
			if (PermissionManager.getPermission(appSession, serverCommandPermission))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns a list of the currently available ServerActions for the
	 * context of the given selection. It includes those ServerActions
	 * which {@link ServerAction#isEnabledForSelection} returns
	 * <code>true</code> on the selection.
	 * @param selections one or more collections of selected assets
	 * @param appSession the ApplicationSession for that server actions
	 * @return list with available ServerAction objects
	 */
	public List<ServerAction> getServerActions(Collection<Collection<AXml>> selections, ApplicationSession appSession)
	{
		return getServerActions(selections, appSession, false);
	}



	/**
	 * Same filtering as getServerActions, but actions not flagged for the menu are skipped before
	 * any permission or expression check.
	 */
	public List<ServerAction> getMenuServerActions(Collection<Collection<AXml>> selections, ApplicationSession appSession)
	{
		return getServerActions(selections, appSession, true);
	}


	/**
	 * Checks each action in the session's list in order and keeps those that are active and accept
	 * the selection, so the result keeps the session's order.
	 */
	private synchronized List<ServerAction> getServerActions(Collection<Collection<AXml>> selections, ApplicationSession appSession, boolean menuOnly)
	{
		List<ServerAction> serverActions = appSession.getServerActions();
		List<ServerAction> result = new ArrayList<>(serverActions.size());
		ServerAction sa;
		AXml[] slots = toArray(selections);
		
		// Every selection element goes into the unnamed slot set so selection expressions can
		// refer to them; clear() in finally keeps these slots out of the next query even if an
		// expression throws.
		exprEvaluator.putXmls( "", slots);
		try
		{
			for (int i=0; i<serverActions.size(); ++i)
			{
				sa = serverActions.get(i);
				if (menuOnly && ! sa.isShowInMenu())
					continue;
				
				boolean active = isActiveServerAction(sa, appSession);
				if (active && sa.isEnabledForSelection(selections, exprEvaluator))
					result.add(sa);
			}
		}
		finally
		{
			exprEvaluator.clear();
		}
		
		return result;
	}

	
	/**
	 * Flattens the nested selections in iteration order, counting first so the array is sized
	 * exactly; e.g. selections of sizes 2 and 1 give a 3-element array with the first collection's
	 * elements at indexes 0 and 1.
	 */
	private AXml[] toArray(Collection<Collection<AXml>> selections)
	{
		int count = 0;
		for (Collection<AXml> sel : selections)
		{
			count += sel.size();
		}
		AXml[] slots = new AXml[count];
		int i=0;
		for (Collection<AXml> sel : selections)
		{
			for (AXml xml : sel)
			{
				slots[i++] = xml;
			}
		}
		return slots;
	}

	
	/**
	 * Unlike getServerActions, an action that needs no selection is accepted here without
	 * evaluating its selection expression.
	 */
	public synchronized boolean isEnabledServerAction(ServerAction serverAction, Collection<Collection<AXml>> selections, ApplicationSession appSession)
	{
		if (! isActiveServerAction(serverAction, appSession))
			return false;

		// check selection
		if (! serverAction.needsSelection())
			return true;
		
		AXml[] slots = toArray(selections);
		exprEvaluator.putXmls( "", slots);
		try
		{
			return serverAction.isEnabledForSelection(selections, exprEvaluator);
		}
		finally
		{
			exprEvaluator.clear();
		}
	}


	/**
	 * Triggers the async loading of the server actions.
	 * @param appSession the session to load the actions for
	 */
	public void loadServerActions(final ApplicationSession appSession)
	{
		logger.info("loading server actions");
		
		String cmdName = appSession.getApplication().getListServerActionsCommand();
		// With no list command configured nothing is loaded: the session's current list stays and
		// listeners are not notified.
		if (cmdName == null)
		{
			logger.info("command name to load serverActions is not defined - can't load");
			return;
		}
		
		ServerCommandAction action = new ServerCommandAction(appSession, cmdName);
		ActionStateListener stateListener = new AbstractActionStateListener(true, false)
		{
			@Override
			public void stateChanged(Action action, Action.ActionState newState)
			{
				// Every complete state is passed on, failed ones included; serverActionsLoaded
				// decides between success and failure.
				if (newState.isCompleteState())
					serverActionsLoaded((ServerCommandAction)action, appSession);
			}
		};
		ActionManager.execute(action, null, stateListener);
	}
	
	
	/**
	 * Loads the ServerActions synchronously.
	 * @param action an action defining the calling context.
	 */
	public void loadServerActionsSync(Action action) throws UserCancelledException, Exception
	{
		logger.info("loading server actions");
		
		ApplicationSession appSession = ApplicationSession.getSession();
		String cmdName = appSession.getApplication().getListServerActionsCommand();
		if (cmdName == null)
		{
			logger.info("command name to load serverActions is not defined - can't load");
			return;
		}
		
		ServerCommandAction loadAction = new ServerCommandAction(appSession, cmdName);
		// The load runs as a step of the given action, and the result is processed on the caller's
		// thread right after it returns.
		action.executeNextEx(loadAction);
		serverActionsLoaded(loadAction, appSession);
	}
	
	
	/**
	 * Loads the ServerActions synchronously.
	 * @param appSession refers to the session from which to load the actions
	 */
	public void loadServerActionsSync(final ApplicationSession appSession) throws UserCancelledException, Throwable
	{
		logger.info("loading server actions");
		
		String cmdName = appSession.getApplication().getListServerActionsCommand();
		if (cmdName == null)
		{
			logger.info("command name to load serverActions is not defined - can't load");
			return;
		}
		
		ServerCommandAction action = new ServerCommandAction(appSession, cmdName);
		ActionStateListener stateListener = new AbstractActionStateListener(true, false)
		{
			@Override
			public void stateChanged(Action action, Action.ActionState newState)
			{
				if (newState.isCompleteState())
					serverActionsLoaded((ServerCommandAction)action, appSession);
			}
		};
		// Results are handled through the same state listener as the asynchronous variant, not
		// directly after this call.
		action.startExecution(null, stateListener);
	}
	
	
	private void serverActionsLoaded(ServerCommandAction action, ApplicationSession appSession)
	{
		// On failure the error is logged and the session keeps the previously loaded actions.
		if (action.getState() != Action.ActionState.COMPLETED)
		{
			if (action.lastException() != null)
				logger.log(Level.SEVERE, "Can't load server actions", action.lastException());
			else
				logger.log(Level.SEVERE, "Can't load server actions: state="+action.getState());
			
			return;
		}

		logger.info("server actions loaded");
		List<ServerAction> serverActions = new ArrayList<>();
		AXml xml = action.getResultXml();
		if (xml != null)
		{
			// Walks the sibling cmd elements under result; entries for which ServerAction.create
			// returns null are skipped. A null result xml installs an empty list and still
			// notifies listeners.
			for (AXml infoXml = xml.find("result.cmd"); infoXml != null; infoXml = infoXml.findNext("cmd"))
			{
				ServerAction serverAction = ServerAction.create(infoXml);
				if (serverAction != null)
				{
					serverActions.add(serverAction);
					logger.info("installed server action: "+serverAction.getName()+", title="+serverAction.getTitle()+", enabled="+serverAction.isEnabled());
				}
			}
		}
		appSession.setServerActions(serverActions);
		fireServerActionsChanged();
	}
	
	
	@Override
	public void connectionStateChanged(ApplicationSession appSession, boolean online, boolean isReconnect)
	{
		// Repeated notifications with the same state are ignored; since the flag starts false, an
		// initial offline notification does nothing, and the reconnect flag is not used.
		if (isOnline == online)
			return; // already installed/de-installed
		
		isOnline = online;
		if (online)
		{
			if (AppEnvironment.isWeb())
				loadServerActions(appSession);
		}
		else
		{
			// Going offline clears the session's actions but does not notify
			// ServerActionListeners.
			appSession.setServerActions(new ArrayList<>(0));
		}
	}


	@Override
	public void handleServerEvents(ServerEvent[] serverEvents)
	{
		try
		{
			ApplicationSession appSession = AbstractApplication.getInstance().getSession();
			ServerEvent serverEvent;
			String eventTarget, eventMethod, name, type;
			// Collected over the whole batch so several matching events cause a single reload.
			boolean mustUpdate = false;
			for (int i=0; i<serverEvents.length; ++i)
			{
				serverEvent = serverEvents[i];
				eventTarget = serverEvent.getTarget();
				eventMethod = serverEvent.getMethod();
				
				// Parameter 0 is compared against the session's action names and parameter 1 is
				// the event type.
				name = serverEvent.getParam(0);
				type = serverEvent.getParam(1);
				if (eventTarget.equals("CommandManager")
						&&
						(eventMethod.equals("refresh") ||
								eventMethod.equals("removed")
						)
				)
				{
					// A "removed" event counts only for an action the session knows; a "refresh"
					// counts only when its type is "server-action", for both known and new names.
					boolean know = (appSession.getServerAction(name) != null);
					if (eventMethod.equals("removed"))
					{
						if (know)
						{
							logger.info("Server action '"+name+"' was removed");
							mustUpdate = true;
						}
					}
					else if ("server-action".equals(type))
					{
						if (know)
						{
							logger.info("Server action '"+name+"' has changed");
							mustUpdate = true;
						}
						else
						{
							logger.info("New server action '"+name+"'");
							mustUpdate = true;
						}
					}
				}
			}
			// in all cases (new, changed or removed) update the actions
			if (mustUpdate)
				loadServerActions(appSession);
		}
		catch (Throwable e)
		{
			// Errors are logged and swallowed so they do not leave this handler.
			logger.log(Level.SEVERE, "Exception in server actions event handler", e);
		}
	}
}
