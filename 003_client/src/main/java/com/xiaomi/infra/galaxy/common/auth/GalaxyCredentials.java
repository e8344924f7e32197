package com.xiaomi.infra.galaxy.common.auth;

/** Who a request is made for: an app id, and the app's secret key where requests are signed. */
public interface GalaxyCredentials {
    String getGalaxyAppId();

    String getGalaxySecretKey();
}
