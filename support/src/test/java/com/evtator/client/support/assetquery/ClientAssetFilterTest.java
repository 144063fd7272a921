/*
 * Checks ClientAssetFilter.compare: "10" > "9" holds only if compared as numbers, "2.0" = "2"
 * needs numeric equality, the LIKE pair matches regardless of case but keeps the dot literal, and
 * a null value fails even "!=".
 */
package com.evtator.client.support.assetquery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClientAssetFilterTest {

    @Test
    public void comparesNumbersAsNumbersAndTextWithLikePatterns() {
        assertTrue(ClientAssetFilter.compare("10", ">", "9"));
        assertTrue(ClientAssetFilter.compare("b", ">", "a"));
        assertTrue(ClientAssetFilter.compare("2.0", "=", "2"));
        assertTrue(ClientAssetFilter.compare("Report.PDF", "LIKE", ClientXmlQueryBuilder.AssetQBuilder.wildcardsToSQL("rep*.pdf")));
        assertFalse(ClientAssetFilter.compare("Report_PDF", "LIKE", ClientXmlQueryBuilder.AssetQBuilder.wildcardsToSQL("rep*.pdf")));
        assertFalse(ClientAssetFilter.compare(null, "!=", "x"));
    }
}
