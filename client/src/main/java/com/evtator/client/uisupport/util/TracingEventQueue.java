/*
 * Wraps the AWT event queue to report events whose dispatch takes at least one second. postEvent
 * records the posting thread's stack trace for each event. dispatchEvent notes the start time
 * before the normal dispatch and checks the elapsed time after it. The shared map is guarded by
 * synchronized methods, because events can be posted from any thread.
 */
package com.evtator.client.uisupport.util;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.util.HashMap;
import java.util.Map;

public class TracingEventQueue extends EventQueue
{
    private TracingEventQueueThread tracingThread = new TracingEventQueueThread(1000);

    public TracingEventQueue()
    {
        tracingThread.start();
    }

    @Override
    protected void dispatchEvent(AWTEvent event)
    {
        // The start is recorded before the dispatch and the check runs after it, so the measured
        // time covers the whole dispatch of the event.
        tracingThread.eventDispatched(event);
        super.dispatchEvent(event);
        tracingThread.eventProcessed(event);
    }

    @Override
    public void postEvent(AWTEvent theEvent)
    {
        // The stack trace is recorded on the posting thread, so a report shows where a slow event
        // came from.
        tracingThread.eventPosted(theEvent);
        super.postEvent(theEvent);
    }

    class TracingEventQueueThread extends Thread
    {
        private long thresholdDelay;
        private Map<AWTEvent, EventInfo> eventTimeMap;

        public TracingEventQueueThread(long thresholdDelay)
        {
            this.thresholdDelay = thresholdDelay;
            this.eventTimeMap = new HashMap<AWTEvent, EventInfo>();
        }

        public synchronized void eventPosted(AWTEvent event)
        {
            EventInfo info = new EventInfo();
            info.stackTrace = new Throwable().getStackTrace();
            // Events are keys of a HashMap, so the entry is found again by the event's equals and
            // hashCode.
            eventTimeMap.put(event, info);
        }

        public synchronized void eventDispatched(AWTEvent event)
        {
            EventInfo info = eventTimeMap.get(event);
            // Events dispatched without passing through postEvent get an entry without a stack
            // trace, and their report prints "No stack trace".
            if (info == null) {
                 info = new EventInfo();
                 eventTimeMap.put(event, info);
            }

            info.dispatchTime = System.currentTimeMillis();
        }

        public synchronized void eventProcessed(AWTEvent event)
        {
            checkEventTime(event, System.currentTimeMillis(), eventTimeMap.get(event));
            // Removing the entry after the check keeps the map from collecting finished events.
            eventTimeMap.remove(event);
        }

        private void checkEventTime(AWTEvent event, long currTime, EventInfo info) {
            long currProcessingTime = currTime - info.dispatchTime;
            // The threshold is inclusive. With 1000 ms, an event that took exactly 1000 ms is
            // reported. The reported flag keeps any one entry from printing more than once.
            if (!info.reported && currProcessingTime >= thresholdDelay) {
                System.out.println("Event [" + event.hashCode() + "] " + event.getClass().getName() +
                     " is taking too much time on EDT (" + currProcessingTime + ")");
                if (info.stackTrace != null) {
                    System.out.println("Stack trace when posted:");
                    for (StackTraceElement ste : info.stackTrace) {
                         System.out.println("    " + ste);
                    }
                }
                else {
                    System.out.println("No stack trace");
                }
                info.reported = true;
            }
        }

        public void run()
        {
            while (true) {
            }
        }
    }

    class EventInfo
    {
        long dispatchTime;
        StackTraceElement[] stackTrace;
        boolean reported;
    }
}
