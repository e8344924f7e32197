/*
 * sign reads the request's path and body plus the credentials, then adds the date and
 * authorization headers to the request. setServiceName must be called first, or the string to sign
 * and the authorization prefix begin with "null". The date header carries the very timestamp that
 * was signed, so the receiver can rebuild the string.
 */
package com.xiaomi.infra.galaxy.common.auth;

import com.xiaomi.infra.galaxy.common.BasicGalaxyRequest;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request with the app's secret key: an HMAC-SHA256 over the service name, the path, the app
 * id, the date header and the SHA-256 of the body, sent as "Authorization: {service}4 {appId}:{signature}".
 */
public class Galaxy4Signer {
    public static final String DATE_HEADER = "X-XiaoMi-Date";
    private String serviceName;

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void sign(BasicGalaxyRequest request, GalaxyCredentials credentials) {
        try {
            // ISO-8601 UTC instant, taken once so the signed and sent dates agree.
            String date = Instant.now().toString();
            Base64.Encoder base64 = Base64.getEncoder();
            String bodyHash = base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(request.getContent().getBytes(StandardCharsets.UTF_8)));
            String stringToSign = serviceName + "\n" + request.getPath() + "\n"
                    + credentials.getGalaxyAppId() + "\n" + date + "\n" + bodyHash;
            Mac mac = Mac.getInstance("HmacSHA256");
            // Needs a secret key; AnonymousGalaxyCredentials returns null here, and getBytes on it
            // throws NullPointerException.
            mac.init(new SecretKeySpec(credentials.getGalaxySecretKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = base64.encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
            // Headers are added only after the signature is computed, so a failure leaves the
            // request unchanged.
            request.addHeader(DATE_HEADER, date);
            request.addHeader("Authorization", serviceName + "4 " + credentials.getGalaxyAppId() + ":" + signature);
        } catch (GeneralSecurityException e) {
            // Algorithm and key errors are rethrown unchecked, so callers see no checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
