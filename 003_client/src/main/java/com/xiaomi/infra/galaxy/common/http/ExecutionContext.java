/*
 * Holds the signer, credentials and marshaller that GalaxyServiceClient.execute reads for one
 * request: it signs with the signer only when the credentials are BasicGalaxyCredentials, and it
 * reads a 200 answer with the marshaller.
 */
package com.xiaomi.infra.galaxy.common.http;

import com.xiaomi.infra.galaxy.common.auth.Galaxy4Signer;
import com.xiaomi.infra.galaxy.common.auth.GalaxyCredentials;
import com.xiaomi.infra.galaxy.common.model.GalaxyMarshaller;

/** What one request is executed with: its signer, credentials and marshaller. */
public class ExecutionContext {
    /**
     * Read by execute only for basic credentials, so it may stay unset for any other kind.
     */
    private Galaxy4Signer signer;
    private GalaxyCredentials credentials;
    /**
     * Must be set before execute gets a 200 answer, since the body is unmarshalled with it.
     */
    private GalaxyMarshaller marshaller;

    public Galaxy4Signer getSigner() {
        return signer;
    }

    public void setSigner(Galaxy4Signer signer) {
        this.signer = signer;
    }

    public GalaxyCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(GalaxyCredentials credentials) {
        this.credentials = credentials;
    }

    public GalaxyMarshaller getMarshaller() {
        return marshaller;
    }

    public void setMarshaller(GalaxyMarshaller marshaller) {
        this.marshaller = marshaller;
    }
}
