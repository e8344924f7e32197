/*
 * Auth provider that does no lookup and echoes its input: access key "abc" gives secret and
 * developer ID "abc", and app ID 42 gives "42". It is picked through the provider system property
 * read by XiaomiAuthSpi.newInstance.
 */
package com.xiaomi.infra.galaxy.auth.authentication.miauth;

import com.xiaomi.infra.galaxy.auth.authentication.XiaomiAuthSpi;

/**
 * Simple authentication provider that returns its input as secret and developer ID.
 */
public class SimpleAuthProvider extends XiaomiAuthSpi {

    @Override
    public String getAppSecretByAccessKey(String appKey) {
        return appKey;
    }

    @Override
    public String getAppSecretByAppId(long appId) {
        return Long.toString(appId);
    }

    @Override
    public String getDeveloperIdByAccessKey(String accessKeyId) {
        return accessKeyId;
    }

    @Override
    public String getDeveloperIdByAppId(long appId) {
        return Long.toString(appId);
    }
}
