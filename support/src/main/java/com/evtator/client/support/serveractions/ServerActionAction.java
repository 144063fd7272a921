package com.evtator.client.support.serveractions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.action.CancelerImpl;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationDefManager;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.Lockable;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.server.rmi.RMICommandHelper;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * The generic ServerAction implementation. It executes the server command of
 * a ServerAction and handles the client calls the server command makes
 * during its execution via a {@link ServerActionHandler}.
 * <p>
 * This is the default action to execute ServerAction's that do not
 * need a special/extended ServerActionAction class.
 */
public class ServerActionAction extends Action
{
	/** The command name for this action. */
	protected final String commandName;
	/** The current selection xml data. */
	protected final Collection<AXml> selections;
	/** The title for this action or null/empty if not configured. */
	protected String title;
	/** Flag: refresh the client GUI after the server actions has finished.*/
	private boolean refreshClient;
	/** Array with objects that have to be locked for this action. */
	private Lockable[] objectsToLock;
	/** Custom values for the command xml used when executing the action. */
	private AXml appendXml;
	/** Flag: if the action hold a copy of the result commandXml */
	private boolean needResultCommandXml;
	/** Flag: if the action does not catch UserCancelledExceptions from DialogHandler. */
	private boolean throwUserCancelledException;
	/** Association array with result object reference data for this action. More see get methods. */ 
	private final Map<String, Object> resultObjectsMap = new HashMap<String, Object>();
	/** The current command xml. Only exists after the server command has called the client. */
	protected volatile AXml cmdXml;
	
	/** Contains the server action handling functions for the client. */
	protected final ServerActionHandler handler;
	
	/**
	 * Constructs an action for executing a ServerAction on the server.
	 * @param appSession the ApplicationSession.
	 * @param actionData the ActionData to create the action. It shall contain
	 * one property with <code>com.evtator.client.support.serveractions.ServerActionAction.prop_subKey</code> 
	 * which defines the key of the ServerAction to execute and the assets from
	 * the client selection that are needed as parameters to start the server
	 * action in {@link ActionData#getAssetRefs}. If the ServerAction needs a
	 * selection the asset data from the assetrefs are collected in
	 * a xml element "assets" and appended to the data sent to the server command.
	 */
	public ServerActionAction(ApplicationSession appSession, ActionData actionData)
	{
		super(appSession, actionData);
		
		int i;
		// The key names a ServerAction registered in the session; an unknown key fails here rather
		// than at execution time.
		String key = actionData.getPropertyString(prop_subKey);
		ServerAction serverAction = appSession.getServerAction(key);
		if (serverAction == null)
			throw new IllegalArgumentException("server action with key \""+key+"\" not found");
		
		AXml selectionXml = null;
		if (serverAction.needsSelection())
		{
			AssetRef[] assetRefs = actionData.getAssetRefs();
			if (assetRefs.length > 0)
			{
				selectionXml = AXml.createElement("assets");
				for (i=0; i<assetRefs.length; ++i)
				{
					// Only unregistered (temporary) asset refs are accepted, so the selection sent
					// is the client's own copy of the asset data.
					Check.isTrue(! assetRefs[i].isRegistered(), "not a tempAssetRef: "+assetRefs[i]);
					Asset asset = assetRefs[i].getAsset();
					// A deep mutable clone keeps later edits of the xml sent to the server from
					// touching the cached asset.
					AXml assetXml = asset.xml().cloneMutableDeep();
					selectionXml.appendChild(assetXml);
				}
			}
		}

		this.commandName = serverAction.getName();
		this.title = serverAction.getTitle();
		// All selected assets go into one "assets" element, so selections holds at most one entry;
		// with no refs or no selection need it is empty, never null.
		if (selectionXml != null)
			selections = Collections.singleton(selectionXml);
		else
			selections = Collections.emptySet();
		this.refreshClient = serverAction.isClientRefresh();
		// A ServerAction built from ActionData never locks anything unless setObjectsToLock is
		// called afterwards.
		this.objectsToLock = null;

		// The handler is created last because it receives this action and may read commandName
		// from it.
		this.handler = AbstractApplication.getInstance().createNewServerActionHandler(commandName, this);
	}

