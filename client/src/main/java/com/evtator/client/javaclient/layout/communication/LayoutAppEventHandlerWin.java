/*
 * On Windows, receives layout reports through a COM callback object. A single handler thread owns
 * all COM work: it initializes COM, creates the PluginReport object by ProgID, registers for its
 * callbacks and as an active object, drains the event queue until shutdown, then undoes the
 * registration on the same thread. MyDispatch.report parses each callback string into XML and
 * queues it. initInternal starts the thread and blocks until it reports success or dies,
 * rethrowing the thread's stored exception on failure. close sets the shutdown flag, interrupts
 * the thread and waits for it to end.
 */
package com.evtator.client.javaclient.layout.communication;

import com.evtator.client.javaclient.layout.events.LayoutEvent;
import com.evtator.client.support.win.COMUtil;
import com.evtator.client.support.win.Dispatch;
import com.evtator.client.support.win.Variant;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

final class LayoutAppEventHandlerWin extends LayoutAppEventHandler {

    private final LayoutEventHandlerThread eventHandlerThread;


    public LayoutAppEventHandlerWin() {
        eventHandlerThread = new LayoutEventHandlerThread();
    }


    protected void initInternal() throws Exception {
        eventHandlerThread.start();

        // wait for eventHandlerThread to initialize COM properly
        while (eventHandlerThread.isAlive() && !eventHandlerThread.isInitialized()) {
            try {
                Thread.sleep(200);
            }
            catch (InterruptedException e){
                break;
            }
        }

        // A dead thread here means run returned from its setup catch block, which stored the
        // exception rethrown below.
        if (!eventHandlerThread.isAlive()) {
            Throwable ex = eventHandlerThread.getException();
            if (ex != null) {
                throwThrowable(ex); // throw original exception
            }
            throw new Exception("Starting layout event handler thread failed (unknown reason)");
        }
    }

    /**
     * Rethrows the stored Throwable with its own type where the signature allows it; any other
     * Throwable is wrapped in a RuntimeException.
     */
    private static void throwThrowable(Throwable e) throws Exception {
        if (e instanceof Error) {
            throw (Error) e;
        }
        else if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        else if (e instanceof Exception) {
            throw (Exception) e;
        }
        else {
            throw new RuntimeException(e);
        }
    }

    /**
     * Blocks until the handler thread has finished its COM cleanup; interrupts of the caller are
     * ignored, so it keeps waiting.
     */
    public void close() {
        if (eventHandlerThread != null) {
            eventHandlerThread.shutdown();
            while (eventHandlerThread.isAlive()) {
                try {
                    Thread.sleep(200);
                }
                catch (InterruptedException e) {}
            }
        }
    }

    public void fireLayoutEvent(LayoutEvent eventData) {
        if (eventHandlerThread != null) eventHandlerThread.addEvent(new EventQueueEntry(eventData));
    }

    public void fireLayoutEvent(AXml eventXml) {
        if (eventHandlerThread != null) eventHandlerThread.addEvent(new EventQueueEntry(eventXml));
    }


    private final class MyDispatch extends Dispatch {

        /**
         * Called through COM with each report; parsed XML is queued so that listeners run on the
         * handler thread.
         */
        public void report(Variant msg) {

            try {
                String resultString = msg.getString();

                if (resultString != null && resultString.length() > 0) {
                    eventHandlerThread.addEvent(new EventQueueEntry(CXmlUtil.parse(resultString)));
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "error handling Callback", e);
            }
        }
    }


    protected final class LayoutEventHandlerThread extends Thread {

        private List<EventQueueEntry> eventList = new LinkedList<>();
        /**
         * Set by run only after every COM setup step has succeeded; initInternal polls it through
         * isInitialized.
         */
        private boolean initialized;
        /**
         * The Throwable from a failed COM setup, kept for initInternal to rethrow; null when setup
         * succeeded.
         */
        private Throwable exception;


        LayoutEventHandlerThread() {
            setDaemon(true);
        }

        private void setInitialized() {
            this.initialized = true;
        }

        public synchronized boolean isInitialized() {
            return initialized;
        }

        private volatile boolean isShutdown;

        /**
         * The interrupt wakes a blocked wait, and the flag then ends the run loop.
         */
        public void shutdown() {
            this.isShutdown = true;
            interrupt();
        }


        public Throwable getException() {
            return exception;
        }

        public synchronized void addEvent(EventQueueEntry event) {
            eventList.add(event);
            notify();
        }

        private synchronized EventQueueEntry waitForNextEvent() {

            while (eventList.isEmpty()) {
                try {
                    // The timeout only re-enters the loop while the list is empty; shutdown gets
                    // through by interrupt, not by timeout.
                    wait(2000);
                } catch (InterruptedException e) {
                    // Null sends run back to check isShutdown; if the thread is not shutting down,
                    // it simply waits again.
                    return null;
                }
            }
            return eventList.remove(0);
        }

        public void run() {

            MyDispatch myDispatch = null;
            // Stays 0 until registerActiveObject succeeds.
            long registrationHandle = 0;

            // Records whether COM was initialized, so a failure after coInitialize still
            // uninitializes and a failure before it does not.
            boolean coInitializeDone = false;
            try {
                // init COM
                COMUtil.coInitialize(0);

                coInitializeDone = true;

                myDispatch = new MyDispatch();

                // create the PluginReport object
                COMUtil.createInstanceByProgID(myDispatch, "EvtaTorWin.PluginReport");

                // register for callbacks from the PluginReport object
                myDispatch.registerForCallback();

                // register the PluginReport object
                registrationHandle = COMUtil.registerActiveObject(myDispatch);
            }
            catch (Throwable e) {
                logger.log(Level.SEVERE, "Couldn't initialize COM", e);
                exception = e;

                if (coInitializeDone)
                    COMUtil.coUninitializeNoEx();

                return;
            }

            // Reached only after all four setup steps, which lets initInternal stop polling.
            setInitialized();

            while (!isShutdown) {
                EventQueueEntry eventEntry = waitForNextEvent();

                if (eventEntry != null) {
                    handleEvent(eventEntry);
                }
            }

            try {
                // Teardown runs in reverse order of setup, on the thread that initialized COM.
                COMUtil.revokeActiveObject(myDispatch, registrationHandle);
                myDispatch.unregisterForCallback();
                myDispatch.release();
                myDispatch = null; // help GC
            }
            catch (Throwable e) {
                logger.log(Level.SEVERE, "Couldn't uninitialize COM", e);
            }
            finally
            {
                // In finally, so COM is uninitialized even when revoke, unregister or release
                // throws.
                COMUtil.coUninitializeNoEx();
            }
        }
    }
}
