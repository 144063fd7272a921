/*
 * Tags each child record of the user params XML with a ref-id, then sends the whole XML to the
 * server as the client.common.update-tables command. Server event processing is stopped for the
 * duration of that command and resumed in a finally block, so it restarts even when the command
 * throws.
 */
package com.evtator.client.javaclient.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ServerCommandAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.util.ArrayList;
import java.util.List;

/**
 * Action to write the user params into the database
 */
public class StoreUserParamsIntoDatabaseAction extends Action {
    /**
     * Root element whose child elements are the records; the same object is tagged with ref-ids
     * and then sent as the command payload.
     */
    AXml userParams;

    public StoreUserParamsIntoDatabaseAction(ApplicationSession appSession, AXml userParams) {
        super(appSession);
        this.userParams = userParams;
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("servercommand-description");
    }

    @Override
    public void execute() throws Throwable {
        // Add a unique ref-id to each record
        List<DXml.Flags> stateList = new ArrayList<DXml.Flags>();
        List<AXml> recordList = new ArrayList<AXml>();
        AXml recordXml = userParams.getFirstChildElement();
        int i = 0;
        while (recordXml != null) {
            DXml.Flags state = DXml.getFlags(recordXml);
            stateList.add(state);
            recordList.add(recordXml);
            // The ref-id is the zero-based position among the sibling elements, so the first
            // record gets 0 and the third gets 2.
            DXml.setRefId(recordXml, i);
            recordXml = recordXml.getNextSiblingElement();
            ++i;
        }

        this.getApplication().stopServerEventProcessing(); // stop server event processing while committing the changes
        try {
        	ServerCommandAction cmdAction = new ServerCommandAction(appSession, "client.common.update-tables", userParams);

            executeNextEx(cmdAction);

            recordXml = cmdAction.getResultXml().find("user_params.user_param");
        }
        finally {
        	// Runs on every exit path, including a failing executeNextEx, so event processing is
        	// never left stopped by this action.
        	this.getApplication().continueServerEventProcessing();
        }
    }
}
