package com.evtator.client.support.layouteditor.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * Detaching a box's placement marks the box for the renderer (state 11) only when the box's
 * element has child element relations of its own kind: the sample layout's Story box holds one,
 * its page none.
 */
public class AssetElementStubTest {

    @Test
    public void placedBoxOfTheSampleLayoutHasItsChildElementRelation() throws Exception {
        Asset layout;
        try (InputStream in = Files.newInputStream(Path.of("../stubs/server/store/assets/620.xml"))) {
            layout = AssetFactory.createAsset("standin", CXmlUtil.parse(in));
        }
        AssetElement box = layout.struct().getAssetElementByIndexEx(AssetTyping.AssetRelType.ACTUAL, 2);
        AssetElement page = layout.struct().getAssetElementByIndexEx(AssetTyping.AssetRelType.ACTUAL, 1);
        assertTrue(new AssetElementStub(null, box).hasChildElementRels());
        assertFalse(new AssetElementStub(null, page).hasChildElementRels());
    }
}
