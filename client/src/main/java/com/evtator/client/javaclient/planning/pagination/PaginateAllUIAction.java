/*
 * Defines the pagination UI action of type ALL; the constructor only passes Type.ALL to
 * PaginateUIAction, which holds all of the action's behaviour.
 */
package com.evtator.client.javaclient.planning.pagination;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

/**
 * Pagination action of type {@code ALL}.
 */
public class PaginateAllUIAction extends PaginateUIAction {

	public PaginateAllUIAction(ApplicationSession session, AppWindow appWindow, AXml actionXml) {
		super(session, appWindow, actionXml, Type.ALL);
	}
}
