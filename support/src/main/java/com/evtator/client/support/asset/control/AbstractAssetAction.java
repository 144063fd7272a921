package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.data.AssetException;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.misc.ListSet;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements base properties and functionality for all asset transaction actions.
 *
 */
public abstract class AbstractAssetAction implements AssetAction {
    private static final String META_DATA_MAPPER_PREFS_PREFIX = "asset@meta-data-mapper-";

    /** Logger for this class */
	protected final static Logger myLogger = Logger.getLogger(AbstractAssetAction.class.getName());
	protected final Logger logger = Logger.getLogger(this.getClass().getName());

    /** Asset application belonging to current asset transaction */
    protected AssetApplication assetApplication;
    
    /** Asset ref belonging to current asset transaction */
    protected AssetRef assetRef;

    /** Application session in which the current asset transaction was created */
    protected ApplicationSession appSession;
    
    /** Unique action ID (action identifier, like ACTION_CHECKIN, ACTION_DELETE, ...) of asset action */
    protected int actionID;
    
    /** Asset transaction belonging to current action */
    protected AssetTransaction assetTransaction;
    
    /** Store parent asset ref */
    protected AssetRef parentAssetRef;
    
    /** Indicates if asset action is already finished */
    protected boolean finished;
    
    /** Optional options for asset action */
    protected Map<Integer, Object> options;
    
    private static final String CORPUS_METADONE = "corpus:meta-data-extracted";
    private static final String CORPUS_META_GEOMETRY_ONLY = "corpus:meta-geometry-only";

    /**
     * Constructor with given asset application, asset ref and action ID (from constants in {@link AssetAction}).
     * @param appSession application session
     * @param assetApplication asset transaction application
     * @param assetRef related asset ref
     * @param actionID ID of asset action indicating which asset command to perform
     * @param logicalCommand workflow command (meaningful value from {@link HistoryLogFunction}), will be stored in asset ref
     */
    public AbstractAssetAction(ApplicationSession appSession, AssetApplication assetApplication, AssetRef assetRef, int actionID, HistoryLogFunction logicalCommand) {
    	// This logs assetApplication.getID() and dereferences assetRef below, so both must be
    	// non-null. logicalCommand may be null, and then the asset ref keeps its current function.
    	logger.log(Level.FINE, "asset action created: assetApplication=" + assetApplication.getID() + ", assetRef=" + assetRef + ", actionID=" + actionID + ", class=" + this.getClass().getName() + ", function=" + logicalCommand);
    	// Each new action starts with its own empty option map. The copy constructor instead
    	// shares the map of the source action.
    	this.options = new HashMap<>();
    	this.appSession = appSession;
        this.assetApplication = assetApplication;
        this.assetRef = assetRef;
        this.actionID = actionID;
        if (logicalCommand != null)
            this.assetRef.setFunction(logicalCommand);
    }
    
    /**
     * Create action based on given action.
     * @param action original action
     */
    public AbstractAssetAction(AbstractAssetAction action) {
        this.assetApplication = action.assetApplication;
        this.assetRef = action.assetRef;
        this.appSession = action.appSession;
        this.actionID = action.actionID;
        this.assetTransaction = action.assetTransaction;
        this.parentAssetRef = action.parentAssetRef;
        this.finished = action.finished;
        // The map is shared, not copied, so setOption on either action is visible to the other.
        // The asset ref and the transaction are shared in the same way.
        this.options = action.options;
    }
    
    /**
     * Return responsible session for this action, i.e. the session used to initiate current action.
     *
     * @return application session responsible for this action
     */
    public final ApplicationSession getSession(){
        return this.appSession;
    }

    
    /**
     * @return asset action ID which can identify the corresponding asset command
     */
    @Override
	public int getActionID() {
        return this.actionID;
    }
    
    /**
     * @return asset action ID as string
     */
    @Override
	public String getActionAsString() {
    	// actionID indexes ACTION_STRINGS directly, so an ID outside the array throws
    	// ArrayIndexOutOfBoundsException instead of returning a fallback.
    	return ACTION_STRINGS[actionID];
    }
    
    /**
     * @return asset ref associated with this asset action
     */
    @Override
	public AssetRef getAssetRef() {
    	return this.assetRef;
    }
    
    /**
     * @return asset transaction application on which the transaction is working
     */
    @Override
	public AssetApplication getAssetApplication() {
    	return this.assetApplication;
    }
    
