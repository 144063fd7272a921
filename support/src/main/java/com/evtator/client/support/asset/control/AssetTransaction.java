package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.CancelerImpl;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.filecache.FileCache3;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.client.support.util.TimeLog;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.io.FileBase;
import com.evtator.support.model.DataObject;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handel multi-asset transactions. Use this class if a operation is on more
 * than one asset.
 */
public class AssetTransaction extends Action {

	public static final String SLOT_DATA = "data";
	public static final String SLOT_CHANGED = "changed";

	/**
	 * List of all AssetActions of that AssetTransaction
	 */
	private ArrayList<AssetAction> assetActions = new ArrayList<AssetAction>();

	/**
	 * Asset references to that transaction (alternative to assetActions).
	 */
	private AssetRef[] assetRefExecuteList;

	private static final String CMD_EXECUTE = "asset.execute";

	/**
	 * The currently executed step of the transaction, -1 before the first step.
	 */
	private int currentState = -1;

	private boolean needLock = false;

	/**
	 * true, if server has already committed the changes
	 */
	private volatile boolean isCmdCommittedAtServer = false;

	private boolean retryOnOutDatedAssetData = false;

	/**
	 * Holds the first exception that occured while executing
	 */
	private volatile Throwable exception;

	/**
	 * List that all application that are part of the transaction
	 */
	private List<AssetApplication> assetApplications =
		new ArrayList<AssetApplication>(4);

	/**
	 * List of all callback listener that implement the
	 * {@code TransactionCallback} interface. It is used to
	 * do something when the different steps of the transaction are starting.
	 */
	private ThreadSafeListeners<TransactionCallback> callbackListeners =
		new ThreadSafeListeners<TransactionCallback>("TransactionCallbacks");

	/**
	 * RMI command to communicate to the asset server.
	 */
	private volatile RMIClientCommand myRmiCommand = null;

	/**
	 * is a mark that the transaction is active or finished.
	 */
	private volatile boolean isActive = true;

	private volatile MyTransactionImpl transactionImpl;

	// ///////////////////////////////////////////////////////////////////////////
	// COMPLETION LEVELS OF THE XML COMMANDS

	private static final int CMD_XML_COMPLETION_MINIMAL = 0;
	private static final int CMD_XML_COMPLETION_CHANGED = 1;
	private static final int CMD_XML_COMPLETION_NEW     = 2;

	/**
	 * interface to hook into the different steps of the transaction to execute
	 * additional code.
	 */
	public interface TransactionCallback {

		/**
		 * is called for every step, before the asset actions of that step
		 * will be executed
		 */
		void beforeActions(AssetTransaction ta, int cmdState) throws Exception;

		/**
		 * is called for every step, after the asset actions of that step
		 * have been executed
		 */
		void afterActions(AssetTransaction ta, int cmdState) throws Exception;
	}

	/**
	 * Create an asset transaction for the default ApplicationSession.
	 */
	public AssetTransaction() {
		this(ApplicationSession.getSession());
	}
	/**
	 * Create an asset transaction for the given ApplicationSession.
	 * @param appSession
	 */
	public AssetTransaction(ApplicationSession appSession) {
		super(appSession);
		logger.fine("AssetTransaction created (session="
			+ appSession.getID() + ")");
	}

	/**
	 * Create an asset transaction with Asset references for the given action.
	 * So you can skip creating AssetAction objects by hand.
	 * @param parentAction the parent action to the transaction.
	 * @param assetRefs assets for the action
	 */
	public AssetTransaction(Action parentAction, AssetRef[] assetRefs) {
		super(parentAction.getSession());
		for (AssetRef assetRef : assetRefs) {
			// Only unregistered refs and assets may join a transaction; the registry copies are
			// updated after the commit.
			Check.isFalse(assetRef.isRegistered(),
				"AssetTransaction created with registered assetRef: "
				+ assetRef);
			Check.isFalse(AssetRegistry.isRegistered(assetRef.getAsset()),
					"AssetTransaction created with registered asset: "
					+ assetRef);
		}
		logger.fine("AssetTransaction created (session="
			+ appSession.getID() + ", parentAction="
			+ parentAction.getClass().getName() + ")");

		// The given array is stored as is and later used as the asset list. An empty array still
		// selects the path that runs without AssetActions.
		assetRefExecuteList = assetRefs;
	}

	/**
	 * Create an asset transaction with Asset references for the given action.
	 * So you can skip creating AssetAction objects by hand.
	 * @param parentAction the parent action to the transaction.
	 * @param assetRefs assets for the action
	 */
	public AssetTransaction(Action parentAction, Collection<AssetRef> assetRefs) {
		this(parentAction, assetRefs.toArray(new AssetRef[assetRefs.size()]));
	}

	/**
	 * Returns the list of {@code AssetAction}.
	 *
	 * @return the assetActions
	 */
	public final List<AssetAction> getAssetActions() {
		return assetActions;
	}

	/**
	 * Returns the {@code AssetAction}s with the given action type.
	 *
	 * @return the matching assetActions
	 */
	public final List<AssetAction> getAssetActions(int actionType) {
		ArrayList<AssetAction> result = new ArrayList<AssetAction>(assetActions.size());
		for (AssetAction action : assetActions) {
			if (action.getActionID() == actionType) {
				result.add(action);
			}
		}
		return result;
	}

	/**
	 * hook to do something on the states of the transaction
	 *
	 * @param callback
	 * @deprecated instead use
	 *      {@link #addTransactionCallback(TransactionCallback)}
	 */
	@Deprecated
	public void setTransactionCallback(TransactionCallback callback) {
		addTransactionCallback(callback);
	}

	/**
	 * Register an additional callback that is used to hook into the different
	 * states of the transaction to do other than the normal default actions
	 *
	 * @param callback callback to be registered
	 */
	public void addTransactionCallback(TransactionCallback callback) {
		callbackListeners.addListener(callback);
	}

	/**
	 * Register a additional callback that is used to hook into the different
	 * states of the transaction to do other than the normal default actions.
	 *
	 * This method will call the callback first (in front).
	 *
	 * @param callback callback to be registered
	 */
	public void addTransactionCallbackInFront(TransactionCallback callback) {
		callbackListeners.addListenerInFront(callback);
	}

	public <T extends TransactionCallback> T getTransactionCallback(Class<T> c) {
		for (TransactionCallback callback : callbackListeners) {
			if (c.isAssignableFrom(callback.getClass())) {
				return (T)callback;
			}
		}
		return null;
	}


	public void replaceAssetAction(AssetAction oldAction, AssetAction newAction,
			boolean executeCurrentStep) throws Exception {
		for (int i = 0; i < assetActions.size(); i++) {
			// Actions are matched by identity, not equals. When no action matches, nothing is
			// replaced and nothing runs.
			if (assetActions.get(i) == oldAction) {
				assetActions.set(i, newAction);
				if (executeCurrentStep) {
				    // A replacement action with executeCurrentStep set runs only the current step
				    // and not the steps before it. currentState must be at least 0 here, or
				    // STATE_STRINGS is indexed with -1.
				    TimeLog.begin(this, "execute(" + AssetAction.STATE_STRINGS[currentState].toUpperCase()
				        + ", asset " + newAction.getAssetRef() + ")");
				    try {
				        newAction.executeCommand(currentState);
				    } finally {
				        TimeLog.end();
				    }
				}
				break;
			}
		}
	}

