package com.evtator.server.standin;

import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The commands of the client's layout area that the stand-in server answers. */
final class LayoutTemplates implements TemplateSet {

    @Override
    public Integer run(Command cmd, String template, int step) throws Exception {
        switch (template != null ? template : "") {
        default:
            return null;
        }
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
}
