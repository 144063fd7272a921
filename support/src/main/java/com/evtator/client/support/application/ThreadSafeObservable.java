package com.evtator.client.support.application;

import com.evtator.client.support.util.ThreadSafeListeners;

import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/** 
 * Thread-safe replacement for {@link java.util.Observable}.
 */
public class ThreadSafeObservable extends Observable {

	private ThreadSafeListeners<Observer> listeners;

	public ThreadSafeObservable() {
		this("");
	}
	
	public ThreadSafeObservable(String name) {
		listeners = new ThreadSafeListeners<Observer>(name);
	}
	
	@Override
	public void notifyObservers() {
		notifyObservers(null);
	}

	/**
	 * Handles notifyObservers() with clearChanged() and hasChanged() by
	 * iterating over a {@link ThreadSafeListeners} list, which allows
	 * concurrent adding/removing from another thread.
	 */
	@Override
	public void notifyObservers(Object arg) {
		// Without setChanged() nothing is sent, as in Observable. Iterating ThreadSafeListeners
		// allows observers to be added or removed while notification runs.
		if (!hasChanged()) {
			return;
		}
		for (Iterator<Observer> iter = listeners.iterator(); iter.hasNext();) {
			Observer o = iter.next();
			o.update(this, arg);
		}
		clearChanged();
	}

	@Override
	public void addObserver(Observer o) {
		listeners.addListener(o);
	}

	@Override
	public void deleteObserver(Observer o) {
		listeners.removeListener(o);
	}

	@Override
	public synchronized void deleteObservers() {
		listeners.clear();
	}

	@Override
	public synchronized int countObservers() {
		return listeners.size();
	}
}
