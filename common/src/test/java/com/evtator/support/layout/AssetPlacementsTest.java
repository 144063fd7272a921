/*
 * Checks how service URLs become asset placements and back. A storage URL yields the asset id,
 * version, element index and storage key. A transformation URL keeps its key and its
 * percent-decoded format, and a placement written back to a URL parses to an equal placement. A
 * non-numeric id or a broken percent escape throws MalformedURLException. It also checks that
 * placement keys ignore the mimetype when they are compared.
 */
package com.evtator.support.layout;

import java.net.MalformedURLException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AssetPlacementsTest {

    @Test
    public void parsesStorageTransformationAndMetadataURLs() throws Exception {
        AssetPlacements.ServiceURLParser p = new AssetPlacements.ServiceURLParser(
                "evtator:///service/assets/asset/id/3189535/version/2/element/actual/1/storage/master/file");
        // From this path the parser yields id 3189535, version 2, element index 1 and storage key
        // master.
        assertEquals(3189535L, p.getAssetId());
        assertEquals(2, p.getAssetVersion());
        assertEquals(1, p.getElementIndex());
        assertEquals("master", p.getStorageKey());

        // Transformation parameters follow as ;name=value pairs. The expected values show that
        // '%20' is decoded to a space while '+' stays a plus, so key 'a+b' survives and format
        // 'x%20y+z' reads 'x y+z'; other parameters, here index, are read through
        // getTransformationUrlParameters.
        String url = "evtator:///service/assets/asset/id/17/transform;key=a+b;format=x%20y+z;index=3";
        AssetPlacementI t = AssetPlacements.createPlacementFromRestURL(url, false);
        assertSame(PlacementType.Transformation, t.getPlacementType());
        assertEquals("a+b", t.getTransformationKey());
        assertEquals("x y+z", t.getTransformationFormat());
        assertEquals("3", AssetPlacementKey.getTransformationUrlParameters(url).get("index"));
        // The URL written by toEvtatorURL must parse to a placement that isEqualPlacement accepts,
        // so the space and the plus have to survive writing as well as parsing.
        assertTrue(t.isEqualPlacement(AssetPlacements.createPlacementFromRestURL(t.toEvtatorURL(false), false), true));
        // Moving the placement to asset 18, version 0 makes it unequal to the original.
        assertFalse(t.isEqualPlacement(t.cloneWithNewAsset(18, 0), false));

        // With the flag set to true, a URL that ends at the asset id gives a placement that
        // carries placed metadata.
        assertTrue(AssetPlacements.createPlacementFromRestURL("evtator:///service/assets/asset/id/5", true).hasPlacedMetaData());
        try {
            // A non-numeric id ('x') is rejected with MalformedURLException rather than parsed.
            AssetPlacements.createPlacementFromRestURL("evtator:///service/assets/asset/id/x/storage/m", false);
            fail("not a service URL");
        } catch (MalformedURLException e) {
            // expected
        }
    }

    @Test
    public void percentWithoutHexDigitsInTransformationIsAMalformedURL() {
        try {
            // '100%' ends in a percent sign with no hex digits after it, and parsing must report
            // that as MalformedURLException.
            AssetPlacements.createPlacementFromRestURL("evtator:///service/assets/asset/id/17/transform;key=crop;format=100%", false);
            fail("a '%' without two hex digits is no service URL");
        } catch (MalformedURLException e) {
            // expected
        }
    }

    @Test
    public void keysIgnoreMimetype() {
        // Two storage keys that differ only in mimetype are equal, while a metadata key for the
        // same asset is not equal to a storage key.
        assertEquals(new AssetPlacementKey.PlacedStorageKey(1, -1, 0, "master", "image/png"),
                new AssetPlacementKey.PlacedStorageKey(1, -1, 0, "master", null));
        assertFalse(new AssetPlacementKey.PlacedMetadataKey(1, -1).equals(new AssetPlacementKey.PlacedStorageKey(1, -1, 0, "master", null)));
    }
}
