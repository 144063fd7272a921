/*
 * Turns the XML constraints attached to document boxes into Constraint objects grouped by page, as
 * input for the dynamic layout. parse first registers every box as a Rectangle on a Page and under
 * its group and name, then reads each box's constraints. Because of this, a constraint may refer
 * to any box in the iteration, whatever the order. Constants are converted to points through the
 * Environment, named constants are expanded into their expressions, and each constraint is stored
 * on the page of the geometry it constrains. setTargetPageSize must come before parse to reach the
 * Page constructors, and buildDynamicLayoutInput returns the pages afterwards.
 */
package com.evtator.support.layout.dynamiclayout;

import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the constraints of the boxes of a document:
 * <pre>
 * &lt;constraints&gt;
 *   &lt;named-constant name="gap"&gt;&lt;constant value="5" unit="mm"/&gt;&lt;/named-constant&gt;
 *   &lt;constraint strength="required|strong|medium|weak" group="g" item="box|page" attribute="left"
 *       operator="eq|le|ge" enabled="true"&gt;
 *     &lt;offset coefficient="0.5" item="page" attribute="width"/&gt;
 *     &lt;variable coefficient="-1" item="other box" attribute="right"/&gt;
 *     &lt;constant coefficient="2" value="5" unit="mm"/&gt; or &lt;constant name="gap"/&gt;
 *   &lt;/constraint&gt;
 * &lt;/constraints&gt;
 * </pre>
 * A missing group is the group of the box holding the constraints, a missing item that box; an
 * offset without attribute is its coefficient; constants without unit are points.
 */
public class ConstraintsParser {

    /** Converts units. */
    public interface Environment {
        /** How many points one unit is. */
        double getPointsConversionFactor(String unit);
    }

    /** The constraints of a box are wrong. */
    public static class ConstraintsParserException extends DynamicLayout.DynamicLayoutException {
        private static final long serialVersionUID = 1L;
        private final String boxId;

        /**
         * Unchecked, since the private parse methods throw it without declaring it; it carries the
         * id of the box whose constraint XML was being read.
         */
        public ConstraintsParserException(String boxId, String message) {
            super(message);
            this.boxId = boxId;
        }

        /** The id of the box whose constraints are wrong. */
        public String getBoxId() {
            return boxId;
        }
    }

    private final Environment environment;
    /**
     * Null means the page keeps its own size in that dimension; read when each Page is created and
     * again in buildDynamicLayoutInput.
     */
    private Double targetWidth;
    private Double targetHeight;
    private final Map<String, Page> pages = new LinkedHashMap<String, Page>();
    /**
     * Rectangles keyed by group name, a newline and box name; a later box with the same pair
     * replaces the earlier one.
     */
    private final Map<String, Rectangle> byName = new HashMap<String, Rectangle>();
    private final List<DocumentAdapters.IBox> boxes = new ArrayList<DocumentAdapters.IBox>();
    /**
     * Maps each box to its rectangle, so a constraint without an item finds the box that holds it.
     */
    private final Map<DocumentAdapters.IBox, Rectangle> rectangles = new HashMap<DocumentAdapters.IBox, Rectangle>();

    public ConstraintsParser(Environment environment) {
        this.environment = environment;
    }

    /** Makes every page take this size (null keeps a dimension). */
    public void setTargetPageSize(Double width, Double height) {
        targetWidth = width;
        targetHeight = height;
    }

    /** Reads the boxes and their constraints. */
    public void parse(Iterator<? extends DocumentAdapters.IBox> it) {
        while (it.hasNext()) {
            DocumentAdapters.IBox box = it.next();
            // Pages are keyed by page id and created at the first box of each page, taking the
            // target size set at that moment.
            Page page = pages.get(box.getPage().getId());
            if (page == null) {
                page = new Page(box.getPage(), targetWidth, targetHeight);
                pages.put(box.getPage().getId(), page);
            }
            Rectangle r = new Rectangle(box);
            page.rectangles.add(r);
            rectangles.put(box, r);
            byName.put(box.getGroupName() + "\n" + box.getBoxName(), r);
            boxes.add(box);
        }
        // Second pass: every rectangle exists by now, so references to boxes later in the
        // iteration resolve.
        for (DocumentAdapters.IBox box : boxes) {
            if (box.hasConstraints()) {
                parseConstraints(box, box.getConstraintsXml());
            }
        }
    }

