package com.xiaomi.infra.galaxy.common.http;

/**
 * Settings of a client. The endpoint is taken from the system property {@value #ENDPOINT_PROPERTY}
 * (host:port, by default 127.0.0.1:8300), over HTTPS where the constructor is given true.
 */
public class ClientConfiguration {
    public static final String ENDPOINT_PROPERTY = "galaxy.endpoint";
    private String appId;
    private String endpoint;
    private int maxErrorRetry = 3;

    public ClientConfiguration(boolean https) {
        endpoint = (https ? "https://" : "http://") + System.getProperty(ENDPOINT_PROPERTY, "127.0.0.1:8300");
    }

    public ClientConfiguration withAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** How many times a request is sent again after it could not be sent or got a server error. */
    public int getMaxErrorRetry() {
        return maxErrorRetry;
    }

    public void setMaxErrorRetry(int maxErrorRetry) {
        this.maxErrorRetry = maxErrorRetry;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /** The table service's URL, e.g. http://127.0.0.1:8300. */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
