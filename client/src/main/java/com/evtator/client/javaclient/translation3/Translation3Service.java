/*
 * Window-scoped service holding an observable for state changes; Translation3Window registers a
 * new instance in its init.
 */
package com.evtator.client.javaclient.translation3;

import com.evtator.client.support.applet.misc.CSObservable;
import com.evtator.client.support.application.AppService;

public class Translation3Service implements AppService
{
	/**
	 * Observing of state changes.
	 */
	public final CSObservable observable = new CSObservable();
}
