package com.evtator.client.support.layouteditor.model;

import static org.junit.Assert.assertEquals;

import com.evtator.client.support.action.ActiveActionsRegistry;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.IconSet;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.ImageCache;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The layout editor's document of the sample layouts: Change Template moves the placements of the
 * boxes that start no text chain (a box with a previous text box is skipped) into the template's
 * boxes of the same kind (picture or text), and a box keeps its place in the document without a
 * placement only as a placeholder (Detach Collection empties one).
 */
public class DocumentTest {

    private static final class TestApplication extends AbstractApplication {
        ApplicationSession session;

        @Override public ApplicationSession getSession() { return session; }
        @Override public ActiveActionsRegistry getActionsRegistry() { return null; }
        @Override public String getDialogsCommand() { return null; }
        @Override public String getDialogsResource() { return null; }
        @Override public String getTablesCommand() { return null; }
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

    @BeforeClass
    public static void session() {
        TestApplication app = new TestApplication();
        app.registerApplication(app);
        app.session = new ApplicationSession();
    }

    private static Asset sample(int id) throws Exception {
        try (InputStream in = Files.newInputStream(Path.of("../stubs/server/store/assets/" + id + ".xml"))) {
            return AssetFactory.createAsset("standin", CXmlUtil.parse(in));
        }
    }

    /** The uids of the document's boxes, marked "+" if one continues a text chain, " pict" if a picture box. */
    private static List<String> boxes(Asset asset) {
        List<String> uids = new ArrayList<>();
        for (Box box : new Document(null, new AssetRef(asset), null, -1).getBoxes()) {
            uids.add(box.getUid() + (box.hasPreviousTextBox() ? "+" : "") + (box.isPictureBox() ? " pict" : ""));
        }
        return uids;
    }

    @Test
    public void changeTemplateTakesBothBoxesOfTheLayoutAndTheTemplate() throws Exception {
        assertEquals(List.of("u2", "u3 pict"), boxes(sample(620)));
        assertEquals(List.of("t2", "t3 pict"), boxes(sample(660)));
    }

    @Test
    public void storyBoxStaysWhenDetachCollectionEmptiesIt() throws Exception {
        Asset layout = sample(662);
        layout.struct().getAssetElementByIndexEx(AssetTyping.AssetRelType.ACTUAL, 2).struct().getChildAssetElementRelIter().removeAll();
        layout.invalidateElementStructCache();
        assertEquals(List.of("u2", "u3 pict"), boxes(layout));
    }
}
