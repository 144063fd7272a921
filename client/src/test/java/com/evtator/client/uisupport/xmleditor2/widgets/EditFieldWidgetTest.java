package com.evtator.client.uisupport.xmleditor2.widgets;

import static org.junit.Assert.assertEquals;

import com.evtator.client.uisupport.xmleditor2.validation.ValidatingTextDocument;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;

/**
 * An edit field's document follows its data type: the Edit Placement dialog's offsets in mm take
 * numbers and refuse other text (typed "abc" was stored as an offset the tile read as 0).
 */
public class EditFieldWidgetTest {

    @Test
    public void editPlacementOffsetsTakeNumbersOnly() throws Exception {
        AXml dialogs;
        try (InputStream in = EditFieldWidgetTest.class.getResourceAsStream("/javaclient-dialogs.xml")) {
            dialogs = CXmlUtil.parse(in);
        }
        List<AXml> fields = dialogs.find("xe:part@id", "dialog-planning-edit-asset-element-relation").findAll("xe:group.xe:editfield");
        // The Edit Placement part is expected to hold exactly two edit fields.
        assertEquals(2, fields.size());
        for (AXml field : fields) {
            ValidatingTextDocument document = EditFieldWidget.createDocumentForDataType(null, field.getAttr("data-type"));
            // "abc" is refused, so the document stays empty before the number goes in.
            document.insertString(0, "abc", null);
            document.insertString(0, "12.5", null);
            // The field's source attribute names the failing field in the assertion message.
            assertEquals(field.getAttr("source"), "12.5", document.getText(0, document.getLength()));
        }
    }
}
