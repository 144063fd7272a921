/*
 * Builds styles from style XML with a 10 point dialog font at 144 dpi. It checks unit conversion,
 * box sides, preferred size and text alignment, and the parent lookup of a dialog's label style.
 */
package com.evtator.client.uisupport.xmleditor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.Font;
import java.io.InputStream;

import javax.swing.SwingConstants;

import org.junit.Test;

public class StyleTest {

    /**
     * Takes attribute names and values in pairs; an odd count runs past the end of the array.
     */
    private static Style style(String... attrs) {
        AXml xml = AXml.createElement("style").setAttr("name", "s");
        for (int i = 0; i < attrs.length; i += 2) {
            xml.setAttr(attrs[i], attrs[i + 1]);
        }
        CompensationValues cv = new CompensationValues();
        cv.dpi = 144;
        return new StyleDef(xml).createStyle(new Font(Font.DIALOG, Font.PLAIN, 10), cv);
    }

    @Test
    public void lengthsAreConvertedByUnit() {
        Style s = style();
        CompensationValues cv = new CompensationValues();
        cv.dpi = 144;
        // At 144 dpi a unitless value stays as is, 10pt is 10 × 144 / 72 = 20, and 25.4mm is one
        // inch, so 144. auto has no size and gives -1.
        assertEquals(20, s.normUnit("20", cv));
        assertEquals(20, s.normUnit("10pt", cv));
        assertEquals(144, s.normUnit("25.4mm", cv));
        assertEquals(24, s.normUnit("2em", cv));
        assertEquals(-1, s.getNormedSize("auto", cv));
    }

    @Test
    public void boxesFollowCssOrderAndSidesOverride() {
        Style s = style("padding", "1 2 3 4", "padding-left", "9", "border-width", "2", "margin", "5,6",
            "width", "100", "text-align", "right");
        // The short string lists top, left, bottom, right. Padding 1 2 3 4 in CSS order (top,
        // right, bottom, left) gives top 1, right 2, bottom 3, left 4, and padding-left replaces
        // the left 4 with 9.
        assertEquals("1,9,3,2", s.padding.toShortString());
        // Two margin values give 5 for top and bottom and 6 for left and right.
        assertEquals("5,6,5,6", s.getMargin().toShortString());
        // A border of 2 on every side is added to the padding: 1+2, 9+2, 3+2, 2+2.
        assertEquals("3,11,5,4", s.getBorderAndPaddingInsets().toShortString());
        assertEquals(100, s.getPreferredSize().width);
        // No height is given, so the preferred height stays -1.
        assertEquals(-1, s.getPreferredSize().height);
        assertEquals(SwingConstants.RIGHT, s.getTextAlign());
        assertEquals(SwingConstants.LEADING, style().getTextAlign());
    }

    /** The dialogs' labels name the style label-default (Add Output Channels: its tree selector's label). */
    @Test
    public void labelStyleOfTheDialogsFindsItsParent() throws Exception {
        AXml dialogs;
        try (InputStream in = StyleTest.class.getResourceAsStream("/javaclient-dialogs.xml")) {
            dialogs = CXmlUtil.parse(in);
        }
        AXml treeSelector = dialogs.find("xe:part@id", "dialog-output-features").find("xe:group.xe:treeselector");
        StyleDef label = StyleDef.createStyleDefsForWidgetAndLabel(treeSelector).labelStyleDef;
        label.resolveParentStyle(new XMLEditorDef(dialogs, null, new CompensationValues()));
        assertNotNull(label.getParentStyle());
    }
}
