/*
 * Tests two AssetUtil operations on assets built in memory from element XML, with no server
 * involved. The first test builds a target root holding two pages chained by next_idx, adds an
 * empty actual root, and checks which elements get corpus:first_child_type. The second test fills
 * a target root with three pages and an actual root with two, then checks that the target side is
 * trimmed to match.
 */
package com.evtator.client.support.asset.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.xml.AXml;

import org.junit.Test;

/**
 * Marking the first pages: the root element of an issue is the element without parent_idx (Apply
 * Template keeps the root and replaces the pages); after Add File, which puts the file on the root
 * element of an asset without pages, that root is its first page (Debug > XSLT Test reads the mark).
 */
public class AssetUtilTest {

    /**
     * Builds one target-type element; a null parentIdx leaves it a root (no parent_idx), and a
     * null nextIdx ends its sibling chain.
     */
    private static AXml element(int idx, Integer parentIdx, Integer nextIdx) {
        AXml e = new AssetElement().xml();
        e.setAttr("idx", idx);
        e.setAttr("type", AssetTyping.AssetRelType.TARGET.getDBValue());
        if (parentIdx != null) {
            e.setAttr("parent_idx", parentIdx);
        }
        if (nextIdx != null) {
            e.setAttr("next_idx", nextIdx);
        }
        return e;
    }

    @Test
    public void marksTheFirstPageUnderTheRoot() {
        AXml xml = AXml.createElement("asset");
        xml.setAttr("id", 600);
        xml.appendChild(element(0, null, null));
        xml.appendChild(element(2, 0, null));
        // Element 1 is appended after element 2 but names 2 as its next, so the page sequence
        // under root 0 is 1 then 2; document order does not decide which page counts as first.
        xml.appendChild(element(1, 0, 2));
        Asset asset = new Asset(xml).setDBName("test");
        // The actual root has no children, so the final assertion expects that root itself to
        // carry the "actual" mark.
        AssetElement file = asset.struct().createOrGetRootAssetElement(AssetTyping.AssetRelType.ACTUAL);

        AssetUtil.markFirstPages(asset);

        AssetTyping.AssetRelType target = AssetTyping.AssetRelType.TARGET;
        assertEquals("target", asset.struct().getAssetElementByIndex(target, 1).xml().get("@corpus:first_child_type"));
        assertNull(asset.struct().getAssetElementByIndex(target, 2).xml().get("@corpus:first_child_type"));
        assertNull(asset.struct().getAssetElementByIndex(target, 0).xml().get("@corpus:first_child_type"));
        assertEquals("actual", file.xml().get("@corpus:first_child_type"));
    }

    @Test
    public void syncDeletesTheExcessTargetPages() {
        Asset asset = new Asset(AXml.createElement("asset")).setDBName("test");
        AssetTyping.AssetRelType target = AssetTyping.AssetRelType.TARGET;
        AssetElement actualRoot = asset.struct().createOrGetRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        AssetElement targetRoot = asset.struct().createOrGetRootAssetElement(target);
        for (int i = 0; i < 3; i++) {
            asset.struct().addToSequence(asset.struct().createChildElement(targetRoot));
        }
        for (int i = 0; i < 2; i++) {
            asset.struct().addToSequence(asset.struct().createChildElement(actualRoot));
        }

        AssetUtil.syncTargetFromActualElements(asset);

        // Three target pages against two actual pages: one target page is dropped, and the
        // remaining last page must lose its next_idx so the chain ends there.
        assertEquals(2, targetRoot.struct().getChildSequenceIter().size());
        assertNull(targetRoot.struct().getChildSequenceIter().get(1).getNextIdxO());
        // The three are the target root plus its two remaining pages.
        assertEquals(3, asset.struct().getAssetElementIter(target).size());
    }
}
