package com.evtator.client.support.application;

import com.evtator.client.support.action.ActiveActionsRegistry;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.IconSet;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.ImageCache;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.server.standin.StandInServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

/**
 * The application a test registers (the client's own, with nothing of its own) and its session;
 * started, the stand-in server on a copy of the sample store, which the session finds through the
 * hosts.xml of its preferences folder. One a JVM: the application is a singleton.
 */
public final class StandInApplication extends AbstractApplication {

    public final ApplicationSession session;
    private StandInServer server;

    private StandInApplication() {
        registerApplication(this);
        session = new ApplicationSession();
    }

    /** Registered, its session offline. */
    public static StandInApplication register() {
        return new StandInApplication();
    }

    /** Registered, the stand-in started; the session not yet logged in. */
    public static StandInApplication start() throws Exception {
        Properties config = StandInServer.loadConfig(null);
        try (ServerSocket free = new ServerSocket(0)) {
            config.setProperty("port", String.valueOf(free.getLocalPort()));
        }
        config.setProperty("store-initial", "../stubs/server/store");
        Path prefs = Files.createTempDirectory("client-prefs");
        Files.writeString(prefs.resolve("hosts.xml"), "<hosts><host name=\"localhost\" url=\"rmi://localhost:"
                + config.getProperty("port") + "/evtator\"><evtator-vfs use=\"false\"/></host></hosts>");
        // Set before resolvePreferencesFolder runs and before the application and its session are
        // made, which are to find hosts.xml here.
        System.setProperty("evtator.preferences.dir", prefs.toString());
        // The environment and file factory are registered ahead of the application that uses them.
        AppEnvironment.registerInstance(new DefaultAppEnvironmentImpl());
        ClientFileFactory.setInstance(new ClientFileFactory(0, false));
        resolvePreferencesFolder();
        // The constructor registers the application, so start, login and register are each called
        // at most once in a JVM.
        StandInApplication app = new StandInApplication();
        // The server starts after the application is made; the session stays logged out until
        // login.
        app.server = StandInServer.start(config);
        return app;
    }

    /** Started and logged in as admin, with the cached tables loaded. */
    public static StandInApplication login() throws Exception {
        StandInApplication app = start();
        app.session.getRMIConnection().login(loginParameters("standin-admin"));
        new LoadTablesAction(app.session, null, true).execute();
        return app;
    }

    /** The login of admin with the password given. */
    public static RMIClientConnection.LoginParameters loginParameters(String password) {
        RMIClientConnection.LoginParameters login = new RMIClientConnection.LoginParameters("localhost");
        login.setLoginName("admin");
        login.password = password.toCharArray();
        return login;
    }

    /** The current version of the asset as the client loads it. */
    public AssetRef load(long id) throws Exception {
        LoadAssetsAction action = new LoadAssetsAction(session, new AssetCacheKey(id, 0, 0));
        action.startExecution();
        // A single key gives a single ref; the first one is taken.
        return action.getResultAssetRefs()[0];
    }

    public void stop() throws Exception {
        // Logout goes to the server, so it comes before the server stops.
        session.getRMIConnection().logout();
        server.stop();
    }

    @Override public ApplicationSession getSession() { return session; }
    @Override public ActiveActionsRegistry getActionsRegistry() { return null; }
    @Override public String getDialogsCommand() { return null; }
    @Override public String getDialogsResource() { return null; }
    /**
     * The only command name given; the other names and caches are null.
     */
    @Override public String getTablesCommand() { return "client.common.tables"; }
    @Override public String getClientPreferencesCommand() { return null; }
    @Override public String getAppDefCommand() { return null; }
    @Override public String getAppDefResource() { return null; }
    @Override public String getListServerActionsCommand() { return null; }
    @Override public Map<String, IconSet> getIconMap() { return null; }
    @Override public Map<String, IconSet> getBrightIconMap() { return null; }
    @Override public String getUserResourceName(String resourceName) { return null; }
    @Override public void setupServerLogging(ApplicationSession appSession, String logLevelStr) { }
    @Override public String getServerLogginLevelStr() { return null; }
    @Override public FileCache2 getFileCache2() { return null; }
    @Override public ImageCache getImageCache() { return null; }
}
