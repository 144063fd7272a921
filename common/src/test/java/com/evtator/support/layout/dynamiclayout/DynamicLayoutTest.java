/*
 * Tests DynamicLayout through ConstraintsParser. TestBox objects supply geometry and constraint
 * XML, the parser builds the pages, and resolve solves one page, with a resolver that sets each
 * measured box's intrinsic height to half its width. The tests check that constraints move and
 * resize boxes, that a box of another page counts as a constant, that contradicting required
 * constraints fail, and that an unknown item is reported with the box id.
 */
package com.evtator.support.layout.dynamiclayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DynamicLayoutTest {

    /**
     * Every test page is 600 by 800 points.
     */
    static final class TestPage implements DocumentAdapters.IPage {
        final String id;

        TestPage(String id) {
            this.id = id;
        }

        public String getId() { return id; }
        public double getAttributeValue(String a) { throw new IllegalArgumentException(a); }
        public DocumentAdapters.IPage getPage() { return this; }
        public double getWidth() { return 600; }
        public double getHeight() { return 800; }
        public int getSequenceNumber() { return 0; }
        public int getPageNumber() { return 1; }
    }

    static final class TestBox implements DocumentAdapters.IBox {
        final String name;
        final double[] geo;
        final AXml constraints;
        /**
         * Every box is on PAGE unless a test assigns another page.
         */
        DocumentAdapters.IPage page = PAGE;

        /**
         * geo holds x, y, width and height. Null constraints make hasConstraints false.
         */
        TestBox(String name, String constraints, double... geo) throws Exception {
            this.name = name;
            this.geo = geo;
            this.constraints = constraints != null ? CXmlUtil.parse(constraints) : null;
        }

        public String getId() { return "id-" + name; }
        public double getAttributeValue(String a) { return 1; }
        public DocumentAdapters.IPage getPage() { return page; }
        public int getGroupId() { return 1; }
        public String getGroupName() { return "g1"; }
        public String getBoxName() { return name; }
        public AXml getConstraintsXml() { return constraints; }
        public boolean hasConstraints() { return constraints != null; }
        public double getX() { return geo[0]; }
        public double getY() { return geo[1]; }
        public double getWidth() { return geo[2]; }
        public double getHeight() { return geo[3]; }
    }

    static final TestPage PAGE = new TestPage("p1");

    private static final ConstraintsParser.Environment MM = new ConstraintsParser.Environment() {
        public double getPointsConversionFactor(String unit) {
            // Converts mm to points with 72 / 25.4, so 10 mm is about 28.35 points; any other unit
            // has factor 1.
            return "mm".equals(unit) ? 72 / 25.4 : 1;
        }
    };

    private static Page layout(TestBox... boxes) {
        ConstraintsParser parser = new ConstraintsParser(MM);
        parser.parse(Arrays.asList(boxes).iterator());
        List<Page> pages = parser.buildDynamicLayoutInput();
        // Sets each measured box's intrinsic height to half its current width.
        DynamicLayout.resolve(pages.get(0), new IntrinsicSizeResolver() {
            public void updateIntrinsicSizes(DynamicLayout.DynamicLayoutContext context, List<Rectangle> rectangles) {
                for (Rectangle r : rectangles) {
                    r.updateIntrinsicHeight(context, r.getWidth() / 2);
                }
            }
        });
        return pages.get(0);
    }

    @Test
    public void requiredAndStrongConstraintsMoveAndResizeBoxes() throws Exception {
        // Box a: a strong width of 100 outweighs keeping 50. Its required height equals its
        // intrinsic height, which the resolver sets to 100 / 2 = 50 after the first solve; the
        // next solve gives height 50, nothing changes, and resolve stops.
        TestBox a = new TestBox("a", "<constraints><named-constant name='gap'><constant value='10'/></named-constant>"
                + "<constraint attribute='width' strength='strong'><constant value='100'/></constraint>"
                + "<constraint attribute='height'><variable attribute='intrinsicHeight'/></constraint></constraints>",
                10, 10, 50, 50);
        // Box b: a required left = a.right + gap = 10 + 100 + 10 = 120, and right <= 600 - 28.35 =
        // 571.65. Its old right edge, 300 + 500 = 800, is too far, so keeping the width costs
        // least when b ends exactly at 571.65.
        TestBox b = new TestBox("b", "<constraints><named-constant name='gap'><constant value='10'/></named-constant>"
                + "<constraint attribute='left'><variable item='a' attribute='right'/><constant name='gap'/></constraint>"
                + "<constraint attribute='right' operator='le'><variable item='page' attribute='right'/>"
                + "<constant value='-10' unit='mm'/></constraint></constraints>", 300, 10, 500, 40);
        Page page = layout(a, b);
        Rectangle ra = page.getRectangles().get(0);
        Rectangle rb = page.getRectangles().get(1);
        assertEquals(100, ra.getWidth(), 1e-6);
        assertEquals(50, ra.getHeight(), 1e-6);
        assertEquals(10, ra.getX(), 1e-6);
        assertEquals(120, rb.getX(), 1e-6);
        assertEquals(600 - 10 * 72 / 25.4, rb.getX() + rb.getWidth(), 1e-6);
        assertEquals(40, rb.getHeight(), 1e-6);
        // b moved from x 300 to 120. a kept x 10 and y 10 and changed only its width.
        assertTrue(rb.wasMoved());
        assertFalse(ra.wasMoved());
        assertFalse(page.wasResized());
    }

    @Test
    public void boxOfAnotherPageIsAConstantOfTheSolvedPage() throws Exception {
        TestBox a = new TestBox("a", null, 10, 10, 50, 50);
        TestBox b = new TestBox("b", "<constraints><constraint attribute='left'><variable item='a' attribute='right'/>"
                + "<constant value='10'/></constraint></constraints>", 300, 10, 100, 40);
        // Puts b on a second page, so solving that page treats a, which is on p1, as a constant.
        b.page = new TestPage("p2");
        ConstraintsParser parser = new ConstraintsParser(MM);
        parser.parse(Arrays.asList(a, b).iterator());
        Page page = parser.buildDynamicLayoutInput().get(1);
        // Nothing here uses intrinsic sizes, so resolve never calls the resolver and null works.
        // a.right is 10 + 50 = 60, so b's left becomes 70.
        DynamicLayout.resolve(page, null);
        assertEquals(70, page.getRectangles().get(0).getX(), 1e-6);
    }

    @Test
    public void contradictingRequiredConstraintsFail() throws Exception {
        // A required width of exactly 100 and a required width of at least 200 cannot both hold,
        // so solve finds no solution and throws.
        TestBox a = new TestBox("a", "<constraints><constraint attribute='width'><constant value='100'/></constraint>"
                + "<constraint attribute='width' operator='ge'><constant value='200'/></constraint></constraints>", 0, 0, 10, 10);
        try {
            layout(a);
            fail();
        } catch (DynamicLayout.DynamicLayoutResolverException e) {
            // expected
        }
        try {
            // Refers to an item named "nobox" that no box has. The parser fails before solving and
            // reports the id "id-b".
            layout(new TestBox("b", "<constraints><constraint attribute='left'><variable item='nobox' attribute='left'/>"
                    + "</constraint></constraints>", 0, 0, 10, 10));
            fail();
        } catch (ConstraintsParser.ConstraintsParserException e) {
            assertEquals("id-b", e.getBoxId());
        }
    }
}
