package com.evtator.model.corpus;

import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.xml.CXmlUtil;
import org.junit.Test;

import static org.junit.Assert.*;

public class AssetCacheKeyTest {

    @Test
    public void identityIsIdVersionAndCurrversionButNotCcn() {
        AssetCacheKey key = new AssetCacheKey(7, 2, -2, 10);
        assertEquals(key, new AssetCacheKey(7, 2, -2, 99));
        assertEquals(key.hashCode(), new AssetCacheKey(7, 2, -2).hashCode());
        assertNotEquals(key, new AssetCacheKey(7, 2, 0, 10));
        assertNotEquals(key, new AssetCacheKey(7, 3, -2, 10));
        assertNotEquals(key, new AssetCacheKey(8, 2, -2, 10));
    }

    @Test
    public void readsTheKeyOfAnAssetElement() throws Exception {
        AssetCacheKey key = AssetCacheKey.createFromXml(CXmlUtil.parse("<asset id=\"5\" version=\"4\" ccn=\"3\"/>"));
        assertEquals(new AssetCacheKey(5, 4, 0), key);
        assertEquals(3, key.ccn);
        assertEquals(-1, AssetCacheKey.createFromXml(CXmlUtil.parse("<asset id=\"5\"/>")).ccn);
    }
}
