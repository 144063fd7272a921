/*
 * Lets the user suggest a dictionary term by showing an editable mail dialog pre-filled with the
 * term. It then sends the edited term and annotation through a synchronous RMI mail command. The
 * term is kept in dataXml as param@dictionary-term. execute pauses the action for the dialog and
 * reads the dialog's content back before building the command.
 */
package com.evtator.client.support.dictionary;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.support.xml.AXml;

/**
 * Dictionary Suggest term action
 *
 */
public class DictionarySuggestTermAction extends Action {

    private final static String CMD_MAIL = "dictionary.dictionary-email";

    AXml dataXml = AXml.createElement("xml");

    /**
     * Constructor
     *
     * @param appSession
     *            Current application session
     * @param inputData
     *            Input action data
     */
    public DictionarySuggestTermAction(ApplicationSession appSession,
            ActionData inputData) {

        // Delegates with the dictionary-term property, so both constructors store the term the
        // same way.
        this(appSession, inputData.getPropertyStringEx("dictionary-term"));
    }

    /**
     * Constructor
     *
     * @param appSession
     *            Current application session
     * @param term
     *            Suggested dictionary term
     */
    public DictionarySuggestTermAction(ApplicationSession appSession,
            String term) {

        super(appSession);
        dataXml.put("param@dictionary-term", term);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.evtator.client.support.action.Action#execute()
     */
    public void execute() throws UserCancelledException, Throwable {

        ActionData data = new ActionData();

        data.setXmlEditorDialog("dialog-dictionary-email",
                new AXml[] { dataXml });
        data.setProperty("dialogReadonly", false);

        // Waits for the dialog; the returned data replaces the request and carries the cancel flag
        // and the edited content.
        data = this.pauseAction(data);

        if (data.isCanceled()) {
            throw new UserCancelledException();
        }

        AXml newDataXml = null;
        AXml[] contentXml = data.getContentXml();
        // If the dialog returns no content, the original data with the unedited term is mailed
        // instead.
        if ((contentXml == null) || (contentXml[0] == null)) {
            newDataXml = dataXml;
        } else {
            newDataXml = contentXml[0];
            if (newDataXml == null) {
                newDataXml = dataXml;
            }
        }

        // do mail
        RMIClientCommand cmd = appSession.createRmiCommand(CMD_MAIL);
        try {
            AXml cmdXml = cmd.getDataSlotXml("");
            cmdXml.put("param@dictionary-term",
                    newDataXml.get("param@dictionary-term"));
            // A missing annotation is sent as an empty string, while the term is copied as found.
            cmdXml.put("param@annotation",
                    newDataXml.get("param@annotation", ""));
            cmd.setDataSlot("", cmdXml);
            cmd.executeSync();
        } finally {
            // Runs even when the command fails; the exception still propagates to the caller.
            cmd.release();
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.evtator.client.support.action.Action#getDescription()
     */
    public String getDescription() {

        return null;
    }
}
