package com.evtator.client.support.application;

import com.evtator.client.support.data.PPartyRole;
import com.evtator.model.corpus.impl.DomainAccess;

import java.util.logging.Logger;

/**
 * Utility used to query permissions to decide on which features can be shown or
 * used in the GUI, or what data to deliver from the server. Note that any
 * client-side decision based on permissions has <b>no</b> effect on the real
 * authorization performed in the CaJun. These checks are used only to prevent
 * requests to the server if they would anyway fail. If a client manipulates it
 * to fool the GUI, every request is again validated in the CaJun and returns an
 * error message for requests which would not be allowed.
 */
public final class PermissionManager {
	/** Logger. */
	protected final Logger logger = Logger.getLogger(this.getClass().getName());
	

	/** Hidden Constructor for Utility class */
	private PermissionManager() {
	}


	/**
	 * Returns the permission for this <code>permissionKey</code> on the
	 * {@link ApplicationSession} of the current {@link AbstractApplication}.
	 * 
	 * @param permissionKey the permission key
	 * 
	 * @return true, if the permission flag for the <code>permissionKey</code>
	 *         is set for one of the {@link PPartyRole}'s of the
	 *         {@link PrincipalSession}, otherwise false. If the current user
	 *         has not logged into the application (system admin or scripting),
	 *         always false.
	 * 
	 * @see #getPermission(ApplicationSession, String)
	 */
	public static boolean getPermission(String permissionKey) {
		// Uses the session of the application singleton, so the application instance must exist.
		return getPermission(AbstractApplication.getInstance().getSession(), permissionKey);
	}

	/**
	 * Returns true, if the permission flag for this <code>permissionKey</code>
	 * is set for one of the {@link PPartyRole}'s of the {@link PrincipalSession}.
	 * 
	 * @param appSession The {@link ApplicationSession} to get the
	 *            {@link PrincipalSession} and its {@link PPartyRole}'s. If the
	 *            {@link PrincipalSession} is <code>null</code> (the user has
	 *            not logged into the application; that's the case for
	 *            system-admin or scripting), always false.
	 * @param permissionKey The permission key.
	 * 
	 * @return true, if the permission flag for this <code>permissionKey</code>
	 *         is set for one of the {@link PPartyRole}'s of the
	 *         {@link PrincipalSession}.
	 */
	public static boolean getPermission(ApplicationSession appSession, String permissionKey) {
		// Null party roles, meaning no logged-in principal, always deny.
		PPartyRole[] pPartyRoles = appSession.getPartyRoles();
		if (pPartyRoles == null) {
			return false;
		}
		// The roles are ORed: one role holding the key is enough.
		for (PPartyRole pPartyRole : pPartyRoles) {
			if (pPartyRole.getPRole().hasPermission(permissionKey)) {
				return true; // this user has at least one permission requested
			}
		}
		return false;
	}
	
	/**
	 * Returns true, if the permission flag for this <code>permissionKey</code>
	 * is set for <b>one</b> of the {@link PPartyRole}'s (along with an domain
	 * set in a {@link PartyRole} that matches the supplied
	 * <code>domain</code>) of the {@link PrincipalSession}.
	 * 
	 * @param appSession
	 *            The {@link ApplicationSession} to get the
	 *            {@link PrincipalSession} and its {@link PPartyRole}'s.
	 *            If the {@link PrincipalSession} is <code>null</code> (the user has
	 *            not logged into the application; that's the case for
	 *            system-admin or scripting), always false.
	 * @param permissionKey
	 *            The permission key.
	 * @param domain
	 * 			  The domain constraint.
	 * 
	 * @return true, if the permission flag for this <code>permissionKey</code>
	 *         is set for |one| of the {@link PPartyRole}'s (with matching
	 *         domain) of the {@link PrincipalSession}.
	 */
	public static boolean hasDomainPermission(ApplicationSession appSession, String permissionKey, DomainAccess domain) {
		PPartyRole[] pPartyRoles = appSession.getPartyRoles();
		if (pPartyRoles == null) {
			return false;
		}
		for (PPartyRole pPartyRole : pPartyRoles) {
			// The domain must match for the same role that holds the key; a domain from one role
			// and a key from another does not count.
			if (pPartyRole.getDomainAccess().getMatchDomain(domain, false)) {
				if (pPartyRole.getPRole().hasPermission(permissionKey)) {
					return true; // this user has at least one permission
				}
			}
		}
		return false;
	}

	/**
	 * Similar to {@link #hasDomainPermission(ApplicationSession, String, DomainAccess)},
	 * but tests the combination of the domain (from a domain access expression) and 
	 * one of the given permission keys (logical OR).
	 * 
	 * @param appSession
	 *            The {@link ApplicationSession} to get the
	 *            {@link PrincipalSession} and its {@link PPartyRole}'s.
	 *            If the {@link PrincipalSession} is <code>null</code> (the user has
	 *            not logged into the application; that's the case for
	 *            system-admin or scripting), always false.
	 * @param keys
	 *            The permission keys to test (any match is sufficient).
	 * @param domain
	 * 			  The domain constraint.
	 * 
	 * @return true, if the permission flag for one of the <code>keys</code>
	 *         is set for |one| of the {@link PPartyRole}'s (with matching
	 *         domain) of the {@link PrincipalSession}.
	 */
	public static boolean hasDomainPermissionAnyKey(ApplicationSession appSession, Iterable<String> keys,
			DomainAccess domain) {
		PPartyRole[] pPartyRoles = appSession.getPartyRoles();
		if (pPartyRoles == null) {
			return false;
		}
		for (PPartyRole pPartyRole : pPartyRoles) {
			if (pPartyRole.getDomainAccess().getMatchDomain(domain, false)) {
				// An empty keys iterable never grants permission here.
				for	(String key : keys) {
					if (pPartyRole.getPRole().hasPermission(key)) {
						return true; // this user has at least one permission
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Similar to {@link #hasDomainPermission(ApplicationSession, String, DomainAccess)},
	 * but tests the combination of the domain (from a domain access expression) and 
	 * all of the given permission keys (logical AND).
	 * 
	 * @param appSession
	 *            The {@link ApplicationSession} to get the
	 *            {@link PrincipalSession} and its {@link PPartyRole}'s.
	 *            If the {@link PrincipalSession} is <code>null</code> (the user has
	 *            not logged into the application; that's the case for
	 *            system-admin or scripting), always false.
	 * @param keys
	 *            The permission keys to test (all keys must be set).
	 * @param domain
	 * 			  The domain constraint.
	 * 
	 * @return true, if the permission flags for all <code>keys</code>
	 *         are set for |one| of the {@link PPartyRole}'s (with matching
	 *         domain) of the {@link PrincipalSession}.
	 */
	public static boolean hasDomainPermissionAllKeys(ApplicationSession appSession, Iterable<String> keys,
			DomainAccess domain) {
		PPartyRole[] pPartyRoles = appSession.getPartyRoles();
		if (pPartyRoles == null) {
			return false;
		}
		for (PPartyRole pPartyRole : pPartyRoles) {
			if (pPartyRole.getDomainAccess().getMatchDomain(domain, false)) {
				// An empty keys iterable leaves this false, so it never grants permission. All
				// keys must be held by the same role whose domain matches.
				boolean hasAllKeys = false;
				for	(String key : keys) {
					hasAllKeys = pPartyRole.getPRole().hasPermission(key);
					if (!hasAllKeys) break;
				}				
				if (hasAllKeys) {
					return true; // this user has all of the permissions
				}
			}
		}
		return false;
	}
}
