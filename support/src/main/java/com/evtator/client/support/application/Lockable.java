package com.evtator.client.support.application;

/**
 * Object interface for objects, that can lock access to parts in a evtator database.
 */
public interface Lockable {

    /**
     * Return key in server to lock the object in a evtator database. Keys with the same value lock each
     * other, otherwise not.
     * If this instance doesn't lock anything, throw NotLockableException.
     */
    Object getLockKey() throws NotLockableException;

    
    /** 
     * Exception to signal, that an object is not lockable on server side.
     */
    public static class NotLockableException extends Exception { }
}
