package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.util.MiscUtil;

import java.util.List;
import java.util.Map;

/**
 * Observable implementation.
 * <br><br>
 * Observable emits objects of different types thereby notifying interested handlers for the respective event types.
 */
public class CSObservable {
	/**
	 * Null until the first handler is added and reset to null once the last one is removed, so
	 * firing with no handlers costs nothing.
	 */
	private Map<Class<?>, List<Handler<?>>> store;

	/**
	 * Registers the given {@link Handler} for the given event type.
	 * @param clazz the class to determine the event type
	 * @param handler the handler to register
	 */
	public <T> void addHandler(Class<T> clazz, Handler<T> handler) {
		if (store == null) {
			store = MiscUtil.newHashMap();
		}
		List<Handler<?>> handlers = store.get(clazz);
		if (handlers == null) {
			handlers = MiscUtil.newArrayList();
			store.put(clazz, handlers);
		}
		handlers.add(handler);
	}

	/**
	 * Removes the given {@link Handler} for the given event type.
	 * @param clazz the class to determine the event type
	 * @param handler the handler to remove
	 */
	public <T> void removeHandler(Class<?> clazz, Handler<T> handler) {
		if (store == null) {
			return;
		}
		List<Handler<?>> handlers = store.get(clazz);
		if (handlers == null) {
			return;
		}
		handlers.remove(handler);
		// Empty lists are dropped so fireEvent never walks stale entries.
		if (handlers.size() == 0) {
			store.remove(clazz);
		}
		if (store.isEmpty()) {
			store = null;
		}
	}

	/**
	 * Fires an event of type, determined from the given object.
	 * @param event object of the corresponding event type
	 */
	public void fireEvent(Object event) {
		if (store == null) {
			return;
		}

		// Walks up the superclass chain, so handlers for a supertype also see subtype events; only
		// classes are visited, interfaces never match.
		for (Class<?> clazz = event.getClass(); clazz != null && store != null; clazz = clazz.getSuperclass()) {
			List<Handler<?>> list = store.get(clazz);
			if (list != null) {
				// The index only advances past live handlers, so removing a null entry does not
				// skip the element that slides into its place.
				for (int i = 0; i < list.size();) {
					Handler<?> handler = list.get(i);
					if (handler != null) {
						// The cast is checked against the class the handler was registered for,
						// which the loop has just matched.
						publishImpl(clazz, event, handler);
						if (i < list.size() && list.get(i) == handler) {
							++i;
						}
					}
					else {
						list.remove(i);
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private <T> void publishImpl(Class<T> clazz, Object event, Handler<?> handler) {
		((Handler<T>) handler).handle(clazz.cast(event));
	}
}
