package com.evtator.server.standin;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** The commands of the client's editor area that the stand-in server answers. */
final class EditorTemplates implements TemplateSet {

    /** The attributes that tell the children of an asset apart (storage items, elements, features). */
    private static final String[] CHILD_KEYS = { "id", "sid", "key", "element_idx", "type", "idx", "feature", "child_asset",
        "parent_asset" };

    @Override
    public Integer run(Command cmd, String template, int step) throws Exception {
        switch (template != null ? template : "") {
        default:
            return null;
        }
    }

    /**
     * Prepares an asset command of asset.execute on a stored asset: adds the asset to store on
     * commit to the command and returns the asset to answer. checkout marks it checked out by the
     * session's user (state 2), checkout-abort makes it available again (state 1), update and
     * checkin take the changed attributes and children of the request, checkin as a new version,
     * available again unless its function (corpus:function) saves a version (save_version...).
     * Uploaded files (a storage item's temp_filesys_name/temp_relpath) become the storage item's
     * file. update is answered as the client takes it: the asset's attributes with the children
     * the request changed, as it sent them. An asset an earlier step of the transaction changed is
     * taken as changed. Null for other commands and for assets not stored (new ones).
     */
    static AXml prepareAsset(Command cmd, Store store, AXml request, String assetCmd, String function) throws IOException {
        int id = request.getInt("@id", 0);
        AXml stored = id > 0 ? store.readAsset(id) : null;
        for (AXml pending : cmd.pendingAssets) {
            // an earlier step of the same transaction changed it
            stored = pending.getInt("@id", 0) == id && !pending.getBoolean("@corpus:delete", false) ? pending.cloneMutableDeep() : stored;
        }
        if (stored == null || assetCmd == null) {
            return null;
        }
        switch (assetCmd) {
        case "checkout":
            stored.setAttr("state", 2);
            stored.setAttr("checked_out_by", cmd.session.user("id", "1"));
            break;
        case "checkout-abort":
            stored.setAttr("state", 1);
            stored.remove("@checked_out_by");
            stored.remove("@checked_out_application");
            break;
        case "update":
        case "checkin":
            merge(stored, request);
            for (AXml storage : stored.findAll("storage_item")) {
                takeUpload(store, id, storage);
            }
            if (assetCmd.equals("checkin")) {
                stored.setAttr("version", stored.getInt("@version", 0) + 1);
            }
            if (assetCmd.equals("checkin") && (function == null || !function.startsWith("save_version"))) {
                stored.setAttr("state", 1);
                stored.remove("@checked_out_by");
                stored.remove("@checked_out_application");
            }
            break;
        case "read":
        case "none":
            return stored;
        default:
            return null;
        }
        DXml.removeFlagsRecursive(stored);
        stored.setAttr("ccn", stored.getInt("@ccn", 0) + 1);
        stored.setAttr("currversion", 0);
        cmd.pendingAssets.add(stored.cloneMutableDeep());
        if (!assetCmd.equals("update")) {
            return stored;
        }
        AXml answer = stored.cloneMutableFlat();
        for (AXml child = request.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
            if (!DXml.isDeleted(child)) {
                answer.appendChild(child.cloneMutableDeep());
            }
        }
        return answer;
    }

    /** Takes the plain attributes of the request and its new, changed and deleted children. */
    private static void merge(AXml stored, AXml request) {
        for (String name : request.getAttrNames()) {
            if (!name.contains(":") && !name.equals("id") && !name.equals("version") && !name.equals("ccn")) {
                stored.setAttr(name, request.getAttr(name));
            }
        }
        for (AXml child = request.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
            AXml match = DXml.isNew(child) ? null : find(stored, child);
            if (DXml.isDeleted(child)) {
                if (match != null) {
                    match.remove();
                }
            } else if (match != null) {
                for (String name : child.getAttrNames()) {
                    // the client's local files stay with the client
                    match.setAttr(name, name.startsWith("local_") ? null : child.getAttr(name));
                }
            } else {
                stored.appendChild(child.cloneMutableDeep());
            }
        }
    }

    /** The child of the stored asset with the element name and the telling attributes of child. */
    private static AXml find(AXml stored, AXml child) {
        for (AXml candidate : stored.findAll(child.getNodeName())) {
            boolean same = true;
            for (String key : CHILD_KEYS) {
                String value = child.getAttr(key);
                same &= value == null || value.equals(candidate.getAttr(key));
            }
            if (same) {
                return candidate;
            }
        }
        return null;
    }

    /** Moves an uploaded file (temp_filesys_name, temp_relpath) to the storage item's file in the store. */
    private static void takeUpload(Store store, int assetId, AXml storage) throws IOException {
        String tempFs = storage.getAttr("temp_filesys_name");
        String tempPath = storage.getAttr("temp_relpath");
        if (tempFs == null || tempPath == null) {
            return;
        }
        Path upload = store.file(tempFs, tempPath);
        if (!Files.isRegularFile(upload)) {
            throw new IOException("no uploaded file " + tempFs + ":" + tempPath);
        }
        String relPath = storage.getAttr("relpath");
        if (relPath == null || storage.getAttr("filesys_name") == null) {
            String name = storage.getAttr("original_name");
            relPath = assetId + "/" + (name != null ? name : upload.getFileName().toString());
            storage.setAttr("filesys_name", "store");
            storage.setAttr("relpath", relPath);
        }
        Path target = store.file(storage.getAttr("filesys_name"), relPath);
        Files.createDirectories(target.getParent());
        Files.move(upload, target, StandardCopyOption.REPLACE_EXISTING);
        storage.setAttr("filelength", Files.size(target));
        storage.remove("@temp_filesys_name");
        storage.remove("@temp_relpath");
    }
}