	/**
	 * Constructs an action for executing a ServerAction on the server with
	 * the given selections.
	 * @param appSession the ApplicationSession.
	 * @param serverAction the ServerAction to execute. Its name, title and
	 * client refresh flag are used.
	 * @param selections the selections. Take care that everything
	 * in this selection is needed because the whole selections will be sent
	 * to the server.
	 */
	public ServerActionAction(ApplicationSession appSession, ServerAction serverAction, Collection<AXml> selections)
	{
		// Delegating first sets commandName, selections and the handler; title and refresh flag
		// are then taken from the ServerAction.
		this(appSession, serverAction.getName(), selections);
		this.title = serverAction.getTitle();
		this.refreshClient = serverAction.isClientRefresh();
	}
	
	
	/**
	 * Constructs an action for executing a server command with
	 * the given selections.
	 * @param appSession the ApplicationSession.
	 * @param commandName the name of the server command to execute.
	 * @param selections the selections. Take care that everything
	 * in this selection is needed because the whole selections will be sent
	 * to the server.
	 */
	public ServerActionAction(ApplicationSession appSession, String commandName, Collection<AXml> selections)
	{
		super(appSession);
		
		this.commandName = commandName;
		// A null selection is turned into an empty set so executeInternal can call isEmpty without
		// a null check.
		if (selections != null)
			this.selections = selections;
		else
			this.selections = Collections.emptySet();
		
		this.handler = AbstractApplication.getInstance().createNewServerActionHandler(commandName, this);
	}


	/**
	 * Sets a title that is used as action description. If not null or
	 * empty it is returned by {@link #getDescription}.
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	/**
	 * If set to true the client is refreshed after the server action has 
	 * executed.
	 */
	public void setRefreshClient(boolean refresh)
	{
		refreshClient = refresh;
	}

	/**
	 * Objects that have to be locked during the action. This locking helps
	 * to avoid multiple threads changing the same object.
	 */
	public void setObjectsToLock(Lockable[] objectsToLock)
	{
		this.objectsToLock = objectsToLock;
	}

	/**
	 * Objects that have to be locked during the action. This locking helps
	 * to avoid multiple threads changing the same object.
	 */
	public void setObjectsToLock(Collection<? extends Lockable> objectsToLock)
	{
		if (objectsToLock != null && ! objectsToLock.isEmpty())
		{
			// An empty collection is stored as null, the same value lockObjects and unlockObjects
			// treat as "nothing to lock".
			this.objectsToLock = objectsToLock.toArray(new Lockable[objectsToLock.size()]);
		}
		else
		{
			this.objectsToLock = null;
		}
	}
	
	/**
	 * If set to true the action rethrows a UserCancelledException after
	 * canceling itself so a calling action can handle it. If set to false
	 * (default) this action absorbs any UserCancelledException.
	 */
	public final void setThrowUserCancelledException(boolean throwUserCancelledException)
	{
		this.throwUserCancelledException = throwUserCancelledException;
	}
	
	/**
	 * If set to true the cmdXml is hold in the action after the execution and
	 * available via {@link #getCommandXml}.
	 */
	public void setNeedResultCommandXml(boolean needResultCommandXml)
	{
		this.needResultCommandXml = needResultCommandXml;
	}

	/**
	 * Sets xml data that is appended to the command xml on executing.
	 */
	public final void setAppendXml(AXml appendXml)
	{
		this.appendXml = appendXml;
	}
	
	/**
	 * Returns temporary result data that has been put before during the
	 * execution via {@link #putResultObject}. If nothing is put before
	 * null is returned.
	 */
	public final Object getResultObject(String key)
	{
		return resultObjectsMap.get(key);
	}

	/**
	 * Put temporary result object data under the key.
	 * @param key an unique id retrieving the data later. The caller must take
	 * care to avoid collisions with the keys of previously stored data,
	 * e.g. by using a class name as prefix for this key.
	 * @param o the data to put
	 */
	public final void putResultObject(String key, Object o)
	{
		resultObjectsMap.put(key, o);
	}


	/**
	 * Gets the command xml. This could contain the form xml (form) and the
	 * client settings (settings). It is null if no command xml exists yet.
	 */
	public final AXml getCommandXml()
	{
		return cmdXml;
	}

