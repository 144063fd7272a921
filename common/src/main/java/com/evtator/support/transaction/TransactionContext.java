package com.evtator.support.transaction;

import java.io.Serializable;

/**
 * Who works in a session: the user and the domains and role the user works in.
 */
public class TransactionContext implements Serializable {

    /**
     * Serialized instances read back only with this same serialVersionUID; change it when the
     * fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * All fields are final, so a context cannot change after construction.
     */
    private final int userId;
    private final String domain;
    private final String domain2;
    private final String role;

    public TransactionContext(int userId, String domain, String domain2, String role) {
        this.userId = userId;
        this.domain = domain;
        this.domain2 = domain2;
        this.role = role;
    }

    public int getUserId() {
        return userId;
    }

    /** The path id of the domain. */
    public String getDomain() {
        return domain;
    }

    /** The path id of the second domain. */
    public String getDomain2() {
        return domain2;
    }

    public String getRole() {
        return role;
    }
}
