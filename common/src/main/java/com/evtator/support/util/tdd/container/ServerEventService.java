package com.evtator.support.util.tdd.container;

import com.evtator.support.service.ServerEvent;

/**
 * Passes the server's events on to the listeners registered in a container.
 */
public interface ServerEventService {

    interface ServerEventListener {
        /**
         * Events arrive in batches; one call carries the whole array of a delivery.
         */
        void handleServerEvents(ServerEvent[] events);
    }

    void addServerEventListener(ServerEventListener listener);

    void removeServerEventListener(ServerEventListener listener);

    Iterable<ServerEventListener> getListeners();
}
