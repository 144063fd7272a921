/*
 * Checks that an asset URL with id and version segments parses into a ShortUrl carrying 42 and 3.
 */
package com.evtator.client.support.util;

import static org.junit.Assert.assertEquals;

import com.evtator.model.corpus.impl.ShortUrl;

import org.junit.Test;

public class ShortUrlUtilTest {

    @Test
    public void assetUrlGivesAssetIdAndVersion() throws Exception {
        ShortUrlUtil.setEnable(false);
        ShortUrl url = ShortUrlUtil.createShortUrlWithoutFilename("evtator:///service/assets/asset/id/42/version/3");
        assertEquals(42, url.getId());
        assertEquals(3, url.getVersion());
    }
}
