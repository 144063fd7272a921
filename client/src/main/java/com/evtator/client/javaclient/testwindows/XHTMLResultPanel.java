/*
 * Shows XML or HTML responses in two tabs: a read-only source view with gutter and find/replace,
 * and a rendered preview. setup decides whether to accept data from a byte prefix, the content
 * type, or a search for an html tag. Parsable XML is pretty-printed, and its preview shows
 * converted HTML only when the root element is named html. Source and find-dialog settings are
 * kept under the preference element passed to the constructor.
 */
package com.evtator.client.javaclient.testwindows;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.XMLUtil;
import com.evtator.client.support.applet.misc.setting.PrefsNode;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.textediting.FindReplaceSupport;
import com.evtator.client.support.applet.textediting.Gutter;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.misc.XmlPrefsNode;
import com.evtator.client.uisupport.misc.MimeTypeHandler;
import com.evtator.client.uisupport.preview.TextPageComponent;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.CXmlUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * ResultPanel to show xhtml content.
 */
public class XHTMLResultPanel extends JTabbedPane implements ResultPanel {

    private static final Logger logger = MiscUtil.getLogger();

    /**
     * Content types treated as XML even when the bytes do not begin with an XML declaration.
     */
    private static final Collection<String> XML_TYPES = Arrays.asList("application/xml", "text/xml", "application/vnd.adobe.incopy-icml");

    private final ETextPane sourcePane;
    private final TextPageComponent previewPane;

    public XHTMLResultPanel(AXml prefXml) {

        AXml sourcePrefXml = prefXml.create("xhtml.source");

        PrefsNode sourceSettingsPrefsNode = new XmlPrefsNode(sourcePrefXml.create("settings"));

        sourcePane = new ETextPane();
        sourcePane.setLineWrap(false);
        sourcePane.setForeground(Colors.getForeground());
        sourcePane.setEditable(false);
        EScrollPane sp1 = new EScrollPane(sourcePane);
        Gutter gutter = new Gutter(sourcePane);
        sp1.setRowHeaderView(gutter);

        // Gives the source pane text/xml handling with line-number display and validation turned
        // off, then installs it.
        MimeTypeHandler mimeTypeHandler = new MimeTypeHandler(null, sourcePane, gutter, "text/xml", sourceSettingsPrefsNode);
        mimeTypeHandler.setLineNumberDisplayDisabled(true);
        mimeTypeHandler.setValidationDisabled(true);
        mimeTypeHandler.install();

        sourcePane.install(new FindReplaceSupport(sourcePane, new XmlPrefsNode(sourcePrefXml.create("find-dialog"))));

        previewPane = new TextPageComponent("", true);

        add("XML", sp1);
        add("Preview", previewPane);
    }

    @Override
    public String key() {
        return "xhtml";
    }

    @Override
    public JComponent component() {
        return this;
    }

    @Override
    public boolean setup(byte[] data, String contentType) {

        // XML is recognized by an <?xml prefix or by a listed type. For example, an
        // application/vnd.adobe.incopy-icml response is accepted even though its type is outside
        // text/.
        boolean isXML = isXML(data) || XML_TYPES.contains(contentType);

        // Non-XML data needs a text/ or null type, and even then it is accepted only if it looks
        // like HTML. Plain text falls through to false so that later panels can show it.
        if (contentType == null || contentType.startsWith("text/") || isXML) {

            CXml xml = null;

            if (isXML) {
                // Show XML element if content type is XML.

                String text = new String(data, StandardCharsets.UTF_8);
                String displayText = text;

                // Pretty-print the XML using CXML; the raw text is shown
                // if parsing fails.

                try {
                    // If parsing fails, xml stays null, so the source tab shows the raw text and
                    // the preview says "No HTML.".
                    xml = CXmlUtil.parse(text);
                    displayText = xml.normalize().toStringPretty();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error parsing XML");
                }

                sourcePane.setText(displayText);

                if (xml != null && "html".equals(xml.getNodeName())) {

                    // The conversion works on the raw text, not on the pretty-printed form shown
                    // in the source tab.
                    String html = XMLUtil.xhtmlToHtml(text, -1);
                    previewPane.setText(html);

                } else {
                    previewPane.setText("No HTML.");
                }

                return true;

            } else if (isHtml(data)) {

                // HTML found by sniffing is shown unchanged in both tabs, with no parsing.
                String text = new String(data, StandardCharsets.UTF_8);
                sourcePane.setText(text);
                previewPane.setText(text);

                return true;
            }
        }

        return false;
    }

    private boolean isXML(byte[] data) {
        // At most the first 20 bytes are decoded, and Math.min keeps short or empty arrays in
        // range. The declaration must sit at the very start, so " <?xml" with a leading space is
        // not detected.
        String s = new String(data, 0, Math.min(20, data.length), StandardCharsets.UTF_8);
        return s.startsWith("<?xml");
    }

    private boolean isHtml(byte[] data) {
        String s = new String(data, 0, Math.min(200, data.length), StandardCharsets.UTF_8);
        // The marker may appear anywhere in the first 200 bytes, so a doctype before the html tag
        // still matches. The match is case-sensitive, so "<HTML" is not found.
        return s.contains("<html");
    }
}