	public synchronized RMIClientCommand getOrCreateRMICommand()
		throws RMIClientCommandException, UserCancelledException {
		// A new server command also resets the committed flag, the active flag and the recorded
		// error, so a transaction can start again after reset.
		if (myRmiCommand == null) {
			myRmiCommand = appSession.createRmiCommand(CMD_EXECUTE);
			isCmdCommittedAtServer = false;
			isActive = true;
			exception = null;
	        checkCanceled();
		}
		return myRmiCommand;
	}

	/**
	 * Add an AssetAction to the this AssetTransaction
	 *
	 * @param assetAction the AssetAction to add
	 */
	public void add(AssetAction assetAction) {
		Check.notNull(assetAction,
				"AssetTransaction.add called with null assetAction");
		Check.isFalse(assetAction.getAssetRef().isRegistered(),
				"AssetTransaction.add called with registered assetRef: "
				+ assetAction.getAssetRef());
		Check.isFalse(AssetRegistry.isRegistered(assetAction.getAssetRef().getAsset()),
				"AssetTransaction.add called with registered asset: "
				+ assetAction.getAssetRef());

		assetActions.add(assetAction);
		assetAction.setAssetTransaction(this);

		Asset asset = assetAction.getAssetRef().getAsset();
		AssetApplication assetApplication = assetAction.getAssetApplication();
		// Each application is kept once, so it is locked and unlocked only once per transaction.
		if (!assetApplications.contains(assetApplication)) {
			assetApplications.add(assetApplication);
		}
		// needLock stays true once any application of an added action needs a lock.
		if (!needLock) {
			if (assetApplication.needLock()) {
				needLock = true;
			}
		}
		logger.fine("add AssetAction: id=" + assetAction.getActionID()
				+ ", asset=" + assetAction.getAssetRef()
				+ ", refID=" + asset.getRefId(-1)
				+ ", application=" + assetApplication.getID());
	}


	/**
	 * Add an AssetAction with the given action id to the this AssetTransaction
	 *
	 * @param assetRef the asset
	 * @param actionId the id of the AssetAction to create
	 */
	public AssetAction add(AssetRef assetRef, int actionId) {
		Check.isFalse(assetRef.isRegistered(),
				"attempt to create AssetAction with registered assetRef {0}",
				assetRef);
		Check.isFalse(AssetRegistry.isRegistered(assetRef.getAsset()),
			"attempt to create AssetAction with registered asset {0}",
			assetRef);

		AssetAction action =
			AssetApplicationManager.getInstance()
					.getAssetApplication(assetRef.getAsset()
						.getActualApplication())
						.createAssetAction(appSession, assetRef, actionId);
		add(action);
		return action;
	}




	/**
	 * An existing action matches only when the action id is equal and it holds the same AssetRef
	 * instance.
	 */
	public AssetAction findOrCreate(AssetRef assetRef, int actionId) {
		for (AssetAction action : assetActions) {
			if (action.getActionID() == actionId && action.getAssetRef() == assetRef) {
				return action;
			}
		}
		Check.isFalse(assetRef.isRegistered(),
			"attempt to create AssetAction with registered assetRef {0}",
			assetRef);
		Check.isFalse(AssetRegistry.isRegistered(assetRef.getAsset()),
			"attempt to create AssetAction with registered asset {0}",
			assetRef);

		AssetAction action =
			AssetApplicationManager.getInstance()
				.getAssetApplication(
					assetRef.getAsset().getActualApplication())
						.createAssetAction(appSession, assetRef, actionId);
		add(action);
		return action;
	}

	/**
	 * Get the action from the assetTransaction for the given AssetRef. If not
	 * found retruns null.
	 *
	 * @param assetRef the assetRef to match for the Action
	 * @return the matching action or null
	 */
	public AssetAction getActionByAsset(AssetRef assetRef) {
		for (AssetAction action : assetActions) {
			// A null assetRef never matches, so the result is null.
			if (assetRef != null && assetRef.equals(action.getAssetRef())) {
				return action;
			}
		}
		return null;
	}

	/**
	 * Get the assetRef from the assetTransaction for the given
	 * FileBase. If not found returns null.
	 *
	 * @param file the file to match for the asset
	 * @return the matching assetRef or null
	 */
	public AssetRef getAssetRefByFile(FileBase file) {
		for (int i = 0; i < assetActions.size(); i++) {
			AssetRef assetRef = assetActions.get(i).getAssetRef();
			// Only the local file of the "master" storage item is compared.
			StorageItem storage = assetRef.getAsset().struct().getStorageItem("master");
			if (storage != null) {
				FileBase localStorageFile = storage.getLocalFile();
				if (localStorageFile != null && localStorageFile.equals(file)) {
					return assetRef;
				}
			}
		}
		return null;
	}

	/**
	 * Executing the different states in the list of AssetActions
	 *
	 * @param cmdState the currently executed step
	 */
	private void executeAssetActionCmds(int cmdState) throws Exception {
		String stateStr = AssetAction.STATE_STRINGS[cmdState].toUpperCase();
		progressLog("assettransaction-progress-" + stateStr.toLowerCase() + "-step");
		logger.fine("[" + getID() + "] -- " + stateStr);

		currentState = cmdState;

		callCallbacks(cmdState, true, stateStr);

		TimeLog.begin(this, "execute(" + stateStr + ")");
		try {
		    for (int i = 0; i < assetActions.size(); i++) {
                AssetAction action = assetActions.get(i);
                TimeLog.begin(this, "execute(" +  stateStr + ", asset " + action.getAssetRef() + ")");
                try {
                    action.executeCommand(cmdState);
                } catch (Throwable e) {
                    // errors in the steps after 5 are only recorded, the remaining actions still run
                    if (cmdState > 5) {
                        if (exception == null) {
                            // An interrupt is turned into UserCancelledException, so a
                            // cancellation is reported as such and is not logged as SEVERE.
                            if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                                e = new UserCancelledException();
                            }
                            exception = e;
                            if (!(exception instanceof UserCancelledException)) {
                                logger.log(Level.SEVERE, "error in step " + stateStr + " on asset "+ action.getAssetRef(),
                                                                e);
                            }
                        }
                    } else {
                        throwThrowable(e);
                    }
                } finally {
                    TimeLog.end();
                }
            }
		} finally {
		    TimeLog.end();
		}

		// Cancellation is checked only up to step 5; later steps must finish even if the user
		// cancels.
		if (cmdState <= 5) {
			checkCanceled();
		}

