/*
 * Wraps one row of storage_item, one stored file of an asset element, and links it to its asset,
 * element, mimetype and a local copy on the client. Reads that concern the asset prefer the parent
 * Asset found through Asset.getAsset and fall back to the row's own attributes. Local files, URLs
 * and file-name normalisation go through the ClientDTOUtil implementation, which must be
 * registered before those methods run. An optional checkedout_info child is created on demand as
 * an extra XML column.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.StorageItemBase;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.support.io.FileBase;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XsDateTime;

import java.util.Date;

/**
 * A record of the storage_item table.
 */
public class StorageItem extends StorageItemBase {
    /** A storage item of the asset not yet added to it. */
    public StorageItem(Asset asset, String key, int elementIdx, String mimetype) {
        // this() first creates the empty storage_item element, and the four attributes are then
        // written onto it; only the asset's id is copied, not the asset itself.
        this();
        xml().setAttr("asset_id", asset.getId());
        xml().setAttr("key", key);
        xml().setAttr("element_idx", elementIdx);
        xml().setAttr("mimetype", mimetype);
    }


    private static final long serialVersionUID = 1L;

    public StorageItem() {
        this(AXml.createElement("storage_item"));
    }

    public StorageItem(AXml xml) {
        super(xml);
    }

    public Asset getAssetDTO() {
        return Asset.getAsset(this);
    }

    /**
     * Each constant carries its lower-case name as the string getDBValue returns, for example
     * pdf_preview for PDF_PREVIEW.
     */
    public enum StorageItemKey {
        MASTER("master"), PREVIEW("preview"), THUMBNAIL("thumbnail"), IDML("idml"), PDF_PREVIEW("pdf_preview"), STATIC_HTML("static_html");

        private final String dbValue;

        StorageItemKey(String dbValue) {
            this.dbValue = dbValue;
        }

        public String getDBValue() {
            return dbValue;
        }
    }

    /**
     * Every local-file and name-normalising method goes through here, so without a registered
     * ClientDTOUtil they fail with an IllegalStateException rather than a NullPointerException.
     */
    private static ClientDTOUtil util() {
        ClientDTOUtil util = ClientDTOUtil.getImpl();
        if (util == null) {
            throw new IllegalStateException("ClientDTOUtil not set");
        }
        return util;
    }

    public Asset getAsset() {
        return getAssetDTO();
    }

    public long getAssetId() {
        // The parent asset's id wins when that asset can be found; otherwise the asset_id
        // attribute is read.
        Asset asset = getAssetDTO();
        return asset != null ? asset.getId() : xml().getAttrLong("asset_id");
    }

    /** The element the storage belongs to, or null. */
    public AssetElement getElement() {
        // Resolves element_idx against the asset's ACTUAL structure, and returns null when the
        // asset cannot be found.
        Asset asset = getAssetDTO();
        return asset == null ? null : asset.struct().getAssetElementByIndex(AssetRelType.ACTUAL, getElementIdx());
    }

    public AssetElement getElementEx() {
        AssetElement element = getElement();
        // Turns a missing element into an IllegalStateException that names the index and the
        // storage key.
        if (element == null) {
            throw new IllegalStateException("no element " + getElementIdx() + " for storage " + getKey());
        }
        return element;
    }

    public String getDisplayName() {
        // For example, an original_name of report.pdf gives report.pdf; with no original name, a
        // storage with key preview shows preview.
        String name = getOriginalName();
        return name != null ? name : getKey();
    }

    /** The mimetype: the internal one the client set, else the server's. */
    public String getMimetype() {
        // For example, a mimetype_internal of image/png and a mimetype of application/octet-stream
        // give image/png; with mimetype_internal absent, the result is application/octet-stream.
        String m = getMimetypeInternal();
        return m != null ? m : xml().getAttr("mimetype");
    }

    public DataObjectKey<Mimetype> getMimetypeKey() {
        // Builds the Mimetype key from the effective mimetype above, so an internal mimetype
        // overrides the server one here as well.
        return Mimetype.newPk(getMimetype());
    }

    /** The local copy of the file, or null. */
    public FileBase getLocalFile() {
        // The local_url attribute is turned back into a file by the ClientDTOUtil implementation.
        return util().fromLocalURL(xml().getAttr("local_url"));
    }

    public FileBase getLocalFileEx() {
        FileBase file = getLocalFile();
        if (file == null) {
            throw new IllegalStateException("no local file for storage " + getKey());
        }
        return file;
    }

    public void setLocalFile(FileBase file) {
        xml().setAttr("local_url", util().toLocalURL(file));
    }

    /** Sets the local file as a temporary one, deleted when the storage is given up. */
    public void setLocalTempFile(FileBase file) {
        setLocalFile(file);
        // local_temp becomes true for a non-null file and false for null, in the same call that
        // writes local_url.
        xml().setAttr("local_temp", file != null);
    }

    /** Takes name, path, size and date of the file as the original's. */
    public void setOriginalFileAttributes(FileBase file) {
        // file must be non-null, since its name is read first. The name is converted to
        // precomposed Unicode, the parent directory becomes the original path, and the
        // lastModified milliseconds become the modified date.
        setOriginalName(util().toPrecomposedUnicode(file.getName()));
        setOriginalPath(file.getParent());
        xml().setAttr("filelength", file.length());
        setModifiedDate(new Date(file.lastModified()));
    }

