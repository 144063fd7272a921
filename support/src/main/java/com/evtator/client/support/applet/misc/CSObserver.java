package com.evtator.client.support.applet.misc;

/**
 * Wraps an {@link Handler observer} combined with a {@link CSObservable observable} for a specific event
 * and implements {@link Disposable}. A <i>deferred unregistration</i> scheme can be implemented to deregister {@link CSObserver
 * observers} when disposing observed objects, like controllers (Obseving Controller, see {@link DisposableRegistry}).
 */
public class CSObserver<T> implements Handler<T>, Disposable {
	private final CSObservable observable;
	private final Class<T> clazz;
	private final Handler<T> handler;

	/**
	 * Constructor.
	 * It registers itself on creation to the given observable for the given event.
	 */
	public CSObserver(CSObservable observable, Class<T> clazz) {
		// With no delegate handler the observer receives events and does nothing; it still
		// registers.
		this(observable, clazz, null);
	}

	/**
	 * Constructor.
	 * It registers itself on creation to the given observable for the given event.
	 */
	public CSObserver(CSObservable observable, Class<T> clazz, Handler<T> handler) {
		this.observable = observable;
		this.clazz = clazz;
		this.handler = handler;
		// Registering from the constructor publishes this before construction finishes; the fields
		// are assigned first, so they are already set.
		observable.addHandler(clazz, this);
	}

	/**
	 * Creates a new observer.
	 * @see #CSObserver(CSObservable, Class, Handler)
	 */
	public static <T> CSObserver<T> create(CSObservable observable, Class<T> clazz, Handler<T> handler) {
		return new CSObserver<>(observable, clazz, handler);
	}

	/**
	 * The event handler. It just delegates to the handler given at construction time.
	 */
	@Override
	public void handle(T value) {
		if (handler != null) {
			handler.handle(value);
		}
	}

	/**
	 * Removes itself from the observable. After this call, no more events will be handled.
	 */
	@Override
	public void dispose() {
		// Removal uses the handler list's equality, which is identity here because equals is not
		// overridden.
		observable.removeHandler(clazz, this);
	}
}
