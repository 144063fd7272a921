package com.evtator.client.support.misc;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ServerCommandAction;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.CachedTablesListener;
import com.evtator.client.support.application.CachedTablesManager;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.data.PParty;
import com.evtator.client.support.data.PPartyRole;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.Party;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class provides some support methods for the asset querys.
 */
public class AssetQuerySupport {
    private static final String CMD_NAME = "client.common.update-tables";
    private static final String USER_PARAM_ASSETSEARCH = "assetsearch";

    /**
     * Uses lazy holder pattern
     *
     */
    private static class LazyHolder {
        /**
         * The holder class delays creating the cache, and its registration as a tables and
         * connection listener, until the first access.
         */
        private static final VisibleSearchDefCache VISIBLE_SEARCH_DEF_CACHE = new VisibleSearchDefCache();
    }


    /**
     * @return the static VisibleSearchDefCache instance.
     */
    private static VisibleSearchDefCache getVisibleSearchDefCache() {
        return LazyHolder.VISIBLE_SEARCH_DEF_CACHE;
    }

    /**
     * Returns a list of all asset saved searches that are visible to a user. An
     * asset saved search is "assetsearch" user param that has a domain access
     * matching at least one of that user's domains and whose role is empty or
     * matches at least one of that user's roles.
     *
     * @return a list of all asset search visible to this user.
     */
    public static List<UserParam> getVisibleSearchDefs(ApplicationSession appSession) {

        // Offline sessions and missing parties get a new empty list, which is not cached.
        if (appSession == null || !appSession.isOnline()) {
            return new LinkedList<UserParam>();
        }

        Party party = appSession.getParty();
        if (party == null) {
            return new LinkedList<UserParam>();
        }

        VisibleSearchDefResult savedResult = getVisibleSearchDefCache().getSavedResult();
        if (savedResult != null && savedResult.visibleSearchDefs != null) {
            // The cached list is reused only for an equal party, and the same list instance is
            // handed to every caller.
            if (party.equals(savedResult.party)) {
                return savedResult.visibleSearchDefs;
            }
        }

        //no result saved, compute actual result
        List<UserParam> visibleSearchDefs = getVisibleSearchDefs(appSession, true);

        //save result
        getVisibleSearchDefCache().setSavedResult(party, visibleSearchDefs);

        return visibleSearchDefs;
    }

    public static void addVisibleSearchDefListener(VisibleSearchDefListener listener) {
        getVisibleSearchDefCache().addVisibleSearchDefListener(listener);
    }

    public static void removeVisibleSearchDefListener(VisibleSearchDefListener listener) {
        getVisibleSearchDefCache().removeVisibleSearchDefListener(listener);
    }

    /**
     * Returns a list of all asset saved searches that are visible to a user. An
     * asset saved search is "assetsearch" user param that has a domain access
     * matching at least one of that user's domains and whose role is empty or
     * matches at least one of that user's roles.
     *
     * @return a list of all asset search visible to this user.
     */
    public static List<UserParam> getVisibleSearchDefs(ApplicationSession appSession, boolean sortByName) {
        // A session without cached tables passes null records, which gives an empty list.
        Iterable<UserParam> records = null;

        CachedTables cachedTables = appSession.getCachedTables();
        if (cachedTables != null) {
            CachedTable<UserParam> table = cachedTables.getTable(UserParam.class);
            records = table.getRecords();
        }
        return getVisibleSearchDefs(appSession, records, sortByName);
    }

    /**
     * Returns a list of all asset saved searches that are visible to a user. An
     * asset saved search is "assetsearch" user param that has a domain access
     * matching at least one of that user's domains and whose role is empty or
     * matches at least one of that user's roles.
     *
     * @return a list of all asset search visible to this user.
     */
    public static List<UserParam> getVisibleSearchDefs(final ApplicationSession appSession,
            Iterable<UserParam> records, boolean sortByName) {

        // Also guards direct callers that pass their own records.
        if (records == null || appSession == null || appSession.getParty() == null
                || !appSession.isOnline()) {
            return new LinkedList<UserParam>();
        }

        PParty pParty = appSession.getPParty();

        List<UserParam> visibleSearchDefs = new ArrayList<UserParam>();

        PPartyRole[] partyRoles = appSession.getPParty().getPartyRoles();
        DomainAccess[] domainAccess = appSession.getPParty().getAllDomains();

        for (UserParam userParam: records) {
            // Role is checked only when set. A null role matches every user.
            if (USER_PARAM_ASSETSEARCH.equals(userParam.getKey())
                && (userParam.getRole() == null || containsRole(partyRoles, userParam.getRole()))) {

                int upPartyId = userParam.getPartyId();
                // Party id -1 marks a parameter that is not bound to any party.
                if (upPartyId == -1 || pParty.isRelated(upPartyId)) {

                    if (userParam.getDomainAccess().getMatchDomains(domainAccess, false, false)) {
                        visibleSearchDefs.add(userParam);
                    }
                }
            }
        }

        if (sortByName) {
            Collections.sort(visibleSearchDefs, new Comparator<UserParam>() {
                // Names are compared with a collator for the session locale, so the order follows
                // that language.
                private final Collator collator = Collator.getInstance(appSession.getLocale());

                @Override
                public int compare( UserParam o1, UserParam o2) {
                    return collator.compare(o1.getName(), o2.getName());
                }
            });
        }

        return visibleSearchDefs;
    }

