package com.evtator.client.support.layouteditor.model;

import static org.junit.Assert.assertEquals;

import com.evtator.client.support.application.StandInApplication;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The layout editor's document of the sample layouts: Change Template moves the placements of the
 * boxes that start no text chain (a box with a previous text box is skipped) into the template's
 * boxes of the same kind (picture or text), and a box keeps its place in the document without a
 * placement only as a placeholder (Detach Collection empties one); Detach Elements leaves a box
 * whose element holds child element relations to the renderer as detached (state 11).
 */
public class DocumentTest {

    @BeforeClass
    public static void session() {
        // Once per class, since the application is a singleton for the JVM.
        StandInApplication.register();
    }

    private static Asset sample(int id) throws Exception {
        try (InputStream in = Files.newInputStream(Path.of("../stubs/server/store/assets/" + id + ".xml"))) {
            // Samples are read from the store files, with no server, under database name
            // "standin".
            return AssetFactory.createAsset("standin", CXmlUtil.parse(in));
        }
    }

    /** The uids of the document's boxes, marked "+" if one continues a text chain, " pict" if a picture box. */
    private static List<String> boxes(Asset asset) {
        List<String> uids = new ArrayList<>();
        // The uids are listed in the document's box order.
        for (Box box : new Document(null, new AssetRef(asset), null, -1).getBoxes()) {
            uids.add(box.getUid() + (box.hasPreviousTextBox() ? "+" : "") + (box.isPictureBox() ? " pict" : ""));
        }
        return uids;
    }

    @Test
    public void changeTemplateTakesBothBoxesOfTheLayoutAndTheTemplate() throws Exception {
        // The layout and its template each have one text box and one picture box, and neither
        // continues a text chain.
        assertEquals(List.of("u2", "u3 pict"), boxes(sample(620)));
        assertEquals(List.of("t2", "t3 pict"), boxes(sample(660)));
    }

    @Test
    public void storyBoxStaysWhenDetachCollectionEmptiesIt() throws Exception {
        Asset layout = sample(662);
        // Removes every child relation of element 2, as Detach Collection does.
        layout.struct().getAssetElementByIndexEx(AssetTyping.AssetRelType.ACTUAL, 2).struct().getChildAssetElementRelIter().removeAll();
        // Without this the document would read the cached structure that still has the relations.
        layout.invalidateElementStructCache();
        assertEquals(List.of("u2", "u3 pict"), boxes(layout));
    }

    @Test
    public void detachElementsLeavesThePlacedStoryBoxDetached() throws Exception {
        Box story = new Document(null, new AssetRef(sample(620)), null, -1).getBoxByUid("u2");
        story.detachPlacement();
        // The detached state of a box whose element holds child element relations.
        assertEquals("modified-detached-placement", story.getStateCSSSuffix());
    }
}
