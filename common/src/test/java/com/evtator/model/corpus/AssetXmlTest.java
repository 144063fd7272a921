/*
 * Checks that an asset read from XML does six things: exposes its attributes and typed children,
 * writes changes back into its XML, tracks changes when transactional, keeps XML-valued columns as
 * single values, survives Java serialization, and nests elements by parent index. read maps a
 * parsed XML tree to model objects through QSchemaDef.mapRecursive, and the other corpus tests
 * reuse it.
 */
package com.evtator.model.corpus;

import com.evtator.model.corpus.generated.AssetBase.AssetDeletionState;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.model.DataObjectXmlAttr;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.*;

public class AssetXmlTest {

    /**
     * Sample asset 12 with current version 0, ccn 7 and deletion state 2. It holds one actual root
     * element with index 0, a master PNG storage item on that element, and one variant.manual
     * relation to asset 40.
     */
    static final String XML = "<asset id=\"12\" name=\"logo\" type=\"picture.logo\" version=\"3\" currversion=\"0\" ccn=\"7\""
            + " deletion=\"2\" domain=\"root.sales.\" domain2=\"root.\">"
            + "<asset_element type=\"actual\" idx=\"0\"/>"
            + "<storage_item key=\"master\" element_idx=\"0\" mimetype=\"image/png\" sid=\"5\"/>"
            + "<child_asset_rel type=\"variant\" subtype=\"variant.manual\" parent_asset=\"12\" child_asset=\"40\" sid=\"9\"/>"
            + "</asset>";

    /**
     * The cast requires the XML's root element to map to an Asset.
     */
    static Asset read(String xml) throws Exception {
        return (Asset) QSchemaDef.mapRecursive(CXmlUtil.parse(xml));
    }

    @Test
    public void readsAttributesAndTypedChildren() throws Exception {
        Asset asset = read(XML);
        assertEquals(12L, asset.getId());
        // getMainType reduces the dotted type picture.logo to its PICTURE main type.
        assertEquals(Asset.AssetType.PICTURE, Asset.AssetType.getMainType(asset.getType()));
        assertEquals(AssetDeletionState.MARKED, asset.getDeletion());
        assertEquals(new DomainAccess("root.sales.", "root."), asset.getDomainAccess());
        assertEquals(new AssetCacheKey(12, 0, 0), asset.getCacheKey()); // the current version, by its currversion
        // The ccn value 7 from the XML is carried on the cache key.
        assertEquals(7, asset.getCacheKey().ccn);
        assertFalse(asset.isCheckedout());

        // The item's element_idx of 0 resolves to the actual root element, and the item links back
        // to its asset.
        StorageItem master = asset.struct().getStorageItem("master");
        assertEquals("image/png", master.getMimetype());
        assertSame(asset, master.getAsset());
        AssetElement element = asset.struct().getRootAssetElement(AssetRelType.ACTUAL);
        assertSame(element, master.getElement());
        assertEquals(1, asset.getAll(ChildAssetRel.class).count());
    }

    @Test
    public void writesChangesToTheXml() throws Exception {
        Asset asset = read(XML);
        // Deletion NONE is written as "0", and the new preview item appears as a storage_item
        // child in the exported XML.
        asset.setName("logo2").setDeletion(AssetDeletionState.NONE);
        asset.struct().createStorageItem("preview", 0, "image/jpeg");
        AXml copy = CXmlUtil.parse(asset.xml().toString());
        assertEquals("logo2", copy.getAttr("name"));
        assertEquals("0", copy.getAttr("deletion"));
        assertEquals("image/jpeg", copy.find("storage_item@key", "preview").getAttr("mimetype"));
        // A fresh read of the same string lacks the preview item, so the change lives only in this
        // asset's XML.
        assertNull(read(XML).struct().getStorageItem("preview"));
    }

    @Test
    public void tracksChangesOfATransactionalAsset() throws Exception {
        Asset asset = read(XML);
        // In transactional mode a deletion hides the item from lookups while its XML element stays
        // until the changes are applied.
        asset.setTransactionalRecursive(true);
        assertFalse(asset.isNewDeletedOrModifiedRecursive());

        asset.struct().getStorageItem("master").delete();
        assertNull(asset.struct().getStorageItem("master"));
        // The deleted master is still present as one storage_item element.
        assertEquals(1, asset.xml().count("storage_item"));
        StorageItem added = asset.struct().createStorageItem("master", 0, "image/tiff");
        assertTrue(added.isNew());
        assertTrue(asset.isNewDeletedOrModifiedRecursive());

        // Applying drops the deleted PNG item and keeps the new TIFF one, so the count stays at 1.
        asset.applyChangesRecursive();
        assertEquals(1, asset.xml().count("storage_item"));
        assertEquals("image/tiff", asset.struct().getStorageItem("master").getMimetype());
    }

    @Test
    public void keepsXmlValuedColumnsAsOneValue() throws Exception {
        // checkedout_info and actual_notes hold XML values. Setting notes twice replaces the
        // value, stored under the name actual_notes, rather than adding a second element.
        Asset asset = read(XML.replace("</asset>", "<checkedout_info party=\"3\"><file/></checkedout_info></asset>"));
        assertEquals("3", asset.getCheckedoutInfo().getAttr("party"));
        asset.setActualNotes(CXmlUtil.parse("<notes><note idx=\"1\"/></notes>"));
        asset.setActualNotes(CXmlUtil.parse("<notes><note idx=\"2\"/></notes>"));
        assertEquals("actual_notes", asset.getActualNotes().getNodeName());
        assertEquals("2", asset.getActualNotes().find("note").getAttr("idx"));
        assertEquals(1, asset.xml().count("actual_notes"));
        assertTrue(asset.getCheckedoutInfo().getDataInterface() instanceof DataObjectXmlAttr);
    }

    @Test
    public void keepsItsChildrenThroughSerialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // After the round trip the asset must again be its own XML's data interface, and its
        // storage items must still be reachable.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(read(XML));
        }
        Asset asset = (Asset) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertSame(asset, asset.xml().getDataInterface());
        assertEquals("image/png", asset.struct().getStorageItem("master").getMimetype());
        assertEquals(-1, asset.getTempCheckoutInsideId());
    }

    @Test
    public void nestsElementsUnderTheirParentsForDisplay() throws Exception {
        Asset asset = read("<asset id=\"1\"><asset_element type=\"actual\" idx=\"0\"/>"
                + "<asset_element type=\"actual\" idx=\"1\" parent_idx=\"0\"/><asset_element type=\"actual\" idx=\"2\" parent_idx=\"1\"/></asset>");
        // hl() moves each element under the element named by its parent_idx, so idx 2 ends up
        // three levels deep.
        asset.hl();
        assertEquals("2", asset.xml().find("asset_element.asset_element.asset_element").getAttr("idx"));
    }
}
