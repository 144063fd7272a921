/*
 * Writes the window's current filter to the user-param table, either updating the stored record it
 * came from or, in save-as mode, creating a new record. The UI thread builds a user_params XML
 * batch and, in save-as mode, lets the user edit it in a modal dialog. It then hands the batch to
 * scheduleAsync, whose doAsync sends it to the server as a table-update command. The flag set at
 * construction picks the mode for the life of the action.
 */
package com.evtator.client.javaclient.storedfilters;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ServerCommandAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.filter.FilterService;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.event.ActionEvent;

public class SaveFilterUIAction extends AbstractFilterUIAction
{

/**
 * False for plain save; only the protected constructor, used by the save-as subclass, sets it.
 */
private boolean isSaveAs = false;

public SaveFilterUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
	super(appSession, window, actionXml);
}

protected SaveFilterUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml, boolean isSaveAs) {
	super(appSession, window, actionXml);
	this.isSaveAs = isSaveAs;
}

@Override
public boolean calculateEnabledState()
{
	// check permission
	if (!super.calculateEnabledState()) {
		return false;
	}

	FilterService filterService = window.getService(FilterService.class);
	if (filterService == null) {
		return false;
	}
	// Plain save needs a filter with a stored id, while save-as accepts any filter; an unsaved
	// filter with id -1 enables save-as only.
	return (filterService.getFilter() != null) && (this.isSaveAs || filterService.getFilter().getId() >= 0);
}

@Override
public void uiActionPerformed(ActionEvent e)
{
	FilterService filterService = window.getService(FilterService.class);
	if (filterService == null || filterService.getFilter() == null) {
		return;
	}

	// A refused permission check stops the save before any XML is built.
	if (!CreateFilterUIAction.checkPermission(appSession.getUserID(), appSession, this.window)) {
		return;
	}

	try {
		AXml userParams = AXml.createElement("user_params");

		AXml userParamXml;
		if (this.isSaveAs == false) {
			int filterId = filterService.getFilter().getId();
			CachedTables cachedTables = appSession.getCachedTables();
			UserParam userParam = cachedTables.getEntry(UserParam.newPk(filterId));
			if (userParam == null) {
				throw new IllegalStateException("filter " + filterId + " not found in user-param table");
			}
			// The record is copied from the cache and flagged modified rather than new, so the
			// batch carries an update of the existing row.
			userParamXml = userParam.xml().cloneMutableFlat();
			userParams.appendChild(userParamXml);
			DXml.setModified(userParamXml, true);
		}
		else {
			// The new record takes its key from the filter service and its owner and domains from
			// the session, and is flagged new.
			userParamXml = userParams.create("user_param");
			userParamXml.setAttr("key", filterService.getUserParamKey());
			userParamXml.setAttr("party_id", appSession.getRMIConnection().getUserID());
			userParamXml.setAttr("domain", appSession.getParty().getMainDomains().getDomainID());
			userParamXml.setAttr("domain2", appSession.getParty().getMainDomains().getDomain2ID());
			DXml.setNew(userParamXml, true);
		}
		// The filter XML goes into a fresh params element, which is flagged modified on update so
		// the changed filter is sent along.
		AXml paramsXml = userParamXml.create("params");
		if (this.isSaveAs == false) {
			DXml.setModified(paramsXml, true);
		}
		// The filter XML is deep-copied so later edits to the batch or dialog do not touch the
		// live filter.
		AXml filterXml = filterService.getFilter().getFilterXml().cloneMutableDeep();
		paramsXml.appendChild(filterXml);
		filterXml.addNamespaceDecl("http://www.evtator.com/xml/3.0.0/", "corpus");

		if (this.isSaveAs == true) {
			XMLDialogDescription desc = new XMLDialogDescription();
			desc.type = "dialog-new-search";
			desc.content = new AXml[] { userParamXml };
			desc.cachedTableGenerator = appSession.getCachedTableGenerator();
			desc.isModal = true;
			desc.owner = window.getWindowComponent();
			// Cancelling the dialog returns without scheduling, so nothing is saved.
			if ( ! XmlEditorAppDialog2.showDialog(desc)) {
				return;
			}
		}
		// Any exception thrown while building the batch skips this call and is shown in an
		// exception dialog instead.
		scheduleAsync("saveFilter", userParams);
	}
	catch (Throwable ex) {
		ExceptionDialog.showDialog(this.window, ex, null, logger);
	}
}

@Override
public void doAsync(Action action) throws Throwable
{
	// Receives the batch passed to scheduleAsync and chains the server update command.
	AXml userParams = (AXml)action.getUserParam();
	Action cmdAction = new ServerCommandAction(appSession, "client.common.update-tables", userParams);
	action.executeNextEx(cmdAction);
}

}
