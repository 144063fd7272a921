/*
 * Converts a segment between its XML string form and the plain text shown in the inherited text
 * pane: setSegmentSource parses the XML and puts the formatted text into the pane, and
 * getSegmentSource parses the pane text back and writes it out as a UTF-8 XML string.
 */
package com.evtator.client.javaclient.translation3.segmenteditor;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.StringWriter;

public class TMPlainTextSegmentEditor extends PlainTextSegmentEditorBase {

    public TMPlainTextSegmentEditor(boolean readOnly) {
        super(readOnly);
        init();
    }
    
    /**
     * Builds three lists of ten actions each, indexed 0 to 9, for styles, tags and placeholders;
     * it runs from the constructor once the superclass constructor has returned.
     */
    private void init() {
        applyStyleActions = MiscUtil.newArrayList();
        for (int i = 0; i < 10; i++) {
            applyStyleActions.add(new ApplyStyleAction(i));
        }

        applyTagActions = MiscUtil.newArrayList();
        for (int i = 0; i < 10; i++) {
            applyTagActions.add(new ApplyTagAction(i));
        }

        insertPlaceholderActions = MiscUtil.newArrayList();
        for (int i = 0; i < 10; i++) {
            insertPlaceholderActions.add(new InsertPlaceholderAction(i));
        }        
    }

    public void setSegmentSource(String source) throws Exception {
        CXml xml = CXmlUtil.parse(source);
        textPane.setText(formatter.format(xml));
    }

    public String getSegmentSource() throws Exception {
        AXml xml = parser.parse(textPane.getText());
        StringWriter sw = new StringWriter();
        CXmlUtil.exportXml(sw, xml, "UTF-8", false);
        return sw.toString();
    }

    
}
