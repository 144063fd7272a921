/*
 * Looks up a search term in a dictionary through a synchronous RMI command and exposes the answer
 * as XML. Either constructor stores the term and the source and target locales. execute then calls
 * the private getQueryResult, which builds the request, runs it and returns a deep copy of the
 * trans element from the reply. The result is kept in a field for the public getQueryResult and is
 * also wrapped as the content of the action's result data. A cancelled query yields null, while a
 * reply with no data yields an empty results element.
 */
package com.evtator.client.support.dictionary;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.support.xml.AXml;

import java.util.logging.Level;

/**
 * Dictionary query action.
 *
 */
public class DictionaryQueryAction extends Action {

    /**
     * Dictionary query command
     */
    private final String CMD = "translation.dict-query";

    /**
     * Search term
     */
    private String searchTerm;

    /**
     * Input language
     */
    private String inLocale;

    /**
     * Output language
     */
    private String outLocale;

    /**
     * Dictionary search query results
     */
    private AXml queryResultXml;

    /**
     * Constructor
     *
     * @param appSession
     *            Current application session
     * @param inputData
     *            Action input data
     */
    public DictionaryQueryAction(ApplicationSession appSession,
            ActionData inputData) {

        super(appSession);
        // Reads the term and both locales from the input properties search-term, in-locale and
        // out-locale.
        this.searchTerm = inputData.getPropertyStringEx("search-term");
        this.inLocale = inputData.getPropertyStringEx("in-locale");
        this.outLocale = inputData.getPropertyStringEx("out-locale");
    }

    /**
     * Constructor
     *
     * @param appSession
     *            Current application session
     * @param searchTerm
     *            Search term
     * @param inLocale
     *            Input language
     * @param outLocale
     *            Output Language
     */
    public DictionaryQueryAction(ApplicationSession appSession,
            String searchTerm, String inLocale, String outLocale) {

        super(appSession);
        this.searchTerm = searchTerm;
        this.inLocale = inLocale;
        this.outLocale = outLocale;
    }


    /*
     * (non-Javadoc)
     *
     * @see
     * com.evtator.client.support.action.Action#execute()
     */
    public void execute() throws Throwable, UserCancelledException {

        ActionData data = new ActionData();

        // May be null when the action was cancelled during or after the command, so the result
        // data can then carry a null content element.
        queryResultXml = getQueryResult(searchTerm, inLocale, outLocale);

        data.setContentXml(new AXml[] { queryResultXml });

        setResultData(data);
    }

    /**
     * Returns dictionary query result
     *
     * @return Dictionary query result
     */
    public AXml getQueryResult() {

        return queryResultXml;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.evtator.client.support.action.Action#getDescription()
     */
    public String getDescription() {

        String descr = appSession
                .getLocalizedString("dictionary-queryaction-description");

        return descr;
    }

    /**
     * Calls the dictionary query command and returns generated dictionary
     * suggestions
     */
    private AXml getQueryResult(String searchTerm, String inLocale,
            String outLocale) throws DetailedException {

        // Clears the inherited command reference first, so the finally block releases only a
        // command created by this call; if createRmiCommand throws, nothing is released.
        rmiCommand = null;
        AXml dataXml = null;
        try {
            this.rmiCommand = appSession.createRmiCommand(CMD);
            // The request is built in the root data slot: a trans element with source and target
            // language, both domains set to root. and a limit of 20, plus the search term as the
            // text of trans-unit.source.
            AXml cmdXml = rmiCommand.getDataSlotXml("");
            AXml transXml = cmdXml.create("trans");
            transXml.put("@source-language", inLocale);
            transXml.put("@target-language", outLocale);
            transXml.put("@domain", "root.");
            transXml.put("@domain2", "root.");
            transXml.put("@limit", "20");

            AXml transUnitSourceXml = transXml.create("trans-unit.source");
            transUnitSourceXml.setTextValue(searchTerm);

            rmiCommand.setDataSlotXml("", cmdXml);

            rmiCommand.executeSync();

            // Checked before reading the reply, so a cancellation during the synchronous call
            // returns null rather than a result.
            if (isCanceled()) {
                return null;
            }

            dataXml = rmiCommand.getDataSlotXml("");

            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "query data input:",
                        rmiCommand.getDataSlotXml("data"));
            }

            // Only a query that was not cancelled and got an empty reply receives the empty
            // results element.
            if ((dataXml == null) && !isCanceled()) {
                logger.log(Level.INFO, "No results found");
                // no results found, return an empty result element
                return AXml.createElement("results");
            }
        } catch (RMIClientCommandException e) {
            // A failure after cancellation is swallowed and leaves dataXml null, so the method
            // returns null; otherwise the failure is rethrown as a DetailedException with a
            // localized title.
            if (!isCanceled()) {
                logger.log(Level.INFO, "DictionaryQueryAction: Error at query command: '" + CMD + "':", e);
                throw new DetailedException(
                        appSession.getLocalizedString("error"), e.getMessage(),
                        e);
            }
        } finally {
            if (rmiCommand != null) {
                // Runs on every path, including the early returns, so the command is released once
                // per call.
                rmiCommand.release();
            }
        }
        // Deep-copies the trans element out of the reply before returning it, since the command
        // holding that reply has already been released above.
        return dataXml != null ? dataXml.find("trans").cloneMutableDeep()
                : null;
    }
}
