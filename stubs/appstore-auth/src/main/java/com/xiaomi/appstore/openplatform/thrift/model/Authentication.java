package com.xiaomi.appstore.openplatform.thrift.model;

/**
 * Stand-in for the app store's authentication record of one registered app: its secret key and developer id.
 */
public class Authentication {
    private final String secretKey;
    private final long developerId;

    public Authentication(String secretKey, long developerId) {
        this.secretKey = secretKey;
        this.developerId = developerId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public long getDeveloperId() {
        return developerId;
    }
}
