/*
 * Base application that adds three things to the UI application: an embedded local HTTP server,
 * checks for installed layout programs, and a FileCache3 created on demand. init starts the HTTP
 * server but only logs a failure, so the application still runs without it; getHttpServerPort then
 * reports -1 and createURL throws. The FileCache3 exists only while the session is online. It is
 * named after the RMI connection's database name, or its host name when that is null, and is
 * rebuilt when found closed. closeApplication saves the FileCache2 disk cache and closes the
 * FileCache3. Methods that touch the server field or the cache field are synchronized on the
 * instance.
 */
package com.evtator.client.javaclient;

import com.evtator.client.javaclient.assettable.AssetTransferable;
import com.evtator.client.javaclient.layout.AdobeVersionHandler;
import com.evtator.client.javaclient.layout.communication.LayoutAppEventHandler;
import com.evtator.client.javaclient.layout.framemaker.FrameMakerApplication;
import com.evtator.client.javaclient.layout.indesign.InDesignApplication;
import com.evtator.client.javaclient.layout.xpress.XPressApplication;
import com.evtator.client.javaclient.util.ActionControllerUI;
import com.evtator.client.support.action.ActionController;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.CustomURLClassLoader;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.filecache.FileCache3;
import com.evtator.client.support.httpserver.EvtatorClientHttpServer;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.win.WinUtil;
import com.evtator.client.uisupport.application.AbstractUIApplication;

import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.Set;
import java.util.logging.Level;

public abstract class RenderingApplication extends AbstractUIApplication {
    
    /**
     * Set once by installHttpServer and left null if construction failed.
     */
    protected EvtatorClientHttpServer httpServer;
    /**
     * Guarded by the instance lock; null means "create on next getFileCache3".
     */
    private FileCache3 fileCache3;
    