    /** The file system and path (relative to it) of the file the server takes the storage from. */
    public void setTempFileSysAndPath(String fileSys, String path) {
        // Both attributes are written together; getAssetTempFilePath reads back only the relative
        // path.
        xml().setAttr("temp_filesys_name", fileSys);
        xml().setAttr("temp_relpath", path);
    }

    public String getAssetTempFilePath() {
        return xml().getAttr("temp_relpath");
    }

    /**
     * The def overloads here pass def to getAttrLong or getAttrInt as the fallback for an absent
     * attribute.
     */
    public long getFilelength(long def) {
        return xml().getAttrLong("filelength", def);
    }

    public int getDpi(int def) {
        return xml().getAttrInt("dpi", def);
    }

    public int getWidthPx(int def) {
        return xml().getAttrInt("width_px", def);
    }

    public int getHeightPx(int def) {
        return xml().getAttrInt("height_px", def);
    }

    public AXml createOrGetCheckedoutInfo(boolean create) {
        // Looks for an existing checkedout_info child first. A new element is added through
        // addXmlColumn only when none is found and create is true, so a false create can return
        // null.
        AXml info = xml().find("checkedout_info");
        if (info == null && create) {
            info = addXmlColumn(AXml.createElement("checkedout_info"));
        }
        return info;
    }

    public AXml getCheckedoutInfo() {
        return createOrGetCheckedoutInfo(false);
    }


    public String getAccessUrl() {
        return xml().getAttr("access_url");
    }

    public String getAppVersion() {
        return xml().getAttr("app_version");
    }

    public String getArchiveId() {
        return xml().getAttr("archive_id");
    }

    public String getArchivesysName() {
        return xml().getAttr("archivesys_name");
    }

    public int getAssetVersion() {
        return xml().getAttrInt("asset_version");
    }

    public String getColor() {
        return xml().getAttr("color");
    }

    public int getDpi() {
        return xml().getAttrInt("dpi");
    }

    public int getElementIdx() {
        return xml().getAttrInt("element_idx");
    }

    public long getFilelength() {
        return xml().getAttrLong("filelength");
    }

    public String getFilesysName() {
        return xml().getAttr("filesys_name");
    }

    public String getHashcode() {
        return xml().getAttr("hashcode");
    }

    public int getHeightPx() {
        return xml().getAttrInt("height_px");
    }

    public String getKey() {
        return xml().getAttr("key");
    }

    public String getMimetypeInternal() {
        return xml().getAttr("mimetype_internal");
    }

    public XsDateTime getModifiedDate() {
        return xsDateTime("modified_date");
    }

    public String getOriginalName() {
        return xml().getAttr("original_name");
    }

    public String getOriginalPath() {
        return xml().getAttr("original_path");
    }

    public String getRelpath() {
        return xml().getAttr("relpath");
    }

    public long getSid() {
        return xml().getAttrLong("sid");
    }

    public StorageItemBase.StorageState getState() {
        // The state column is mapped to a StorageState by dbValueOf, which is fed the boxed value
        // from intO.
        return StorageItemBase.StorageState.dbValueOf(intO("state"));
    }

    public long getStorageId() {
        return xml().getAttrLong("storage_id");
    }

    public String getTextPreview() {
        return xml().getAttr("text_preview");
    }

    public String getUrl() {
        return xml().getAttr("url");
    }

    public int getWidthPx() {
        return xml().getAttrInt("width_px");
    }

    public boolean isHoldAtServer() {
        return xml().getAttrBoolean("hold_at_server");
    }

    public StorageItem setAppVersion(String value) {
        return set("app_version", value);
    }

    public StorageItem setCharcount(int value) {
        return set("charcount", value);
    }

    public StorageItem setDpi(int value) {
        return set("dpi", value);
    }

    public StorageItem setElementIdx(int value) {
        return set("element_idx", value);
    }

    public StorageItem setFilesysName(String value) {
        return set("filesys_name", value);
    }

    public StorageItem setHeightPx(int value) {
        return set("height_px", value);
    }

    public StorageItem setHoldAtServer(boolean value) {
        return set("hold_at_server", value);
    }

    public StorageItem setLinecount(int value) {
        return set("linecount", value);
    }

    public StorageItem setMimetype(String value) {
        // Writes the server-side mimetype attribute; getMimetype still returns mimetype_internal
        // whenever that is set.
        return set("mimetype", value);
    }

    public StorageItem setMimetypeInternal(String value) {
        return set("mimetype_internal", value);
    }

    public StorageItem setModifiedDate(Date value) {
        return set("modified_date", value);
    }

    public StorageItem setOriginalName(String value) {
        return set("original_name", value);
    }

    public StorageItem setOriginalPath(String value) {
        return set("original_path", value);
    }

    public StorageItem setRelpath(String value) {
        return set("relpath", value);
    }

    public StorageItem setTextPreview(String value) {
        return set("text_preview", value);
    }

    public StorageItem setWidthPx(int value) {
        return set("width_px", value);
    }

    public StorageItem setWordcount(int value) {
        return set("wordcount", value);
    }
}
