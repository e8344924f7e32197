/*
 * A BasicGalaxyClient adding only constructors, which hand the service client and marshaller to
 * the base class as given.
 */
package com.xiaomi.infra.galaxy.common.http;

import com.xiaomi.infra.galaxy.common.GalaxyClientException;
import com.xiaomi.infra.galaxy.common.model.GalaxyMarshaller;

public class BasicGalaxySSOClient extends BasicGalaxyClient {
    public BasicGalaxySSOClient(GalaxyServiceClient serviceClient, GalaxyMarshaller marshaller)
        throws GalaxyClientException
    {
        // The configuration is null for clients built this way, so the inherited field may be
        // null.
        this(null, serviceClient, marshaller);
    }

    public BasicGalaxySSOClient(ClientConfiguration clientConfiguration, GalaxyServiceClient serviceClient,
            GalaxyMarshaller marshaller) throws GalaxyClientException
    {
        super(clientConfiguration, serviceClient, marshaller);
    }
}
