/*
 * Checks how resource assets are read from XML and filtered. The shared records are a
 * transformation and an InDesign script. The transformation has an html target format, a preview
 * usage and domain root.a.; the script has an open-done event and a selection max of 1. The
 * filters select by type, usage, source-asset domain and script event.
 */
package com.evtator.model.corpus;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.model.corpus.resourceassets.ScriptResourceAsset;
import com.evtator.support.xml.CXmlUtil;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class ResourceAssetTest {

    /**
     * Checked parse exceptions are wrapped so that the field initializers below can call this
     * method.
     */
    private static ResourceAsset read(String xml) {
        try {
            return (ResourceAsset) QSchemaDef.mapRecursive(CXmlUtil.parse(xml));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private final ResourceAsset transformation = read("<resource_asset asset_id=\"1\" key=\"html\" type=\"module.transformation.xsl\""
            + " domain=\"root.a.\" domain2=\"root.\"><xmldata><target-formats><format key=\"html\" mimetype=\"text/html\"/>"
            + "</target-formats><usages><usage key=\"preview\"/></usages></xmldata></resource_asset>");
    private final ResourceAsset script = read("<resource_asset asset_id=\"2\" key=\"fit\" type=\"module.script.indesign\">"
            + "<xmldata><events><event key=\"open-done\"/></events><selection max=\"1\"/></xmldata></resource_asset>");
    private final List<ResourceAsset> records = Arrays.asList(transformation, script);

    @Test
    public void filtersByTypeUsageAndDomain() throws Exception {
        // Format html and mimetype text/html map to each other; text/xml is not among the target
        // formats.
        assertEquals("text/html", transformation.getDestinationFormatMimetype("html"));
        assertEquals("html", transformation.getFormatForMimetype("text/html"));
        assertFalse(transformation.isSupportedMimetype("text/xml"));

        ResourceAsset.ResourceAssetFilter<ResourceAsset> filter = ResourceAsset.createFilter()
                .setType(ResourceAsset.ResourceType.TRANSFORMATION).setResourceUsage("preview");
        assertEquals(Arrays.asList(transformation), filter.filter(records).toList());

        // With domain checking on, the source asset's domain must lie under root.a.: root.b. is
        // refused and root.a.x. is accepted.
        filter.setSourceAsset(AssetXmlTest.read("<asset id=\"9\" domain=\"root.b.\" domain2=\"root.\"/>")).setCheckDomainOnSourceAsset(true);
        assertFalse(filter.accepts(transformation));
        filter.setSourceAsset(AssetXmlTest.read("<asset id=\"9\" domain=\"root.a.x.\" domain2=\"root.\"/>"));
        assertTrue(filter.accepts(transformation));
    }

    @Test
    public void selectsScriptsByEventAndSelection() {
        // Only the script has an open-done event, so filtering both records yields it alone, typed
        // as ScriptResourceAsset.
        ScriptResourceAsset.ScriptResourceAssetFilter filter = ScriptResourceAsset.createFilter();
        filter.setOnEvent(ScriptResourceAsset.Event.OPEN_DONE);
        List<ScriptResourceAsset> scripts = filter.filter(records).toList();
        assertEquals(1, scripts.size());
        assertEquals("fit", scripts.get(0).getKey());
        // Its selection max of 1 allows a selection of one but not of two.
        assertTrue(scripts.get(0).isEnabledForSelection(1));
        assertFalse(scripts.get(0).isEnabledForSelection(2));
        assertTrue(ScriptResourceAsset.createFilter().setOnEvent(ScriptResourceAsset.Event.SAVE).filter(records).toList().isEmpty());
    }
}
