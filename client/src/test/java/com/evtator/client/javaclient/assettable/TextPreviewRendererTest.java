/*
 * Checks TextPreviewRenderer.toHtml on plain text, on text that already opens with an HTML tag,
 * and on null.
 */
package com.evtator.client.javaclient.assettable;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextPreviewRendererTest {

    @Test
    public void plainTextIsEscapedAndKeepsLineBreaksHtmlStays() {
        assertEquals("<html>a &lt;b&gt; &amp;<br>c</html>", TextPreviewRenderer.toHtml("a <b> &\nc"));
        // Input that already opens with <HTML> comes back unchanged and is not wrapped again.
        assertEquals("<HTML><b>x</b>", TextPreviewRenderer.toHtml("<HTML><b>x</b>"));
        assertEquals("", TextPreviewRenderer.toHtml(null));
    }
}
