package com.evtator.client.javaclient.uiactions;

import static org.junit.Assert.assertEquals;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.asset.control.CheckinAction;
import com.evtator.client.support.asset.control.CheckoutAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.support.xml.AXml;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Save Version as its action runs (CheckinAction kept open, with the Save Version dialog) on a
 * checked-out asset: the version takes the name given in the dialog, an emptied one too (the
 * dialog's Name field gives empty text), and the asset stays checked out.
 */
public class SaveVersionUIActionTest {

    @Test
    public void versionTakesTheNameOfItsDialog() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            // Points the local asset folder at a new temp directory for the check-out.
            client.session().getUserPreferences().getXml().put("asset@local-folder", Files.createTempDirectory("local").toString());
            // A one-element array lets the controller lambda record the dialog type.
            String[] dialogType = new String[1];
            client.run(action -> {
                // The check-out runs as a step of the same action, before the save.
                action.executeNextEx(CheckoutAction.createInstance(client.session(), new AssetRef[] { StandInClient.copy(action, 100) }, false, null));
                CheckinAction save = CheckinAction.createInstance(client.session(), new AssetRef[] { StandInClient.copy(action, 100) },
                        true, false, true, null);
                save.setActionController((a, dialog) -> {
                    dialogType[0] = dialog.getDialogType();
                    // An empty name, as the dialog's Name field gives when cleared.
                    dialog.getAssetRefs()[0].getAsset().xml().setAttr("name", "");
                    return dialog;
                });
                action.executeNextEx(save);
            });
            assertEquals("dialog-asset-save-version", dialogType[0]);
            AXml stored = client.storedAsset(100);
            // The empty name is stored as empty text and not dropped.
            assertEquals("", stored.get("@name"));
            assertEquals("2", stored.get("@version"));
            // State 2: Save Version leaves the asset checked out.
            assertEquals("2", stored.get("@state"));
        } finally {
            client.stop();
        }
    }
}