    /**
     * Execute the action in the given state by calling the executeAssetAction() method.
     * @param cmdState command state like CMD_STATE_PRE_STORAGE, CMD_STATE_POST_CHILDREN, ...
     * @throws Exception
     */
    @Override
	public final void executeCommand(int cmdState) throws Exception {
    	myLogger.log(Level.FINER, "command started: actionID=" + getActionID() + ", cmdState=" + getStateAsString(cmdState));
        // Entering state 0 clears the flag again, so an action reused from the copy constructor
        // can run a new sequence of states.
        if (cmdState == 0) {
            this.finished = false;
        }
        executeAssetAction(cmdState);
        
        // This check runs after executeAssetAction, so it sees any changes the checkout step made
        // to the asset in this state. It only applies to action ID 2 (checkout) in state 5.
        if(getActionID() == 2 && cmdState == 5) {
        	// If the checked out asset was modified but has no asset manager command yet,
        	// set 'update' so that the file items will be copied to server as well.
    		Asset asset = this.assetRef.getAsset();
        	String assetMgrCmd = asset.getAssetManagerCmd();
        	// A deleted asset, or one that already carries a manager command other than "none", is
        	// left alone so an existing command is never overwritten.
        	if(!asset.isDeleted() && (assetMgrCmd == null || assetMgrCmd.equals("none"))) {
        		// asset flag was not set yet
        		if (asset.isNewDeletedOrModifiedRecursive()) {
        			logger.log(Level.INFO, "set additional UPDATE command on asset " + this.assetRef);
        			asset.setAssetManagerCmd("update");
        		}
        	}
        }
        
        // States 6 and 7 both end the action: finished is set before actionFinished runs, so
        // overrides already see isFinished() as true.
        if (cmdState == 6 || cmdState == 7) {
            this.finished = true;
            actionFinished(cmdState);
        }
        myLogger.log(Level.FINER, "command finished: actionID=" + getActionID() + ", cmdState=" + getStateAsString(cmdState));
    }
    
