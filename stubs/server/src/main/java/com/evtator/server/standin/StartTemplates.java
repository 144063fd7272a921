package com.evtator.server.standin;

import com.evtator.server.rmi.CommandStates;
import com.evtator.server.rmi.RMIServerException;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/** The commands of the client's start area that the stand-in server answers. */
final class StartTemplates implements TemplateSet {

    @Override
    public Integer run(Command cmd, String template, int step) throws Exception {
        switch (template != null ? template : "") {
        case "asset.metadata-setter":
            return metadataSetter(cmd);
        case "statistics.add-data":
            return addStatistics(cmd);
        case "client.osgi.load-osgi-bundles":
            cmd.setSlot("data", bundles(cmd.session.server.store));
            return CommandStates.CMD_FINISHED;
        default:
            return null;
        }
    }

    /**
     * asset.metadata-setter (export): the stand-in writes no metadata into files, so it answers the
     * asset with its storage item and no result file (corpus:result-filesystem), and the client
     * copies the stored file as it is; a storage item whose file the store lacks fails.
     */
    private static int metadataSetter(Command cmd) throws Exception {
        AXml data = ((AXml) cmd.slot("data")).cloneMutableDeep();
        AXml storage = data.findEx("assets.asset.storage_item");
        if (!Files.isRegularFile(cmd.session.server.store.file(storage.getAttr("filesys_name"), storage.getAttr("relpath")))) {
            throw new RMIServerException("fileNotFound", "The store has no file " + storage.getAttr("filesys_name") + ":"
                    + storage.getAttr("relpath") + ".");
        }
        cmd.setSlot("data", data);
        return CommandStates.CMD_FINISHED;
    }

    /**
     * client.osgi.load-osgi-bundles: the plug-in bundles the client installs from
     * "evtator:/service/assets/asset/id/ID/storage/master/file/FILE", i.e. the jars with a
     * Bundle-SymbolicName in the store's resources/assets/asset/id/ID/storage/master/file/FILE;
     * none in the sample store.
     */
    static AXml bundles(Store store) throws Exception {
        AXml data = AXml.createElement("data");
        Path ids = store.resolve("resources", "assets", "asset", "id");
        if (!Files.isDirectory(ids)) {
            return data;
        }
        try (Stream<Path> files = Files.walk(ids, 5)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                Path rel = ids.relativize(file);
                if (rel.getNameCount() != 5 || !rel.subpath(1, 4).toString().equals(Path.of("storage", "master", "file").toString())
                        || !Files.isRegularFile(file)) {
                    continue;
                }
                Manifest manifest;
                try (JarFile jar = new JarFile(file.toFile())) {
                    manifest = jar.getManifest();
                } catch (IOException ex) {
                    continue; // no jar
                }
                String name = manifest != null ? manifest.getMainAttributes().getValue("Bundle-SymbolicName") : null;
                if (name != null) {
                    AXml bundle = data.appendNewChild("bundle");
                    bundle.setAttr("asset-id", rel.getName(0).toString());
                    bundle.setAttr("file-id", rel.getName(4).toString());
                    bundle.setAttr("symbolic-name", name.replaceAll(";.*", "").trim());
                    bundle.setAttr("version", manifest.getMainAttributes().getValue("Bundle-Version"));
                }
            }
        }
        return data;
    }

    /** statistics.add-data (export): the statistic elements of the data slot, added to the store's statistics.xml. */
    private static int addStatistics(Command cmd) throws Exception {
        Store store = cmd.session.server.store;
        synchronized (store) {
            AXml statistics = store.readXml("statistics.xml");
            if (statistics == null) {
                statistics = AXml.createElement("statistics");
            }
            for (AXml statistic : ((AXml) cmd.slot("data")).findAll("statistic")) {
                statistics.appendChild(statistic.cloneMutableDeep());
            }
            Files.write(store.resolve("statistics.xml"), statistics.toBytes("UTF-8"));
        }
        return CommandStates.CMD_FINISHED;
    }

    /**
     * The asset an asset.execute request makes of the stored one: the client sends an asset it has
     * loaded with only its keys and changed parts, so these are laid over the stored asset
     * (children matched by name and their sid, type and idx; deleted ones dropped), and its
     * command sets the check-out state: "checkout" checks it out to the user, "checkin" and
     * "checkout-abort" make it available again.
     *
     * @param stored the stored asset, null for a new one (the request is then taken as it is)
     */
    static AXml overStored(AXml stored, AXml request, String assetCmd, String userId) {
        AXml asset = stored != null ? stored.cloneMutableDeep() : request;
        if (stored != null) {
            for (String name : request.getAttrNames()) {
                if (!name.startsWith("dxml:")) {
                    asset.setAttr(name, request.getAttr(name));
                }
            }
            for (AXml child = request.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
                AXml old = sameChild(asset, child);
                if (old != null) {
                    old.remove();
                }
                if (!DXml.isDeleted(child)) {
                    AXml copy = child.cloneMutableDeep();
                    DXml.removeFlagsRecursive(copy);
                    asset.appendChild(copy);
                }
            }
        }
        if ("checkout".equals(assetCmd)) {
            asset.setAttr("state", 2);
            asset.setAttr("checked_out_by", userId);
        } else if ("checkin".equals(assetCmd) || "checkout-abort".equals(assetCmd)) {
            asset.setAttr("state", 1);
            asset.setAttr("checked_out_by", (Object) null);
            asset.setAttr("checked_out_application", (Object) null);
            asset.remove("checkedout_info");
        }
        return asset;
    }

    /**
     * The answer to the request: the whole asset, but for "update", which the client takes as partial
     * data, only its attributes and the children the request sent.
     */
    static AXml answer(AXml full, AXml request, String assetCmd) {
        if (!"update".equals(assetCmd) || full == request) {
            return full;
        }
        AXml answer = full.cloneMutableFlat();
        for (AXml child = request.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
            AXml copy = sameChild(full, child);
            if (copy != null) {
                answer.appendChild(copy.cloneMutableDeep());
            }
        }
        return answer;
    }

    private static AXml sameChild(AXml asset, AXml child) {
        for (AXml c = asset.getFirstChildElement(); c != null; c = c.getNextSiblingElement()) {
            if (c.getNodeName().equals(child.getNodeName()) && same(c, child, "sid") && same(c, child, "type")
                    && same(c, child, "idx")) {
                return c;
            }
        }
        return null;
    }

    private static boolean same(AXml a, AXml b, String attr) {
        return b.getAttr(attr) == null || b.getAttr(attr).equals(a.getAttr(attr));
    }
}
