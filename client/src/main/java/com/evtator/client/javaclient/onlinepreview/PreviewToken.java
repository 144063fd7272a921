package com.evtator.client.javaclient.onlinepreview;

import java.util.Objects;

/**
 * Authentication token for the preview pages of a web server instance, valid until a point in
 * time (milliseconds since 1970; null for no limit).
 */
class PreviewToken {

    /** Key of a token: the instance of the web server and the group asset of its satellite. */
    static final class TokenId {
        private final String instanceId;
        private final Long groupId;

        TokenId(String instanceId, Long groupId) {
            this.instanceId = instanceId;
            this.groupId = groupId;
        }

        Long getGroupId() {
            return groupId;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TokenId)) {
                return false;
            }
            TokenId other = (TokenId) o;
            // Objects.equals lets either part be null; two keys that both have a null group match
            // each other.
            return Objects.equals(instanceId, other.instanceId) && Objects.equals(groupId, other.groupId);
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so equal keys hash alike in hash maps and
            // sets.
            return Objects.hash(instanceId, groupId);
        }

        @Override
        public String toString() {
            return "TokenId[instance=" + instanceId + ", group=" + groupId + "]";
        }
    }

    private final TokenId id;
    private final String token;
    private final Long validUntil;

    PreviewToken(TokenId id, String token, Long validUntil) {
        this.id = id;
        this.token = token;
        this.validUntil = validUntil;
    }

    TokenId getId() {
        return id;
    }

    String getToken() {
        return token;
    }

    /** True while the token has not expired. */
    boolean isActive() {
        // Checked against the clock on each call, so a token turns inactive without being changed;
        // at exactly validUntil it is already inactive.
        return validUntil == null || System.currentTimeMillis() < validUntil;
    }

    /** Without the token itself, which is a secret. */
    @Override
    public String toString() {
        return "PreviewToken[" + id + ", validUntil=" + validUntil + ", active=" + isActive() + "]";
    }
}