    /**
     * Execute asset action according to the action ID by calling the matching
     * cmdXXX(int cmdState) method.
     * @param cmdState command state like CMD_STATE_PRE_STORAGE, CMD_STATE_POST_CHILDREN, ...
     * @throws Exception
     */
    protected void executeAssetAction(int cmdState) throws Exception {
        // The action ID picks exactly one cmd method per call. An ID outside 0..13 goes to
        // unknownCommand, which throws unless a subclass overrides it.
        switch(getActionID()) {
	        case 0: {
				myLogger.log(Level.FINE, "cmdCheckin started: cmdState=" + getStateAsString(cmdState));
	        	cmdCheckin(cmdState);
				myLogger.log(Level.FINE, "cmdCheckin finished: cmdState=" + getStateAsString(cmdState));
	        } break;
	        case 1: {
				myLogger.log(Level.FINE, "cmdCheckinNew started: cmdState=" + getStateAsString(cmdState));
	        	cmdCheckinNew(cmdState);
				myLogger.log(Level.FINE, "cmdCheckinNew finished: cmdState=" + getStateAsString(cmdState));
	        } break;
	        case 2: {
				myLogger.log(Level.FINE, "cmdCheckout started: cmdState=" + getStateAsString(cmdState));
	        	cmdCheckout(cmdState);
				myLogger.log(Level.FINE, "cmdCheckout finished: cmdState=" + getStateAsString(cmdState));
	        } break;
	        case 3: {
				myLogger.log(Level.FINE, "cmdCheckoutAbort started: cmdState=" + getStateAsString(cmdState));
	        	cmdCheckoutAbort(cmdState);
				myLogger.log(Level.FINE, "cmdCheckoutAbort finished: cmdState=" + getStateAsString(cmdState));
	        } break;
	        case 4: {
				myLogger.log(Level.FINE, "cmdCheckoutLocal started: cmdState=" + getStateAsString(cmdState));
	        	cmdCheckoutLocal(cmdState);
				myLogger.log(Level.FINE, "cmdCheckoutLocal finished: cmdState=" + getStateAsString(cmdState));
	        } break;
	        case 5: {
				myLogger.log(Level.FINE, "cmdCheckoutReadonly started: cmdState=" + getStateAsString(cmdState));
	        	cmdCheckoutReadonly(cmdState);
				myLogger.log(Level.FINE, "cmdCheckoutReadonly finished: cmdState=" + getStateAsString(cmdState));
	        } break;
	        case 6: {
				myLogger.log(Level.FINE, "cmdDelete started: cmdState=" + getStateAsString(cmdState));
	        	cmdDelete(cmdState);
				myLogger.log(Level.FINE, "cmdDelete finished: cmdState=" + getStateAsString(cmdState));
	        } break;
	        case 7: {
				myLogger.log(Level.FINE, "cmdDetach started: cmdState=" + getStateAsString(cmdState));
	        	cmdDetach(cmdState);
				myLogger.log(Level.FINE, "cmdDetach finished: cmdState=" + getStateAsString(cmdState));
	        } break;
	        case 8: {
				myLogger.log(Level.FINE, "cmdRead started: cmdState=" + getStateAsString(cmdState));
	        	cmdRead(cmdState);
				myLogger.log(Level.FINE, "cmdRead finished: cmdState=" + getStateAsString(cmdState));
	        } break;
	        case 9: {
				myLogger.log(Level.FINE, "cmdRemoveStorage started: cmdState=" + getStateAsString(cmdState));
	        	cmdRemoveStorage(cmdState);
				myLogger.log(Level.FINE, "cmdRemoveStorage finished: cmdState=" + getStateAsString(cmdState));
	        } break;
	        case 10: {
				myLogger.log(Level.FINE, "cmdReplaceStorage started: cmdState=" + getStateAsString(cmdState));
	        	cmdReplaceStorage(cmdState);
				myLogger.log(Level.FINE, "cmdReplaceStorage finished: cmdState=" + getStateAsString(cmdState));
	        } break;
	        case 11: {
				myLogger.log(Level.FINE, "cmdUpdate started: cmdState=" + getStateAsString(cmdState));
	        	cmdUpdate(cmdState);
				myLogger.log(Level.FINE, "cmdUpdate finished: cmdState=" + getStateAsString(cmdState));
	        } break;
	        case 12: {
				myLogger.log(Level.FINE, "cmdUpdateContent started: cmdState=" + getStateAsString(cmdState));
	        	cmdUpdateContent(cmdState);
				myLogger.log(Level.FINE, "cmdUpdateContent finished: cmdState=" + getStateAsString(cmdState));
	        } break;
	        case 13: {
				myLogger.log(Level.FINE, "cmdUpdateGeometry started: cmdState=" + getStateAsString(cmdState));
	        	cmdUpdateGeometry(cmdState);
				myLogger.log(Level.FINE, "cmdUpdateGeometry finished: cmdState=" + getStateAsString(cmdState));
	        } break;
            default: {
	            unknownCommand(cmdState);
	        } break;
        }
    }
    
    /**
     * Called when action is finished (after postStorage and postChildren). Do things what is necessary
     * after finishing this action. Implemented in derived classes.
     * @param cmdState command state like CMD_STATE_PRE_STORAGE, CMD_STATE_POST_CHILDREN, ... in which the
     * action was finished
     */
    protected void actionFinished(int cmdState) {
    	// by default no implementation necessary
    }
    
    /**
     * @return true if action is already finished
     */
    public boolean isFinished() {
        return this.finished;
    }
    
    /**
     * Return progress object from current transaction. Used for display progress in progress dialog.
     * @return current progress object, never <code>null</code>
     */
    @Override
	public Progress getProgressListener() {
    	// Before a transaction is set, callers get the shared dummy listener, so progress calls
    	// never need a null check.
    	return (this.assetTransaction != null) ? this.assetTransaction.getProgressListener() : Action.DUMMY_PROGRESS_LISTENER;
    }

    /**
     * Return progress object from current transaction. Used for display progress in progress dialog.
     * @return current progress object, never <code>null</code>
     */
	public Progress getProgress() {
    	// This behaves the same as getProgressListener and is kept as a non-interface accessor.
    	return (this.assetTransaction != null) ? this.assetTransaction.getProgressListener() : Action.DUMMY_PROGRESS_LISTENER;
    }

    @Override
	public void setAssetTransaction(AssetTransaction assetTransaction) {
    	this.assetTransaction = assetTransaction;
    }

    @Override
	public AssetTransaction getAssetTransaction() {
    	return this.assetTransaction;
    }
    
