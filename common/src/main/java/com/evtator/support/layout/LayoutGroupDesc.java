package com.evtator.support.layout;

import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;

/**
 * The boxes of a layout group, sent to a layout group transformation and returned by it with the
 * placements it proposes: <code>&lt;layout-group&gt;&lt;box ...&gt;...&lt;/box&gt;&lt;/layout-group&gt;</code>.
 */
public class LayoutGroupDesc {

    /**
     * Kept in the order added or read; toXml writes the boxes in this order.
     */
    private final List<Box> boxes = new ArrayList<Box>();

    public void addBox(Box box) {
        boxes.add(box);
    }

    /**
     * Returns the list itself, so callers can add or remove boxes.
     */
    public List<Box> getBoxes() {
        return boxes;
    }

    public AXml toXml() {
        AXml xml = AXml.createElement("layout-group");
        for (Box box : boxes) {
            xml.appendChild(box.toXml());
        }
        return xml;
    }

    /** Reads a description; the root may be the layout-group element or hold it. */
    public static LayoutGroupDesc fromXml(AXml xml) {
        // A root that neither is the layout-group element nor holds one gives an empty
        // description, not an error.
        AXml group = "layout-group".equals(xml.getNodeName()) ? xml : xml.find("layout-group");
        LayoutGroupDesc desc = new LayoutGroupDesc();
        if (group != null) {
            for (AXml box : group.findAll("box")) {
                desc.addBox(Box.fromXml(box));
            }
        }
        return desc;
    }
}
