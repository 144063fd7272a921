package com.evtator.server.standin;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.io.IOException;

/**
 * What the stand-in server does for the client's planning: relations kept alike in both assets, and
 * client.common.send-event (the command's event elements go to all sessions, the sender's too).
 */
final class PlanningTemplates implements TemplateSet {

    @Override
    public Integer run(Command cmd, String template, int step) throws Exception {
        if (!"client.common.send-event".equals(template)) {
            return null;
        }
        for (AXml event : cmd.cmdXml().findAll("event")) {
            event.setAttr("server", cmd.session.server.setting("server-name", "stand-in"));
            for (Session session : cmd.session.server.sessions) {
                session.events.add(event.cloneMutableDeep());
            }
        }
        return com.evtator.server.rmi.CommandStates.CMD_FINISHED;
    }

    /**
     * A relation is one record seen from both assets: a changed parent_ or child_ (element) relation
     * of the request (by @sid) gives its values to the record in the other asset too.
     */
    static void relateChanged(Store store, AXml request) throws IOException {
        for (AXml rel = request.getFirstChildElement(); rel != null; rel = rel.getNextSiblingElement()) {
            String name = rel.getNodeName();
            boolean parent = name.startsWith("parent_asset");
            if ((!parent && !name.startsWith("child_asset")) || rel.get("@sid") == null || DXml.isNew(rel) || DXml.isDeleted(rel)) {
                continue;
            }
            AXml other = store.readAsset(rel.getInt(parent ? "@parent_asset" : "@child_asset", 0));
            String mirror = (parent ? "child_" : "parent_") + name.substring(parent ? 7 : 6);
            for (AXml record = other != null ? other.getFirstChildElement() : null; record != null; record = record.getNextSiblingElement()) {
                if (record.getNodeName().equals(mirror) && rel.get("@sid").equals(record.get("@sid"))) {
                    for (String attr : rel.getAttrNames()) {
                        if (!attr.contains(":") && !attr.startsWith("xmlns")) {
                            record.setAttr(attr, rel.getAttr(attr));
                        }
                    }
                    store.writeAsset(other);
                    break;
                }
            }
        }
    }

    /**
     * A new parent_ or child_ (element) relation of a stored asset's request is one new record seen
     * from both assets: it gets the next free @sid, and the other asset the same record (a new ccn,
     * its AssetEvent sent with the command's); one the asset holds already (sent again with each
     * update, not deleted by the request) keeps that record's @sid.
     */
    static void relateNew(Command cmd, Store store, AXml request) throws IOException {
        AXml asset = current(cmd, store, request.getInt("@id", 0));
        for (AXml rel = asset != null ? request.getFirstChildElement() : null; rel != null; rel = rel.getNextSiblingElement()) {
            String name = rel.getNodeName();
            boolean parent = name.startsWith("parent_asset");
            if ((!parent && !name.startsWith("child_asset")) || rel.get("@sid") != null || !DXml.isNew(rel)) {
                continue;
            }
            for (AXml held : asset.findAll(name)) {
                AXml deleted = request.find(name + "@sid", held.get("@sid", ""));
                if (held.get("@sid") != null && LayoutTemplates.sameRelation(rel, held) && (deleted == null || !DXml.isDeleted(deleted))) {
                    rel.setAttr("sid", held.get("@sid"));
                }
            }
            AXml other = rel.get("@sid") == null ? current(cmd, store, rel.getInt(parent ? "@parent_asset" : "@child_asset", 0)) : null;
            if (other == null) {
                continue;
            }
            int sid = 0;
            for (AXml record : new AXml[] { asset, request, other }) {
                for (AXml child = record.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
                    sid = Math.max(sid, child.getInt("@sid", 0));
                }
            }
            rel.setAttr("sid", sid + 1);
            AXml mirror = other.appendNewChild((parent ? "child_" : "parent_") + name.substring(parent ? 7 : 6));
            for (String attr : rel.getAttrNames()) {
                if (!attr.contains(":") && !attr.startsWith("xmlns")) {
                    mirror.setAttr(attr, rel.getAttr(attr));
                }
            }
            LayoutTemplates.relationChanged(cmd, store, other);
        }
    }

    /** The asset as an earlier step of the command left it, else as stored; null if not stored. */
    static AXml current(Command cmd, Store store, int id) throws IOException {
        AXml asset = id > 0 ? store.readAsset(id) : null;
        for (AXml pending : cmd.pendingAssets) {
            asset = pending.getInt("@id", 0) == id && !pending.getBoolean("@corpus:delete", false) ? pending : asset;
        }
        return asset;
    }
}
