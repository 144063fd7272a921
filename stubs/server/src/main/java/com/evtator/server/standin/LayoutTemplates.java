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
    static AXml merge(Store store, AXml asset) throws IOException {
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
                unrelate(store, child);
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
    static void unrelateDeleted(Store store, AXml request) throws IOException {
        for (AXml child = request.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
            if ("true".equals(child.get("@dxml:deleted"))) {
                unrelate(store, child);
            }
        }
    }

    /**
     * A relation is one record seen from both assets: a deleted parent_asset_rel or
     * parent_asset_element_rel goes from the parent's child relations too (by @sid); a deleted
     * child_asset_rel goes from the child's relations to that parent of its type (those to the
     * parent's working copy too).
     */
    private static void unrelate(Store store, AXml rel) throws IOException {
        String name = rel.getNodeName();
        AXml placed = name.equals("child_asset_rel") ? store.readAsset(rel.getInt("@child_asset", 0)) : null;
        boolean unrelated = false;
        for (AXml back : placed != null ? placed.findAll("parent_asset_rel") : new ArrayList<AXml>()) {
            if (rel.get("@parent_asset").equals(back.get("@parent_asset")) && rel.get("@type", "").equals(back.get("@type", ""))) {
                back.remove();
                unrelated = true;
            }
        }
        if (unrelated) {
            store.writeAsset(placed.setAttr("ccn", placed.getInt("@ccn", 0) + 1));
        }
        AXml parent = name.startsWith("parent_") ? store.readAsset(rel.getInt("@parent_asset", 0)) : null;
        if (parent == null) {
            return;
        }
        for (AXml child = parent.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
            if (child.getNodeName().equals("child_" + name.substring(7)) && rel.get("@sid").equals(child.get("@sid"))) {
                child.remove();
                store.writeAsset(parent);
                return;
            }
        }
    }

    private static String key(AXml child) {
        if (child.get("@sid") != null) {
            return child.getNodeName() + "#" + child.get("@sid");
        }
        return child.getNodeName() + "#" + child.get("@type", "") + "#" + child.get("@idx", "");
    }
}
