package com.evtator.client.javaclient.onlinepreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PreviewTokenTest {

    @Test
    public void tokenExpiresAndIsFoundByAnEqualId() {
        PreviewToken.TokenId id = new PreviewToken.TokenId("i1", 7L);
        long now = System.currentTimeMillis();
        assertTrue(new PreviewToken(id, "t", now + 60000).isActive());
        assertFalse(new PreviewToken(id, "t", now - 1).isActive());
        Map<PreviewToken.TokenId, String> map = new HashMap<>();
        map.put(id, "x");
        assertEquals("x", map.get(new PreviewToken.TokenId("i1", 7L)));
        assertFalse(new PreviewToken(id, "secret", null).toString().contains("secret"));
    }
}
