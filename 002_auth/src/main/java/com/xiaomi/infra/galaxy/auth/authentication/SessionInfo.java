/*
 * Immutable record of who an authenticated request comes from, built only through the nested
 * Builder. Each with-method sets one field and returns the builder for chaining. build() copies
 * every field into a new SessionInfo whose getters read them back, and any field never set stays
 * null.
 */
package com.xiaomi.infra.galaxy.auth.authentication;

/**
 * Who an authenticated request comes from.
 */
public class SessionInfo {
    /**
     * DEVELOPER is the only value, so any session has either this type or null.
     */
    public enum AuthType {
        DEVELOPER
    }

    public enum UserType {
        LOGIN_USER
    }

    private final String developerId;
    private final String userId;
    private final AuthType authType;
    private final UserType userType;
    private final String accessKeyId;
    private final String secretAccessKeyId;

    /**
     * Private, so Builder.build() is the only way in; values are copied, so changing a builder
     * later does not reach sessions already built.
     */
    private SessionInfo(Builder b) {
        developerId = b.developerId;
        userId = b.userId;
        authType = b.authType;
        userType = b.userType;
        accessKeyId = b.accessKeyId;
        secretAccessKeyId = b.secretAccessKeyId;
    }

    public String getDeveloperId() {
        return developerId;
    }

    public String getUserId() {
        return userId;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public UserType getUserType() {
        return userType;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretAccessKeyId() {
        return secretAccessKeyId;
    }

    /**
     * No field is checked or required; build() accepts any mix of nulls and can be called
     * repeatedly on one builder.
     */
    public static class Builder {
        private String developerId;
        private String userId;
        private AuthType authType;
        private UserType userType;
        private String accessKeyId;
        private String secretAccessKeyId;

        public Builder withDeveloperId(String developerId) {
            this.developerId = developerId;
            return this;
        }

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder withAuthType(AuthType authType) {
            this.authType = authType;
            return this;
        }

        public Builder withUserType(UserType userType) {
            this.userType = userType;
            return this;
        }

        public Builder withAccessKeyId(String accessKeyId) {
            this.accessKeyId = accessKeyId;
            return this;
        }

        public Builder withSecretAccessKeyId(String secretAccessKeyId) {
            this.secretAccessKeyId = secretAccessKeyId;
            return this;
        }

        public SessionInfo build() {
            return new SessionInfo(this);
        }
    }
}
