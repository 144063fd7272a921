package com.evtator.server.standin;

import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** What the stand-in server does for the client's layout and planning area: tree queries and relations. */
final class LayoutTemplates {

    private LayoutTemplates() {
    }

    /**
     * The ids of the assets of an asset query's tree part (start-asset, direction children, parents
     * or both, recursive, include-start-asset, rel-filter@type on child_asset_rel@type); null
     * without a tree part.
     */
    static Set<String> tree(Store store, AXml treeXml) throws IOException {
        if (treeXml == null) {
            return null;
        }
        Set<String> types = new HashSet<>();
        for (AXml filter : treeXml.findAll("rel-filter")) {
            types.add(filter.get("@type"));
        }
        String direction = treeXml.get("@direction", "children");
        boolean recursive = treeXml.getBoolean("@recursive", false);
        List<AXml> assets = store.readAllAssets();
        Set<String> result = new LinkedHashSet<>();
        Deque<String> open = new ArrayDeque<>();
        for (AXml start : treeXml.findAll("start-asset")) {
            open.add(start.get("@id"));
        }
        Set<String> starts = new HashSet<>(open);
        Set<String> seen = new HashSet<>(open);
        while (!open.isEmpty()) {
            String id = open.poll();
            for (AXml asset : assets) {
                for (AXml rel : asset.findAll("child_asset_rel")) {
                    if (!types.isEmpty() && !types.contains(rel.get("@type"))) {
                        continue;
                    }
                    String related = null;
                    if (!direction.equals("parents") && id.equals(asset.get("@id"))) {
                        related = rel.get("@child_asset");
                    } else if (!direction.equals("children") && id.equals(rel.get("@child_asset"))) {
                        related = asset.get("@id");
                    }
                    if (related != null && seen.add(related)) {
                        result.add(related);
                        if (recursive) {
                            open.add(related);
                        }
                    }
                }
            }
        }
        if (treeXml.getBoolean("@include-start-asset", false)) {
            result.addAll(starts);
        }
        return result;
    }

    /**
     * The asset to store: as sent, with the children of the stored asset it does not carry, as a
     * client sends (and is answered) only the new, changed and deleted children of an asset it
     * updates (dxml:deleted ones are dropped, the others replace the stored child with the same
     * key: @sid, else @type and @idx, else the element name).
     */
    static AXml merge(Command cmd, Store store, AXml asset) throws IOException {
        AXml stored = asset.getInt("@id", 0) > 0 ? store.readAsset(asset.getInt("@id", 0)) : null;
        if (stored == null) {
            return asset;
        }
        Set<String> sent = new HashSet<>();
        List<AXml> deleted = new ArrayList<>();
        for (AXml child = asset.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
            sent.add(key(child));
            if ("true".equals(child.get("@dxml:deleted"))) {
                deleted.add(child);
                unrelate(cmd, store, child);
            }
        }
        deleted.forEach(AXml::remove);
        for (AXml child = stored.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
            if (!sent.contains(key(child))) {
                asset.appendChild(child.cloneMutableDeep());
            }
        }
        return asset;
    }

    /** Removes the relations that the request deletes (dxml:deleted children) from the other assets too. */
    static void unrelateDeleted(Command cmd, Store store, AXml request) throws IOException {
        for (AXml child = request.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
            if ("true".equals(child.get("@dxml:deleted"))) {
                unrelate(cmd, store, child);
            }
        }
    }

    /**
     * A relation is one record seen from both assets: a deleted parent_ (element) relation goes
     * from the parent's child relations too, a deleted child_ one from the child's parent
     * relations (the same @sid, else the same assets, type and element indexes; a child's relation
     * to the parent's working copy too); the other asset gets a new ccn and its AssetEvent is sent
     * with the command's.
     */
    static void unrelate(Command cmd, Store store, AXml rel) throws IOException {
        String name = rel.getNodeName();
        boolean parentRel = name.startsWith("parent_");
        if (!parentRel && !name.startsWith("child_")) {
            return;
        }
        AXml other = PlanningTemplates.current(cmd, store, rel.getInt(parentRel ? "@parent_asset" : "@child_asset", 0));
        String mirror = parentRel ? "child_" + name.substring(7) : "parent_" + name.substring(6);
        boolean removed = false;
        for (AXml record = other != null ? other.getFirstChildElement() : null, next; record != null; record = next) {
            next = record.getNextSiblingElement();
            if (record.getNodeName().equals(mirror) && sameRelation(rel, record)) {
                record.remove();
                removed = true;
            }
        }
        if (removed) {
            relationChanged(cmd, store, other);
        }
    }

    /**
     * The other asset of a changed relation: a new ccn, stored unless a step of the command holds it
     * (that step stores it), its AssetEvent sent with the command's.
     */
    static void relationChanged(Command cmd, Store store, AXml other) throws IOException {
        other.setAttr("ccn", other.getInt("@ccn", 0) + 1);
        if (!cmd.pendingAssets.contains(other)) {
            store.writeAsset(other);
        }
        cmd.pendingEvents.add(changeEvent(cmd, other));
    }

    /** The AssetEvent of a changed asset as the clients take it: its id, version, currversion and ccn. */
    static AXml changeEvent(Command cmd, AXml asset) {
        AXml event = AXml.createElement("event").setAttr("target", "AssetEvent").setAttr("method", "change-asset");
        event.setAttr("ccn", asset.getInt("@ccn", 0)).setAttr("server", cmd.session.server.setting("server-name", "stand-in"));
        for (String attr : new String[] { "@id", "@version", "@currversion" }) {
            event.appendNewChild("param").setTextValue(asset.get(attr, "0"));
        }
        return event;
    }

    /** Whether two records stand for one relation: the same @sid, or without one the same assets, type and indexes. */
    static boolean sameRelation(AXml rel, AXml record) {
        if (rel.get("@sid") != null && record.get("@sid") != null) {
            return rel.get("@sid").equals(record.get("@sid"));
        }
        for (String attr : new String[] { "@parent_asset", "@child_asset", "@type", "@parent_idx", "@child_idx" }) {
            if (!rel.get(attr, "").equals(record.get(attr, ""))) {
                return false;
            }
        }
        return true;
    }

    private static String key(AXml child) {
        if (child.get("@sid") != null) {
            return child.getNodeName() + "#" + child.get("@sid");
        }
        return child.getNodeName() + "#" + child.get("@type", "") + "#" + child.get("@idx", "");
    }
}
