/*
 * On Mac, receives layout reports as Apple events and handles them on one daemon thread.
 * initInternal installs a single listener for the receive event class and ID of InDesign, InCopy
 * and XPress, then starts the thread. The listener parses each event's direct-object string into
 * XML and queues it, and both fireLayoutEvent overloads add to the same FIFO list, so all entries
 * are handled in arrival order on that thread. Entries queued before init stay in the list until
 * the thread starts.
 */
package com.evtator.client.javaclient.layout.communication;

import com.evtator.client.javaclient.layout.events.LayoutEvent;
import com.evtator.client.javaclient.layout.incopy.InCopyApplication;
import com.evtator.client.javaclient.layout.indesign.InDesignApplication;
import com.evtator.client.javaclient.layout.xpress.XPressApplication;
import com.evtator.client.support.mac.AppleEvent;
import com.evtator.client.support.mac.AppleEventHandler;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

final class LayoutAppEventHandlerMac extends LayoutAppEventHandler {

    private final LayoutEventHandlerThread eventHandlerThread;
    private final MyAppleEventListener myAppleEventListener = new MyAppleEventListener();


    LayoutAppEventHandlerMac() {
        this.eventHandlerThread = new LayoutEventHandlerThread();
    }


    protected void initInternal() throws Exception {

        try {
            // Create and install the AppleEventListener
            logger.info("installing layout event handler");

            AppleEvent.installEventHandler(myAppleEventListener,
                    InDesignApplication.MAC_APP_HANDLES.getEventClassReceive(),
                    InDesignApplication.MAC_APP_HANDLES.getEventIDReceive());

            // InCopy gets its own registration only when its class or ID differs from InDesign's,
            // so the same pair is never installed twice.
            if (!(
                    InCopyApplication.MAC_APP_HANDLES.getEventClassReceive().equals(InDesignApplication.MAC_APP_HANDLES.getEventClassReceive())
                    && InCopyApplication.MAC_APP_HANDLES.getEventIDReceive().equals(InDesignApplication.MAC_APP_HANDLES.getEventIDReceive())
                  )) {
                AppleEvent.installEventHandler(myAppleEventListener,
                        InCopyApplication.MAC_APP_HANDLES.getEventClassReceive(),
                        InCopyApplication.MAC_APP_HANDLES.getEventIDReceive());
            }

            AppleEvent.installEventHandler(myAppleEventListener,
                    XPressApplication.MAC_APP_HANDLES.getEventClassReceive(),
                    XPressApplication.MAC_APP_HANDLES.getEventIDReceive());
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Can't install Apple event handler", e);
            // After a failure the thread is not started and init leaves its flag false.
            throw e;
        }

        eventHandlerThread.start();
    }

    public void close() {
        // nothing to do
    }

    public void fireLayoutEvent(LayoutEvent eventData) {
        // Queuing only; the listeners run later on the handler thread, not on the caller's thread.
        if (eventHandlerThread != null) eventHandlerThread.addEvent(new EventQueueEntry(eventData));
    }

    public void fireLayoutEvent(AXml eventXml) {
        if (eventHandlerThread != null) eventHandlerThread.addEvent(new EventQueueEntry(eventXml));
    }


    private class LayoutEventHandlerThread extends Thread {

        private List<EventQueueEntry> eventList = new LinkedList<>();

        LayoutEventHandlerThread() {
            // Daemon, so the waiting thread never keeps the JVM alive; close does nothing, so the
            // thread runs until the JVM exits.
            setDaemon(true);
        }

        public synchronized void addEvent(EventQueueEntry event) {
            eventList.add(event);
            // Wakes the handler thread if it is blocked in waitForNextEvent.
            notify();
        }

        private synchronized EventQueueEntry waitForNextEvent() {

            // Waiting in a loop covers spurious wakeups and returns only when an entry exists.
            while (eventList.isEmpty()) {
                try {
                    wait();
                }
                catch (InterruptedException e) {
                    return null;
                }
            }
            return eventList.remove(0);
        }

        public void run() {
            while (true) {
                EventQueueEntry eventEntry = waitForNextEvent();
                if (eventEntry == null)     return; // InterruptedException --> stop thread
                handleEvent(eventEntry);
            }
        }
    }


    private final class MyAppleEventListener implements AppleEventHandler {

        public short handleEvent(AppleEvent event, String eventClass, String eventID) {

            try {
                // "----" is the Apple event key for the direct-object parameter, which carries the
                // XML report text.
                String resultString = event.getParameterString("----");

                // Null or empty payloads are ignored, so nothing is queued for them.
                if (resultString != null && resultString.length() > 0) {
                    eventHandlerThread.addEvent(new EventQueueEntry(CXmlUtil.parse(resultString)));
                }

            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "error handling AppleEvent", e);
            }

            // 0 is returned in every case; a parse or queuing failure is only logged.
            return 0;
        }
    }
}
