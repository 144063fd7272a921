/*
 * Base for an asset application tied to one window class and one application ID. It reports its ID
 * and session, creates DefaultAssetAction objects for asset commands, and finds or force-closes
 * the registered window showing a given asset in read-only or writable mode. The window lookup
 * reads the assetRef and readOnly properties each window of that class carries, and starts with an
 * event dispatch thread check. When the session is offline, checkout is allowed only for assets
 * that have a master storage item.
 */
package com.evtator.client.javaclient.assetcontrol;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AbstractAssetApplication;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;

import java.util.List;
import java.util.logging.Logger;

@SuppressWarnings("serial")
public abstract class SimpleAssetApplication<T extends AbstractWindow> extends AbstractAssetApplication {

    private static final Logger logger = Logger.getLogger(DefaultAssetApplication.class.getName());

    public static final String PROPERTY_ASSET_REF = "assetRef";
    public static final String PROPERTY_READ_ONLY = "readOnly";
    
    /**
     * Static, so a single value is shared by every subclass; getInstance fills it on the first
     * call.
     */
    private static AssetApplication instance;

    private Class<T> abstractWindowClass;

    protected ApplicationSession appSession;

    private String applicationId;

    /**
     * The session is read from AbstractApplication's instance once, here, and kept for the life of
     * this object.
     */
    protected SimpleAssetApplication(Class<T> abstractWindowClass, String applicationId) {
        this.abstractWindowClass = abstractWindowClass;
        appSession = AbstractApplication.getInstance().getSession();
        this.applicationId = applicationId;
    }

	/**
	 * Synchronized so that concurrent first calls create only one DefaultAssetApplication. Later
	 * calls return that same object, whichever subclass they are made through.
	 */
	public synchronized static AssetApplication getInstance() {
        // Singleton:
        if (instance == null) {
            instance = new DefaultAssetApplication();
            logger.info("DefaultAssetApplication created");
        }
        return instance;
    }

    @Override
    public String getID() {
        return this.applicationId;
    }

    public ApplicationSession getSession() {
        return this.appSession;
    }

    /**
     * Returns false here; a subclass can override it.
     */
    public boolean needStorageAtCheckout() {
        return false;
    }

    /**
     * Checks offline checkout for the session of this application.
     */
    public boolean isOfflineCheckoutPossible(Asset asset) {
        return isOfflineCheckoutPossible(this.appSession, asset);
    }
    
    /**
     * Check if offline checkout is possible: always when online, otherwise only
     * if the asset has a master storage item.
     */
    public static boolean isOfflineCheckoutPossible( ApplicationSession appSession, Asset asset)
    {
        // Example: offline with no master storage item gives false, while online gives true
        // without looking at the asset.
        if (appSession.isOnline()) {
            return true;
        } else {
            return (asset.struct().getStorageItem("master") != null);
        }
    }
    
    @Override
	public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID, HistoryLogFunction histLogFunc) {
        return new DefaultAssetAction(appSession, this, assetRef, actionID, histLogFunc);
    }
    
    /**
     * Finds an application window containing the specified asset reference and the readOnly flag
     */
    @SuppressWarnings("unchecked")
    public T getApplicationWindow( AssetRef assetRef, boolean readOnly)
    {
        // The event dispatch thread check runs before the window registry is read.
        CSSwingUtilities.checkOnEDTEx();

        // find the window showing this asset with the same readOnly flag
        List<T> windows = WindowRegistry.getWindows(abstractWindowClass);
        for (T window : windows) {
            // Each registered window of this class must have a Boolean readOnly property, since
            // the cast unboxes it. The first window matching both the flag and the asset ID is
            // returned.
            boolean readOnlyCheckedOutAsset = (Boolean) window.getProperty(PROPERTY_READ_ONLY);
            if (readOnlyCheckedOutAsset == readOnly) {
                // A null assetRef never matches, so the scan ends by returning null.
                if (assetRef != null && assetRef.isEqualID((AssetRef) window.getProperty(PROPERTY_ASSET_REF))) {
                    return window;
                }
            }
        }
        return null;
    }
    
    public void closeApplicationWindow( AssetRef assetRef, boolean readOnly)
    {
        CSSwingUtilities.checkOnEDTEx();
        AbstractWindow window = getApplicationWindow( assetRef, readOnly);
        if (window!=null) 
        {
            AppWindowBase.CloseParameters closeParameters = new AppWindowBase.CloseParameters();
            // Closes with force set to true; when no window matches, nothing is closed.
            closeParameters.force = true;
            window.close(closeParameters);
        }
    }
}
