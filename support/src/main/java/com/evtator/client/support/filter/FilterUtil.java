/*
 * Returns the UserParam records, taken from the session's cached tables, whose key equals the
 * given key and that the current party may see. Results come back as an array in table order, and
 * empty rather than null when nothing qualifies.
 */
package com.evtator.client.support.filter;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.data.PParty;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.UserParam;

import java.util.ArrayList;
import java.util.List;

public class FilterUtil {

    /**
     * Name used for client.common update-tables command.
     */
    public static final String CMD_NAME = "client.common.update-tables";

    /**
     * Get all visible filters.
     *
     * @param appSession
     * @return array of visible filters
     */
    public static UserParam[] getVisibleFilters(ApplicationSession appSession, String userParamKey) {
        // An offline session or one without a party gives an empty array, so callers can read its
        // length directly.
        if (!appSession.isOnline() || appSession.getParty() == null) {
            // no party
            return new UserParam[0];
        }

        PParty pParty = appSession.getPParty();
        List<UserParam> visibleSearchDefs = new ArrayList<UserParam>();
        DomainAccess[] domainAccess = appSession.getPParty().getAllDomains();
        CachedTables cachedTables = appSession.getCachedTables();
        // Without cached tables the loop is skipped and an empty array is returned.
        if (cachedTables != null) {
            CachedTable<UserParam> table = cachedTables.getTable(UserParam.class);
            for (UserParam userParam : table.getRecords()) {
                if (!userParamKey.equals(userParam.getKey())) {
                    continue;
                }

                // check visibility
                int upPartyId = userParam.getPartyId();
                // A party id of -1 skips the party check; any other id must be related to the
                // current party. Every record must also pass getMatchDomains against all domains
                // of the party.
                if ((upPartyId != -1 && !pParty.isRelated(upPartyId)) || !userParam.getDomainAccess().getMatchDomains(domainAccess, false, true)) {
                    continue;
                }
                // visible
                visibleSearchDefs.add(userParam);
            }
        }

        // convert to array
        UserParam[] result = new UserParam[visibleSearchDefs.size()];
        // Table order is kept, so index 0 is the first matching record, which
        // DefaultFilterServiceImpl loads in only-filter mode.
        for (int i = 0; i < result.length; i++) {
            result[i] = visibleSearchDefs.get(i);
        }
        return result;
    }

}
