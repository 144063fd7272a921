package com.evtator.server.standin;

import com.evtator.model.corpus.generated.AssetBase.AssetDeletionState;
import com.evtator.model.corpus.generated.AssetBase.AssetNonOwnerAccess;
import com.evtator.model.corpus.generated.AssetBase.AssetState;
import com.evtator.model.corpus.generated.AssetBase.AssetStorageState;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.xml.sax.SAXException;

/**
 * The folder the stand-in server keeps its data in:
 * <ul>
 * <li>{@code assets/<id>.xml}: the assets, one xml each</li>
 * <li>{@code files/<file system>/<path>}: the files of the file systems (storages, uploads)</li>
 * <li>{@code resources/<path>}: what "evtator:///service/<path>" URLs serve</li>
 * <li>{@code definitions/<name>}: definitions (app-def, dialogs, preferences, localized strings),
 * else taken from the definition folders or the class path</li>
 * <li>{@code tables.xml}, {@code server-actions.xml}: the cached tables and the server actions</li>
 * </ul>
 */
final class Store {

    /** The columns of a checked-in asset and their values: available, online, not deleted, full access for others. */
    private static final Map<String, Integer> NEW_ASSET_COLUMNS = Map.of("state", AssetState.AVAILABLE.getDBValue(),
        "storage_state", AssetStorageState.ONLINE.getDBValue(), "deletion", AssetDeletionState.NONE.getDBValue(),
        "non_owner_access", AssetNonOwnerAccess.FULL.getDBValue());

    private final Path root;
    private final List<Path> definitionFolders;
    private int lastAssetId;
    private int lastStorageId = -1;

    /**
     * @param definitionFolders further folders searched for definitions after the store's
     */
    Store(Path root, List<Path> definitionFolders) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.definitionFolders = definitionFolders;
        Files.createDirectories(this.root.resolve("assets"));
        try (Stream<Path> files = Files.list(this.root.resolve("assets"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString();
                if (name.matches("\\d+\\.xml")) {
                    lastAssetId = Math.max(lastAssetId, Integer.parseInt(name.substring(0, name.length() - 4)));
                }
            }
        }
    }

    /** A file below the store folder; paths leading out of it are refused. */
    Path resolve(String first, String... more) throws IOException {
        Path path = root.resolve(Path.of(first, more)).normalize();
        if (!path.startsWith(root)) {
            throw new FileNotFoundException("outside of the store: " + path);
        }
        return path;
    }

    Path file(String fsName, String relPath) throws IOException {
        if (fsName == null || relPath == null) {
            throw new FileNotFoundException("no file system or path given");
        }
        return resolve("files", fsName, relPath.startsWith("/") ? relPath.substring(1) : relPath);
    }

    /** Parses and closes the stream. */
    static AXml parse(InputStream in) throws IOException {
        try (InputStream xml = in) {
            return CXmlUtil.parse(xml);
        } catch (SAXException ex) {
            throw new IOException("invalid xml: " + ex.getMessage(), ex);
        }
    }

    /** The xml of a file of the store, null if there is none. */
    AXml readXml(String first, String... more) throws IOException {
        Path file = resolve(first, more);
        return Files.isRegularFile(file) ? parse(Files.newInputStream(file)) : null;
    }

    /**
     * A definition: the store's {@code definitions/<name>}, else that of the definition folders,
     * else the class path resource of that name; null if none exists.
     */
    InputStream openDefinition(String name) throws IOException {
        Path file = resolve("definitions", name);
        for (int i = 0; !Files.isRegularFile(file) && i < definitionFolders.size(); i++) {
            file = definitionFolders.get(i).resolve(name);
        }
        if (Files.isRegularFile(file)) {
            return Files.newInputStream(file);
        }
        return Store.class.getClassLoader().getResourceAsStream(name);
    }

    synchronized AXml readAsset(int id) throws IOException {
        return readXml("assets", id + ".xml");
    }

    synchronized List<AXml> readAllAssets() throws IOException {
        List<AXml> assets = new ArrayList<>();
        try (Stream<Path> files = Files.list(resolve("assets"))) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                assets.add(parse(Files.newInputStream(file)));
            }
        }
        return assets;
    }

    /**
     * Makes the asset ready to be stored as the current version (@currversion 0): a new one (no or
     * a non-positive @id) gets the next id; @ccn and @version count up from the stored asset. A new
     * one (none stored) gets each column of NEW_ASSET_COLUMNS it leaves out, valued as a checked-in asset.
     */
    synchronized AXml prepareAsset(AXml asset) throws IOException {
        int id = asset.getInt("@id", 0);
        AXml old = id > 0 ? readAsset(id) : null;
        if (id <= 0) {
            asset.setAttr("id", ++lastAssetId);
        }
        for (Map.Entry<String, Integer> column : NEW_ASSET_COLUMNS.entrySet()) {
            if (old == null && asset.get("@" + column.getKey()) == null) {
                asset.setAttr(column.getKey(), column.getValue());
            }
        }
        asset.setAttr("ccn", old != null ? old.getInt("@ccn", 0) + 1 : 1);
        asset.setAttr("version", old != null ? old.getInt("@version", 0) + 1 : 1);
        asset.setAttr("currversion", 0);
        return asset;
    }

    /** A storage_id that no storage item of the stored assets and their older versions has, nor one given before. */
    synchronized int nextStorageId() throws IOException {
        if (lastStorageId < 0) {
            lastStorageId = 0;
            for (Path folder : new Path[] { resolve("assets"), resolve("versions") }) {
                try (Stream<Path> files = Files.isDirectory(folder) ? Files.walk(folder) : Stream.empty()) {
                    for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                        for (AXml item : parse(Files.newInputStream(file)).findAll("storage_item")) {
                            lastStorageId = Math.max(lastStorageId, item.getInt("@storage_id", 0));
                        }
                    }
                }
            }
        }
        return ++lastStorageId;
    }

    synchronized void writeAsset(AXml asset) throws IOException {
        int id = asset.getInt("@id", 0);
        Path file = resolve("assets", id + ".xml");
        AssetTemplates.beforeWrite(this, asset);
        Path temp = file.resolveSibling(id + ".tmp");
        Files.write(temp, asset.toBytes("UTF-8"));
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    synchronized boolean deleteAsset(int id) throws IOException {
        return Files.deleteIfExists(resolve("assets", id + ".xml"));
    }
}
