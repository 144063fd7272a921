package com.evtator.client.javaclient.collection;

import static org.junit.Assert.assertEquals;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.xml.AXml;

import java.lang.reflect.Proxy;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Collection > Move Up on a member of Spring Collection (252) as CollectionMoveUpUIAction runs it:
 * the member takes the place of the one before it, and the collection is stored in that order.
 */
public class CollectionAssetDataTest {

    @Test
    public void moveUpPutsTheMemberBeforeThePreviousOne() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            // The listener fills a blocking queue, so the test can wait for the change notice with
            // a timeout instead of assuming it has already come.
            BlockingQueue<Long> changed = new ArrayBlockingQueue<>(10);
            client.app.addServerEventListener("AssetEvent", events -> {
                for (ServerEvent event : events) {
                    // Parameter 0 of each AssetEvent is read as a long, with -1 as the fallback,
                    // and compared below with the collection's id.
                    changed.add(event.getParamLong(0, -1));
                }
            });
            LoadAssetsAction load = new LoadAssetsAction(client.session(), new AssetCacheKey[] { new AssetCacheKey(252), new AssetCacheKey(255) });
            load.startExecution();
            AssetRef[] loaded = load.getResultAssetRefs();
            // the collection window, a frame (not built headless), as the owner of the action
            AppWindow window = (AppWindow) Proxy.newProxyInstance(AppWindow.class.getClassLoader(), new Class<?>[] { AppWindow.class },
                    (proxy, method, args) -> method.getName().equals("getSession") ? client.session()
                            : method.getName().equals("getProgressListener") ? new Action.DummyProgressListener()
                            : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
            // Only 255 is selected, so only 255 moves. It takes the sorting of the member before
            // it.
            new CollectionAssetData(window, loaded[0], new AssetRef[] { loaded[1] }).moveUpSelection();
            // poll gives null after ten seconds without an event, so the test fails here instead
            // of hanging.
            assertEquals(Long.valueOf(252), changed.poll(10, TimeUnit.SECONDS));
            String order = "";
            for (AXml member : client.storedAsset(252).findAll("child_asset_rel")) {
                order += member.get("@child_asset") + ":" + member.get("@sorting") + " ";
            }
            // The members are listed in stored order with their sorting. 255 now holds 1 and 254
            // holds 2, so the order by sorting is 253, 255, 254.
            assertEquals("253:0 254:2 255:1 ", order);
        } finally {
            client.stop();
        }
    }
}
