package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.support.applet.misc.CSObservable;
import com.evtator.client.support.application.AppService;

/**
 * Window service for the content editor window.
 *
 */
public class ContentEditorWindowService implements AppService {
	/**
	 * Shared observable through which the window's components exchange ContentEditorWindowMessage
	 * objects.
	 */
	public final CSObservable observable = new CSObservable();
}
