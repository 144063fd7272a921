package com.evtator.client.support.asset.control;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.Asset;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * singleton class for being able to get the proper asset applications for asset refs 
 */
public class AssetApplicationManager {

	/**
	 * Logs registration and unregistration of applications at info level.
	 */
	private static final Logger logger = Logger.getLogger(AssetApplicationManager.class.getName());

	/**
	 * Registry key of the fallback application. Lookups for unknown or null ids return null until
	 * something is registered under this key.
	 */
	public static final String NAME_DEFAULT_ASSET_APPLICATION = "default";
	
	/**
	 * Created lazily, and only inside the synchronized getInstance.
	 */
	private static AssetApplicationManager instance;
	/**
	 * Static, but assigned in the private constructor, so it exists only once getInstance has been
	 * called. Hashtable rejects null keys and values, so put, get and remove throw
	 * NullPointerException on a null id.
	 */
	private static Hashtable<String, AssetApplication> assetAppRegistry;
	
	/**
	 * constructor of this singleton
	 */
	private AssetApplicationManager() {
		// Logged once, because the constructor runs only once per class loader.
		logger.info("AssetApplicationManager installed");
		// Hashtable synchronizes each call, so register and lookup can run on different threads
		// without extra locking.
		assetAppRegistry = new Hashtable<>();
	}
	
	/**
	 * get the singleton instance
	 * @return the singleton instance
	 */
	public static synchronized AssetApplicationManager getInstance() {
		// The whole method is synchronized, so two first callers cannot each create an instance.
		if (instance == null) {
			instance = new AssetApplicationManager();
		}
		
		return instance;
	}
	
	/**
	 * register an asset application under a unique ID
	 * @param applicationID any unique id for the application
	 * @param assetApplication the asset application
	 */
	public void registerAssetApplication(String applicationID, AssetApplication assetApplication) {
		// assetApplication.getClass() throws NullPointerException on a null application before
		// anything is registered.
		logger.info("register asset application: " + applicationID + " (" + assetApplication.getClass().getName() + ")");
		// A second registration under the same id replaces the earlier application.
		assetAppRegistry.put(applicationID, assetApplication);
	}
	
	/**
	 * unregister the asset application
	 * @param applicationID any unique id for the application
	 */
	public void unregisterAssetApplication(String applicationID) {
		logger.info("unregister asset application: " + applicationID);
		assetAppRegistry.remove(applicationID);
	}

	
	/**
	 * returns true if the application ID is registered, false otherwise
	 * @param applicationID unique ID of the application
	 * @return true if the application ID is registered, false otherwise
	 */
	public boolean isRegisteredApplication( String applicationID ) {
		// A null id throws NullPointerException here, because Hashtable does not accept null keys.
		return assetAppRegistry.get(applicationID) != null;
	}
	
	/**
	 * get application for a unique id, the default application if none is registered under this id
	 * @param applicationID any unique id for the application
	 * @return application for a unique id
	 */
	public AssetApplication getAssetApplication( String applicationID ) {
		// A null id is checked first, because Hashtable.get would throw on it.
		if (applicationID == null) {
			return getDefaultAssetApplication();
		}
		
		AssetApplication assetApp = assetAppRegistry.get(applicationID);
		// An unknown id falls back to the default application, which may itself be null.
		if (assetApp == null) {
			assetApp = getDefaultAssetApplication();
		}

		return assetApp;
	}

	/**
	 * get application for a unique id, returns null if no such application exists. Use this method with care.
	 * @param applicationID any unique id for the application
	 * @return application for a unique id
	 */
	public AssetApplication getAssetApplication2( String applicationID ) {
		// Unlike getAssetApplication, this has no default fallback, so callers can tell whether
		// the id is actually registered.
		if (applicationID == null) {
			return null;
		}
		return assetAppRegistry.get(applicationID);
	}
	
	/**
	 * returns the asset application for a concrete asset ref
	 * @param assetRef asset reference to an asset
	 * @return asset application related to this asset, null if no such asset application can be found
	 */
	public AssetApplication getAssetApplication( AssetRef assetRef ) {
		// An application id of null or an unknown id resolves to the default application.
		String applicationID = assetRef.getAsset().getActualApplication();
		return getAssetApplication(applicationID);
	}
	
	/**
	 * returns the asset application for a concrete asset
	 * @param asset asset
	 * @return asset application related to this asset, null if no such asset application can be found
	 */
	public AssetApplication getAssetApplication( Asset asset ) {
		// Same resolution as the AssetRef overload: null or unknown ids fall back to the default.
		String applicationID = asset.getActualApplication();
		return getAssetApplication(applicationID);
	}

	/**
	 * get default application
	 * @return default application
	 */
	public AssetApplication getDefaultAssetApplication() {
		// Returns null if nothing is registered under "default".
		return assetAppRegistry.get(NAME_DEFAULT_ASSET_APPLICATION);
	}

	/**
	 * map an assetref to an existing asset application, default asset application at least
	 * @param appSession
	 * @param assetRef
	 * @return asset application holding a mappped id for the asset ref
	 */
	public AssetApplication mapAssetApplication(ApplicationSession appSession, AssetRef assetRef) {
		// The user preferences may map the asset's own application id to a different one before
		// lookup. An unregistered result still falls back to the default.
		String applicationId= mapAssetApplicationId(appSession, assetRef.getAsset().getActualApplication());
		return getAssetApplication(applicationId);
	}

	/**
	 * map id of an assetref to an existing asset application id, default asset application id at least
	 * @param appSession
	 * @param applicationId the original application id
	 * @return asset application id holding a mappped id for the asset ref
	 */
	public String mapAssetApplicationId(ApplicationSession appSession, String applicationId) {
		// The mapping is delegated entirely to the user preferences of the session.
		return appSession.getUserPreferences().mapAssetApplication(applicationId);
	}

	/**
	 * To build a list asset applications, e.g. for debugging.
	 * @return all registered asset applications - just for introspection, not to be abused
	 */
	public Iterable<AssetApplication> getAllAssetApplications() {
		// Returns a copy, so the caller cannot modify the registry through the result. Later
		// registrations are not reflected in it.
		ArrayList<AssetApplication> result = new ArrayList<>(assetAppRegistry.size());
		// Hashtable gives no order, so the order of the list is not defined.
		result.addAll(assetAppRegistry.values());
		return result;
	}
}
