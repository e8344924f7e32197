package com.xiaomi.infra.galaxy.client.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Makes, on first use, one pooled keep-alive HTTP client and registers its connection manager with the
 * {@link IdleConnectionReaper}; {@code getConnectionManager()} of that client is that very manager.
 */
@SuppressWarnings("deprecation")
public class HttpClientFactory {
    private static final int MAX_CONNECTIONS = 20;
    private HttpClient keepAliveHttpClient;

    /** The client made so far, or null. */
    public synchronized HttpClient getKeepAliveHttpClient() {
        return keepAliveHttpClient;
    }

    public synchronized HttpClient getOrCreateKeepAliveHttpClient() {
        if (keepAliveHttpClient == null) {
            PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
            manager.setMaxTotal(MAX_CONNECTIONS);
            manager.setDefaultMaxPerRoute(MAX_CONNECTIONS);
            DefaultHttpClient httpClient = new DefaultHttpClient(manager);
            // the service client counts the retries itself
            httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
            IdleConnectionReaper.registerConnectionManager(manager);
            keepAliveHttpClient = httpClient;
        }
        return keepAliveHttpClient;
    }

    /** Closes the client's connections; requests made after this fail. */
    public synchronized void shutdown() {
        if (keepAliveHttpClient != null) {
            keepAliveHttpClient.getConnectionManager().shutdown();
        }
    }
}
