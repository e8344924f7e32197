/*
 * Posts one JSON request to the endpoint and turns the answer into a result object, retrying on
 * failure. The configuration's max error retry bounds the attempts, and the factory's keep-alive
 * client carries each post. setEndpoint must be called before execute, because the URL is the
 * endpoint followed by the request path. The ExecutionContext passed to execute supplies the
 * signer, credentials and marshaller.
 */
package com.xiaomi.infra.galaxy.common.http;

import com.xiaomi.infra.galaxy.client.http.HttpClientFactory;
import com.xiaomi.infra.galaxy.common.BasicGalaxyRequest;
import com.xiaomi.infra.galaxy.common.GalaxyClientException;
import com.xiaomi.infra.galaxy.common.GalaxyServiceException;
import com.xiaomi.infra.galaxy.common.auth.BasicGalaxyCredentials;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/** Sends requests to the table service over the factory's keep-alive HTTP client. */
public class GalaxyServiceClient {
    protected final HttpClientFactory client;
    private final ClientConfiguration clientConfiguration;
    private String endpoint;

    public GalaxyServiceClient(ClientConfiguration clientConfiguration, HttpClientFactory client) {
        this.clientConfiguration = clientConfiguration;
        this.client = client;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void shutdown() {
        client.shutdown();
    }

    /**
     * Signs the request when the credentials are basic, posts it and reads the answer as {@code clazz}.
     * A request that could not be sent, or got a server error (5xx), is sent again up to the
     * configuration's max error retry times.
     */
    public <X> X execute(BasicGalaxyRequest request, Class<X> clazz, ExecutionContext context)
        throws GalaxyServiceException, GalaxyClientException
    {
        // Signing happens once, before the loop, so every retry resends the same signed post.
        if (context.getCredentials() instanceof BasicGalaxyCredentials) {
            context.getSigner().sign(request, context.getCredentials());
        }
        HttpPost post = new HttpPost(endpoint + request.getPath());
        // Headers are copied after signing, so any headers the signer adds are sent too.
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            post.addHeader(header.getKey(), header.getValue());
        }
        post.setEntity(new StringEntity(request.getContent(), ContentType.APPLICATION_JSON));
        String error = null;
        // The bound is inclusive: a max error retry of 5 gives up to six attempts, the first plus
        // five retries.
        for (int retry = 0; retry <= clientConfiguration.getMaxErrorRetry(); retry++) {
            try {
                HttpResponse response = client.getOrCreateKeepAliveHttpClient().execute(post);
                int status = response.getStatusLine().getStatusCode();
                // The body is read before the status is checked, so the error text can carry it.
                String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                if (status == 200) {
                    return context.getMarshaller().unmarshall(body, clazz);
                }
                error = "HTTP " + status + ": " + body;
                // Any non-200 status below 500 ends the loop at once; a 5xx or an IOException goes
                // on to the next attempt.
                if (status < 500) {
                    break;
                }
            } catch (IOException e) {
                error = e.toString();
            }
        }
        // Reached only when no attempt got a 200; the message holds the last attempt's status and
        // body, or its exception text.
        throw new GalaxyServiceException(error);
    }
}
