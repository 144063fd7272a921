package com.evtator.client.javaclient;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.CustomURLClassLoader;
import com.evtator.client.support.application.DefaultAppEnvironmentImpl;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.uisupport.application.GenericLoginAction;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.server.standin.StandInServer;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

/**
 * The stand-in server started in-process on a copy of the sample store, and the client started
 * as JavaClientMain starts it and logged in with the program's login action (headless: without
 * its windows). One a JVM: the application is a singleton.
 */
public final class StandInClient {

    public final Path store;
    public final StandInServer server;
    public final JavaClientApplication app;

    /**
     * The steps follow the client's own start order. The preferences folder and hosts.xml are in
     * place before the application is resolved and initialized, and login comes before the
     * definitions are reloaded.
     */
    private StandInClient() throws Exception {
        // The sample store is copied so that stored changes never reach the shared samples. The
        // relative path resolves against the working directory.
        store = Files.createTempDirectory("standin-store");
        FileUtils.copyDirectory(new File("../stubs/server/store"), store.toFile());
        Properties config = StandInServer.loadConfig(null);
        // Port 0 lets the system pick a free port. The socket is closed before the server binds,
        // so the port is only likely to still be free.
        try (ServerSocket free = new ServerSocket(0)) {
            config.setProperty("port", String.valueOf(free.getLocalPort()));
        }
        config.setProperty("store", store.toString());
        config.setProperty("definitions", "src/main/resources");
        server = StandInServer.start(config);

        Path prefs = Files.createTempDirectory("client-prefs");
        Files.writeString(prefs.resolve("hosts.xml"), "<hosts><host name=\"localhost\" url=\"rmi://localhost:"
                + server.getPort() + "/evtator\"><evtator-vfs use=\"false\"/></host></hosts>");
        System.setProperty("evtator.preferences.dir", prefs.toString());
        CustomURLClassLoader classLoader = new CustomURLClassLoader(getClass().getClassLoader());
        AppEnvironment.registerInstance(new DefaultAppEnvironmentImpl());
        ClientFileFactory.setInstance(new ClientFileFactory(0, false));
        AbstractApplication.resolvePreferencesFolder();
        JavaClientApplicationImpl impl = new JavaClientApplicationImpl();
        impl.setHeadless(true);
        impl.init(classLoader);
        // Loads the app-def and the dialog definitions before login.
        impl.initApplicationDef(impl.getAppDefResource(), impl.getDialogsResource(), true);
        app = impl;
        RMIClientConnection.LoginParameters params = new RMIClientConnection.LoginParameters("localhost");
        params.setLoginName("admin");
        params.password = "standin-admin".toCharArray();
        new GenericLoginAction(app.getSession(), params).startExecution();
        // a headless login leaves out the definitions the windows are built from
        app.getApplicationDefManager().reloadApplicationDefinitions(app.getSession());
        app.getApplicationDefManager().reloadDialogDefinitions(app.getSession());
    }

    /** Logged in as admin. */
    public static StandInClient login() throws Exception {
        // Each call starts a new server on a fresh store copy; the caller must call stop.
        return new StandInClient();
    }

    public ApplicationSession session() {
        return app.getSession();
    }

    /** Steps of a client action (its execute). */
    public interface Steps {
        void run(Action action) throws Throwable;
    }

    /** Runs the steps in an action of the session, as a UI action's action runs. */
    public void run(Steps steps) throws Exception {
        // The steps run inside the action, so loads and transactions have an action to belong to.
        new Action(session()) {
            @Override
            protected void execute() throws Throwable {
                steps.run(this);
            }
        }.startExecution();
    }

    /** The asset loaded, as the copy an action changes and sends (AssetUtil.createTempAssetRefs). */
    public static AssetRef copy(Action action, long id) throws Exception {
        // One asset goes in, so element 0 is its copy.
        return AssetUtil.createTempAssetRefs(new AssetRef[] { LoadAssetsAction.loadAsset(action, new AssetCacheKey(id)) })[0];
    }

    /** Sends the asset with the command (checkout, checkin, ...) and commits, as the check-out and check-in steps do. */
    public static void commit(AssetRef asset, String cmd) throws Exception {
        // The command is set before the server step, which sends it with the asset.
        asset.setAssetManagerCmd(cmd);
        AssetTransaction at = new AssetTransaction();
        at.executeServerStep(Collections.singletonList(asset));
        at.commit();
    }

    /** The asset as the stand-in stored it. */
    public AXml storedAsset(long id) throws Exception {
        // An asset's file is assets/<id>.xml in the store copy; id 252 reads assets/252.xml.
        try (InputStream in = Files.newInputStream(store.resolve("assets/" + id + ".xml"))) {
            return CXmlUtil.parse(in);
        }
    }

    public void stop() throws Exception {
        // The server stops before its store is deleted.
        server.stop();
        FileUtils.deleteDirectory(store.toFile());
    }
}
