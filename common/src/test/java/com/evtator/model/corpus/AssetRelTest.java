/*
 * Checks relation types and subtypes, and the child asset relations of an asset. Subtypes map up
 * to a main type and a parent subtype. Relations are looked up either by type or by subtype.
 * Removing one relation also removes its element relations but keeps those of other children.
 * AssetXmlTest.XML supplies an existing variant.manual relation to asset 40.
 */
package com.evtator.model.corpus;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelSubType;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import org.junit.Test;

import static org.junit.Assert.*;

public class AssetRelTest {

    @Test
    public void subTypesRefineTheirTypes() {
        // VARIANT_MANUAL_NO_CONTENT_UPDATE refines VARIANT_MANUAL and falls under the VARIANT main
        // type, while the top subtype VARIANT has no parent.
        assertEquals(AssetRelType.VARIANT, AssetRelSubType.VARIANT_MANUAL_NO_CONTENT_UPDATE.getMainType());
        assertEquals(AssetRelSubType.VARIANT_MANUAL, AssetRelSubType.VARIANT_MANUAL_NO_CONTENT_UPDATE.getParentSubType());
        assertNull(AssetRelSubType.VARIANT.getParentSubType());
        assertEquals(AssetRelSubType.USER, AssetRelType.USER.asSubType());
        assertTrue(AssetRelType.VARIANT.matches(AssetRelSubType.VARIANT_SERVER_AUTO));
        assertFalse(AssetRelType.ACTUAL.matches(AssetRelSubType.VARIANT));
        // An unknown database value yields null rather than an exception.
        assertNull(AssetRelType.dbValueOf("nonsense"));
    }

    @Test
    public void findsRelationsByTypeAndSubType() throws Exception {
        Asset parent = AssetXmlTest.read(AssetXmlTest.XML);
        Asset child = AssetXmlTest.read("<asset id=\"41\" currversion=\"0\"/>");
        // A second call with the same child and type returns the same relation, so no duplicate is
        // added.
        ChildAssetRel plain = parent.struct().createOrGetChildAssetRel(child, AssetRelType.VARIANT);
        assertSame(plain, parent.struct().createOrGetChildAssetRel(child, AssetRelType.VARIANT));

        // Two variant relations exist: the one read from the XML to asset 40 and the new one to
        // asset 41. The main type and the VARIANT subtype find both; VARIANT_MANUAL finds only the
        // one from the XML.
        assertEquals(2, parent.struct().getChildAssetRelIter(AssetRelType.VARIANT).count());
        assertEquals(2, parent.struct().getChildAssetRelIter(AssetRelSubType.VARIANT).count());
        ChildAssetRel manual = parent.struct().getChildAssetRelIter(AssetRelSubType.VARIANT_MANUAL).first();
        assertEquals(40, manual.getChildAsset());
        assertEquals("variant.manual", manual.getKey());
        assertEquals(0, parent.struct().getChildAssetRelIter(AssetRelType.ACTUAL).count());
    }

    @Test
    public void removesARelationWithItsElementRelations() throws Exception {
        Asset parent = AssetXmlTest.read(AssetXmlTest.XML);
        Asset child = AssetXmlTest.read("<asset id=\"40\" currversion=\"0\"/>");
        Asset other = AssetXmlTest.read("<asset id=\"41\" currversion=\"0\"/>");
        // The element relation to asset 40 attaches to the existing variant.manual relation, as
        // the count of 1 below shows.
        parent.struct().createChildAssetElementRel(0, child, 0, AssetRelType.VARIANT);
        ChildAssetElementRel kept = parent.struct().createChildAssetElementRel(0, other, 0, AssetRelType.VARIANT);

        ChildAssetRel rel = parent.struct().getChildAssetRel(child, AssetRelSubType.VARIANT_MANUAL);
        assertEquals(1, rel.getAssetElementRelIter().count());
        // Removing the relation to asset 40 drops its element relation too, so only the one to
        // asset 41 remains.
        rel.removeWithElementRels();
        assertNull(parent.struct().getChildAssetRel(child, AssetRelType.VARIANT));
        assertEquals(1, parent.struct().getChildAssetElementRelIter().count());
        assertSame(kept, parent.struct().getChildAssetElementRelIter().first());
    }
}
