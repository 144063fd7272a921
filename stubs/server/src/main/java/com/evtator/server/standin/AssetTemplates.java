package com.evtator.server.standin;

import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The commands of the client's asset area that the stand-in server answers, and the store's
 * versions and history: the versions an asset had before its current one are kept as
 * {@code versions/<id>/<version>.xml} (@currversion the version), each commit adds a
 * {@code log_history} entry to the asset.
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
        default:
            return null;
        }
    }

    /**
     * The log_history entries of the stored asset of data.asset@id, as data.asset.log_history;
     * an asset not stored gives an empty asset element.
     */
    static AXml history(Store store, AXml dataXml) throws IOException {
        AXml result = AXml.createElement("data");
        AXml answer = result.create("asset");
        int id = dataXml != null ? dataXml.getInt("asset@id", 0) : 0;
        AXml asset = id > 0 ? store.readAsset(id) : null;
        answer.setAttr("id", id);
        for (AXml entry : asset != null ? asset.findAll("log_history") : new ArrayList<AXml>()) {
            answer.appendChild(entry.cloneMutableDeep());
        }
        return result;
    }

    /**
     * The assets an asset query searches: the stored ones, in query-mode "history" also the
     * versions each had before.
     */
    static List<AXml> queryAssets(Store store, AXml searchXml) throws IOException {
        List<AXml> assets = store.readAllAssets();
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
     * Keeps the stored asset as an older version when one with another @version replaces it.
     */
    static void keepVersion(Store store, AXml asset) throws IOException {
        int id = asset.getInt("@id", 0);
        AXml old = store.readAsset(id);
        if (old == null || old.getInt("@version", 0) == asset.getInt("@version", 0)) {
            return;
        }
        old.setAttr("currversion", old.getInt("@version", 0));
        Path file = store.resolve("versions", String.valueOf(id), old.get("@version") + ".xml");
        Files.createDirectories(file.getParent());
        Files.write(file, old.toBytes("UTF-8"));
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

    /** Adds a log_history entry of the function to the asset. */
    static void logHistory(AXml asset, String function, String login) {
        if (function == null) {
            return;
        }
        AXml entry = asset.appendNewChild("log_history");
        entry.setAttr("timestamp", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
        entry.setAttr("function", function);
        entry.setAttr("version", asset.get("@version"));
        entry.setAttr("party_name", login);
    }
}