	/**
	 * Gets the form xml for this server action. This is the
	 * cmd.form element of the command xml. It is the same result as
	 * <code>getCommandXml().find("form")</code>.
	 * If the element cmd.form does not exist null is returned.
	 * @throws IllegalStateException if it is called when no command xml
	 * exists.
	 */
	public final AXml getFormXml()
	{
		if (cmdXml == null)
			throw new IllegalStateException("getFormXml called, but cmdXml not yet known");
		
		return cmdXml.find("form");
	}
	
	/**
	 * Returns the same result xml as {@link #getFormXml}, but throws an
	 * exception if it is not found.
	 * @exception RuntimeException if not found.
	 */
	public final AXml getFormXmlEx()
	{
		AXml result = getFormXml();
		if (result == null)
			throw new RuntimeException("element 'form' not found in command xml");
		
		return result;
	}

	/**
	 * Set the form xml for this server action. The given xml is renamed to
	 * "form" and replaces the cmd.form element of the command xml, which is
	 * created if needed.
	 * @param formXml the new value of the cmd.form element.
	 * @throws IllegalStateException if it is called when no command xml
	 * exists.
	 */
	public final void setFormXml(AXml formXml)
	{
		if (cmdXml == null)
			throw new IllegalStateException("setFormXml called, but cmdXml not yet known");
		
		// The given element itself is renamed, so the caller's xml object changes too.
		formXml.setNodeName("form");
		// create returns the existing form element or adds one, so replace always has a target.
		AXml target = cmdXml.create("form");
		target.replace(formXml);
	}

	/**
	 * Gets the client setting xml for the given settings id, i.e. the
	 * settings.setting element with the given @id.
	 * 
	 * @param settingId the key for the client setting.
	 * @return the settings xml or null if there isn't any.
	 * @throws IllegalStateException if it is called when no command xml
	 * exists.
	 */
	public final AXml getSettingXml(String settingId)
	{
		if (cmdXml == null)
			throw new IllegalStateException("getSettingXml called, but cmdXml not yet known");
		
		return cmdXml.find("settings.setting@id", settingId);
	}

	/**
	 * Returns the same result xml as {@link #getSettingXml}, but throws an
	 * exception if it is not found.
	 * @exception RuntimeException if not found.
	 */
	public final AXml getSettingXmlEx(String settingId)
	{
		AXml result = getSettingXml(settingId);
		if (result == null)
			throw new RuntimeException("setting with id '"+settingId+"' not found in command xml");
		
		return result;
	}

	/**
	 * Sets a client setting xml for the given settings id.
	 * Creates the settings element as needed. If you call it with the same
	 * settings id twice the second settings value replaces the first value.
	 * @param settingId the key for the client setting to modify.
	 * @param settingXml the new settings xml; its @id attribute is set to settingId.
	 * @throws IllegalStateException if it is called when no command xml
	 * exists.
	 */
	public final void setSettingXml(String settingId, AXml settingXml)
	{
		if (cmdXml == null)
			throw new IllegalStateException("setSettingXml called, but cmdXml not yet known");
		
		// The id is set before the lookup so the inserted or replacing element carries the id it
		// is later found by.
		settingXml.setAttr("id", settingId);

		AXml oldSettingXml = getSettingXml(settingId);
		if (oldSettingXml == null)
			cmdXml.create("settings").appendChild(settingXml);
		else
		{
			oldSettingXml.replace(settingXml);
		}
	}


	/**
	 * Gets the client setting xml for the currently selected setting, which
	 * is given by the @setting attribute of the form xml.
	 * @return the settings xml or null if nothing selected.
	 * @throws IllegalStateException if it is called when no command xml
	 * exists.
	 */
	public final AXml getSelectedSettingXml()
	{
		if (cmdXml == null)
			throw new IllegalStateException("getSelectedSettingXml called, but cmdXml not yet known");
		
		AXml formXml = getFormXml();
		if (formXml == null)
			return null;
		
		// A missing @setting attribute yields an empty id, and the lookup then searches for a
		// setting with an empty id.
		String settingId = formXml.getAttr("setting", "");
		return getSettingXml(settingId);
	}

	/**
	 * Returns the same result xml as {@link #getSelectedSettingXml}, but throws an
	 * exception if it is not found.
	 * @exception RuntimeException if not found.
	 */
	public final AXml getSelectedSettingXmlEx()
	{
		AXml result = getSelectedSettingXml();
		if (result == null)
			throw new RuntimeException("no setting selected or selected setting not found in command xml");
		
		return result;
	}


