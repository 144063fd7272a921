/*
 * Checks how an asset's element structure orders child elements and removes them. The first test
 * builds three children under the actual root, reorders them by insertion and by index, then
 * detaches one. The second hangs a child with its own storage item under a page and deletes the
 * page tree, expecting the root's storage item to remain.
 */
package com.evtator.model.corpus;

import com.evtator.model.corpus.api.AssetElementStruct;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class AssetElementStructTest {

    @Test
    public void keepsTheChildSequence() throws Exception {
        Asset asset = AssetXmlTest.read("<asset id=\"1\"/>");
        AssetElementStruct es = asset.struct();
        AssetElement root = es.createOrGetRootAssetElement(AssetRelType.ACTUAL);
        AssetElement a = es.createChildElement(root);
        AssetElement b = es.createChildElement(root);
        AssetElement c = es.createChildElement(root);
        assertEquals(Arrays.asList(a, b, c), es.getActualChildSequenceIter().toList());

        // Moving c in front of a turns a,b,c into c,a,b. b is then last, at zero-based index 2,
        // with no next element.
        es.insertIntoSequenceBefore(a, c);
        assertEquals(Arrays.asList(c, a, b), es.getActualChildSequenceIter().toList());
        assertEquals(2, b.struct().getSequenceIndex());
        assertSame(a, c.struct().getNextInSequence());
        assertNull(b.struct().getNextInSequence());

        // Index 2 is the last slot among three, so a moves behind b, giving c,b,a.
        a.struct().moveToSequenceIndex(2);
        assertEquals(Arrays.asList(c, b, a), es.getActualChildSequenceIter().toList());
        // Detaching b leaves c and a, and a stays at level 1, directly under the same root.
        es.detachFromParent(b);
        assertEquals(Arrays.asList(c, a), es.getActualChildSequenceIter().toList());
        assertEquals(1, a.struct().getHierarchyLevel());
        assertSame(root, a.struct().getRoot());
    }

    @Test
    public void deletesAnElementTreeWithItsStorageItems() throws Exception {
        Asset asset = AssetXmlTest.read("<asset id=\"1\"/>");
        AssetElementStruct es = asset.struct();
        AssetElement root = es.createOrGetRootAssetElement(AssetRelType.ACTUAL);
        AssetElement page = es.createOrGetPage(1, AssetRelType.ACTUAL);
        AssetElement box = es.createChildElement(page);
        box.struct().createOrGetStorageItem("master", "text/xml");
        es.createOrGetStorageItem(root, "master", "application/pdf");

        List<AssetElement> pages = es.getPages(AssetRelType.ACTUAL);
        assertEquals(2, pages.size());
        assertSame(page, es.getPage(box));

        // Deleting the page tree removes box together with its text/xml master item. Only the
        // root's PDF master item is left, and the page count drops to 1.
        page.struct().deleteElementTree();
        assertNull(es.getAssetElementByIndex(AssetRelType.ACTUAL, box.getIdx()));
        assertEquals(1, es.getStorageItemIter("master").count());
        assertEquals("application/pdf", es.getStorageItem("master").getMimetype());
        assertEquals(1, es.getPageCount(AssetRelType.ACTUAL));
    }
}
