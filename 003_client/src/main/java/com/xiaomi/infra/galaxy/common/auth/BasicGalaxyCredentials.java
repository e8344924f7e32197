package com.xiaomi.infra.galaxy.common.auth;

/** An app id and its secret key: requests are signed with the key. */
public class BasicGalaxyCredentials implements GalaxyCredentials {
    private final String appId;
    private final String secretKey;

    public BasicGalaxyCredentials(String appId, String secretKey) {
        this.appId = appId;
        this.secretKey = secretKey;
    }

    public String getGalaxyAppId() {
        return appId;
    }

    public String getGalaxySecretKey() {
        return secretKey;
    }
}