	/**
	 * Executes the ServerActionAction as synchronous rmi command and
	 * disposes the handler afterwards.
	 */
	@Override
	public void execute() throws Throwable
	{
		// The handler is disposed on every exit, including cancellation, failure and the early
		// offline return.
		try
		{
			executeInternal();
		}
		finally
		{
			handler.dispose();
		}
	}
	
	private void executeInternal() throws Throwable
	{
		RMIRequest req;
		AXml systemSlotXml;
		ActionData inputData = getInputData();
		if (inputData == null)
			inputData = new ActionData();

		// A cancel already requested before the request is sent stops here without contacting the
		// server.
		checkCanceled(null, inputData);
		
		// Cleared so a stale command from an earlier run is not kept if this run ends before a new
		// one starts.
		rmiCommand = null;
		
		setIndeterminateProgress(true);
		
		logger.info("execute server action: "+commandName);

		// When offline the action returns without error and does nothing on the server.
		if (! appSession.getRMIConnection().isOnline())
			return;
		
		progressLog("action-serveraction-progress1", getDescription());
		
		// fill slot with the appendXml elements:
		// <append>
		//   children of appendXml
		//   selection xml elements
		// </append>
		AXml appendRootXml = null;
		// The append element is only built when there is something to send: children of appendXml
		// first, then each selection, all cloned so the originals stay unchanged.
		if (appendXml != null || !selections.isEmpty())
		{
			appendRootXml = AXml.createElement("append");
			if (appendXml != null)
				appendRootXml.appendChildren(appendXml.cloneMutableDeep());
			if (!selections.isEmpty())
			{
				for (AXml selectionXml : selections)
					appendRootXml.appendChild(selectionXml.cloneMutableDeep());
			}
		}
		
		// first exec command to get server action command xml
		try
		{
			req = new RMIRequest();
			// A timeout of 0 is passed because the server command may wait on user dialogs for an
			// unbounded time.
			req.setTimeout(0L);
			if (appendRootXml != null)
				req.setAppendData("", appendRootXml);
			// Three result slots are expected: the main slot, a second unnamed slot and "changed",
			// which carries the assets changed by the server.
			req.expectResultSlots(new String[] { "", "", "changed" });
			rmiCommand = appSession.executeSyncRmiCommand(commandName, req, new CancelerImpl(this));
			req = rmiCommand.getRequest();

			checkCanceled();

			int stepCounter = 1;
			// Result state 3 means finished, 2 a call to the client, 4 canceled and 5 failed. Each
			// round trip handles one client call; any other state is an error.
			while (req.getResultState() != 3) // finished
			{
				checkCanceled(req, inputData);

				if (req.getResultState() == 5) // failed
					throw RMIClientCommandException.getFromRMICommand(rmiCommand.getServerCommand());

				if (req.getResultState() != 2) // call to client
					throw new DetailedException(appSession.getLocalizedString("error-unexpected-command-state", new Integer(req.getResultState()), new Integer(2)));

				// call from server-action to client
				AXml clientXML = req.getXmlSlot("");
				AXml currentCmdXml = RMICommandHelper.getTargetEx(clientXML);
				String key = currentCmdXml.get("@method");
				String action = currentCmdXml.get("@key");
				systemSlotXml = appSession.getApplication().getSystemInfoXML("system");
				// The command xml gets the current system info element, replacing an earlier one
				// so it never appears twice.
				cmdXml = req.getXmlSlot("");
				if (cmdXml.find(systemSlotXml.getNodeName()) == null)
					cmdXml.appendChild(systemSlotXml);
				else
					cmdXml.find(systemSlotXml.getNodeName()).replace(systemSlotXml);
				
				logger.info("executeClientAction: method="+key+", key="+action);
				logger.log(Level.FINEST, "executeClientAction", cmdXml);
				// The handler must receive the context before dispatch, since its methods read
				// cmdKey, cmdXml and currentCmdXml from its fields.
				handler.setContextData(action, cmdXml, currentCmdXml);
				AXml newCmdXml = executeClientAction(key);
				checkCanceled();

				req = new RMIRequest();
				req.setTimeout(0L);
				req.expectResultSlots(new String[] { "", "", "changed" });
				// When the client action returns null, the next request carries no slot and the
				// server continues with its own command xml.
				if (newCmdXml != null) // send the modified command xml back to the server
				{
					cmdXml = newCmdXml;
					req.setSlot("", newCmdXml);
				}
				
				// The step count starts at 1 for the first request, so the first client round trip
				// reports step 2.
				progressLog("action-serveraction-progress2", getDescription(), new Integer(++stepCounter));
				
				req = rmiCommand.executeNextSync(req);
			}
		
			// action on client side are finished and the serverAction on server terminates with result slots
			if (needResultCommandXml)
				cmdXml = req.getXmlSlot("");
			
			// assets changed by the server command have to be updated
			// on the client
			Set<AssetCacheKey> changedAssets = AssetTransaction.getChangedAssetKeysFromCommand(req);
			if (! changedAssets.isEmpty())
			{
				// Server events are paused while the asset registry is updated, and resumed in
				// finally even if the update throws.
				getApplication().stopServerEventProcessing();
				try
				{
					AssetTransaction.updateAssetRegistry(this, changedAssets);
				}
				finally
				{
					getApplication().continueServerEventProcessing();
				}
			}
			
			// The content refresh is skipped in the web environment even if requested.
			if (refreshClient && ! AppEnvironment.isWeb())
			{
				ApplicationDefManager appManager = AbstractApplication.getInstance().getApplicationDefManager();
				appManager.fireContentChanged();
			}
		}
		catch (UserCancelledException e)
		{
			logger.info("server action canceled: "+commandName);
			// A cancel marks the action canceled; the exception is only passed on to a calling
			// action when setThrowUserCancelledException(true) was set.
			cancel();
			if (throwUserCancelledException)
				throw e;
			return;
		}
		
		logger.info("server action finished: "+commandName);
	}
	