    /**
     * Handle unknown action ID for cmdState.
     * @param cmdState command state like CMD_STATE_PRE_STORAGE, CMD_STATE_POST_CHILDREN, ...
     */
    protected void unknownCommand(int cmdState) {
        throw new IllegalStateException("Unknown action ID " + getActionID());
    }
    
    /**
     * @param cmdState
     * @return command state as string like "PRE_STORAGE", "POST_STORAGE"
     */
    public String getStateAsString(int cmdState) {
    	// cmdState indexes STATE_STRINGS directly. executeCommand logs through this, so an
    	// out-of-range state fails there before any work is done.
    	return STATE_STRINGS[cmdState];
    }
    
    /**
     * @return parent asset of asset belonging to asset ref of this action or null if action has no parent asset.
     */
    @Override
	public AssetRef getParentAssetRef() {
        return this.parentAssetRef;
    }
    
    /**
     * @param parentAssetRef parent asset ref of asset belonging to asset ref of this action
     */
    @Override
	public void setParentAssetRef(AssetRef parentAssetRef) {
        this.parentAssetRef = parentAssetRef;
    }
  
    /**
     * @param key option key from constants of {@link AssetAction}
     * @return option object as Object or null if no options are available
     */
    @Override
	public Object getOption(int key) {
        return this.options.get(key);
    }
  
    /**
     * @param key option key from constants of {@link AssetAction}
     * @param option option object
     */
    @Override
	public void setOption(int key, Object option) {
        this.options.put(key, option);
    }
    
    /**
     * @param key option key from constants of {@link AssetAction}
     * @return option boolean (true/false) or false if no options are available
     */
    @Override
	public boolean getOptionBoolean(int key) {
        Object object = this.options.get(key);
        // Any stored value that is not a Boolean, for example a String "true", counts as false.
        if (object == null || !(object instanceof Boolean))
        	return false;
        return (Boolean)object;
    }
    
    /**
     * @param key option key from constants of {@link AssetAction}
     * @param defaultValue the value to return if no option is available
     * @return option boolean (true/false)
     */
    public boolean getOptionBoolean(int key, boolean defaultValue) {
        Object object = this.options.get(key);
        // Both a missing value and a wrong type yield defaultValue. For example, key 21 read with
        // true stays true unless an explicit Boolean false is stored.
        if (object == null || !(object instanceof Boolean))
        	return defaultValue;
        return (Boolean)object;
    }

    
    /**
     * @param key option key from constants of {@link AssetAction}
     * @return option {@link AssetRef} or null if no options are available
     */
    @Override
	public AssetRef getOptionAssetRef(int key) {
        Object object = this.options.get(key);
        if (object == null)
        	return null;
        if (object instanceof AssetRef)
        	return (AssetRef)object;
        // When an array is stored, only its first element is returned. An empty array throws
        // ArrayIndexOutOfBoundsException.
        if (object instanceof AssetRef[])
        	return ((AssetRef[])object)[0];
        return null;
    }
    
    /**
     * @param key option key from constants of {@link AssetAction}
     * @return option {@link AssetRef} array or null if no options are available
     */
    @Override
	public AssetRef[] getOptionAssetRefs(int key) {
        Object object = this.options.get(key);
        if (object == null)
        	return null;
        if (object instanceof AssetRef[])
        	return (AssetRef[])object;
        // A single stored ref is wrapped into a one-element array, so callers can always iterate.
        if (object instanceof AssetRef)
        	return new AssetRef[] { (AssetRef)object };
        return null;
    }

    /**
     * @param key option key from constants of {@link AssetAction}
     * @return option {@link AssetElementRel} array or null if no options are available
     */
    @Override
	public AssetElementRel[] getOptionAssetElementRels(int key) {
        Object object = this.options.get(key);
        if (object == null)
        	return null;
        if (object instanceof AssetElementRel[])
        	return (AssetElementRel[])object;
        if (object instanceof AssetElementRel)
        	return new AssetElementRel[] { (AssetElementRel)object };
        return null;
    }

    /**
     * @param key option key from constants of {@link AssetAction}
     * @return option {@link AssetElementRel} array with entries as {@link ChildAssetElementRel} instead
     *   of superclass {@link AssetElementRel} or null if no options are available
     */
    public ChildAssetElementRel[] getOptionChildAssetElementRels(int key) {
        AssetElementRel[] aers = getOptionAssetElementRels(key);
        if (aers == null)
        	return null;
        ChildAssetElementRel[] chares = new ChildAssetElementRel[aers.length];
        for (int i = 0; i < chares.length; i++) {
        	// Each element is cast, so a plain AssetElementRel in the array throws
        	// ClassCastException. A null element passes through as null.
        	chares[i] = (ChildAssetElementRel)aers[i];
        }
        return chares;
    }
    
