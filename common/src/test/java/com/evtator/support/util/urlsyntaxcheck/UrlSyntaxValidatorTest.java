/*
 * Matches REST paths against the URL syntax tree. An asset storage path matches, and its last node
 * offers a file child served by GET. A non-numeric id fails, and a transformation with a matrix
 * parameter and trailing segments matches.
 */
package com.evtator.support.util.urlsyntaxcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlSyntaxValidatorTest {

    @Test
    public void restPathsOfAssetsMatch() {
        UrlSyntaxMatcher m = UrlSyntaxValidator.matcher("/service/assets/asset/id/42/storage/master");
        assertTrue(m.matches());
        assertEquals(8, m.getSyntaxNodes().size());
        UrlSyntaxNode key = m.getSyntaxNodes().getLast();
        assertTrue(key.getMatchingChildNode("file").isProducer(UrlSyntaxNode.HttpRequestType.GET));
        assertFalse(UrlSyntaxValidator.matcher("/service/assets/asset/id/abc").matches());
        assertTrue(UrlSyntaxValidator.matcher("/service/assets/asset/id/1/version/2/transform;key=x/p/v").matches());
    }
}
