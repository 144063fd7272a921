package com.evtator.client.support.planning;

import static org.junit.Assert.assertNotNull;

import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * Annotation History lists each version's text of a placed element from its actual element (and
 * Edit Annotation makes a new version only for an element that has one): the sample issue's
 * placed story has one.
 */
public class ShowHistoryActionTest {

    private static AXml sample(String id) throws Exception {
        return CXmlUtil.parse(Files.newInputStream(Path.of("../stubs/server/store/assets/" + id + ".xml")));
    }

    @Test
    public void placedStoryOfTheSampleIssueHasAnActualElement() throws Exception {
        AXml rel = sample("600").find("child_asset_element_rel@child_asset", "601");
        Asset story = AssetFactory.createAsset("standin", sample("601"));
        assertNotNull(story.struct().getAssetElementByIndex(AssetTyping.AssetRelType.TARGET, rel.getInt("@child_idx", -1))
            .struct().getActualElement());
    }
}
