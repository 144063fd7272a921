/*
 * Permission helpers for saved user parameters such as asset searches. getEditableUserParams
 * filters the cached UserParam table by key and by isUserParamVisible, which first requires a
 * matching party role when the parameter names one and then a domain permission. checkPermission
 * and checkPermission2 decide whether the user may change a parameter and show an information
 * dialog when not; checkPermission2 uses the rule in hasPermissionToDeal. haveStoredQueries
 * delegates to AssetQuerySupport.
 */
package com.evtator.client.uisupport.misc;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.data.PParty;
import com.evtator.client.support.data.PPartyRole;
import com.evtator.client.support.misc.AssetQuerySupport;
import com.evtator.client.support.util.CompareEverything;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.UserParam;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class SearchUtil {
    /**
     * A key value for getEditableUserParams, which matches it against UserParam.getKey.
     */
    public static final String USER_PARAM_ASSETSEARCH = "assetsearch";
    public static final String CMD_NAME = "client.common.update-tables";

    public static SortedSet<UserParam> getEditableUserParams( final ApplicationSession appSession, String userParamKey ) {
        // A null session gives null, while an offline session gives an empty set, so callers must
        // handle both.
        if( appSession == null ) {
            return null;
        }
        if( !appSession.isOnline() ) {
            return new TreeSet<UserParam>();
        }

        final CachedTables cachedTables = appSession.getCachedTables();
        List<UserParam> editableSearchDefs = new ArrayList<UserParam>();
        // Without cached tables the loop is skipped and an empty sorted set is returned.
        if( cachedTables != null ) {
            CachedTable<UserParam> table = cachedTables.getTable( UserParam.class );
            for( UserParam userParam : table.getRecords() ) {
                // equals is called on userParamKey, so it must not be null.
                if( !userParamKey.equals( userParam.getKey() ) )
                    continue;

                DomainAccess domainAccess = userParam.getDomainAccess();
                if( !isUserParamVisible( appSession, userParam, cachedTables, domainAccess ) )
                    continue;

                editableSearchDefs.add( userParam );
            }
        }

        // The result is ordered by UserParam id.
        final SortedSet<UserParam> result = new TreeSet<UserParam>( new CompareEverything<UserParam>() {
            @Override
            protected Object getPropertyToCompare( UserParam up ) {
                return up.getId();
            }
        } );
        result.addAll( editableSearchDefs );
        return result;
    }

    private static boolean isUserParamVisible( ApplicationSession appSession, UserParam userParam, final CachedTables cachedTables, DomainAccess domainAccess ) {
        String role = userParam.getRole();
        // A null role means the parameter is not restricted to a party role; otherwise one of the
        // session's party roles must carry the same role name.
        if( role != null ) {
            boolean foundRole = false;
            for( PPartyRole partyRole : appSession.getPartyRoles() ) {
                if( role.equals( partyRole.getPartyRole().getRole() ) ) {
                    foundRole = true;
                    break;
                }
            }
            if( !foundRole )
                return false;
        }

        // userparam_all in the parameter's domain shows it whatever party owns it.
        if( PermissionManager.hasDomainPermission( appSession, "userparam_all", domainAccess ) ) {
            return true;
        }
        if( PermissionManager.hasDomainPermission( appSession, "userparam_party", domainAccess ) ) {
            int upPartyId = userParam.getPartyId();
            int userId = appSession.getUserID();
            PParty pParty = appSession.getPParty();
            // With only userparam_party, the parameter is visible when its party id is the user's
            // id (for example 7 and 7) or when the session party reports it as related.
            if( upPartyId == userId || pParty.isRelated( upPartyId ) ) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkPermission( int partyId, ApplicationSession appSession, Window window ) {
        if( appSession == null ) {
            return false;
        }
        // Unlike the other checks, this uses the global permission, not one scoped to a domain.
        if( PermissionManager.getPermission( "userparam_all" ) ) {
            return true;
        }
        if( PermissionManager.getPermission( "userparam_party" ) ) {
            if( partyId == appSession.getUserID() ) {
                return true;
            }
        }
        // Every denial with a session shows this dialog, so callers only need to act on the false
        // result.
        DialogFactory.showInfoDialog(
                appSession.getLocalizedString( "action-filter-no-permission-title" ),
                appSession.getLocalizedString( "action-filter-no-permission" ),
                window );
        return false;
    }

    /**
     * Checks whether the user has the right permissions to work with the selected user param.
     */
    public static boolean checkPermission2( UserParam currentSearch, ApplicationSession appSession, Window window ) {
        if( appSession == null ) {
            return false;
        }
        // A null search fails this check, so the dialog is shown for it.
        if( hasPermissionToDeal( appSession, currentSearch ) )
            return true;

        DialogFactory.showInfoDialog(
                appSession.getLocalizedString( "action-filter-no-permission-title" ),
                appSession.getLocalizedString( "action-filter-no-permission" ),
                window );
        return false;
    }

    /**
     * Checks if there are at least 1 user param of type assetsearch, taking the permissions into account.
     * @param appSession The application session.
     * @return Whether the logged in user has a user param of type assetsearch.
     */
    public static boolean haveStoredQueries( ApplicationSession appSession ) {
        if( appSession == null ) {
            return false;
        }
        // The visibility rules live in AssetQuerySupport; true only when at least one search is
        // returned.
        Collection<UserParam> searchDefs = AssetQuerySupport.getVisibleSearchDefs( appSession );
        return !searchDefs.isEmpty();
    }

    /**
     * Returns if the logged in user by the given app session has the permissions to deal with a custom search.
     * This means if a search can be renamed, deleted or overwritten this method decides as a basis for all those actions.
     */
    public static boolean hasPermissionToDeal( ApplicationSession appSession, UserParam currentSearch ) {
        if( currentSearch == null )
            return false;

        // The domain is built from the search's two domain values, not taken from getDomainAccess
        // as in isUserParamVisible.
        DomainAccess domainAccess = new DomainAccess( currentSearch.getDomain(), currentSearch.getDomain2() );

        if( PermissionManager.hasDomainPermission( appSession, "userparam_all", domainAccess ) )
            return true;

        int partyId = currentSearch.getPartyId();
        // Stricter than visibility: the party permission allows changes only by the owning user,
        // not by related parties.
        if( partyId == appSession.getUserID() && PermissionManager.hasDomainPermission( appSession, "userparam_party", domainAccess ) )
            return true;

        return false;
    }
}
