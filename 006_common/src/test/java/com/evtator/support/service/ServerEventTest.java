package com.evtator.support.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.evtator.support.xml.CXmlUtil;

public class ServerEventTest {

    @Test
    public void readsPositionalParamsAndXmlParam() throws Exception {
        ServerEvent e = new ServerEvent(CXmlUtil.parse("<event target='AssetEvent' method='changed' ccn='17' server='s1'>"
                + "<param>4711</param><param>x</param><cache><t name='a'/></cache></event>"), null);
        assertEquals("AssetEvent", e.getTarget());
        assertEquals(17, e.getCCN());
        assertEquals("s1", e.getServerName());
        assertEquals(4711L, e.getParamLong(0, -1));
        assertEquals(-1, e.getParamInt(1, -1));
        assertEquals(-1, e.getParamInt(5, -1));
        assertNull(e.getParam(2));
        assertEquals("cache", e.getXmlParam().getNodeName());
    }
}
