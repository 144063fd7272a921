package com.evtator.server.standin;

import com.evtator.server.rmi.CommandStates;
import com.evtator.server.rmi.RMIServerException;
import com.evtator.support.xml.AXml;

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
     * Bundle-SymbolicName in the store's resources/assets/asset/id/ID/storage/master/file/FILE
     * (asset 150: the sample bundle that stubs/samplebundle builds).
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
}
