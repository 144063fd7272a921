package com.evtator.server.standin;

import com.evtator.server.rmi.RMIServerException;
import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The commands of the client's asset area that the stand-in server answers, and the store's
 * versions and history: the versions an asset had before its current one are kept as
 * {@code versions/<id>/<version>.xml} (@currversion the version), the {@code log_history} entries
 * of an asset as {@code history/<id>.xml}, one added by each commit that names a function.
 */
final class AssetTemplates implements TemplateSet {

    /** The deletion state of a physically deleted asset (AssetDeletionState.PHYSICAL). */
    private static final int DELETION_PHYSICAL = 3;

    @Override
    public Integer run(Command cmd, String template, int step) throws Exception {
        switch (template != null ? template : "") {
        case "asset.read-asset-history":
            cmd.setSlot("data", history(cmd.session.server.store, (AXml) cmd.slot("data")));
            return Templates.CMD_FINISHED;
        case "asset.asset-duplicate":
            cmd.setSlot("data", duplicate(cmd.session.server.store, (AXml) cmd.slot("data")));
            return Templates.CMD_FINISHED;
        case "asset.assign-preview":
            assignPreview(cmd, cmd.session.server.store, (AXml) cmd.slot(""));
            return Templates.CMD_FINISHED;
        case "server.asset-info-dialog":
        case "server.address-dialog":
            return showAssetDialog(cmd, template, step);
        default:
            return null;
        }
    }

    /**
     * The preview storage items of element params@source-element-index of asset params@source-asset-id
     * become the preview items of the root element of asset params@destination-asset-id (its own
     * preview items replaced); the destination is stored and an AssetEvent of it sent to the sessions.
     */
    static void assignPreview(Command cmd, Store store, AXml commandXml) throws IOException {
        AXml params = commandXml != null ? commandXml.find("params") : null;
        AXml source = params != null ? store.readAsset(params.getInt("@source-asset-id", 0)) : null;
        AXml destination = params != null ? store.readAsset(params.getInt("@destination-asset-id", 0)) : null;
        if (source == null || destination == null) {
            throw new IllegalArgumentException("assign-preview: no such source or destination asset");
        }
        int sourceIdx = params.getInt("@source-element-index", 0);
        destination = destination.cloneMutableDeep();
        for (AXml item : destination.findAll("storage_item")) {
            if ("preview".equals(item.get("@key")) && item.getInt("@element_idx", 0) == 0) {
                item.remove();
            }
        }
        for (AXml item : source.findAll("storage_item")) {
            if ("preview".equals(item.get("@key")) && item.getInt("@element_idx", 0) == sourceIdx) {
                AXml copy = item.cloneMutableDeep();
                copy.setAttr("asset_id", destination.get("@id"));
                copy.setAttr("element_idx", 0);
                destination.appendChild(copy);
            }
        }
        destination.setAttr("ccn", destination.getInt("@ccn", 0) + 1);
        QueryTemplates.stamp(cmd, destination);
        store.writeAsset(destination);
        AXml event = LayoutTemplates.changeEvent(cmd, destination);
        for (Session other : cmd.session.server.sessions) {
            other.events.add(event.cloneMutableDeep());
        }
    }

    /**
     * The log_history entries of the asset of data.asset@id (history/<id>.xml), as
     * data.asset.log_history.
     */
    static AXml history(Store store, AXml dataXml) throws IOException {
        AXml result = AXml.createElement("data");
        AXml answer = result.create("asset");
        int id = dataXml != null ? dataXml.getInt("asset@id", 0) : 0;
        AXml history = store.readXml("history", id + ".xml");
        answer.setAttr("id", id);
        for (AXml entry : history != null ? history.findAll("log_history") : new ArrayList<AXml>()) {
            answer.appendChild(entry.cloneMutableDeep());
        }
        return result;
    }

    /**
     * A copy of each stored asset of data.asset (by @id) with the next free id and version 1, as
     * assets.asset in the order asked; the client checks in what it makes of them.
     */
    static AXml duplicate(Store store, AXml dataXml) throws IOException {
        AXml result = AXml.createElement("assets");
        for (AXml request : dataXml != null ? dataXml.findAll("asset") : new ArrayList<AXml>()) {
            AXml asset = store.readAsset(request.getInt("@id", 0));
            if (asset != null) {
                result.appendChild(store.prepareAsset(asset.cloneMutableDeep().setAttr("id", 0)));
            }
        }
        return result;
    }

