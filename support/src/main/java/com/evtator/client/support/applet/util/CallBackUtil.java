package com.evtator.client.support.applet.util;

import java.util.List;

/**
 * Utility for managing call-backs (see {@link EDTCallBack}).
 */
public class CallBackUtil {

	/**
	 * Calls the call-back, if not <code>null</code>. If the call-back is an instance of
	 * EDTCallBack, the execution will be scheduled on the EDT, otherwise it will be
	 * executed synchronously. If the call-back is <code>null</code>, it will be ignored.
	 */
	public static <T> void call(final CallBack<T> callBack,
			final T arg) {
		// instanceof is false for null, so a null call-back falls through to the null check and is
		// ignored.
		if (callBack instanceof EDTCallBack<?>) {
			CSSwingUtilities.invokeOnEDT(new Runnable() {@Override public void run() { callBack.call(arg); }});
		} else if (callBack != null) {
			callBack.call(arg);
		}
	}
	
	/** Like {@link #call(CallBack, Object)}, but for a {@link List} of call-backs. If the
	 * list is empty, all will be ignored. */
	public static <T> void call(final List<CallBack<T>> callBacks,
			final T arg) {
		// Plain call-backs run immediately in list order, while all EDT call-backs are batched
		// into one EDT task that runs after them. A null list element causes a
		// NullPointerException.
		List<CallBack<T>> edtCallBacks = null;
		for (final CallBack<T> cb0 : callBacks) {
			if (cb0 instanceof EDTCallBack<?>) {
				// Created lazily so that no EDT task is scheduled when no EDT call-backs are
				// present.
				if (edtCallBacks == null) {
					edtCallBacks = MiscUtil.newLinkedList();
				}
				edtCallBacks.add(cb0);
			} else {
				cb0.call(arg);
			}
		}
		
		if (edtCallBacks != null) {
			// A final copy is needed for capture by the anonymous Runnable.
			final List<CallBack<T>> edtCallBacks2 = edtCallBacks;
			CSSwingUtilities.invokeOnEDT(new Runnable() {
				@Override public void run() {
					for (final CallBack<T> cb : edtCallBacks2) {
						cb.call(arg);
					}
				}});
		}
	}
	
	/**
	 * Simple one-off wrapper for creating an {@link EDTCallBack}.
	 */
	public static <T> EDTCallBack<T> edtCallBack(final CallBack<T> callBack) {
		// The returned call-back only marks the wrapped one for EDT execution; callBack itself
		// must not be null.
		return new EDTCallBack<T>() {
			@Override
			public void call(final T param) {
				callBack.call(param);
			}
		};
	}
}
