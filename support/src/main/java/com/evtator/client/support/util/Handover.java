package com.evtator.client.support.util;

public final class Handover<T> {
    
   private boolean objectAvailable;
    private T object;
        
    public synchronized void setObject(T o) {
        this.object = o;
        objectAvailable = true;
        notifyAll();
    }
    
    /** sets the object if it is not yet available and returns the current object */
    public synchronized T setObjectIfNotAvailable(T o) {
        if (!objectAvailable) {
           this.object = o;
           objectAvailable = true;
           notifyAll();
        }
        return object;
    }

    /** returns the object or null if not yet available */
    public synchronized T getObject() {
        // Returns null both before any value is set and when null was set; use isObjectAvailable()
        // to tell them apart.
        return object;
    }
    
    public synchronized T waitForObject() throws InterruptedException {
        while (!objectAvailable) {
            wait();
        }
        return object;
    }
    
    public synchronized T waitForObject(long timeoutMs) throws InterruptedException {
        // Waits at most once, so a spurious wakeup or timeout returns null when nothing was set
        // yet.
        if (!objectAvailable) {
            wait(timeoutMs);
        }
        return object;
    }

    public synchronized boolean isObjectAvailable() {
        return objectAvailable;
    }
}
