/*
 * Holds one layout box: its uid, content type, optional geometry in millimetres, accepted mime
 * types, metadata flag, metadata element and placements. toXml writes these as a "box" element,
 * with attributes, mimetype children, the metadata element and placement children. fromXml reads
 * the same element back, leaving geometry and mime types null when none are present.
 */
package com.evtator.support.layout;

import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;

/** A box of a layout group description: its place, what it accepts and its placements. */
public class Box {

    private final String uid;
    private final String contentType;
    /**
     * Null until setGeometryMm runs; after that it holds x, y, width and height in the order of
     * GEOMETRY.
     */
    private double[] geometryMm;
    private String[] mimetypes;
    private boolean canPlaceMetadata;
    private AXml metadata;
    /**
     * The same list is public and is also returned by getPlacements, so changes made through
     * either one reach the box.
     */
    public final List<Placement> placements = new ArrayList<Placement>();

    public Box(String uid, String contentType) {
        this.uid = uid;
        this.contentType = contentType;
    }

    public String getUid() {
        return uid;
    }

    public void setGeometryMm(double x, double y, double width, double height) {
        geometryMm = new double[] { x, y, width, height };
    }

    public void setMimetypes(String[] mimetypes) {
        this.mimetypes = mimetypes;
    }

    public void setCanPlaceMetadata(boolean canPlaceMetadata) {
        this.canPlaceMetadata = canPlaceMetadata;
    }

    public void setMetadata(AXml metadata) {
        this.metadata = metadata;
    }

    public void addPlacement(Placement placement) {
        placements.add(placement);
    }

    public List<Placement> getPlacements() {
        return placements;
    }

    /**
     * Attribute names in the same order as the entries of geometryMm.
     */
    private static final String[] GEOMETRY = { "x-mm", "y-mm", "width-mm", "height-mm" };

    AXml toXml() {
        AXml xml = AXml.createElement("box");
        xml.setAttr("uid", uid);
        xml.setAttr("content-type", contentType);
        // Geometry is written only once it is set, and then all four values are written together.
        if (geometryMm != null) {
            for (int i = 0; i < GEOMETRY.length; i++) {
                xml.setAttr(GEOMETRY[i], geometryMm[i]);
            }
        }
        // A false flag is written as no attribute at all; fromXml reads a missing attribute as
        // false.
        if (canPlaceMetadata) {
            xml.setAttr("can-place-metadata", true);
        }
        if (mimetypes != null) {
            for (String m : mimetypes) {
                xml.appendNewChild("mimetype").setTextValue(m);
            }
        }
        if (metadata != null) {
            xml.appendChild(metadata.cloneMutableDeep());
        }
        for (Placement p : placements) {
            xml.appendChild(p.toXml());
        }
        return xml;
    }

    static Box fromXml(AXml xml) {
        Box box = new Box(xml.getAttr("uid"), xml.getAttr("content-type"));
        // Geometry is read only when x-mm is present; a missing y, width or height then becomes 0.
        if (xml.getAttr(GEOMETRY[0]) != null) {
            box.setGeometryMm(xml.getAttrDouble(GEOMETRY[0], 0), xml.getAttrDouble(GEOMETRY[1], 0),
                    xml.getAttrDouble(GEOMETRY[2], 0), xml.getAttrDouble(GEOMETRY[3], 0));
        }
        box.canPlaceMetadata = xml.getAttrBoolean("can-place-metadata", false);
        List<String> types = new ArrayList<String>();
        for (AXml m : xml.findAll("mimetype")) {
            types.add(m.getTextValue());
        }
        // No mimetype children gives null, not an empty array, matching toXml, which writes no
        // children for null.
        box.mimetypes = types.isEmpty() ? null : types.toArray(new String[types.size()]);
        box.metadata = xml.find("metadata");
        for (AXml p : xml.findAll("placement")) {
            box.addPlacement(Placement.fromXml(p));
        }
        return box;
    }
}