    /**
     * @param key option key from constants of {@link AssetAction}
     * @return {@link FileBase} option or null if no options are available
     */
    @Override
	public FileBase getOptionFile(int key) {
        Object object = this.options.get(key);
        if (object == null || !(object instanceof FileBase))
        	return null;
        return (FileBase)object;
    }

    /**
     * @param key option key from constants of {@link AssetAction}
     * @param value boolean value (true/false)
     */
    @Override
	public void setOptionBoolean(int key, boolean value) {
    	// Boxed values are stored, so they are equal under Integer keys to those put by setOption
    	// through autoboxing.
    	this.options.put(new Integer(key), new Boolean(value));
    }

    /**
     * @param key option key from constants of {@link AssetAction}
     * @param value {@link AssetRef} option
     */
    @Override
	public void setOptionAssetRef(int key, AssetRef value) {
    	this.options.put(new Integer(key), value);
    }

    /**
     * @param key option key from constants of {@link AssetAction}
     * @param value {@link AssetRef} options
     */
    @Override
	public void setOptionAssetRefs(int key, AssetRef[] value) {
    	this.options.put(new Integer(key), value);
    }

    /**
     * @param key option key from constants of {@link AssetAction}
     * @param value {@link AssetElementRel} options array
     */
    @Override
	public void setOptionAssetElementRels(int key, AssetElementRel[] value) {
    	this.options.put(new Integer(key), value);
    }

    /**
     * @param key option key from constants of {@link AssetAction}
     * @param value {@link FileBase} option
     */
    @Override
	public void setOptionFile(int key, FileBase value) {
    	this.options.put(new Integer(key), value);
    }
    
    /**
     * @param options map with options. Contained options will be added to set of options of current action
     */
    @Override
	public void setOptions(Map<Integer, ?> options) {
    	// Entries are merged into the existing map: existing keys are overwritten and other keys
    	// are kept.
    	this.options.putAll(options);
    }

    /**
     * @return action options
     */
    public Map<Integer, Object> getOptions() {
    	return this.options;
    }
    
    /**
     * Determines if current asset action requires an asset ID if executed in given command
     * step. Default implementation returns <code>true</code> for the check-in-new action.
     * Must be overwritten if specific behaviour is needed in derived classes.
     * @param nextCmdStep command state several states before the current command state to decide if the asset ID must be given
     * @return <code>true</code> if the asset ID is required in given command or <code>false</code> otherwise
     */
    @Override
	public boolean needsAssetId(int nextCmdStep) {
    	// The default requires an asset ID only for action ID 1 (check-in-new), whatever step is
    	// passed.
    	return (this.getActionID() == 1);
    }

    /**
     * Writes local information file containing installation informations and the asset info.
     * Does nothing by default. Derived classes must overwrite this method when
     * information has to be written.
     * 
     * @throws Exception
     */
    @Override
	public void writeLocalInfoFile(AssetRef assetRef) throws Exception {
        // not implemented
    }
    
    /**
     * Removes the whole local folder in local asset folder (main folder of file protocol).
     * This folder usually contains  the info file and subfolders for file items.
     */
    @Override
	public void removeLocalAssetFolder(AssetRef assetRef) {
        // not implemented
    }

    /**
     * Read local informations from local asset folder (storage directory). Information files
     * allows the asset action to read information maybe necessary to continue the action.
     * @return <code>true</code> if informations were read successfully or <code>false</code> otherwise
     */
    @Override
	public boolean readLocalInfoFile(AssetRef assetRef) throws Exception {
    	return false;
    }
    
    /**
     * Searches in given action and its parent {@link Action} objects to determine if
     * a File or Metadata load operation was initiated by an alt modifier (e.g. holding down the ALT key while
     * performing an import).
     * @param action action to search modifier in
     * @return <code>true</code> if action was initiated by an ALT modifier
	 */
	public boolean isModifierAlt(Action action) {
    	// This walks up through getParentAction() until a level has modAlt=true or the chain ends
    	// with null. The result is true if any ancestor set the flag.
    	if (action != null) {
    		if (action.getInputData() != null && action.getInputData().getPropertyBoolean("modAlt", false)) {
    			return true;
    		}
    		else {
    			return isModifierAlt(action.getParentAction());
    		}
    	}
    	return false;
    }