	/**
	 * Checks if an abort is requested (on the request), the action was
	 * canceled or an abort has been given in the action data.
	 */
	private void checkCanceled(RMIRequest req, ActionData data) throws UserCancelledException
	{
		if (req != null)
		{
			// State 4 is the server reporting the command as canceled.
			if (req.getResultState() == 4) // canceled
				throw new UserCancelledException();
		}
		
		checkCanceled();
		
		if (data != null)
		{
			if (data.isCanceled())
				throw new UserCancelledException();
		}
	}
	
	/**
	 * Returns the title if defined otherwise a localized default description.
	 */
	@Override
	public final String getDescription()
	{
		if (title != null && title.length() > 0)
			return title;
		else
			return appSession.getLocalizedString("action-serveraction-description");
	}


	/**
	 * Locks objects required
	 */
	@Override
	public final void lockObjects()
	{
		LockedObjects lockManager = getLockManager();
		if (lockManager != null && objectsToLock != null)
		{
			lockManager.lockObjects(this, objectsToLock);
			lockManager.notifyObservers();
		}
	}


	/**
	 * Unlocks objects.
	 */
	@Override
	public final void unlockObjects()
	{
		LockedObjects lockManager = getLockManager();
		if (lockManager != null && objectsToLock != null)
		{
			lockManager.unlockObjects(this, objectsToLock);
			lockManager.notifyObservers();
		}
	}
	

	/**
	 * Executes a client action called from the server side. The method is
	 * the value of the @method attribute of the current command in the
	 * command xml.
	 * @param method is the id/key of the interface command, eg. "upload",
	 * "showMessage", ...
	 * @return the modified command xml to send back or null
	 * @throws Exception some command specific exception
	 */
	protected AXml executeClientAction(String method) throws Exception, UserCancelledException
	{
		// dispatch different commands
		if ("showdialog".equals(method))
			return handler.showDialog(title);
		else if ("show-asset-dialog".equals(method))
			return handler.showAssetDialog();
		else if ("download".equals(method))
			return handler.download();
		else if ("upload".equals(method))
			return handler.upload();
		else if ("showMessage".equals(method))
			return handler.showMessage();
		else if ("asset-query".equals(method))
			return handler.assetQuery();
		else if ("asset-query-tab".equals(method))
			return handler.assetQueryTab();
		else if ("exec".equals(method))
			return handler.exec();
		else if ("showURLInBrowser".equals(method))
			return handler.showURLInBrowser();
		else
			throw new DetailedException(appSession.getLocalizedString("unknown-client-command-method", method));
	}
	

	/**
	 * Property key in the action data that holds the key of the server action.
	 */
    public static final String prop_subKey = "subKey";

}
