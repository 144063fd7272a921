package com.evtator.client.uisupport.imageinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;

import org.junit.Test;

/** ImageInfoWindow opens under the key "imageinfo"; its engine selection decides whether a drop needs the server. */
public class ImageInfoWindowTest {

    @Test
    public void imageInfoWindowOffersItsEngineSelection() throws Exception {
        AXml appDef;
        try (InputStream in = ImageInfoWindowTest.class.getResourceAsStream("/javaclient-app-def.xml")) {
            appDef = CXmlUtil.parse(in);
        }
        assertEquals(ImageInfoSelectEngineUIAction.class.getName(), appDef.find("actions.action@key", "image-info-engine").get("@class"));
        assertNotNull(appDef.find("window@key", "imageinfo").find("toolbar.menuitem@action", "image-info-engine"));
    }
}