    /**
     * The assets an asset query searches: the stored ones, in query-mode "history" also the
     * versions each had before, in query-mode "checkedout" the working copies of those checked out.
     */
    static List<AXml> queryAssets(Store store, AXml searchXml) throws IOException {
        List<AXml> assets = store.readAllAssets();
        if ("checkedout".equals(searchXml.get("@query-mode"))) {
            // the working copies (-2) of the checked-out assets
            assets.removeIf(asset -> asset.getInt("@state", 1) != 2);
            assets.forEach(asset -> asset.setAttr("currversion", -2));
        }
        if (!"history".equals(searchXml.get("@query-mode"))) {
            return assets;
        }
        Path versions = store.resolve("versions");
        if (Files.isDirectory(versions)) {
            try (Stream<Path> files = Files.walk(versions)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                    assets.add(Store.parse(Files.newInputStream(file)));
                }
            }
        }
        return assets;
    }

    /**
     * Before the asset is stored: keeps the stored one as an older version when the asset has
     * another @version (unless kept already), and adds the history entry of its @corpus:log-function (then removed).
     */
    static void beforeWrite(Store store, AXml asset) throws IOException {
        int id = asset.getInt("@id", 0);
        AXml old = store.readAsset(id);
        Path kept = old == null ? null : store.resolve("versions", String.valueOf(id), old.get("@version") + ".xml");
        // a version kept already (a check-out of an older version keeps the current one) stays as kept
        if (old != null && old.getInt("@version", 0) != asset.getInt("@version", 0) && !Files.exists(kept)) {
            // an older version is no longer checked out (it may have been stored while checked out)
            old.setAttr("currversion", old.getInt("@version", 0)).setAttr("state", 1);
            old.remove("@checked_out_by").remove("@checked_out_application");
            Files.createDirectories(kept.getParent());
            Files.write(kept, old.toBytes("UTF-8"));
        }
        String function = asset.get("@corpus:log-function");
        if (function != null) {
            AXml history = store.readXml("history", id + ".xml");
            if (history == null) {
                history = AXml.createElement("history").setAttr("asset", id);
            }
            AXml entry = history.appendNewChild("log_history");
            entry.setAttr("timestamp", DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS)));
            entry.setAttr("function", function);
            entry.setAttr("version", asset.get("@version"));
            entry.setAttr("party_name", asset.get("@corpus:log-party"));
            Path file = store.resolve("history", id + ".xml");
            Files.createDirectories(file.getParent());
            Files.write(file, history.toBytes("UTF-8"));
            asset.remove("@corpus:log-function");
            asset.remove("@corpus:log-party");
        }
    }

    /** A root element marked first (corpus:first_child_type) has no page: the client leaves it to the server. */
    static void addPage(AXml request) {
        for (AXml root : request.findAll("asset_element@corpus:first_child_type")) {
            if (root.getAttr("parent_idx") == null) {
                request.appendNewChild("asset_element").setAttr("type", root.get("@type")).setAttr("idx", root.getInt("@idx", 0) + 1)
                        .setAttr("parent_idx", root.get("@idx")).setAttr("kind", "page").setAttr("paging", 1);
            }
        }
    }

    /**
     * The asset a request stores: a new asset (no stored one) as Store.prepareAsset makes it,
     * without the change tracking attributes, with a page under a root element the client marks first;
     * else the stored asset, or the older version the request names by @version (without
     * @currversion 0), with the request's attributes and its child elements (all of them, or the
     * changed ones if change tracked: dxml:deleted ones removed, the others added). A
     * checkout makes the next version, checked out (@state 2); a checkin checks it in (@state 1);
     * other commands keep the version. @ccn counts up, @currversion is 0.
     */
    static AXml prepare(Store store, AXml request, String assetCmd) throws IOException {
        int id = request.getInt("@id", 0);
        AXml current = id > 0 ? store.readAsset(id) : null;
        if (current == null) {
            for (String name : request.getAttrNames()) {
                if (name.startsWith("dxml:") || name.startsWith("xmlns")) {
                    request.remove("@" + name);
                }
            }
            addPage(request);
            return store.prepareAsset(request);
        }
        int version = request.getInt("@version", 0);
        AXml base = request.getInt("@currversion", -1) != 0 && version != current.getInt("@version", 0)
            ? store.readXml("versions", String.valueOf(id), version + ".xml") : null;
        AXml asset = (base != null ? base : current).cloneMutableDeep();
        for (String name : request.getAttrNames()) {
            if (!name.contains(":") && !name.startsWith("xmlns")) {
                asset.setAttr(name, request.get("@" + name));
            }
        }
        AXml first = request.getFirstChildElement();
        if (first != null && first.get("@dxml:transactional") == null) {
            asset.removeAllChildNodes();
        }
        for (AXml child = first; child != null; child = child.getNextSiblingElement()) {
            // change tracked children are changes: a deleted one removes its stored match
            AXml plain = child.cloneMutableDeep();
            for (String name : child.getAttrNames()) {
                if (name.startsWith("dxml:")) {
                    plain.remove("@" + name);
                }
            }
            for (AXml stored : asset.findAll(plain.getNodeName())) {
                if (sameAttrs(stored, plain)) {
                    stored.remove();
                }
            }
            if (!child.getBoolean("@dxml:deleted", false)) {
                asset.appendChild(plain);
            }
        }
        asset.setAttr("ccn", current.getInt("@ccn", 0) + 1);
        asset.setAttr("currversion", 0);
        asset.setAttr("version", current.getInt("@version", 0) + ("checkout".equals(assetCmd) ? 1 : 0));
        if ("checkout".equals(assetCmd) || "checkin".equals(assetCmd)) {
            asset.setAttr("state", "checkout".equals(assetCmd) ? 2 : 1);
        }
        return asset;
    }

    /** Whether the element has all attributes of the other with the same values. */
    private static boolean sameAttrs(AXml element, AXml other) {
        for (String name : other.getAttrNames()) {
            if (!other.get("@" + name).equals(element.get("@" + name))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A delete request with a deletion state other than physical: the stored asset with that
     * @deletion (the same version), null for a physical delete or an asset not stored.
     */
    static AXml deletionMark(Store store, AXml request) throws IOException {
        int deletion = request.getInt("@deletion", DELETION_PHYSICAL);
        AXml stored = deletion != DELETION_PHYSICAL ? store.readAsset(request.getInt("@id", 0)) : null;
        if (stored != null) {
            stored.setAttr("deletion", deletion);
            stored.setAttr("ccn", stored.getInt("@ccn", 0) + 1);
        }
        return stored;
    }

    /**
     * The file of a storage item URL path
     * "assets/asset/id/{id}/version/{version}/element/actual/{idx}/storage/{key}/..." : the file
     * (files/{filesys_name}/{relpath}) of the asset's storage_item of that key and element_idx;
     * null for other paths or no such item.
     */
    static Path storageFile(Store store, String path) throws IOException {
        String[] part = path.split("/");
        if (!path.startsWith("assets/asset/id/") || part.length < 11 || !part[3].matches("\\d+")) {
            return null;
        }
        AXml asset = store.readAsset(Integer.parseInt(part[3]));
        if (asset != null && !part[5].equals(asset.get("@version"))) {
            AXml older = store.readXml("versions", part[3], part[5] + ".xml");
            asset = older != null ? older : asset;
        }
        for (AXml item : asset != null ? asset.findAll("storage_item") : new ArrayList<AXml>()) {
            if (part[10].equals(item.get("@key")) && part[8].equals(item.get("@element_idx", "0")) && item.get("@relpath") != null) {
                return store.file(item.get("@filesys_name"), item.get("@relpath"));
            }
        }
        return null;
    }

    /** Marks the asset for a history entry of the function when it is stored. */
    static void logHistory(AXml asset, String function, String login) {
        if (function != null) {
            asset.setAttr("corpus:log-function", function);
            asset.setAttr("corpus:log-party", login);
        }
    }

    /**
     * The server actions "Asset Info Views" and "Address Views" of server-actions.xml: step 0 asks
     * the client to show the dialog of its type (target method showdialog) on a form holding the
     * first selected stored asset's attributes and its asset_feature values (by the feature's
     * local name); an address dialog needs an asset of type address. The next step ends the command.
     */
    private static int showAssetDialog(Command cmd, String template, int step) throws Exception {
        AXml cmdXml = cmd.cmdXml();
        cmdXml.remove("target");
        cmdXml.remove("form");
        if (step > 0) {
            return Templates.CMD_FINISHED;
        }
        AXml selected = cmdXml.find("assets.asset");
        AXml asset = selected != null ? cmd.session.server.store.readAsset(selected.getInt("@id", 0)) : null;
        boolean address = "server.address-dialog".equals(template);
        if (asset == null || address && !"address".equals(asset.get("@type"))) {
            throw new RMIServerException(address ? "noAddressAsset" : "noAsset", address
                ? "Select an asset of type address." : "Select a stored asset.");
        }
        AXml form = cmdXml.appendNewChild("form");
        for (String attr : asset.getAttrNames()) {
            form.setAttr(attr, asset.get("@" + attr));
        }
        for (AXml feature : asset.findAll("asset_feature")) {
            String name = feature.get("@feature", "");
            form.setAttr(name.substring(name.indexOf(':') + 1), feature.get("@value_string", feature.get("@value_key")));
        }
        cmdXml.appendNewChild("target").setAttr("method", "showdialog")
            .setAttr("dialog", address ? "dialog-asset-edit-address" : "dialog-asset-info");
        return Templates.CMD_COMPLETED;
    }
}
