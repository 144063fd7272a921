package com.evtator.client.support.util;

import com.evtator.support.xml.AXml;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * A list of iter-changeable and thread-safe event listeners.
 * 
 * <p>When an event is fired on these listeners, use the iterator since it is thread-safe:
 * 
 * <pre>
 * for (L listener : listeners) {
 *     listener.eventFired(event);
 * }
 * </pre>
 *
 * <p>Listeners are usually (non-final) fields, using the iterator implicitly does a 
 * non-synchronized read operation on that field (so it light-weight).
 */
public final class ThreadSafeListeners<T> implements Iterable<T> {

    private static final Logger logger = Logger.getLogger(ThreadSafeListeners.class.getName());

    private String name;
    private CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<T>();

    public ThreadSafeListeners(String name) {
        this.name = name;
    }

    @Override
    public Iterator<T> iterator() {
        return listeners.iterator();
    }

    public void addListener(T listener) {
        if (listener == null) {
            return;
        }
        logger.finer("addListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
        // Duplicates are ignored here, but addListenerInFront does not check for them, so a
        // listener added both ways is notified twice.
        listeners.addIfAbsent(listener);
    }

    public void addListenerInFront(T listener) {
        if (listener == null) {
            return;
        }
        logger.finer("addListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
        // Puts the listener first so it is notified before all others; null is ignored, as in
        // addListener.
        listeners.add(0, listener);
    }

    public void clear() {
        listeners.clear();
    }

    public void removeListener(T listener) {
        if (listener == null) {
            return;
        }
        logger.finer("removeListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
        listeners.remove(listener);
    }

    public int size() {
        return listeners.size();
    }

    public AXml toDebugXml(boolean detailMode) {
        AXml node = AXml.createElement("thread-save-listeners");
        node.setAttr("name", this.name);
        node.setAttr("size", this.size());
        if (detailMode) {
            for (T listener : listeners) {
                AXml entryNd = AXml.createElement("listener");
                entryNd.setAttr("class", listener.getClass().getName());
                node.appendChild(entryNd);
            }
        }
        return node;
    }

}
