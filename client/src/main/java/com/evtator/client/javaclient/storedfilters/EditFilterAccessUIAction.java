/*
 * Lets the user edit the access settings of the stored filters that belong to the window's
 * FilterService key, then stores the changed user params. The Swing actionPerformed and
 * uiActionPerformed both run the same execAction. updateState enables the action only while the
 * window is enabled, the session is online and a FilterService exists.
 */
package com.evtator.client.javaclient.storedfilters;

import com.evtator.client.javaclient.dialogs.EditUserParamsDialog;
import com.evtator.client.javaclient.uiactions.StoredSearchesEditUIAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.filter.FilterService;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.misc.SearchUtil;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Collection;

/**
 * Invokes the editing dialog for the access of stored filters.
 */
public class EditFilterAccessUIAction extends StoredSearchesEditUIAction {

    public EditFilterAccessUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    protected boolean updateState() {
        return window.isWindowEnabled() && appSession.isOnline() && window.getService(FilterService.class) != null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        execAction();
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        execAction();
    }

    private void execAction() {
        final FilterService filterService = window.getService(FilterService.class);
        if (filterService == null) {
            return;
        }
        // Permission is checked for the current user's own id, so either userparam permission is
        // enough. A refusal shows an info dialog and stops here.
        if (!CreateFilterUIAction.checkPermission(appSession.getUserID(), appSession, window)) {
            return;
        }

        // The dialog offers only the user params returned as editable for this session and the
        // service's user-param key.
        Collection<UserParam> userParams = SearchUtil.getEditableUserParams(appSession, filterService.getUserParamKey());     
        String title = appSession.getLocalizedString("editfilteraccess-title");
        EditUserParamsDialog dlg = new EditUserParamsDialog(window.getWindowComponent(),
                userParams.toArray(new UserParam[userParams.size()]), "edit-filteraccess-dialog","dialog-edit-filter", title);
        dlg.initWindow();
        dlg.showWindow();

        // A cancelled dialog sends nothing to the server.
        if (dlg.getBooleanResult()) {
            // The result XMLs are gathered under a user_params child of an outer "xml" element.
            // Only that user_params element is passed on to be stored.
            final AXml userParamsXml = AXml.createElement("xml");
            AXml searchParams = userParamsXml.create("user_params");
            for (AXml xml : dlg.getResultXmls()) {
                searchParams.appendChild(xml);
            }
            logger.info("Send search list update to server");
            storeUserParamsIntoDatabaseIntern(searchParams, appSession, window);
        }
    }
}