	/**
     * Searches in given action and its parent {@link Action} objects to determine if
     * a File or Metadata load operation was initiated by an shift modifier (e.g. holding down the SHIFT key while
     * performing an import).
     * @param action action to search modifier in
     * @return <code>true</code> if action was initiated by an SHIFT modifier
	 */
	public boolean isModifierShift(Action action) {
    	// The search up the parent chain works like isModifierAlt, but checks the modShift
    	// property.
    	if (action != null) {
    		if (action.getInputData() != null && action.getInputData().getPropertyBoolean("modShift", false)) {
    			return true;
    		}
    		else {
    			return isModifierShift(action.getParentAction());
    		}
    	}
    	return false;
    }

	/**
     * Searches in given action and its parent {@link Action} objects to determine if
     * a File or Metadata load operation was initiated by an ctrl modifier (e.g. holding down
     * the ctrl key while performing an import).
     * @param action action to search modifier in
     * @return <code>true</code> if action was initiated by an CTRL modifier
	 */
	public boolean isModifierControl(Action action) {
    	// The search up the parent chain works like isModifierAlt, but checks the modCtrl
    	// property.
    	if (action != null) {
    		if (action.getInputData() != null && action.getInputData().getPropertyBoolean("modCtrl", false)) {
    			return true;
    		}
    		else {
    			return isModifierControl(action.getParentAction());
    		}
    	}
    	return false;
    }
    
    @Override
	public String toString() {
    	return getClass().getSimpleName() + "[#" + this.actionID + ", asset=" + assetRef + ", application=" + this.assetApplication.getID() + "]";
    }


    /**
     * Copies the existing local files of all storage items of the asset to the server and
     * updates the content version of the asset if any file was copied.
     * @param copyProgressOpt optional callback for the file copy progress
     * @throws AssetException if a file can't be copied to the server
     */
    public static void copyFilesToServer(AssetTransaction assetTransaction, AssetRef assetRef, CopyProgress copyProgressOpt) throws Exception {
    	Asset asset = assetRef.getAsset();

    	boolean storagesCopied = false;

    	// loop over all storage items
    	MultiItemsCopyProgress progress = new MultiItemsCopyProgress(copyProgressOpt);
    	// Only storage items whose local file exists are copied. Items with no file, or with a
    	// missing file, are skipped silently.
    	for (StorageItem storage : asset.getAll(StorageItem.class)) {
    		FileBase file = storage.getLocalFile();
    		if (file != null && file.exists() == true) {
    			try {
    				DefaultAssetManager.copyToServer(assetTransaction, storage, progress);
    			}
    			catch (UserCancelledException e) {
    				// A user cancel is rethrown unchanged, so it is not wrapped as an
    				// AssetException copy failure.
    				throw e;
    			}
    			catch (Exception e) {
    				throw new AssetException("Can't copy file (" + storage +") to server: " + e.getMessage(), e);
    			}
    			storagesCopied = true;

    			// The progress moves on only after a successful copy, so it counts copied items,
    			// not all storage items.
    			progress.nextItem();
    		}
    	}
    	// The content version is updated only when at least one file was copied. An asset without
    	// local files keeps its old content version.
    	if (storagesCopied == true) {
    		// update content version info
    		asset.setContentVersion(asset.getVersion(1));
    	}
    }

