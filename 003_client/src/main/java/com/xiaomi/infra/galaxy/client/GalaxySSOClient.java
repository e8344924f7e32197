/*
 * Connects the shared SSO client base to the JSON marshaller and to a service proxy built from the
 * given configuration.
 */
package com.xiaomi.infra.galaxy.client;

import com.xiaomi.infra.galaxy.common.GalaxyClientException;
import com.xiaomi.infra.galaxy.common.http.BasicGalaxySSOClient;
import com.xiaomi.infra.galaxy.common.http.ClientConfiguration;
import com.xiaomi.infra.galaxy.common.model.JsonMarshaller;

public final class GalaxySSOClient
    extends BasicGalaxySSOClient {

    /**
     * Returns null rather than throwing if the proxy rejects the configuration, for instance a
     * blank appId.
     */
    public static GalaxySSOClient createInstance(String appId)
    {
        try {
            return new GalaxySSOClient(appId);
        } catch (GalaxyClientException e) {
            return null;
        }
    }

    /**
     * Starts from a fresh configuration (built with false) holding appId.
     */
    private GalaxySSOClient(String appId)
            throws GalaxyClientException
    {
        super(new GalaxyServiceProxy(new ClientConfiguration(false).withAppId(appId)), JsonMarshaller.getInstance());
    }

    public GalaxySSOClient(ClientConfiguration clientConfiguration)
            throws GalaxyClientException
    {
        super(clientConfiguration, new GalaxyServiceProxy(clientConfiguration), JsonMarshaller.getInstance());
    }

}
