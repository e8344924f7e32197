/*
 * A BasicGalaxyClient with nothing of its own beyond two constructors that pass their arguments
 * straight to the base class.
 */
package com.xiaomi.infra.galaxy.common.http;

import com.xiaomi.infra.galaxy.common.GalaxyClientException;
import com.xiaomi.infra.galaxy.common.model.GalaxyMarshaller;

public class BasicGalaxySecretTokenClient extends BasicGalaxyClient {
    public BasicGalaxySecretTokenClient(GalaxyServiceClient serviceClient, GalaxyMarshaller marshaller)
        throws GalaxyClientException
    {
        // Passes a null configuration, so the inherited clientConfiguration field is null for
        // clients built here.
        this(null, serviceClient, marshaller);
    }

    public BasicGalaxySecretTokenClient(ClientConfiguration clientConfiguration, GalaxyServiceClient serviceClient,
            GalaxyMarshaller marshaller) throws GalaxyClientException
    {
        super(clientConfiguration, serviceClient, marshaller);
    }
}
