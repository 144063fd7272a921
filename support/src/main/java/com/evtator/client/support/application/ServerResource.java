package com.evtator.client.support.application;

/**
 * Main interface for server resources handled by {@link ServerResourceManager}
 */
public interface ServerResource {
	/**
	 * Returns whether this object is completely loaded and ready to use
	 */
	public abstract boolean isCompletelyLoaded();

	/**
	 * Waits until this object is completely loaded. Must not be used onGUI/EDT
	 * thread but normally in separate worker thread.
	 */
	public abstract void waitUntilLoaded();
	
	/**
	 * Listeners are notified through ServerResourceListener when the load state changes.
	 */
	public abstract void addServerResourceListener(ServerResourceListener listener);

	public abstract void removeServerResourceListener(ServerResourceListener listener);
	
	/**
	 * Implicitly public and static, because it is a member of an interface.
	 */
	interface ServerResourceListener {
		
		/**
		 * Notifies about a state changed for a server resource, typically
		 * called when {@link ServerResource#isCompletelyLoaded()} becomes true.
		 */
		void serverResourceStateChanged(ServerResource source);
		
	}

}
