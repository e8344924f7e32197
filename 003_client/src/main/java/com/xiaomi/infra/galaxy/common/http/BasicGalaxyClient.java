package com.xiaomi.infra.galaxy.common.http;

import com.xiaomi.infra.galaxy.common.model.GalaxyMarshaller;

/** What the OAuth, SSO and secret token clients share: the service client they are built over. */
public abstract class BasicGalaxyClient {
    protected final ClientConfiguration clientConfiguration;
    protected final GalaxyServiceClient serviceClient;
    protected final GalaxyMarshaller marshaller;

    protected BasicGalaxyClient(ClientConfiguration clientConfiguration, GalaxyServiceClient serviceClient,
                                GalaxyMarshaller marshaller) {
        this.clientConfiguration = clientConfiguration;
        this.serviceClient = serviceClient;
        this.marshaller = marshaller;
    }

    /** Shuts the service client down, with its HTTP connections. */
    public void shutdown() {
        serviceClient.shutdown();
    }
}
