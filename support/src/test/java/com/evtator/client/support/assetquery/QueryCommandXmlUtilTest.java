package com.evtator.client.support.assetquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.support.application.StandInApplication;
import com.evtator.client.support.filter.FilterUtil;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.xml.AXml;

import org.junit.Test;

/**
 * A stored filter (Filters tab, filter popup) goes to the server as the query's expand-filter:
 * the sample store's "Layouts only" keeps the layouts among the results and drops the expanded
 * children of another type.
 */
public class QueryCommandXmlUtilTest {

    @Test
    public void storedFilterRestrictsResultsAndExpandedChildren() throws Exception {
        StandInApplication app = StandInApplication.login();
        try {
            XMLAssetQuery query = new XMLAssetQuery();
            query.addCondition("evtator:asset.name", "LIKE", "harbor*");
            AXml searchXml = query.getSearchXmlForExecute();
            AXml filter = null;
            // The last stored filter named "Layouts only" wins; with none, filter stays null.
            for (UserParam storedFilter : FilterUtil.getVisibleFilters(app.session, "assetfilter")) {
                filter = "Layouts only".equals(storedFilter.getName()) ? storedFilter.getParams().getFirstChildElement() : filter;
            }
            QueryCommandXmlUtil.setupFilterAssetsXml(searchXml, filter);
            // Expands 620 as the client loads it; its children come back in the slot
            // expand-assets-620-0.
            QueryCommandXmlUtil.setupExpandAssetXml(searchXml, app.load(620), 0, false, null);
            RMIRequest input = new RMIRequest();
            input.setSlot("data", searchXml);
            input.expectResultSlots("result");
            AXml result = app.session.executeSyncRmiCommand("asset.query", input, null).getRequest().getXmlSlot("result");

            assertTrue(result.findAll("assets.asset").size() > 0);
            for (AXml asset : result.findAll("assets.asset")) {
                // The asset's name serves as the failure message.
                assertEquals(asset.get("@name"), "layout", asset.get("@type"));
            }
            // 620 places a story and two pictures: none of them is a layout
            assertNotNull(result.find("expand-assets-620-0"));
            assertEquals(0, result.findAll("expand-assets-620-0.asset").size());
        } finally {
            app.stop();
        }
    }
}
