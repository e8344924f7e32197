/*
 * Extends the generic service client with the HTTP client factory used here. It checks and adjusts
 * the configuration when built and unregisters from the idle connection reaper on shutdown.
 */
package com.xiaomi.infra.galaxy.client;

import com.xiaomi.infra.galaxy.client.http.HttpClientFactory;
import com.xiaomi.infra.galaxy.client.http.IdleConnectionReaper;
import com.xiaomi.infra.galaxy.common.GalaxyClientException;
import com.xiaomi.infra.galaxy.common.constants.ReturnCode;
import com.xiaomi.infra.galaxy.common.http.ClientConfiguration;
import com.xiaomi.infra.galaxy.common.http.GalaxyServiceClient;
import com.xiaomi.infra.galaxy.common.util.StringUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;

class GalaxyServiceProxy
    extends GalaxyServiceClient
{
    private static final Log log = LogFactory.getLog(GalaxyServiceProxy.class);

    public GalaxyServiceProxy(ClientConfiguration clientConfiguration) throws GalaxyClientException
    {
        // The super call must come first, so the HTTP client is set up before the app id check can
        // reject the configuration.
        super(clientConfiguration, new HttpClientFactory());
        try {
            if (StringUtils.isBlank(clientConfiguration.getAppId())) {
                throw new GalaxyClientException(ReturnCode.APP_ID_IS_BLANK, "galaxy appId is empty");
            }
            // cap the retry count at 5
            if (clientConfiguration.getMaxErrorRetry() > 5) {
                if (log.isDebugEnabled()) {
                    log.debug("Overriding default max error retry value to: 5");
                }
                clientConfiguration.setMaxErrorRetry(5);
            }
            this.setEndpoint(clientConfiguration.getEndpoint());
        } catch (GalaxyClientException e) {
            // Logged here and then rethrown, so callers still receive the failure.
            log.error(e);
            throw e;
        }
    }

    @Override
    public void shutdown() {
        // The reaper and the client are touched only when a keep-alive HTTP client exists;
        // otherwise shutdown does nothing.
        HttpClient client = this.client.getKeepAliveHttpClient();
        if (client != null) {
            IdleConnectionReaper.removeConnectionManager(client.getConnectionManager());
            this.client.shutdown();
        }
    }
}
