/*
 * Routes layout events to the registered LayoutEventListener objects, whether they arrive as ready
 * LayoutEvent objects or as XML reports from a layout application. create picks a Mac or Windows
 * subclass, or returns null on any other platform. The shown subclasses queue each input as an
 * EventQueueEntry and call handleEvent from their own handler thread. handleEvent sends XML
 * entries through handleEventXml, which turns each event element into a LayoutEvent, and passes
 * object entries straight to the listeners. init runs the subclass setup at most once, and events
 * are handled only after that.
 */
package com.evtator.client.javaclient.layout.communication;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutAssetApplication;
import com.evtator.client.javaclient.layout.LayoutEventListener;
import com.evtator.client.javaclient.layout.events.LayoutEvent;
import com.evtator.client.javaclient.layout.events.UnknownLayoutEvent;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.support.xml.AXml;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LayoutAppEventHandler {

    protected static final Logger logger = Logger.getLogger(LayoutAppEventHandler.class.getName());


    // --- static

    public static LayoutAppEventHandler create() throws Exception {
        // Mac is checked before Windows; on any other platform null is returned, so callers must
        // handle a null handler.
        if (AppEnvironment.isMacintosh())   return new LayoutAppEventHandlerMac();
        if (AppEnvironment.isWindows())     return new LayoutAppEventHandlerWin();
        return null;
    }


    /**
     * Volatile so that a thread reading true outside the lock also sees everything initInternal
     * set up before the flag was written.
     */
    private volatile boolean initialized;
    public void init() throws Exception {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    // If initInternal throws, the flag stays false and a later init call tries the
                    // setup again.
                    initInternal();
                    initialized = true;
                }
            }
        }
    }

    protected abstract void initInternal() throws Exception;

    public abstract void fireLayoutEvent(LayoutEvent eventData);

    public abstract void fireLayoutEvent(AXml eventXml);

    public abstract void close();


    // --- listeners

    private ThreadSafeListeners<LayoutEventListener> listeners = new ThreadSafeListeners<>("LayoutEventListener");

    public void addLayoutEventListener(LayoutEventListener listener) {
        // The listener must be non-null, since its class name is read for logging before it is
        // added.
        logger.finer("addLayoutEventListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
        listeners.addListener(listener);
    }

    public void removeLayoutEventListener(LayoutEventListener listener) {
        logger.finer("removeLayoutEventListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
        listeners.removeListener(listener);
    }


    // --- protected

    protected void handleEvent(EventQueueEntry eventEntry) {
        // An entry fills only the field its constructor was given, so a non-null eventXml selects
        // the XML path.
        if (eventEntry.eventXml != null) {
            handleEventXml(eventEntry.eventXml);
        }
        else {
            if (logger.isLoggable(Level.FINE))  logger.fine("----> layout event (internal): " + eventEntry.event);
            try {
                // Listener exceptions are caught here so that one bad event does not end the
                // handler thread's loop.
                fireHandleLayoutEvent(eventEntry.event);
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "error handling layout event", e);
            }
        }
    }

    /**
     * Queue item holding either a raw XML report or a ready LayoutEvent; the other field stays
     * null.
     */
    final static class EventQueueEntry {
        AXml eventXml;
        LayoutEvent event;

        EventQueueEntry(AXml eventXml) {
            this.eventXml = eventXml;
        }

        EventQueueEntry(LayoutEvent event) {
            this.event = event;
        }
    }


    // --- private

    private void fireHandleLayoutEvent(LayoutEvent layoutEvent) {
        // A listener that throws ends this loop, so later listeners miss that event; the callers
        // catch and log the exception.
        for (Iterator<LayoutEventListener> iter = this.listeners.iterator(); iter.hasNext();) {
            iter.next().handleLayoutEvent(layoutEvent);
        }

    }

    private void handleEventXml(AXml reportXml) {

        try {
            logger.log(Level.FINEST, "received layout event", reportXml);

            // A report may hold several sibling event elements; this takes the first, or null when
            // there is none.
            AXml eventXml = reportXml.find("events.event");
            // A missing application attribute becomes an empty id, which then meets the
            // registration check like any other id.
            String applicationID = reportXml.get("plugin@application", "").toLowerCase();
            AssetApplicationManager applicationManager = AssetApplicationManager.getInstance();
            if (!applicationManager.isRegisteredApplication(applicationID)) {
                logger.warning("received layout event from unregistered application '" + applicationID + "'");
                return;
            }
            LayoutApplication layoutApplication;
            try {
                // A failed cast or lookup means the application is not a layout application, and
                // the whole report is dropped.
                layoutApplication = ((LayoutAssetApplication) AssetApplicationManager.getInstance().getAssetApplication(applicationID)).getLayoutApplication();
            }
            catch (Exception e) {
                logger.warning("received layout event from non-layout application '" + applicationID + "'");
                return;
            }

            AXml nextEventXml;
            while (eventXml != null) {
                // The next sibling is found before remove detaches the current element, since the
                // detached node can no longer lead to it.
                nextEventXml = eventXml.findNext("event");
                eventXml.remove();

                LayoutEvent event = LayoutEvent.create(layoutApplication, eventXml);
                if (logger.isLoggable(Level.FINE))  logger.fine("----> layout event (external): " + event);

                // Unknown event types are logged but still passed to the listeners.
                if (event instanceof UnknownLayoutEvent)    logger.warning("unknown layout event: " + eventXml.get("@type"));

                fireHandleLayoutEvent(event);

            eventXml = nextEventXml;
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "error handling layout event", e);
        }
    }
}