    private void parseConstraints(DocumentAdapters.IBox box, AXml xml) {
        // Named constants are local to one box's constraint XML.
        Map<String, Constraint.Expression> named = new HashMap<String, Constraint.Expression>();
        // Read in document order, so each may use only the names defined before it, and a reused
        // name replaces the earlier definition from then on. Its expression may hold variables as
        // well as constants.
        for (AXml nc : xml.findAll("named-constant")) {
            String name = nc.getAttr("name");
            if (name == null) {
                throw new ConstraintsParserException(box.getId(), "Named constant without name in " + box.getBoxName());
            }
            Constraint.Expression e = new Constraint.Expression();
            sum(box, nc, named, e);
            named.put(name, e);
        }
        for (AXml c : xml.findAll("constraint")) {
            // enabled defaults to true, so only an explicit false skips the constraint.
            if (!c.getAttrBoolean("enabled", true)) {
                continue;
            }
            Constraint.Expression lhs = new Constraint.Expression();
            // The constraint element's own item and attribute give the left side, with coefficient
            // 1.
            lhs.add(term(box, c, 1, named), 1);
            Constraint.Expression rhs = new Constraint.Expression();
            AXml offset = c.find("offset");
            // An offset with an attribute adds that attribute times its coefficient; without an
            // attribute its coefficient alone is added as a constant, e.g. coefficient="12" adds
            // 12 to the right side.
            if (offset != null) {
                double coefficient = coefficient(box, offset);
                if (offset.getAttr("attribute") != null) {
                    rhs.add(term(box, offset, coefficient, named), 1);
                } else {
                    rhs.constant += coefficient;
                }
            }
            // Variables and constants placed directly in the constraint are added next. Example:
            // left ge, offset 0.5 page width, constant 5 mm, with an environment factor of 2.835,
            // gives left >= 0.5 * page.width + 14.175.
            sum(box, c, named, rhs);
            Constraint.RelationalOperator op;
            Constraint.Strength strength;
            try {
                // Defaults are eq and required; valueOf is case sensitive, so "Required" is
                // rejected.
                op = Constraint.RelationalOperator.valueOf(c.getAttr("operator", "eq"));
                strength = Constraint.Strength.valueOf(c.getAttr("strength", "required"));
            } catch (IllegalArgumentException e) {
                throw new ConstraintsParserException(box.getId(), "Invalid operator or strength in constraint of " + box.getBoxName());
            }
            // The left side is empty when its attribute named a named constant with no variables,
            // or was has-placement; both fold into constants.
            if (lhs.terms.isEmpty()) {
                throw new ConstraintsParserException(box.getId(), "Constraint on a constant in " + box.getBoxName());
            }
            // The first left-hand term decides which geometry is constrained, and so which page
            // stores the constraint.
            Geometry target = lhs.terms.get(0).geometry;
            String attr = lhs.terms.get(0).attribute;
            // Constraining a page attribute other than left or top lets the page size vary;
            // buildDynamicLayoutInput may set it fixed again when a target size is given.
            if (target instanceof Page && !DynamicLayoutAttributes.LEFT.equals(attr) && !DynamicLayoutAttributes.TOP.equals(attr)) {
                ((Page) target).sizeFixed = false;
            }
            // A box target stores the constraint on that box's page, which need not be the page of
            // the box holding the XML; the recorded id is still that of the holding box.
            Page page = target instanceof Page ? (Page) target
                    : pages.get(((DocumentAdapters.IBox) target.getLayoutItem()).getPage().getId());
            page.constraints.add(new Constraint(lhs, op, rhs, strength, box.getId()));
        }
    }

