package com.evtator.support.util.tdd.aggregate.asset;

import com.evtator.support.service.ServerEvent;
import com.evtator.support.util.tdd.container.ServerEventService;
import com.evtator.support.util.tdd.container.impl.SimpleContainerBase;

/**
 * The asset repository of a container; while started it follows the server's events and keeps
 * the highest change counter (CCN) seen.
 */
public class AssetRepositoryImpl implements AssetRepository {

    private final SimpleContainerBase container;
    /**
     * -1 until the first event arrives; volatile so other threads see the latest value.
     */
    private volatile int lastCCN = -1;

    private final ServerEventService.ServerEventListener listener = new ServerEventService.ServerEventListener() {
        @Override
        public void handleServerEvents(ServerEvent[] events) {
            for (ServerEvent event : events) {
                // Taking the maximum keeps the counter from going down when events arrive out of
                // order.
                lastCCN = Math.max(lastCCN, event.getCCN());
            }
        }
    };

    public AssetRepositoryImpl(SimpleContainerBase container) {
        this.container = container;
    }

    /** Starts following the server events of the container. */
    public void init() {
        // Needs a ServerEventService in the container. The listener is a field so destroy removes
        // the same object init added.
        container.getInstance(ServerEventService.class).addServerEventListener(listener);
    }

    public void destroy() {
        container.getInstance(ServerEventService.class).removeServerEventListener(listener);
    }
}
