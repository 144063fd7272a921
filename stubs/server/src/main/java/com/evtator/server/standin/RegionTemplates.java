package com.evtator.server.standin;

import com.evtator.support.xml.AXml;

import java.io.IOException;

/**
 * What the stand-in server does for the planning's regional variants: an element feature (e.g.
 * evtator:print-region) the client sends inside its asset_element is stored as the asset's
 * asset_element_feature record of that element, as the client reads the features.
 */
final class RegionTemplates {

    private RegionTemplates() {
    }

    /**
     * Moves each asset_element_feature child of an asset_element of the request to the asset as a
     * record of the element (element_idx its idx, new-val: columns as plain columns, sid that of the
     * same stored feature, else the next free one).
     */
    static void takeElementFeatures(Command cmd, Store store, AXml request) throws IOException {
        AXml stored = request.getInt("@id", 0) > 0 ? store.readAsset(request.getInt("@id", 0)) : null;
        for (AXml pending : cmd.pendingAssets) {
            stored = pending.getInt("@id", 0) == request.getInt("@id", 0) ? pending : stored;
        }
        int nextSid = 0;
        for (AXml child = stored != null ? stored.getFirstChildElement() : null; child != null; child = child.getNextSiblingElement()) {
            nextSid = Math.max(nextSid, child.getInt("@sid", 0));
        }
        for (AXml element : request.findAll("asset_element")) {
            for (AXml nested : element.findAll("asset_element_feature")) {
                AXml feature = request.appendChild(nested);
                for (String name : feature.getAttrNames()) {
                    if (name.startsWith("new-val:")) {
                        feature.setAttr(name.substring(8), feature.getAttr(name));
                        feature.setAttr(name, (Object) null);
                    }
                }
                feature.setAttr("element_idx", element.get("@idx"));
                feature.setAttr("sid", sameSid(stored, feature, ++nextSid));
            }
        }
    }

    /** The sid of the stored feature of the same element, name and value, else sid. */
    private static int sameSid(AXml stored, AXml feature, int sid) {
        for (AXml record : stored != null ? stored.findAll("asset_element_feature") : new java.util.ArrayList<AXml>()) {
            boolean same = true;
            for (String name : new String[] { "element_idx", "feature", "value_string", "value_key", "value_long" }) {
                same &= feature.get("@" + name, "").equals(record.get("@" + name, ""));
            }
            if (same && record.get("@sid") != null) {
                return record.getInt("@sid", sid);
            }
        }
        return sid;
    }
}