    /**
     * Requires a non-null r. The caller checks this before calling.
     */
    private static boolean containsRole(PPartyRole[] roles, String r) {
        for (PPartyRole role: roles) {
            if (r.equals(role.getPartyRole().getRole())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the query id of the stored UserParam.
     */
    public static int storeUserParamsIntoDatabase(AXml userParams, ApplicationSession appSession) throws Throwable {
        // The returned id is taken from the last result record the server sends, or 0 when there
        // is no "result" element.
        StoreUserParamsIntoDatabaseAction action = new StoreUserParamsIntoDatabaseAction(appSession, userParams);
        action.startExecution();
        return action.getQueryId();
    }

    private static class StoreUserParamsIntoDatabaseAction extends Action {
        AXml userParams;
        int queryId;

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

            // list of previously computed remember fields
            ArrayList<DXml.Flags> stateList = new ArrayList<DXml.Flags>();
            // list of previously appended records for reference
            ArrayList<AXml> recordList = new ArrayList<AXml>();
            // temporary variable to iterate through the criteria
            AXml recordXml = userParams.getFirstChildElement();
            // fake reference id to match the results
            int nextRefId = 0;
            // iterate through all records
            while (recordXml != null) {
                // compute and store state flags
                DXml.Flags state = DXml.getFlags(recordXml);
                // stateList and recordList are index-aligned. The index of each record equals the
                // refId set on it below.
                stateList.add(state);

                recordList.add(recordXml);
                // set fake reference id to match result record
                DXml.setRefId(recordXml, nextRefId);
                // get next record of the criteria
                recordXml = recordXml.getNextSiblingElement();
                // next available refId
                nextRefId++;
            }
            // Server event processing is paused while the tables are updated locally. The finally
            // block always resumes it, including on early return.
            getApplication().stopServerEventProcessing();
            try {
                // exec server command
                ServerCommandAction cmdAction = new ServerCommandAction(appSession, CMD_NAME, userParams);
                executeNextEx(cmdAction);
                AXml resultTablesXml = cmdAction.getResultXml().find("result");
                if (resultTablesXml == null) {
                    return;
                }

                recordXml = resultTablesXml.getFirstChildElement();
                while (recordXml != null) {
                    queryId = recordXml.getAttrInt("id");

                    // Get refId
                    int refId = DXml.getRefId(recordXml, -1);
                    if (refId >= 0) {
                        // Replaces the sent record with the server result at the index given by
                        // its refId. Records without a result keep their original entry.
                        recordList.set(refId, recordXml);
                    } else {
                        logger.warning("refId not set for result record: " + recordXml.cloneMutableFlat());
                    }

                    recordXml = recordXml.getNextSiblingElement();
                }

                // Process all result records in one step
                List<CachedTables.RecordEvent> recordEvents = new ArrayList<CachedTables.RecordEvent>(recordList.size());
                for (int index = 0; index < recordList.size(); index++) {
                    DXml.Flags state = stateList.get(index);
                    recordXml = recordList.get(index);

                    // Flags were computed before sending, so they describe the record as it was
                    // sent, not the server reply.
                    CachedTables.Cmd cmd = getCommandForFlags(state);

                    // The temporary refId is removed before the record enters the cached tables.
                    DXml.setRefId(recordXml, null);
                    recordEvents.add(new CachedTables.RecordEvent(recordXml, cmd));
                }

                CachedTablesManager cachedTablesManager = getApplication().getCachedTablesManager();
                cachedTablesManager.updateRecords(this.appSession, this.appSession.getLocale(), recordEvents, true);
            } finally {
                getApplication().continueServerEventProcessing();
            }
        }

        /**
         * @return the queryId
         */
        public int getQueryId() {
            return queryId;
        }
    }

    /**
     * A record flagged both new and deleted is treated as INSERT.
     */
    private static CachedTables.Cmd getCommandForFlags(DXml.Flags state) {
        if (state.isNew) {
            return CachedTables.Cmd.INSERT;
        }
        if (state.isDeleted) {
            return CachedTables.Cmd.DELETE;
        }
        return CachedTables.Cmd.MODIFY;
    }

    private static class VisibleSearchDefResult {
        private Party party;
        private List<UserParam> visibleSearchDefs;

        public VisibleSearchDefResult(Party party, List<UserParam> visibleSearchDefs) {
            super();
            this.party = party;
            this.visibleSearchDefs = visibleSearchDefs;
        }
        
        @Override
        public String toString() {
            return "VisibleSearchDefResult [party=" + party + ", visibleSearchDefs=" + visibleSearchDefs + "]";
        }
    }

    public interface VisibleSearchDefListener {
        void visibleSearchDefChanged();
    }

    private static class VisibleSearchDefCache implements CachedTablesListener, ConnectionListener {
        private VisibleSearchDefResult savedResult;
        private ThreadSafeListeners<VisibleSearchDefListener> listeners = new ThreadSafeListeners<AssetQuerySupport.VisibleSearchDefListener>("VisibleSearchDefListener");

        public VisibleSearchDefCache() {
            AbstractApplication abstractApplication = AbstractApplication.getInstance();
            CachedTablesManager cachedTablesManager = abstractApplication.getCachedTablesManager();
            cachedTablesManager.addCachedTablesListener(this);

            ConnectionObservable connectionObservable = abstractApplication.getConnectionObservable();
            connectionObservable.addConnectionListener(this);
        }

        /* (non-Javadoc)
         * @see com.evtator.client.support.application.CachedTablesListener#tablesChanged()
         */
        @Override
        public void tablesChanged() {
        }

        /* (non-Javadoc)
         * @see com.evtator.client.support.application.CachedTablesListener#tableChanged(java.lang.String, java.util.Collection)
         */
        @Override
        public void tableChanged(String tableName, Collection<CachedTables.RecordEvent> changedRecords) {
            // Only invalidates when a result is cached. Any user_param change, or any change while
            // the cached party is null, always resets the cache.
            boolean visibleSearchDefsChange = false;
            VisibleSearchDefResult savedResult = getSavedResult();
            if (savedResult != null && savedResult.visibleSearchDefs != null) {
                if ("user_param".equals(tableName)) {
                    visibleSearchDefsChange = true;
                } else if (savedResult.party == null) {
                    visibleSearchDefsChange = true;
                } else {
                    int partyId = savedResult.party.getId();
                    String attrIdName = null;
                    // For party-related tables, the cache resets only if a changed record refers
                    // to the cached party through that table's id column.
                    if ("party".equals(tableName)) {
                        attrIdName = "id";
                    } else if ("party_role".equals(tableName)) {
                        attrIdName = "party_id";
                    } else if ("partyrel".equals(tableName)) {
                        attrIdName = "child_id";
                    }
                    if (attrIdName != null) {
                        for (CachedTables.RecordEvent recordEvent: changedRecords) {
                            AXml recordXml = recordEvent.recordXml;
                            if (recordXml != null && partyId == recordXml.getAttrInt(attrIdName, -1)) {
                                visibleSearchDefsChange = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (visibleSearchDefsChange) {
                resetSavedResult();
                fireVisibleSearchDefChange();
            }
        }

        /* (non-Javadoc)
         * @see com.evtator.client.support.application.ConnectionListener#connectionStateChanged(com.evtator.client.support.application.ApplicationSession, boolean, boolean)
         */
        @Override
        public void connectionStateChanged(ApplicationSession appSession, boolean isOnline, boolean isReconnect) {
            // Connection changes always drop the cache. A plain disconnect also removes all
            // listeners, while going online or reconnecting notifies them.
            resetSavedResult();
            if (!isOnline && !isReconnect) {
                listeners.clear();
            } else {
                fireVisibleSearchDefChange();
            }
        }

        /**
         * The cached result is read and written under this lock, because connection events and
         * table events may arrive on different threads.
         */
        private synchronized VisibleSearchDefResult getSavedResult() {
            return savedResult;
        }

        private synchronized void setSavedResult(Party party, List<UserParam> visibleSearchDefs) {
            this.savedResult = new VisibleSearchDefResult(party, visibleSearchDefs);
        }

        private synchronized void resetSavedResult() {
            this.savedResult = null;
        }

        private void addVisibleSearchDefListener(VisibleSearchDefListener listener) {
            listeners.addListener(listener);
        }

        private void removeVisibleSearchDefListener(VisibleSearchDefListener listener) {
            listeners.removeListener(listener);
        }

        /**
         * Listeners are called on the thread that caused the change.
         */
        private void fireVisibleSearchDefChange() {
            for (VisibleSearchDefListener listener: listeners) {
                listener.visibleSearchDefChanged();
            }
        }
        
        @Override
        public String toString() {
            return "VisibleSearchDefCache [savedResult=" + savedResult + "]";
        }
    }
}