		callCallbacks(cmdState, false, stateStr);

		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, stateStr + " done", toXml(true));
		}
	}

	private void callCallbacks(int cmdState, boolean before, String stateStr) throws Exception {
		if (callbackListeners.size() == 0) {
			return;
		}

		if (before) {
			logger.info("call callback.beforeActions: " + stateStr);
		} else {
			logger.info("call callback.afterActions: " + stateStr);
		}

		for (TransactionCallback callback : callbackListeners) {
			try {
				if (before) {
					callback.beforeActions(this, cmdState);
				} else {
					callback.afterActions(this, cmdState);
				}

			} catch (Throwable e) {
				// Callback errors are thrown in steps 0 to 4 and in the before-callbacks of step
				// 5. The after-callbacks of step 5 and every callback from step 6 on only record
				// the first error, like the action errors.
				if (cmdState <= 5 && (cmdState != 5 || before)) {
					throwThrowable(e);
				} else if (exception == null) {
					if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
						e = new UserCancelledException();
					}
					exception = e;
					if (!(exception instanceof UserCancelledException)) {
						logger.log(Level.SEVERE, "error in callback(" + stateStr + ")", e);
					}
				}
			}

			// Cancellation is checked after each callback, up to step 5.
			if (cmdState <= 5) {
				checkCanceled();
			}
		}
	}

	/**
	 * Checked exceptions and errors are rethrown with their own type; only a Throwable of no other
	 * kind is wrapped in a RuntimeException.
	 */
	public static void throwThrowable(Throwable e) throws Exception {
		if (e instanceof Error) {
			throw (Error)e;
		} else if (e instanceof RuntimeException) {
			throw (RuntimeException)e;
		} else if (e instanceof Exception) {
			throw (Exception)e;
		} else {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Update existing AssetAction's with there new contents from the result xml
	 * document
	 *
	 * @param assetRefs the affected assets
	 * @param xml the result xml from the asset server
	 * @throws DetailedException
	 */
	private void updateAssets(AssetRef assetRefs[], AXml xml) throws DetailedException {

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("[" + getID() + "] -- updateAssets: "
				+ Arrays.toString(assetRefs));
		}

		List<AssetRef> foundAssets = new ArrayList<AssetRef>();

		// Update the existing assets
		for (AXml assetXml : xml.findAll("assets.asset")) {
			int refID = DXml.getRefId(assetXml, -1);
			if (refID == -1) {
				// Each returned asset must carry a refID, because that is the only way to match it
				// to a client AssetRef.
				throw new IllegalStateException(
					"Internal error at AssetTransaction.updateAssets "
					+ "asset without refID found");
			}
			AssetRef assetRef = findAssetByRefID(refID, assetRefs);
			if (assetRef != null) {
				if (!AssetUtil.containsSameAssetRef(foundAssets, assetRef)) {
					foundAssets.add(assetRef);
				}
				// The asset node is detached from the result document before it is merged into the
				// AssetRef.
				assetXml.remove();
				assetRef.updateFromXml(assetXml);
				Asset asset = assetRef.getAsset();
				asset.setTransactionalRecursive(true);
				asset.setDirty(false);
				// Local attributes are added only for assets checked out by the current user of
				// this session.
				if (asset.isCheckedout()
					&& asset.getCheckedOutBy() == appSession.getUserID()) {
					addLocalAttributes(assetRef, asset);
				}
			}
		}

		// handle the deleted assets
		for (AssetRef assetRef : assetRefs) {
			// An asset that sent a command and had changes, but is missing from the result, is set
			// to UNDEFINED; executeAdditionalCmdStep then skips it unless it is new or has id -1.
			String assetMgrCmd = assetRef.getAsset().getAssetManagerCmd();
			if (assetMgrCmd != null && !assetMgrCmd.equals("none")
				&& !foundAssets.contains(assetRef)
				&& assetRef.getAsset().isNewDeletedOrModifiedRecursive()) {
					assetRef.getAsset().setState(AssetBase.AssetState.UNDEFINED);
			}
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "assets updated", toXml(assetRefs));
		}
	}

	private void addLocalAttributes(AssetRef assetRef, Asset asset)
		throws DetailedException {
		try {
			AssetApplicationManager.getInstance()
				.getAssetApplication(asset.getActualApplication())
					.addLocalAssetAttributes(appSession, assetRef);
		} catch (DetailedException e) {
			throw e;
		} catch (Exception e) {
			throw new DetailedException(e);
		}
	}

	public static long[] createAssetIDs(Action action, int count)
		throws RMIClientCommandException {

		AXml paramXml = AXml.createElement("params");
		paramXml.put("param@count", count);
		RMIRequest request = new RMIRequest();
		request.setAppendData("", paramXml);
		request.expectResultSlots(SLOT_DATA);

		request = action.getSession().executeSyncRmiCommand(
			"asset.get-asset-ids", request, new CancelerImpl(action)).getRequest();
		AXml dataXml = request.getXmlSlot("data");
		// The result array has the requested length; ids fill it in the order of the returned
		// asset nodes.
		long[] result = new long[count];
		int i = 0;
		for (AXml assetNd : dataXml.findAll("assets.asset")) {
			result[i++] = assetNd.getAttrLong("id");
		}
		return result;
	}

	public static void createAssetIDs(Action action,
			Collection<AssetRef> newAssetRefs) throws RMIClientCommandException {

		int count = 0;

		for (AssetRef assetRef : newAssetRefs) {
			Check.isTrue(assetRef.getAsset().isNew(), "Asset not in state 'new': {0}", assetRef);
			// Only new assets without an id (below 0) get one. Every asset in the collection must
			// be new, or the check fails.
			if (assetRef.getId() < 0) {
				count++;
			}
		}
		if (count == 0) {
			return;
		}

		long[] ids = createAssetIDs(action, count);

		int i = 0;
		for (AssetRef newAsset : newAssetRefs) {
			if (newAsset.getId() < 0) {
				newAsset.getAsset().setId(ids[i++]);
			}
		}
	}

	/**
	 * Find an AssetRef with the given refID in the array of AssetRefs.
	 *
	 * @param refID the refID to find
	 * @param assetRefs AssetRefs to search
	 * @return the found AssetRef or null
	 */
	private AssetRef findAssetByRefID(int refID, AssetRef[] assetRefs) {

		for (AssetRef assetRef: assetRefs) {
			if (assetRef.getAsset().getRefId(-1) == refID) {
				return assetRef;
			}
		}
		return null;
	}

	/**
	 * Reference class to map the transaction abstraction of {@code Transaction}
	 * to {@link AssetTransaction}.
	 */
	private static final class MyTransactionImpl implements Transaction.TransactionImpl {

		final AssetTransaction action;

		final Transaction.TransactionImpl previousTa;

		MyTransactionImpl(AssetTransaction action, Transaction.TransactionImpl previousTa) {
			this.action = action;
			this.previousTa = previousTa;
		}

		@Override
		public RMIClientCommand getRmiCommand() {
			return action.getCurrentRmiCommand();
		}

		@Override
		public RMIClientCommand getOrCreateRmiCommand()
			throws Exception {
			return action.getOrCreateRMICommand();
		}

		@Override
		public boolean isActive() {
			return action.isActive;
		}

		@Override
		public String toString() {
			return action.toString();
		}
	}

	public void registerTransaction(ActionContext actionContext) {
		Transaction ta = actionContext.getTransaction();
		// The wrapper is created once and keeps the transaction that was active before, so
		// unregister can put it back.
		if (transactionImpl == null) {
			Transaction.TransactionImpl previousTa = ta.getImpl();
			transactionImpl = new MyTransactionImpl(this, previousTa);
		}
		ta.setImpl(transactionImpl);
	}

	public void unregisterTransaction(ActionContext actionContext) {
		Transaction ta = actionContext.getTransaction();
		// The previous transaction is restored only if this transaction is still the active one,
		// so nesting unwinds without undoing another transaction.
		if (ta.getImpl() instanceof MyTransactionImpl) {
			MyTransactionImpl impl = (MyTransactionImpl)ta.getImpl();
			if (impl.action == this) {
				ta.setImpl(impl.previousTa);
			}
		}
		transactionImpl = null;
	}

	@Override
	public void execute() throws Throwable {
		registerTransaction(getActionContext());
		try {
			logger.fine("[" + getID() + "] transaction started");

			setIndeterminateProgress(true);
			// A transaction uses either AssetActions or a list of refs, never both.
			Check.isFalse(assetActions.size() > 0
					&& assetRefExecuteList != null,
					"AssetTransaction created with both assetActions and assetRefs");
			for (AssetRef assetRef : getAssetRefArray()) {
				if (!assetRef.getAsset().isTransactional()) {
				    throw new IllegalStateException(
						"AssetTransaction created for non-transactional asset: "
						+ assetRef.getDisplayName());
				}
			}

			if (assetRefExecuteList != null) {
				executeAssetTransaction();
			} else {
				executeAssetActionTransaction();
			}

			logger.fine("[" + getID() + "] transaction finished");

		} finally {
			// The server command should be gone when execution ends; if not, it is released with a
			// warning and disposed.
			if (myRmiCommand != null) {
				logger.warning("AssetTransaction: rmiCommand still exists");
				myRmiCommand.releaseWarn();
				myRmiCommand.dispose();
				myRmiCommand = null;
			}
			isActive = false;
			unregisterTransaction(getActionContext());
		}
	}

	public void commit() throws Exception {

		getApplication().stopServerEventProcessing();
		Collection<AssetCacheKey> changedAssets = null;
		try {
			changedAssets = commitAssetTransaction();
		} catch (Throwable e) {

			// On a failed commit the open server command is cancelled and dropped before the error
			// is thrown, so no command is left open.
			if (myRmiCommand != null) {
				myRmiCommand.cancel();
				myRmiCommand.release();
				myRmiCommand.dispose();
				myRmiCommand = null;
			}
			throwThrowable(e);
			return;

		} finally {
			isActive = false;
			updateAssetRegistry(getCurrentThreadActionEx(), changedAssets, getAssetRefList());
			getApplication().continueServerEventProcessing();
		}
	}

	public void rollback() {
		reset();

		isActive = false;
	}

	public void reset() {
		// send cancel to the server
		if (myRmiCommand != null) {
			myRmiCommand.cancel();
			myRmiCommand.release();
			myRmiCommand.dispose();
			myRmiCommand = null;
		}
		isActive = true;
	}

	private void executeAssetTransaction() throws Throwable {

		executeServerStep(this, assetRefExecuteList);

		getApplication().stopServerEventProcessing();

		Collection<AssetCacheKey> changedAssets = null;
		try {
			changedAssets = commitAssetTransaction();

		} catch (Throwable e) {
			if (myRmiCommand != null) {
				myRmiCommand.cancel();
				myRmiCommand.release();
				myRmiCommand.dispose();
				myRmiCommand = null;
			}
			throw e;

		} finally {
			isActive = false;
			updateAssetRegistry(this, changedAssets, getAssetRefList());
			getApplication().continueServerEventProcessing();
		}
	}


	private void executeAssetActionTransaction() throws Throwable {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "execute asset transaction", toXml(true));
		}
		try {
			lockAssetApplications();

			createAssetIDsBeforeStep(0);
			checkCanceled();

			// A transaction whose actions all have action id 4 runs all steps on the client and
			// never starts a server command. An empty action list also counts as local.
			if (isLocalTransaction()) {
				executeLocalTransaction();

			} else {
				executeRemoteTransaction();
			}

			// Errors from steps after 5 are only recorded while the steps run; they are thrown
			// here so that the caller still sees the first failure.
			if (exception != null) {
				throw exception;
			}

		} catch (Throwable e) {
			if (e instanceof UserCancelledException) {
				logger.fine("[" + getID() + "] transaction cancelled");
			} else {
				logger.fine("[" + getID() + "] transaction finished with error");
			}

			abort();
			throw e;
		} finally {

			// The finally block always clears refIDs and unlocks the applications, whether the
			// transaction committed, failed or was cancelled. Server events are then fetched at
			// once.
			removeRefIDs();

			unlockAssetApplications();
			AbstractApplication.fetchServerEventsNow();
		}
	}

	private void abort() {

		if (myRmiCommand != null) {
			// The server command is cancelled before the client rollback runs, so the server does
			// not go on while the client undoes its state.
			myRmiCommand.cancel();
		}

		// The rollback step 7 runs only while the server has not committed. After a commit,
		// nothing is rolled back on the client, and only the RMI command is released.
		if (!isCmdCommittedAtServer) {
			try {
				// rollback step
				executeAssetActionCmds(7);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Error during rollback", e);
			}
		}

		if (myRmiCommand != null) {
			myRmiCommand.release();
			myRmiCommand.dispose();
			myRmiCommand = null;
		}

		isActive = false;
	}

	/**
	 * Executes a local transaction. That means, there will be no new command
	 * sent to the server.
	 *
	 * @throws Exception
	 */
	private void executeLocalTransaction() throws Exception {

		executeAssetActionCmds(0);

		executeAssetActionCmds(1);
		executeAssetActionCmds(2);
		executeAssetActionCmds(3);
		executeAssetActionCmds(4);
		executeAssetActionCmds(5);

		executeAssetActionCmds(6);

		executeAssetActionCmds(8);
	}

	/**
	 * Executes a remote transaction. This starts a new command on the server
	 * and executes AssetAction commands against.
	 *
	 * @throws Exception
	 */
	private void executeRemoteTransaction() throws Exception {

		executeAssetActionCmds(0);

		// Ids are fetched before each step, for actions whose needsAssetId reports that the next
		// step needs one, so no new asset reaches a step without an id.
		createAssetIDsBeforeStep(1);
		executeAssetActionCmds(1);
		createAssetIDsBeforeStep(2);
		executeAssetActionCmds(2);
		createAssetIDsBeforeStep(3);
		executeAssetActionCmds(3);
		createAssetIDsBeforeStep(4);

		AssetRef[] assetRefs = getAssetRefArray();

		// execute a write command on the server
		executeServerStep(this, assetRefs);

		// repeat step 4 as long as it produces further server commands, at most 5 times
		for (int loopCnt = 0; loopCnt < 5; loopCnt++) {
			executeAssetActionCmds(4);
			createAssetIDsBeforeStep(4);

			if (!executeAdditionalCmdStep()) {
				break;
			}
		}

		createAssetIDsBeforeStep(5);
		executeAssetActionCmds(5);

		// Commands that step 5 produced are sent once more before the commit, without a loop.
		executeAdditionalCmdStep();

		// Server events are held back during the commit and the registry update and are resumed in
		// finally, so events do not interleave with the merge of changed assets.
		getApplication().stopServerEventProcessing();

		Collection<AssetCacheKey> changedAssets = null;
		try {
		    changedAssets = commitAssetTransaction();

		    executeAssetActionCmds(6);

		} finally {
		    // The registry is updated even if the commit or step 6 fails. changedAssets stays null
		    // on failure, and updateAssetRegistry then returns at once.
		    updateAssetRegistry(this, changedAssets, getAssetRefList());
		    getApplication().continueServerEventProcessing();
		}

		executeAssetActionCmds(8);
	}

	/**
	 * Commits the server command and returns the keys of the changed assets.
	 *
	 * @throws RMIClientCommandException
	 */
	private Collection<AssetCacheKey> commitAssetTransaction() throws RMIClientCommandException {
        TimeLog.begin(this, "commit");
		Collection<AssetCacheKey> changedAssets = null;
		if (myRmiCommand != null) {
        	try {
    			logger.fine("[" + getID() + "] -- commit");

        		progressLog("assettransaction-progress-server-step");

        		AXml dataXml = AXml.createElement("data");
        		dataXml.setAttr("done", true);

        		RMIRequest request = new RMIRequest();
        		request.setSlot("data", dataXml);
        		request.expectResultSlots(SLOT_CHANGED);
        		request = myRmiCommand.executeNextSync(request);

        		// Result state 3 marks a finished commit; any other state fails the check before
        		// the transaction counts as committed.
        		Check.isTrue(request.getResultState() == 3,
        			"unexpected command state: {0}",
        			request.getResultState());

        		// isCmdCommittedAtServer is set right after the server confirms state 3. From then
        		// on, abort skips the rollback and cancel does nothing.
        		isCmdCommittedAtServer = true;
        		isActive = false;

        		changedAssets = getChangedAssetKeysFromCommand(request);

        		myRmiCommand.dispose();
        		myRmiCommand = null;
        	} finally {
                TimeLog.end();
        	}
		}
		return changedAssets;
	}


	public AssetRef[] getAssetRefArray() {
		if (assetRefExecuteList != null) {
			return assetRefExecuteList;
		}

		AssetRef[] result = new AssetRef[assetActions.size()];
		for (int i = 0; i < assetActions.size(); i++) {
			result[i] = assetActions.get(i).getAssetRef();
		}
		return result;
	}


	public List<AssetRef> getAssetRefList() {
		if (assetRefExecuteList != null) {
			return Arrays.asList(assetRefExecuteList);
		}

		List<AssetRef> result = new ArrayList<AssetRef>(assetActions.size());
		for (int i = 0; i < assetActions.size(); i++) {
			result.add(assetActions.get(i).getAssetRef());
		}
		return result;
	}

	public static Set<AssetCacheKey> getChangedAssetKeysFromCommand(RMIRequest request) {

		AXml changedSlot = request.getXmlSlot(SLOT_CHANGED);
		if (changedSlot == null) {
			return Collections.emptySet();
		}
		Set<AssetCacheKey> changedAssets = new HashSet<AssetCacheKey>();
		for (AXml assetNd : changedSlot.findAll("assets.asset")) {
			changedAssets.add(AssetCacheKey.createFromXml(assetNd));
		}
		return changedAssets;
	}

	public static void updateAssetRegistry(Action action,
			Collection<AssetCacheKey> changedAssets) {
		Collection<AssetRef> noTempAssetRefs = Collections.emptySet();
		updateAssetRegistry(action, changedAssets, noTempAssetRefs);
	}

	public static void updateAssetRegistry(Action action,
			Collection<AssetCacheKey> changedAssets,
			Collection<AssetRef> tempAssetRefs) {

		if (changedAssets == null || changedAssets.isEmpty()) {
			return;
		}

		// The registry is looked up for the database of the default session, not the session of
		// the given action.
		AssetRegistry registry = AssetRegistry.getInstance(
				ApplicationSession.getSession().getDatabaseName());
		if (registry == null) {
			return;
		}

		try {
			List<AssetCacheKey> readAssetKeys = new ArrayList<AssetCacheKey>();
			List<AssetRef> updateAssetRefs = new ArrayList<AssetRef>();

			for (AssetCacheKey changedAsset: changedAssets) {

				AssetRef registeredAssetRef = registry.getRegAsset(changedAsset);
				AssetRef tempAssetRef = AssetUtil.findByCacheKey(tempAssetRefs, changedAsset);

				// don't regard currently created assets
				if (registeredAssetRef != null
					&& changedAsset.version > 0
					&& registeredAssetRef.getCurrversion() <= 0) {
					registeredAssetRef = null;
				}

				// A temporary asset counts as up to date when its ccn is at least the ccn the
				// server reported. For example, a temporary ccn of 7 against a changed ccn of 7
				// needs no reload.
				boolean tempAssetUpToDate = tempAssetRef != null
					&& tempAssetRef.getCcn() >= changedAsset.ccn;
				if (tempAssetRef != null && tempAssetUpToDate) {
					tempAssetRef.getAsset().setDirty(false);
				}

				if (tempAssetRef != null && registeredAssetRef != null && tempAssetUpToDate) {
					// maybe perform a copy
					if (registeredAssetRef.getCcn() < tempAssetRef.getCcn()) {
						AssetRef clonedTempAssetRef = tempAssetRef.createTempAssetRef();
						updateAssetRefs.add(clonedTempAssetRef);
					}
                    continue;
				}

				// An asset is reloaded when the temporary copy is out of date, or when there is no
				// temporary copy and the registered one is older than the change. Assets known to
				// neither are ignored.
				boolean mustRead =
				    (tempAssetRef != null && !tempAssetUpToDate)
				    || (tempAssetRef == null && registeredAssetRef != null && registeredAssetRef.getCcn() < changedAsset.ccn);

				if (mustRead) {
					readAssetKeys.add(changedAsset);
				}
			}

			if (!readAssetKeys.isEmpty()){
				AssetRef[] readAssetRefs = LoadAssetsAction.forceLoadAssets(action, readAssetKeys);
				// forceLoadAssets results are matched to readAssetKeys by index, and null entries
				// are skipped.
				for (int i = 0; i < readAssetRefs.length; i++) {
					if (readAssetRefs[i] != null) {
						AssetRef tempAssetRef = AssetUtil.findByCacheKey(tempAssetRefs, readAssetKeys.get(i));
						if (tempAssetRef != null) {
							tempAssetRef.updateFromXml(readAssetRefs[i].getAsset().xml().cloneMutableDeep());
							tempAssetRef.getAsset().setDirty(false);
						}
						updateAssetRefs.add(readAssetRefs[i]);
					}
				}
			}

			if (!updateAssetRefs.isEmpty()) {
				Collection<AssetRef> updated = AssetRegistry
					.updateAssetRegistryFromAssetRefs(updateAssetRefs);

				if (! updated.isEmpty()) {
					DefaultAssetManager assetManager = AbstractApplication
						.getInstance().getAssetManager();
					if (assetManager != null) {
						assetManager.fireAssetChangedEvent(updated);
					}
				}
			}
		} catch (Throwable e) {
			Logger.getLogger(AssetTransaction.class.getName())
				.log(Level.WARNING, "Can't update assetRegistry", e);
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// helper methods
	private void lockAssetApplications() throws UserCancelledException {
		if (!needLock) {
			return;
		}
		Iterator<AssetApplication> iter = assetApplications.iterator();
		while (iter.hasNext()) {
			AssetApplication assetApplication = iter.next();
			assetApplication.lockApplication(this);
		}
	}

	private void unlockAssetApplications() {
		if (!needLock) {
			return;
		}
		Iterator<AssetApplication> iter = assetApplications.iterator();
		while (iter.hasNext()) {
			AssetApplication assetApplication = iter.next();
			assetApplication.unlockApplication(this);
		}
	}

	private boolean isLocalTransaction() {
		// local only if every action has the action id 4
		for (AssetAction assetAction : assetActions) {
			int actionID = assetAction.getActionID();
			if (actionID != 4) {
				return false;
			}
		}
		return true;
	}

	private void removeRefIDs() {
		for (AssetAction assetAction : assetActions) {
			Asset asset = assetAction.getAssetRef().getAsset();
			asset.setRefId(null);
			removeRefIDsRecursive(asset.xml());
		}
	}

	private static void removeRefIDsRecursive(AXml xml) {
		DXml.setRefId(xml, null);
		for (AXml element = xml.getFirstChildElement();
				element != null; element = element.getNextSiblingElement()) {
			DXml.setRefId(element, null);
		}
	}


	/**
	 * Create unique assetIDs for every item that needs them before executing
	 * the next command step.
	 *
	 * @param nextCmdStep
	 * @throws RMIClientCommandException
	 * @throws UserCancelledException
	 */
	private void createAssetIDsBeforeStep(int nextCmdStep)
		throws RMIClientCommandException, UserCancelledException {

		List<AssetRef> newAssetRefs = new ArrayList<AssetRef>();

		// fetch new assetIDs for the new assets
		Iterator<AssetAction> iter = assetActions.iterator();
		while (iter.hasNext()) {
			AssetAction assetAction = iter.next();
			if (assetAction.needsAssetId(nextCmdStep)) {
				AssetRef newAssetRef = assetAction.getAssetRef();
				if (newAssetRef.getAsset().getId() < 0) {
					newAssetRefs.add(newAssetRef);
				}
			}
		}
		if (newAssetRefs.size() > 0) {
			// All missing ids for one step come from a single server call.
			long[] assetIDs = createAssetIDs(this, newAssetRefs.size());
			for (int i = 0; i < newAssetRefs.size(); i++) {
				AssetRef assetRef = newAssetRefs.get(i);
				// The fetched id becomes the primary key of the asset; the two further arguments
				// are fixed at 1 and 0 here.
				AssetUtil.setPrimaryKey(assetRef.getAsset(), assetIDs[i], 1, 0);
			}
		}
		checkCanceled();
	}

	private boolean executeAdditionalCmdStep() throws Exception {

		List<AssetRef> assetRefs  = new ArrayList<AssetRef>();

		// collect the assets that have an asset manager command
		for (AssetAction assetAction : assetActions) {
			AssetRef assetRef = assetAction.getAssetRef();
			// Assets are considered when they are new, have id -1, or have a state other than
			// UNDEFINED; updateAssets sets UNDEFINED for assets the server no longer returned.
			if ((assetRef.getAsset().isNew() || assetRef.getId() == -1)
				|| assetRef.getAsset().getState() != AssetBase.AssetState.UNDEFINED) {

				String assetMgrCmd = assetRef.getAsset().getAssetManagerCmd();
				// A changed asset without a command gets "update" here, so modified assets are
				// sent even if no action set a command.
				if (assetMgrCmd == null && assetRef.getAsset().isNewDeletedOrModifiedRecursive()) {
					assetMgrCmd = "update";
					assetRef.getAsset().setAssetManagerCmd(assetMgrCmd);
				}
				if (assetMgrCmd != null && !assetMgrCmd.equals("none")) {
					assetRefs.add(assetRef);
				}
			}
		}

		if (!assetRefs.isEmpty()) {
			AssetRef[] arr = assetRefs.toArray(new AssetRef[assetRefs.size()]);
			return executeServerStep(this, arr);
		}

		return false;
	}

	private AXml createDataXml(AssetRef[] assetRefs) {

		boolean existCommands = false;

		AXml dataXml = AXml.createElement("data");
		DXml.addNamespaceDecl(dataXml);
		AXml assetsXml = dataXml.create("assets");

		for (AssetRef assetRef : assetRefs) {

			String assetMgrCmd = assetRef.getAsset().getAssetManagerCmd();
			if (assetMgrCmd != null && !assetMgrCmd.equals("none")) {

				// An "update" of an unmodified asset is skipped. If no asset is left,
				// createDataXml returns null and no server request is made.
				if (assetMgrCmd.equals("update")
					&& !assetRef.getAsset().isNewDeletedOrModifiedRecursive()) {
					// don't run update commands for unmodified assets
					logger.info("skipping update of unmodified asset: " + assetRef);
					continue;
				}

				AXml assetXml = createCmdXml(assetRef.getAsset());
				assetsXml.appendChild(assetXml);
				existCommands = true;
			}
		}

		// Null tells tryOneServerStepInternal that there is nothing to send, so the step returns
		// false without a server round trip.
		if (!existCommands) {
			return null;
		}

		return dataXml;

	}

	/**
	 * Executes a command step on the server for the given asset.
	 *
	 * @param assetRef the asset
	 */
	public void executeServerStep(AssetRef assetRef) throws UserCancelledException, DetailedException {
		executeServerStep(getCurrentThreadActionEx(), new AssetRef[] { assetRef });
	}

	/**
	 * Executes a command step on the server for the given assets.
	 *
	 * @param assetRefs the assets
	 */
	public void executeServerStep(Collection<AssetRef> assetRefs)
			throws UserCancelledException, DetailedException {
		executeServerStep(getCurrentThreadActionEx(),
				assetRefs.toArray(new AssetRef[assetRefs.size()]));
	}

	/**
	 * Executes a command step on the server and merges the result set with
	 * the client xml data.
	 *
	 * @param action the current action executing this server step.
	 * @param assetRefs the assets for the action.
	 * @return true, if something has been executed on the server.
	 */
	private boolean executeServerStep(Action action, AssetRef[] assetRefs)
		throws UserCancelledException, DetailedException {

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("executeServerStep " + Arrays.asList(assetRefs));
		}

		boolean[] isRefIdSet = new boolean[assetRefs.length];
		for (int i = 0; i < assetRefs.length; i++) {
			AssetRef assetRef = assetRefs[i];
			String assetMgrCmd = assetRef.getAsset().getAssetManagerCmd();
			// The refID is how updateAssets matches each returned asset node back to its AssetRef,
			// so every asset that sends a command needs one.
			if (assetMgrCmd != null && !assetMgrCmd.equals("none")) {
				// the refID is needed to match the server result to the asset;
				// a temporary one is removed again afterwards
				int refId = assetRef.getAsset().getRefId(-1);
				if (refId == -1) {
					isRefIdSet[i] = true;
					assetRef.getAsset().setRefId(DataObject.nextRefID());
				}
			}
		}

		boolean result = false;

		try {
			result = executeServerStepInternal(action, assetRefs);

		} finally {
			// Only refIDs assigned here are removed again, in a finally block; refIDs the asset
			// already had before this call are left alone.
			for (int i = 0; i < assetRefs.length; i++) {
				if (isRefIdSet[i]) {
					assetRefs[i].getAsset().setRefId(null);
				}
			}
		}

		return result;
	}

	private boolean executeServerStepInternal(Action action, AssetRef[] assetRefs)
		throws UserCancelledException, DetailedException {

	    int tryCount = 1;

	    // in case some assets have outdated tcn the respective retry logic will be applied
	    while (true) {
	        try {
	            return tryOneServerStepInternal(action, assetRefs);

	        } catch (UserCancelledException e) {
	            throw e;

	        } catch (DetailedException e) {
	            final int MAX_TRY_COUNT = 10;
	            // A retry happens only when enabled, when the server reports the error code
	            // "am.outdatedAssetTCN", and while fewer than ten attempts have been made; any
	            // other DetailedException is rethrown unchanged.
	            if (retryOnOutDatedAssetData
	                    && "am.outdatedAssetTCN".equals(e.getErrorCode())
	                    && tryCount != MAX_TRY_COUNT) {

	                // Only stored assets are reloaded; new assets and ids of -1 have no server
	                // copy. If none remain, there is nothing to refresh and the original error is
	                // thrown.
	                Set<AssetCacheKey> keys = new ListSet<AssetCacheKey>(assetRefs.length);
	                for (AssetRef assetRef : assetRefs) {
	                    if (!assetRef.getAsset().isNew() && assetRef.getId() != -1) {
	                        AssetCacheKey key = assetRef.getAsset().getCacheKey();
	                        keys.add(key);
	                    }
	                }
	                if (keys.isEmpty()) {
	                    throw e;
	                }

	                logger.info("Out dated asset(s) ==> will try again");

	                try {
	                    // give the server time to update the tcn:
	                    // no wait on the first retry, then 200 ms, later one second
	                    if (tryCount > MAX_TRY_COUNT -4) {
	                        Thread.sleep(1000); // one second
	                    } else if (tryCount > 1) {
	                        Thread.sleep(200);  // 0,2 second
	                    }
	                    checkCanceled();
	                } catch (InterruptedException ex) {
	                    throw new UserCancelledException();
	                }

	                try {
	                    // load the current assets to get the current tcn
	                    AssetRef[] reloadedAssetRefs = LoadAssetsAction.forceLoadAssets(action, keys);

	                    for (AssetRef newAssetRef : reloadedAssetRefs) {
	                        if (newAssetRef != null) {
	                            AssetRef oldAssetRef = AssetUtil.findByCacheKey(assetRefs, newAssetRef.getAsset().getCacheKey());
	                            assert oldAssetRef != null : "Asset not found: " + newAssetRef;

	                            int oldTcn = oldAssetRef.getAsset().getTcn();
	                            int newTcn = newAssetRef.getAsset().getTcn();
	                            if (oldTcn != newTcn) {
	                                logger.info("update TCN of " + oldAssetRef + ": " + oldTcn + " --> " + newTcn);
	                                // use setAttributeNontransactional to avoid marking the asset dirty
	                                oldAssetRef.getAsset().setAttributeNonTransactional("tcn", newTcn);
	                            }
	                        }
	                    }
	                } catch (UserCancelledException ex) {
	                    throw ex;
	                } catch (Exception ex) {
	                    logger.log(Level.WARNING, "Failed to load current assets", ex);
	                    // When reloading fails, the caller gets the out-of-date error that started
	                    // the retry, not the load failure, which is only logged.
	                    throw e; // inner exception
	                }

	                tryCount++;

	            } else {
	                throw e;
	            }
	        }
	    }
	}

	 /**
     * Executes a command step on the server and merges the result set with
     * the client xml data.
     *
     * @param action the current action executing this server step.
     * @param assetRefs the assets for the action.
     * @return true, if something has been executed on the server.
     */
	private boolean tryOneServerStepInternal(Action action, AssetRef[] assetRefs)
	    throws UserCancelledException, DetailedException {
		AXml dataXml = createDataXml(assetRefs);
		if (dataXml == null) {
			return false;
		}

		logger.fine("[" + getID() + "] -- execute command on server");

		action.progressLog("assettransaction-progress-server-step");

		TimeLog.begin(this, "executeServerStep");
		try {
	        RMIRequest request = new RMIRequest();
	        request.setSlot(SLOT_DATA, dataXml);
	        request.expectResultSlots(SLOT_DATA);
	        // Last state 0 means the server command is still open from an earlier step and can
	        // take another request. With no command, a new one is started. Otherwise the command
	        // moves to its next state.
	        if (myRmiCommand != null && myRmiCommand.getLastState() == 0) {
	            request = myRmiCommand.executeSync(request);
	            isCmdCommittedAtServer = false;
	            exception = null;

	        } else if (myRmiCommand == null) {
	            myRmiCommand = appSession.executeSyncRmiCommand(CMD_EXECUTE, request, new CancelerImpl(this));
	            request = myRmiCommand.getRequest();
	            isCmdCommittedAtServer = false;
	            exception = null;

	        } else {
	            request = myRmiCommand.executeNextSync(request);
	        }

	        action.checkCanceled();

	        // The server must answer every data step with result state 2. Only the commit in
	        // commitAssetTransaction expects state 3.
	        Check.isEqual(request.getResultState(), 2,
	            "unexcpected command state: {0}", request.getResultState());

	        dataXml = request.getXmlSlot(SLOT_DATA);
	        Check.notNull(dataXml, "No result data sent by server");

		} catch (RMIClientCommandException e) {
		    // A failed RMI call drops the command reference, so the next server step starts a
		    // fresh command rather than reusing a broken one.
		    myRmiCommand = null;
		    throw e;
		} finally {
		    TimeLog.end();
		}

	    // reset the function of all assets of this step
		for (int i = 0; i < assetRefs.length; i++) {
            // The function of each asset is cleared before the result is merged, so it is not sent
            // again in a later step.
            assetRefs[i].getAsset().setFunction(null);
        }

		// update the assets
		TimeLog.begin(this, "update assets");
		try {
		    updateAssets(assetRefs, dataXml);
		} finally {
		    TimeLog.end();
		}

		action.checkCanceled();

		return true;
	}

	@Override
	public void cancel() {
		// After the server commit, cancel is ignored, because the changes can no longer be undone.
		if (isCmdCommittedAtServer) {
			return;
		}
		// The field is read once into a local, because another thread may clear it at the same
		// time.
		RMIClientCommand rmiCommand = myRmiCommand;
		if (rmiCommand != null) {
			rmiCommand.cancel();
		}
		super.cancel();
	}

	// //////////////////////////////////////////////////////////////////////////
	// OVERRIDE IMPLEMENTATIONS ACTION BASE

	@Override
	public String getDescription() {
		return appSession.getLocalizedString("assettransaction-description");
	}

	@Override
	public void lockObjects() {
		LockedObjects lockManager = getLockManager();
		if (lockManager != null) {
			Iterator<AssetAction> iter = assetActions.iterator();
			while (iter.hasNext()) {
				AssetAction action = iter.next();
				AssetRef assetRef = action.getAssetRef();
				lockManager.lockObject(this, assetRef);
			}
			lockManager.notifyObservers();
		}
	}


	@Override
	public void unlockObjects() {
		LockedObjects lockManager = getLockManager();
		if (lockManager != null) {
			Iterator<AssetAction> iter = assetActions.iterator();
			while (iter.hasNext()) {
				AssetAction action = iter.next();
				AssetRef assetRef = action.getAssetRef();
				lockManager.unlockObject(this, assetRef);
			}
			lockManager.notifyObservers();
		}
	}

	public AXml toXml(boolean includeAssetXml) {

		AXml transactionNd = AXml.createElement("asset-transaction");
		transactionNd.setAttr("id", getID());
		// currentState -1 means no step has run yet and is shown as "init".
		if (currentState == -1) {
			transactionNd.setAttr("state", "init");
		} else {
			transactionNd.setAttr("state", AssetAction.STATE_STRINGS[currentState]);
		}

		for (AssetAction action : assetActions) {

			Asset asset  = action.getAssetRef().getAsset();

			AXml actionNd = AXml.createElement("asset-action");
			actionNd.setAttr("id", action.getActionAsString());
			actionNd.setAttr("asset-id", asset.getId());
			actionNd.setAttr("asset-version", asset.getVersion());
			actionNd.setAttr("asset-currversion", asset.getCurrversion());
			actionNd.setAttr("application-id", action.getAssetApplication().getID());
			actionNd.setAttr("class", action.getClass().getName());

			if (includeAssetXml) {
				actionNd.appendChild(asset.xml().cloneMutableDeep());
			}

			transactionNd.appendChild(actionNd);
		}
		return transactionNd;
	}

	public AXml toXml(AssetRef[] assetRefs) {
		AXml transactionNd = AXml.createElement("asset-transaction");
		transactionNd.setAttr("id", getID());
		if (currentState == -1) {
			transactionNd.setAttr("state", "init");
		} else {
			transactionNd.setAttr("state",
				AssetAction.STATE_STRINGS[currentState]);
		}

		for (AssetRef assetRef : assetRefs) {
			transactionNd.appendChild(assetRef.getAsset().xml().cloneMutableDeep());
		}
		return transactionNd;
	}

	public static AXml createCmdXml(Asset asset) {
		AXml cmdAsset = null;

		AXml xml = asset.xml();

		Logger logger = Logger.getLogger(AssetTransaction.class.getName());
		Level level = Level.FINEST;
		if (logger.isLoggable(level)) {
			logger.log(
					level, asset + ": createCmdXml - started", xml);
		}

		// complete the xml of all data objects of the asset
		for (DataObject<?> child : asset.getAll()) {
			child.completeXml();
		}

		String assetCmd = asset.getAssetManagerCmd();
		if (assetCmd == null) {
			assetCmd = "none";
		}

		// set final modification date for all new master storage items
		if (assetCmd.equals("checkin-new")) {
			for (StorageItem storage: asset.struct().getStorageItemIter("master")) {
				FileBase file = storage.getLocalFile();
				if (file != null && file.exists()) {
					storage.setModifiedDate(new Date(file.lastModified()));
				}
			}
		}

		int completionLevel = calculateCompletionLevel(assetCmd);
		// Checked-out info is kept for "checkout", for "update" of an asset loaded while checked
		// out (current version -2), and for a checkin with keep open; otherwise it is removed from
		// the asset and from each storage_item.
		boolean addCheckedOutInfo = assetCmd.equals("checkout")
				|| asset.getCurrversion() == -2 && assetCmd.equals("update") // was checked out when loaded
				|| asset.isKeepOpen() && (assetCmd.equals("checkin") || assetCmd.equals("checkin-new"));

		switch (completionLevel) {
			case CMD_XML_COMPLETION_MINIMAL : {
				cmdAsset = AXml.createElement("asset");
				cmdAsset.put("@id", asset.getId());
				int currVersion = asset.getCurrversion();
                // In minimal form, current version 0 or -2 is sent as currversion; any other value
                // sends the asset version instead.
                if (currVersion == 0) {
    				cmdAsset.put("@currversion", 0);
                } else if (currVersion == -2) {
                    cmdAsset.put("@currversion", -2);
                } else {
                    cmdAsset.put("@version", asset.getVersion());
                }

				DXml.setRefId(cmdAsset, asset.getRefId());

				// include the temporary attributes
				cmdAsset.setAttr("corpus:asset-cmd",
						xml.getAttrObject("corpus:asset-cmd"));
				cmdAsset.setAttr("corpus:function",
						xml.getAttrObject("corpus:function"));

				// pass on the deletion flag
				Object value = xml.getAttrObject("deletion");
				if (value != null) {
					cmdAsset.put("@deletion", value);
				}

			    // keep the temporary attributes
                if (asset.getTempCheckoutInsideId() != -1L) {
                    cmdAsset.setAttr("corpus:checkout-inside-id", asset
                        .getTempCheckoutInsideId());
                    // clear it so that it won't be used accidentially
                    asset.setTempCheckoutInsideId(-1);
                }

				AXml checkedoutInfo =  asset.getCheckedoutInfo();
				if (checkedoutInfo != null) {
					cmdAsset.appendChild(checkedoutInfo.cloneMutableDeep());
				}
				break;
			}
			case CMD_XML_COMPLETION_CHANGED : {
				cmdAsset = xml.cloneMutableFlat();
				// The "changed" level sends the flat asset plus only the child nodes that are new,
				// deleted or modified, recursively.
				for (AXml childXml : xml.findAll()) {
					if (DXml.isNewDeletedOrModifiedRecursive(childXml)) {
						cmdAsset.appendChild(childXml.cloneMutableDeep());
					}
				}
				break;
			}
			case CMD_XML_COMPLETION_NEW : {
				cmdAsset = xml.cloneMutableFlat();
				// The "new" level sends every child node not marked deleted, because the server
				// has no earlier copy to merge with.
				for (AXml childXml : xml.findAll()) {
					if (!DXml.getFlags(childXml).isDeleted) {
						cmdAsset.appendChild(childXml.cloneMutableDeep());
					}
				}

				// keep the temporary attributes
				if (asset.getTempCheckoutInsideId() != -1L) {
					cmdAsset.setAttr("corpus:checkout-inside-id", asset
						.getTempCheckoutInsideId());
					// clear it so that it won't be used accidentially
					asset.setTempCheckoutInsideId(-1);
				}
				break;
			}
			default :
				break;
		}

		// remove the unnecessary checked out info: one for asset and in
		// every storage_item node
		if (!addCheckedOutInfo) {
			removeCheckedOutInfoNodes(cmdAsset);
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST,
					asset + ": createCmdXml - finished", cmdAsset);
		}

		return cmdAsset;
	}

	private static void removeCheckedOutInfoNodes(AXml cmdAsset) {
		cmdAsset.remove("checkedout_info");

		for (AXml storageNd : cmdAsset.findAll("storage_item")) {
			storageNd.remove("checkedout_info");
		}
	}

	/**
	 * Commands not listed here fall back to the minimal level.
	 */
	private static int calculateCompletionLevel(String assetCmd) {
		int completionLevel = CMD_XML_COMPLETION_MINIMAL;
		if (assetCmd.equals("checkin")) {
			completionLevel = CMD_XML_COMPLETION_CHANGED;
		} else if (assetCmd.equals("checkin-new")) {
			completionLevel = CMD_XML_COMPLETION_NEW;
		} else if (assetCmd.equals("checkout")) {
			completionLevel = CMD_XML_COMPLETION_MINIMAL;
		} else if (assetCmd.equals("checkout-abort")) {
			completionLevel = CMD_XML_COMPLETION_MINIMAL;
		} else if (assetCmd.equals("delete")) {
			completionLevel = CMD_XML_COMPLETION_MINIMAL;
		} else if (assetCmd.equals("none")) {
			completionLevel = CMD_XML_COMPLETION_MINIMAL;
		} else if (assetCmd.equals("read")) {
			completionLevel = CMD_XML_COMPLETION_MINIMAL;
		} else if (assetCmd.equals("update")) {
			completionLevel = CMD_XML_COMPLETION_CHANGED;
		} else if (assetCmd.equals("update-new")) {
			completionLevel = CMD_XML_COMPLETION_CHANGED;
		}
		return completionLevel;
	}

	@Override
	public synchronized RMIClientCommand getCurrentRmiCommand() {
		if (myRmiCommand != null) {
			return myRmiCommand;
		}
		return super.getCurrentRmiCommand();
	}


	public final void setRetryOnOutDatedAssetData(boolean retryOnOutDatedAssetData) {
		this.retryOnOutDatedAssetData = retryOnOutDatedAssetData;
	}


	public final boolean isRetryOnOutDatedAssetData() {
		return retryOnOutDatedAssetData;
	}

	@Override
	protected void actionFinished() {
		super.actionFinished();

		FileCache3 fileCache = AbstractApplication.getInstance().getFileCache3();
		if (fileCache != null) {
			// URL mappings of the file cache are cleaned up when the action ends, if a file cache
			// exists.
			fileCache.cleanupUrlMappings();
		}
	}

}
