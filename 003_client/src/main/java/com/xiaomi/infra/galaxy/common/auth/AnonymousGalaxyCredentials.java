package com.xiaomi.infra.galaxy.common.auth;

/** An app id without a secret key: requests go unsigned. */
public class AnonymousGalaxyCredentials implements GalaxyCredentials {
    private final String appId;

    public AnonymousGalaxyCredentials(String appId) {
        this.appId = appId;
    }

    public String getGalaxyAppId() {
        return appId;
    }

    public String getGalaxySecretKey() {
        return null;
    }
}
