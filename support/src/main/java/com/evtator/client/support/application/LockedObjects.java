package com.evtator.client.support.application;

import com.evtator.client.support.action.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Handles a list of objects which are locked.
 */
public class LockedObjects extends ThreadSafeObservable {
	private static final Logger logger = Logger.getLogger(LockedObjects.class.getName());

	/**
	 * Entries are matched by key with equals() in a linear scan, so lookups grow with the number
	 * of locked objects.
	 */
	private List<LockEntry> lockedObjects = new ArrayList<>();

	public LockedObjects() {
		super("LockedObjects");
	}
	
	private static final class LockEntry {
		/**
		 * Reference count: a repeated lock of the same key only increments this, and the entry is
		 * removed when an unlock finds it at 1.
		 */
		public int counter = 1;
		public final Object key;
		/**
		 * Only the action of the first lock is kept; later locks of the same key by other actions
		 * do not change it.
		 */
		public final Action lockedBy;
		
		LockEntry(Action lockedBy, Object key) {
			this.key = key;
			this.lockedBy = lockedBy;
		}
	}

	public synchronized boolean isEmpty() {
		return lockedObjects.isEmpty();
	}

	public synchronized void lockObject(Action action, Lockable object) {
		lockObjectInternal(action, object);
	}

	/**
	 * Callers must hold the monitor. A null object, or one that throws NotLockableException, is
	 * silently ignored.
	 */
	private void lockObjectInternal(Action action, Lockable object) {
		Object key = getLockKey(object);
		if (key == null)
			return;
		LockEntry entry = getLockEntry(key);
		if (entry == null) {
			logger.fine("lock object: " + key);
			lockedObjects.add(new LockEntry(action, key));
			// Observers are marked changed only when a key becomes newly locked, not when its
			// counter is raised.
			setChanged();
		} else {
			entry.counter++;
		}
	}

	public synchronized void lockObjects(Action action, Lockable[] objects) {
		for (Lockable object : objects)
			lockObjectInternal(action, object);
	}

	public synchronized void unlockObject(Action action, Lockable object) {
		if (unlockObjectInternal(object)) {
			// Waiters are woken only when an entry is actually removed, not when a counter is
			// merely decremented.
			notifyAll();
		}
	}

	/**
	 * @param object
	 * 
	 * @return Returns whether the <code>object</code> was unlocked.
	 */
	private boolean unlockObjectInternal(Lockable object) {
		Object key = getLockKey(object);
		if (key == null)
			return false;
		LockEntry entry = getLockEntry(key);
		if (entry == null)
			return false;
		// With counter 3, two unlocks leave the entry at 1 and the third removes it.
		if (entry.counter > 1) {
			entry.counter--;
			return false;
		}
		logger.fine("unlock object: " + key);
		lockedObjects.remove(entry);
		setChanged();
		return true;
	}

	/**
	 * The action argument is not used; any caller can release any key.
	 */
	public synchronized void unlockObjects(Action action, Lockable[] objects) {
		boolean haveUnlocked = false;
		for (Lockable object : objects) {
			if (unlockObjectInternal(object)) {
				haveUnlocked = true;
			}
		}
		if (haveUnlocked) {
			notifyAll();
		}
	}

	/**
	 * @param key
	 * 
	 * @return Returns the lock info for this <code>key</code> or
	 *         <code>null</code> if it is not locked.
	 */
	private LockEntry getLockEntry(Object key) {
		// The unlock methods ignore their action argument, so any caller can release any key.
		if (lockedObjects.isEmpty())
			return null;
		for (LockEntry entry : lockedObjects) {
			if (entry.key.equals(key)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * @param object
	 * @return whether the object is locked
	 */
	public synchronized boolean isLocked(Object object) {
		if (!(object instanceof Lockable))
			return false; // is never locked if it can't be locked
		Object key = getLockKey((Lockable) object);
		if (key == null)
			return false; // is never locked if it can't be locked
		return getLockEntry(key) != null;
	}

	/**
	 * The one-second timeout bounds each wait, so the lock state is re-checked at least once a
	 * second even without a notifyAll.
	 */
	public synchronized void waitForUnlock(Lockable object) throws InterruptedException {
		while (isLocked(object)) {
			wait(1000);
		}
	}

	/**
	 * @param arg
	 * 
	 * @return Returns the lock key of <code>arg</code> or <code>null</code> if
	 *         <code>arg</code> can't handled to lock/unlock.
	 */
	private static Object getLockKey(Lockable arg) {
		if (arg == null)
			return null;
		try {
			return arg.getLockKey();
		} catch (Lockable.NotLockableException ex) {
			return null;
		}
	}

	/**
	 * @param object
	 * 
	 * @return the action which locked this <code>object</code> or
	 *         <code>null</code> if it is not locked.
	 */
	public synchronized Action getLockedBy(Lockable object) {
		Object key = getLockKey(object);
		if (key == null)
			return null;
		LockEntry entry = getLockEntry(key);
		if (entry == null)
			return null;
		return entry.lockedBy;
	}
}
