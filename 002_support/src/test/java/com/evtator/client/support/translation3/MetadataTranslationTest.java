package com.evtator.client.support.translation3;

import static org.junit.Assert.assertEquals;

import com.evtator.client.support.action.ActiveActionsRegistry;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.LoadTablesAction;
import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.IconSet;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.ImageCache;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.LanguageDef;
import com.evtator.server.standin.StandInServer;
import com.evtator.support.model.DataObject;
import com.evtator.support.xml.CXmlUtil;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * Metadata translation of the sample Harbor Captions (510): its two captions are features of one
 * kind in one language, told apart by the feature holding each (its id and sid); Check In writes a
 * translation of each, not both into one.
 */
public class MetadataTranslationTest {

    private StandInServer server;

    private static final class TestApplication extends AbstractApplication {
        ApplicationSession session;
        File hostsXml;

        @Override public File getMasterResource(String resourceName) { return hostsXml; }
        @Override public ApplicationSession getSession() { return session; }
        @Override public ActiveActionsRegistry getActionsRegistry() { return null; }
        @Override public String getDialogsCommand() { return null; }
        @Override public String getDialogsResource() { return null; }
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

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void checkInTranslatesEachCaption() throws Exception {
        Properties config = StandInServer.loadConfig(null);
        try (ServerSocket free = new ServerSocket(0)) {
            config.setProperty("port", String.valueOf(free.getLocalPort()));
        }
        config.setProperty("store", "");
        config.setProperty("store-initial", "../stubs/server/store");
        server = StandInServer.start(config);
        TestApplication app = new TestApplication();
        app.registerApplication(app);
        app.hostsXml = Files.createTempFile("hosts", ".xml").toFile();
        Files.writeString(app.hostsXml.toPath(), "<hosts><host name=\"test\" url=\"rmi://localhost:"
                + config.getProperty("port") + "/evtator\"/></hosts>");
        app.session = new ApplicationSession();
        RMIClientConnection.LoginParameters login = new RMIClientConnection.LoginParameters("test");
        login.setLoginName("admin");
        login.password = "standin-admin".toCharArray();
        app.session.getRMIConnection().login(login);
        new LoadTablesAction(app.session, null, true).execute();

        Asset asset;
        try (InputStream in = Files.newInputStream(Path.of("../stubs/server/store/assets/510.xml"))) {
            asset = AssetFactory.createAsset(app.session.getDatabaseName(), CXmlUtil.parse(in));
        }
        AssetRef assetRef = new AssetRef(asset);
        TranslationEnvironment env = MetadataTranslationUtilHierarchical.createTranslationEnvironment(assetRef,
                language(app.session, "en"), language(app.session, "de"), Translation3Util.getTranslationDomainAccess(assetRef),
                Translation3Util.createAutoTranslatedContentHandler());
        TranslationStory story = MetadataTranslationUtilHierarchical.createTranslationStories(assetRef, env).get(0);
        String[] targets = { "Der Hafen im Morgengrauen.", "Fischer flicken ihre Netze am Kai." };
        for (int i = 0; i < targets.length; i++) {
            ElementContentNode target = new ElementContentNode();
            target.appendChild(new ElementContentNode(new PlainTextContent(targets[i])));
            Translation3Util.commitSegmentTranslation(story, i, target, env);
        }
        MetadataTranslationUtilHierarchical.updateAsset(assetRef, story.targetSegmentTree, env);

        List<String> german = new ArrayList<>();
        for (DataObject<?> dto : asset.getAllRecursive()) {
            if (dto instanceof AssetFeature && "de".equals(((AssetFeature) dto).getLanguage())) {
                german.add(((AssetFeature) dto).getValueString());
            }
        }
        assertEquals(List.of(targets), german);
    }

    private static TranslationLanguage language(ApplicationSession session, String id) {
        return new TranslationLanguage(session.getCachedTablesEx().getEntry(LanguageDef.newPk(id)));
    }
}
