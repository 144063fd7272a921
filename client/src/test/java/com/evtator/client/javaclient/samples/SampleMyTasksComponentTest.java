package com.evtator.client.javaclient.samples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.QueryAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.assetquery.XMLAssetQuery;

import java.util.List;

import org.junit.Test;

/**
 * Samples > My Tasks: the assets its query finds (SampleMyTasksComponent.executeQuery) are the
 * current versions, so the asset actions that change them (Priority, Edit Attributes) are enabled,
 * and the assets the stand-in answers hold only what the client's model reads.
 */
public class SampleMyTasksComponentTest {

    @Test
    public void myTasksAreCurrentVersionsTheActionsChange() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            XMLAssetQuery query = new XMLAssetQuery();
            query.addCondition("evtator:function.my-tasks", Integer.valueOf(1));
            QueryAssetsAction action = new QueryAssetsAction(query);
            action.startExecution();
            List<AssetRef> tasks = action.getResultAssets();
            assertEquals(2, tasks.size());
            for (AssetRef task : tasks) {
                // AssetChangePriorityUIAction.calculateEnabledState
                assertTrue(task.getName(), AssetPermissionManager.getPermissionEditAttributes(new AssetRef[] { task }, true));
            }
            // its change (AbstractAssetsUpdateAction: check out, change, check in) takes the assets as answered
            client.run(run -> {
                // The change works on temp refs built from the answered asset, as the update
                // action does, so the answer must carry what check-out and check-in read.
                AssetRef task = AssetUtil.createTempAssetRefs(new AssetRef[] { tasks.get(0) })[0];
                StandInClient.commit(task, "checkout");
                task.getAsset().xml().setAttr("priority", "7");
                StandInClient.commit(task, "checkin");
            });
            // The priority reads back as the string "7" only if the check-in, not the check-out,
            // stored the changed attribute.
            assertEquals("7", client.storedAsset(tasks.get(0).getId()).get("@priority"));
        } finally {
            client.stop();
        }
    }
}