    @Override
    protected void init(CustomURLClassLoader customClassLoader) {
        super.init(customClassLoader);

        // Failure is caught here so that init still completes after super.init.
        try {
            installHttpServer();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "can't start http server", e);
        }
    }

    /**
     * Returns false when InDesign integration is unsupported. On Macintosh it answers true without
     * looking, and on other non-Windows systems false. On Windows it is true as soon as any
     * InDesign ProgID maps to an existing file.
     */
    public final boolean checkForInDesign() {
        if (!InDesignApplication.isSupported()) {
            return false;
        }
        // check for installed InDesign
        if (AppEnvironment.isMacintosh()) {
            // TODO macintosh
            return true;
        } else if (AppEnvironment.isWindows()) {
            com.evtator.client.javaclient.layout.AdobeVersionHandler.InDesignVersionHandler  versionHandler = new AdobeVersionHandler.InDesignVersionHandler();
            Set<String> allProgIds = versionHandler.getAllProgIds();
            for (String progId : allProgIds) {
                if (isInstalledProgId(progId)) {
                   return true;
                }
            }
        } else {
            // TODO Linux?/Unix?
        }
        return false;
    }

    /**
     * After the support check, only Macintosh yields true; Windows and every other system yield
     * false.
     */
    public final boolean checkForXPress() {
        if (!XPressApplication.isSupported()) {
            return false;
        }
        // check for installed QuarkXPress
        if (AppEnvironment.isMacintosh()) {
            // TODO macintosh
            return true;
        } else if (AppEnvironment.isWindows()) {
            // TODO windows
            return false;
        } else {
            // TODO Linux?/Unix?
        }
        return false;
    }

    /**
     * After the support check, only Windows yields true, and no installation lookup is made; every
     * other system yields false.
     */
    public final boolean checkForFrameMaker() {
        if (!FrameMakerApplication.isSupported()) {
            return false;
        }
        // check for installed FrameMaker
        if (AppEnvironment.isMacintosh()) {
            // TODO macintosh
            return false;
        } else if (AppEnvironment.isWindows()) {
            return true;
        } else {
            // TODO Linux?/Unix?
        }
        return false;
    }

    /**
     * A ProgID counts as installed only when WinUtil returns a non-empty path and a file exists
     * there; a null or empty path gives false.
     */
    private static boolean isInstalledProgId(String progId) {
        String path = WinUtil.getPathForProgID(progId);
        if (path != null && path.length() > 0) {
            return new File(path).exists();
        }
        return false;
    }

    /**
     * Base implementation has no layout event handler; callers must cope with null.
     */
    public LayoutAppEventHandler getLayoutAppEventHandler() {
        return null;
    }

    public synchronized EvtatorClientHttpServer getHttpServer() {
        return this.httpServer;
    }
    
    /**
     * Creates the server at most once, so repeated calls return the same port. A construction or
     * port failure is logged and rethrown, and the field stays null.
     */
    protected synchronized int installHttpServer() throws Exception {
        try {
            if (this.httpServer == null) {
                this.httpServer = new EvtatorClientHttpServer();
            }
            return this.httpServer.getServerPort();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to load or start internal http server", e);
            throw e;
        }
    }
    
    
    @Override
    public synchronized int getHttpServerPort() {
        if (this.httpServer != null) {
            return this.httpServer.getServerPort();
        } else {
            // -1 signals that no server was started.
            return -1;
        }
    }

    /**
     * Create a URL to access a file from our internal http server
     * 
     * @param fsName the file system name (fsName) of the existing file
     * @param relUrl the path relative to the given file system
     * @return the generated URL
     * @throws IllegalStateException if the http server is not running
     */
    public String createURL(String fsName, String relUrl) {
        if (httpServer == null) {
            throw new IllegalStateException("HTTP server not running");
        }
        return "http://localhost:" + httpServer.getServerPort() + "/" + fsName + ":" + relUrl;
    }
    
    /**
     * The FileCache2 disk cache is saved first, then the FileCache3 is closed and cleared.
     */
    protected void closeApplication() {
        FileCache2 fileCache2 = getFileCache2();
        if (fileCache2 != null) {
            fileCache2.saveDiskCache();
        }
        closeFileCache3();
    }

    @Override
    public ActionController getActionController() {
        return ActionControllerUI.getInstance();
    }    

    @Override
    public synchronized FileCache3 getFileCache3() {
        // When offline this returns null even if a cache object is still held, so callers must
        // check for null.
        if (!appSession.isOnline()) {
            return null;
        }
        
        // A cache that was closed elsewhere is dropped so that the block below builds a fresh one.
        if (this.fileCache3 != null && this.fileCache3.isClosed()) {
            // the current fileCache3 is closed
            this.fileCache3 = null;
        }
        
        if (this.fileCache3 == null) {
            logger.info("Creating new file cache");
            // The database name is preferred; the host name is used only when the database name is
            // null.
            String serverName = appSession.getRMIConnection().getDatabaseName() != null ? appSession.getRMIConnection().getDatabaseName() : appSession.getRMIConnection().getHostName();
            this.fileCache3 = createFileCache3(serverName);
        }
        return this.fileCache3;
    }

    /**
     * The field is cleared after closing so that the next getFileCache3 creates a new cache.
     */
    protected synchronized void closeFileCache3() {
        if (this.fileCache3 != null) {
            this.fileCache3.close();
            this.fileCache3 = null;
        }
    }
    
    @Override
    public synchronized FileCache3 resetFileCache3() {
        // The prefetch size is captured from the old cache before anything else, defaulting to 4
        // when no cache exists. For example, an old cache set to 16 yields a new cache with 16.
        int blockPrefetchSize = this.fileCache3 != null ? this.fileCache3.getBlockPrefetchSize() : 4;
        
        // When offline the method returns null and leaves any existing cache open and in place.
        if (!appSession.isOnline()) {
            return null;
        }
        
        if (this.fileCache3 != null) {
            this.fileCache3.close();
            this.fileCache3 = null;
        }
        logger.info("Creating new file cache");
        String serverName = appSession.getRMIConnection().getDatabaseName() != null ? appSession.getRMIConnection().getDatabaseName() : appSession.getRMIConnection().getHostName();
        this.fileCache3 = createFileCache3(serverName);
        // Carries the captured prefetch size over, since a newly created cache would otherwise
        // start with its own setting.
        this.fileCache3.setBlockPrefetchSize(blockPrefetchSize);
        return this.fileCache3;
    }

    @Override
    public Transferable createAssetTransferable(AppWindowBase appWindow, AssetRef[] assets) {
        return new AssetTransferable(appWindow, assets);
    }

}
