package com.evtator.client.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.javaclient.assetcontrol.MetadataAssetApplication;
import com.evtator.client.javaclient.pictureeditor.PictureEditorAssetApplication;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.CustomURLClassLoader;
import com.evtator.client.support.application.DefaultAppEnvironmentImpl;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.CXmlUtil;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The client's start (JavaClientApplication.init, as JavaClientMain calls it) registers the
 * factory's asset applications, so that an asset finds the application it names and any other
 * asset the "default" one (which double-click and Export look up); Edit Attributes checks each
 * stored sample asset out from the application it names for the "metadata" one.
 */
public class StartAssetApplicationsTest {

    @Test
    public void initRegistersTheAssetApplications() throws Exception {
        // A new empty preferences folder keeps the user's own preferences out of the test.
        System.setProperty("evtator.preferences.dir", Files.createTempDirectory("start-prefs").toString());
        CustomURLClassLoader classLoader = new CustomURLClassLoader(getClass().getClassLoader());
        AppEnvironment.registerInstance(new DefaultAppEnvironmentImpl());
        ClientFileFactory.setInstance(new ClientFileFactory(0, false));
        AbstractApplication.resolvePreferencesFolder();
        JavaClientApplicationImpl app = new JavaClientApplicationImpl();
        app.setHeadless(true);
        app.init(classLoader);

        AssetApplicationManager manager = AssetApplicationManager.getInstance();
        // An asset naming "pictureeditor" gets that application. An asset naming none gets exactly
        // DefaultAssetApplication, since the class is compared and not a subtype.
        Asset picture = new Asset();
        picture.xml().setAttr("application", "pictureeditor");
        assertTrue(manager.getAssetApplication(picture) instanceof PictureEditorAssetApplication);
        assertEquals(DefaultAssetApplication.class, manager.getAssetApplication(new Asset()).getClass());
        // a layout application this system does not support is left out, its assets fall back
        assertNull(manager.getAssetApplication2("indesign"));
        try (DirectoryStream<Path> assets = Files.newDirectoryStream(Path.of("../stubs/server/store/assets"))) {
            for (Path file : assets) {
                // The parsed sample is cloned mutable because the check-out changes the asset.
                AssetRef ref = new AssetRef(AssetFactory.createAsset("standin", CXmlUtil.parse(Files.newInputStream(file)).cloneMutableDeep()));
                new MetadataAssetApplication.MetadataAssetAction(null, MetadataAssetApplication.getInstance(), ref, 0, null).cmdCheckout(5);
                // The file path as the message names the sample that failed.
                assertEquals(file.toString(), MetadataAssetApplication.APPLICATION_ID, ref.getAsset().getActualApplication());
            }
        }
    }
}
