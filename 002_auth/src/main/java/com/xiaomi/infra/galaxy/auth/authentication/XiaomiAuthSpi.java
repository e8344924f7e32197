package com.xiaomi.infra.galaxy.auth.authentication;

public abstract class XiaomiAuthSpi {
    public static final String GALAXY_FDS_XIAOMI_AUTH_SERVICE_PROVIDER_KEY =
            "galaxy.auth.xiaomi.auth.service.provider";
    public static final String GALAXY_FDS_XIAOMI_AUTH_SERVICE_PROVIDER_DEFAULT =
            "com.xiaomi.infra.galaxy.auth.authentication.miauth.XiaomiAuthProvider";

    /**
     * Get app secret by accessKeyId.
     * @param accessKeyId Access key id
     * @return App secret(null for no matching app key)
     */
    public abstract String getAppSecretByAccessKey(String accessKeyId);

    public abstract String getDeveloperIdByAccessKey(String accessKeyId);

    /**
     * Get app secret by appId.
     * @param appId App ID for authentication
     * @return App secret
     */
    public abstract String getAppSecretByAppId(long appId);

    public abstract String getDeveloperIdByAppId(long appId);

    public static XiaomiAuthSpi newInstance() {
        String provider = System.getProperty(GALAXY_FDS_XIAOMI_AUTH_SERVICE_PROVIDER_KEY,
                GALAXY_FDS_XIAOMI_AUTH_SERVICE_PROVIDER_DEFAULT);
        Class<?> clazz;
        try {
            clazz = Class.forName(provider);
            return (XiaomiAuthSpi) clazz.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Load xiaomi auth provider failed", e);
        }
    }

}
