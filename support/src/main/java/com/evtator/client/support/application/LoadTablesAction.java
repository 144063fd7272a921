/*
 * Asks the server for cached table data through a synchronous RMI command and loads each locale's
 * part of the reply into CachedTables. execute drives progress reporting and the per-locale loop,
 * while loadTables builds the request, optionally filtered by table name, runs it and rejects a
 * reply holding no data element. Any failure is logged as a warning and rethrown to the caller.
 */
package com.evtator.client.support.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.CancelerImpl;
import com.evtator.client.support.data.CachedTables;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.xml.AXml;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Reloads cached tables, either all or only the named ones, and loads each locale's data into the
 * cache.
 */
public class LoadTablesAction extends Action {
    /**
     * Null or empty means all tables are requested.
     */
    private Collection<String> tableNames;
    private String templateName;
    /**
     * Passed unchanged to CachedTables.load for every locale in the reply.
     */
    private boolean createNewInstance;

    public LoadTablesAction(final ApplicationSession appSession, Collection<String> tableNames, boolean createNewInstance) {
        super(appSession);
        this.tableNames = tableNames;
        // The command name is read once here, so execute uses whatever command was configured when
        // the action was built.
        this.templateName = AbstractApplication.getInstance().getTablesCommand();
        this.createNewInstance = createNewInstance;
    }


    @Override
    public void execute() throws Exception {
        try {
            logger.fine("execute - started");
            setIndeterminateProgress(true);
            progressLog("load-tables-progress0");

            AXml tablesXml = loadTables();
            progressLog("load-tables-progress1");
            // Each data element holds one locale's tables and is loaded in reply order, so a
            // failure partway leaves earlier locales already loaded.
            for (AXml localeTableXml : tablesXml.findAll("data")) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "tables xml", localeTableXml);
                }
                String locale = localeTableXml.getAttr("locale");
                // An empty locale attribute means data shared by all locales.
                locale = "".equals(locale)? "__ALL": locale;
                Locale loc = MiscUtilities.stringToLocale(locale);
                CachedTables.load(loc, localeTableXml, createNewInstance);
            }

            logger.fine("execute - finished");
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Can't update cached tables", e);
            // Rethrown after logging so the caller still sees the failure.
            throw e;
        }
    }


    @Override
    public String getDescription() {
        return appSession.getLocalizedString("load-tables-description");
    }


    private AXml loadTables() throws Exception {
        logger.info("loading cached tables (db=" + appSession.getDatabaseName() + ", locale=" + appSession.getLocale() + ")");

        RMIRequest request = new RMIRequest();
        // Declares the result slot so that getXmlSlot("data") can read it from the reply.
        request.expectResultSlots(new String[] {"data"});
        
        // Each table name becomes its own filter entry; with no names the server is asked for all
        // tables.
        if (tableNames != null && !tableNames.isEmpty()) {
            AXml appendXml = AXml.createElement("params");
            // All filter entries go under a single param element.
            AXml paramXml = appendXml.create("param");
            Iterator<String> iter = tableNames.iterator();
            while (iter.hasNext()) {
                String tableName = iter.next();
                paramXml.put("filter<*>@step", tableName);
            }
            request.setAppendData("", appendXml);
        }
        
        // Blocks until the server answers; the returned request, not the one sent, carries the
        // result slot, and CancelerImpl links cancelling this action to the call.
        request = appSession.executeSyncRmiCommand(templateName, request, new CancelerImpl(this)).getRequest();
        AXml tablesXml = request.getXmlSlot("data");
        // A reply without any data element counts as failure, so the cache is never replaced with
        // nothing.
        if (tablesXml.find("data") == null) {
            // The message says whether a filtered or a full reload failed, listing the requested
            // names in the filtered case.
            if (tableNames != null && !tableNames.isEmpty()) {
                throw new Exception("LoadTablesAction: no result data received from server (reload tables: " + tableNames + ")");
            } else {
                throw new Exception("LoadTablesAction: no result data received from server (reload all tables)");
            }
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "tables xml", tablesXml);
        }
        
        return tablesXml;
    }
}