	/**
	 * This does not map anything directly. It registers the asset with a single
	 * MetadataMappingCallback for each transaction, and the callback maps every collected asset
	 * after the actions of a state have run.
	 */
	protected void doAssetMetadataMapping(AssetRef assetRef, String preferencesSuffix) {
        // Skip mapping if the asset has a directory storage or an XML master / XSLT storage.
        boolean skipMapping = false;
        for (StorageItem si : assetRef.getAsset().getAll(StorageItem.class)) {
            FileBase localFile = si.getLocalFile();
            if (localFile == null)
                continue;
            // A directory storage blocks mapping, but the loop continues because a later item may
            // still be checked.
            if (localFile.isDirectory()) {
                skipMapping = true;
                continue; //We might have other files
            }

            Mimetype mime = appSession.getCachedTables().getMimetypeUtil().getByFile(localFile);
            // The precedence is (MASTER and text/xml) or XSLT. So XSLT on any storage key skips
            // mapping, while text/xml skips it only on the master.
            if (mime != null
                && (StorageItem.StorageItemKey.MASTER.getDBValue().equals(si.getKey()) && "text/xml".equals(mime.getMimetype())
                || "application/xslt+xml".equals(mime.getMimetype())))
            {
                skipMapping = true;
                break;
            }
        }

        UserPreferences prefs = ApplicationSession.getSession().getUserPreferences();
        boolean isMetaDataMappingEnabled = isMetaDataMappingEnabledForAsset(assetRef.getAsset(), preferencesSuffix, prefs);

        // Option 21 defaults to true, so mapping is suppressed only by an explicit Boolean false.
        boolean doMapping = !skipMapping && isMetaDataMappingEnabled && getOptionBoolean(21, true);
        // The geometry-only flag forces mapping even when preferences or option 21 would disable
        // it. Only a directory or XML/XSLT storage still prevents it.
        if (!skipMapping && assetRef.getAsset().xml().getBoolean("@" + CORPUS_META_GEOMETRY_ONLY, false)) {
            doMapping = true;
            if (isMetaDataMappingEnabled) {
                // The flag is cleared only when the preferences enable full mapping. Otherwise it
                // stays, so later runs stay geometry-only.
                assetRef.getAsset().xml().setAttr(CORPUS_META_GEOMETRY_ONLY, false);
            }
        }
        if (doMapping) {
            // The callback is reused for the whole transaction, so many actions add to one list
            // and mapping runs once for each state.
            MetadataMappingCallback metaDataCallback = assetTransaction.getTransactionCallback(MetadataMappingCallback.class);
            if (metaDataCallback == null) {
                metaDataCallback = new MetadataMappingCallback();
                assetTransaction.addTransactionCallback(metaDataCallback);
            }
            metaDataCallback.addAsset(assetRef);
        }
	}

	public static boolean isMetaDataMappingEnabledForAsset(Asset asset, String preferencesSuffix, UserPreferences prefs) {
    	// A null suffix means no preference check, and mapping is always enabled.
    	if (preferencesSuffix == null) {
    		return true;
    	}
    	boolean isVariant = asset.struct().getParentAssetRelIter(AssetTyping.AssetRelType.VARIANT).exists();
        if (isVariant) {
            // Variants use a separate key that defaults to false, so variants are not mapped
            // unless this is enabled. Other assets default to true.
            return prefs.getXml().getBoolean(META_DATA_MAPPER_PREFS_PREFIX + "variant-" + preferencesSuffix, false);
        }
        return prefs.getXml().getBoolean(META_DATA_MAPPER_PREFS_PREFIX + preferencesSuffix, true);
    }

    protected static final class MetadataMappingCallback implements AssetTransaction.TransactionCallback {
		/**
		 * ListSet keeps the insertion order and, by its name, is used to avoid adding the same
		 * asset ref twice.
		 */
		private final List<AssetRef> assetsToMap = new ListSet<AssetRef>();

		void addAsset(AssetRef assetRef) {
			assetsToMap.add(assetRef);
		}

		@Override
		public void beforeActions(AssetTransaction transaction, int cmdState)
				throws Exception
		{
		}

		@Override
		public void afterActions(AssetTransaction transaction, int cmdState)
				throws Exception
		{
			if (assetsToMap.isEmpty()) {
				return;
			}

	        // Only the first asset's extracted flag is checked. If it is set, the whole batch is
	        // skipped, even if other assets lack the flag.
	        boolean done = assetsToMap.get(0).xml().getAttrBoolean(CORPUS_METADONE, false);
	        if (!done) {
	        	// Mapping runs only after states 0, 1 and 5. The list is never cleared, so every
	        	// later qualifying state maps the same assets again unless the flag is set.
	        	if (cmdState == 0
	        			|| cmdState == 1
	        			|| cmdState == 5) {
					try {
						AssetMetadataMappingAction.doAssetMetadataMapping(assetsToMap);
					}
					catch (Throwable e) {
			            Logger.getLogger(MetadataMappingCallback.class.getName()).log(Level.WARNING, "Cannot extract and map asset metadata", e);
			            transaction.clearExceptionState();
					}
	        	}
			}
		}
	}

}
