/*
 * Checks conversion between files and file URLs: round trips of paths with spaces, plus signs and
 * non-ASCII letters, resolution of relative URLs against a context folder, rejection of other
 * schemes, and part encoding that keeps plus signs literal.
 */
package com.evtator.support.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.MalformedURLException;

import org.junit.Test;

public class FileURLTest {

    @Test
    public void pathUrlPathRoundTrip() throws MalformedURLException {
        File f = new File("/data/Ab Empfänger+1.mp3").getAbsoluteFile();
        String url = new FileURL(f).toString();
        assertEquals(URLUtil.fileToUrl(f), url);
        // Spaces are percent-encoded, so none remain in the URL text.
        assertEquals(-1, url.indexOf(' '));
        assertEquals(f.getPath(), new FileURL((String) null, url).getPath());
    }

    @Test
    public void relativeUrlIsResolvedAgainstTheContextFolder() throws MalformedURLException {
        File dir = new File("/cache/store").getAbsoluteFile();
        // file:12/34/a%20b.jpg has no leading slash, so it resolves under the context folder, and
        // %20 decodes to a space.
        FileURL f = new FileURL(new FileURL(dir).toString(), "file:12/34/a%20b.jpg");
        assertEquals(new File(dir, "12/34/a b.jpg").getPath(), f.getPath());
        assertEquals(f.getPath(), new FileURL(new FileURL(dir), new FileURL("12/34/a b.jpg").toString()).getPath());
        // An absolute file URL ignores the context folder.
        FileURL abs = new FileURL(new FileURL(dir), new FileURL(new File("/other/x").getAbsoluteFile()).toString());
        assertEquals(new File("/other/x").getAbsolutePath(), abs.getPath());
    }

    @Test(expected = MalformedURLException.class)
    public void otherSchemesAreRejected() throws MalformedURLException {
        new FileURL("", "http://host/x");
    }

    @Test
    public void urlPartsKeepPlusAndSpaces() throws MalformedURLException {
        // Plus is encoded as %2B and decoded as a literal plus, unlike form encoding, where it
        // stands for a space.
        assertEquals("a%20b%2Bc", URLUtil.encodePart("a b+c"));
        assertEquals("a+b c", URLUtil.decodePart("a+b%20c"));
        assertEquals(new File("C:/x"), URLUtil.urlToFile("file:///C:/x"));
        assertEquals(new File("/etc/x"), URLUtil.urlToFile("file:///etc/x"));
    }
}
