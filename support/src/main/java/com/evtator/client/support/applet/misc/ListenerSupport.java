package com.evtator.client.support.applet.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Support class for listener handling and notification.
 * Based on {@link Handler}.
 *
 */
public class ListenerSupport<T> {

    /**
     * Stays null while no listener is registered, so an idle instance holds no list.
     */
    private List<Handler<T>> listeners;


    public void addListener(Handler<T> l) {
        if (listeners == null) {
            listeners = new ArrayList<Handler<T>>();
        }
        // Duplicates are not checked; a handler added twice is called twice per event.
        listeners.add(l);
    }


    public void removeListener(Handler<T> l) {
        if (listeners == null) {
            return;
        }
        // Removes only the first occurrence of a handler added more than once.
        listeners.remove(l);
        if (listeners.isEmpty()) {
            listeners = null;
        }
    }

    /**
     * Notify listener attached to {@link ListenerSupport} object.
     *
     * @param event the event (can be null if you just liked to have inform that something changed without specifying more details)
     *
     * @publicAPI
     */
    public void fireEvent(T event) {
        if (listeners == null) {
            return;
        }
        // A handler may add or remove a listener during this loop; the loop runs over a copy,
        // so such changes take effect from the next event.
        for (Handler<T> l : new ArrayList<Handler<T>>(listeners)) {
            l.handle(event);
        }
    }


    public void removeAllListeners() {
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
    }


    public List<Handler<T>> getListeners() {
        if (listeners == null) {
            return Collections.<Handler<T>>emptyList();
        }
        // Read-only view of the live list, so later adds and removes show through it.
        return Collections.unmodifiableList(listeners);
    }


    /**
     * Abstract classes for listeners which need to receive all "casted" events from a {@link ListenerSupport} instance.
     */
    public static abstract class AbstractHandler<S> implements Handler<S> {

        private ListenerSupport<S> listenerSupport;


        public void install(ListenerSupport<S> listenerSupport) {
            // Installing on the same support twice does nothing, so the handler is never
            // registered twice by this method.
            if (listenerSupport == this.listenerSupport) {
                return;
            }

            // The old support is left before joining the new one, so the handler listens to at
            // most one support at a time.
            if (this.listenerSupport != null) {
                this.listenerSupport.removeListener(this);
            }
            if (listenerSupport != null) {
                listenerSupport.addListener(this);
            }
            this.listenerSupport = listenerSupport;
        }


        public void deinstall() {
            install(null);
        }
    }
}