    /** Adds the variables and constants of the element to the expression. */
    private void sum(DocumentAdapters.IBox box, AXml xml, Map<String, Constraint.Expression> named, Constraint.Expression e) {
        // Variable coefficients default to 1, like every other coefficient.
        for (AXml v : xml.findAll("variable")) {
            e.add(term(box, v, coefficient(box, v), named), 1);
        }
        for (AXml c : xml.findAll("constant")) {
            double coefficient = coefficient(box, c);
            String name = c.getAttr("name");
            // A named constant is added scaled by the coefficient, e.g. coefficient 2 with gap = 5
            // mm adds twice gap's constant and terms.
            if (name != null) {
                Constraint.Expression n = named.get(name);
                if (n == null) {
                    throw new ConstraintsParserException(box.getId(), "Unknown named constant '" + name + "' in " + box.getBoxName());
                }
                e.add(n, coefficient);
                continue;
            }
            try {
                // A missing value counts as 0, and a missing unit as points with factor 1.
                double value = Double.parseDouble(c.getAttr("value", "0"));
                String unit = c.getAttr("unit");
                e.constant += coefficient * value * (unit != null ? environment.getPointsConversionFactor(unit) : 1);
            } catch (NumberFormatException ex) {
                throw new ConstraintsParserException(box.getId(), "Invalid constant '" + c.getAttr("value") + "' in " + box.getBoxName());
            }
        }
    }

    private static double coefficient(DocumentAdapters.IBox box, AXml xml) {
        try {
            // A missing coefficient is 1; a non-numeric one is reported against the holding box.
            return Double.parseDouble(xml.getAttr("coefficient", "1"));
        } catch (NumberFormatException e) {
            throw new ConstraintsParserException(box.getId(), "Invalid coefficient '" + xml.getAttr("coefficient") + "' in " + box.getBoxName());
        }
    }

    /** The attribute the element refers to (a named constant if its name has no item), times coefficient. */
    private Constraint.Expression term(DocumentAdapters.IBox box, AXml xml, double coefficient, Map<String, Constraint.Expression> named) {
        String attribute = xml.getAttr("attribute");
        String item = xml.getAttr("item");
        Constraint.Expression e = new Constraint.Expression();
        if (attribute == null) {
            throw new ConstraintsParserException(box.getId(), "Constraint without attribute in " + box.getBoxName());
        }
        // A name that matches a named constant refers to it only when neither item nor group is
        // given; otherwise it is read as an attribute.
        if (item == null && xml.getAttr("group") == null && named.containsKey(attribute)) {
            e.add(named.get(attribute), coefficient);
            return e;
        }
        Geometry g;
        Rectangle own = rectangles.get(box);
        // "page" means the holding box's page, and no item means the holding box itself, even when
        // a group is given. Any other item is looked up in the given group or, by default, in the
        // holding box's group.
        if ("page".equals(item)) {
            g = pages.get(box.getPage().getId());
        } else if (item == null) {
            g = own;
        } else {
            g = byName.get(xml.getAttr("group", box.getGroupName()) + "\n" + item);
            if (g == null) {
                throw new ConstraintsParserException(box.getId(), "Unknown box '" + item + "' in constraints of " + box.getBoxName());
            }
        }
        // has-placement is not a variable: its current value is read from the layout item now and
        // added as a constant.
        if (DynamicLayoutAttributes.HAS_PLACEMENT.equals(attribute)) {
            e.constant += coefficient * g.getLayoutItem().getAttributeValue(attribute);
        } else if (DynamicLayout.isAttribute(attribute)) {
            e.terms.add(new Constraint.Term(coefficient, g, attribute));
            // Records on the geometry that its intrinsic width or height is referenced.
            if (DynamicLayoutAttributes.INTRINSIC_WIDTH.equals(attribute)) {
                g.intrinsicWidthUsed = true;
            } else if (DynamicLayoutAttributes.INTRINSIC_HEIGHT.equals(attribute)) {
                g.intrinsicHeightUsed = true;
            }
        } else {
            throw new ConstraintsParserException(box.getId(), "Unknown attribute '" + attribute + "' in constraints of " + box.getBoxName());
        }
        return e;
    }

    /** The pages of the boxes read, each with its boxes and constraints. */
    public List<Page> buildDynamicLayoutInput() {
        List<Page> result = new ArrayList<Page>(pages.values());
        for (Page p : result) {
            // A target size in either dimension fixes the size of every page, overriding any
            // sizeFixed = false set by page constraints.
            p.sizeFixed |= targetWidth != null || targetHeight != null;
        }
        return result;
    }
}
