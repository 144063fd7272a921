package com.evtator.support.xml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of one node of a change tracked tree. Events of a node go to the managers of the
 * node and of all its ancestors.
 */
public class CXmlEventManager {

    private final AXml observable;
    /**
     * Copy-on-write lets listeners register or remove themselves during fire without a
     * ConcurrentModificationException; the running loop sees the old list.
     */
    private final List<CXmlEventListener> listeners = new CopyOnWriteArrayList<>();

    CXmlEventManager(AXml observable) {
        this.observable = observable;
    }

    public void addCXmlEventListener(CXmlEventListener listener) {
        // A duplicate registration is ignored, so each manager delivers an event once per
        // listener.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeCXmlEventListener(CXmlEventListener listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    /** Drops the listeners of the node and of all nodes below it. */
    public static void removeAllListenersFromTree(AXml xml) {
        // Setting the manager to null drops the manager together with all its listeners.
        if (xml.getDataInterface() instanceof DXml) {
            ((DXml) xml.getDataInterface()).eventManager = null;
        }
        for (AXml c : xml.kids()) {
            removeAllListenersFromTree(c);
        }
    }

    /** Tells the listeners of the element and its ancestors that its content changed. */
    public static void fireElementContentModified(AXml element) {
        fire(element, 0, element, null, null);
    }

    /**
     * @param kind 0 content modified, 1 attribute modified, 2 added, 3 removed, 4 state changed
     * @param element the element concerned
     * @param parent for added/removed, the parent
     * @param qName for attributes, the name
     */
    static void fire(AXml from, int kind, AXml element, AXml parent, String qName) {
        // Walks from the node up to the root. A listener registered on two levels gets the event
        // twice.
        for (AXml x = from; x != null; x = x.getParentNode()) {
            Object d = x.getDataInterface();
            CXmlEventManager em = d instanceof DXml ? ((DXml) d).eventManager : null;
            // Nodes without DXml data or without a manager are skipped, but the walk goes on
            // upward.
            if (em == null) {
                continue;
            }
            for (CXmlEventListener l : em.listeners) {
                switch (kind) {
                case 0: l.elementContentModified(em.observable, element); break;
                case 1: l.attributeModified(em.observable, element, qName); break;
                case 2: l.elementAdded(em.observable, element, parent); break;
                case 3: l.elementRemoved(em.observable, element, parent); break;
                // Any kind other than 0 to 3 is delivered as a state change.
                default: l.elementStateChanged(em.observable, element);
                }
            }
        }
    }
}
