package com.xiaomi.infra.galaxy.auth.authentication.signature;

import com.google.common.base.Strings;
import com.google.common.collect.LinkedListMultimap;
import com.xiaomi.infra.galaxy.auth.authentication.HttpMethod;
import com.xiaomi.infra.galaxy.auth.authentication.HttpUtils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request; the client signs with it and {@link Verifier} checks with it. Header names are lower-case.
 */
public class Signer {
    private static final String XIAOMI_HEADER_PREFIX = "x-xiaomi-";
    private static final Set<String> CREDENTIAL_PARAMS = Set.of(SignatureUtil.ACCESS_KEY_ID_PARAM,
            SignatureUtil.EXPIRES_PARAM, SignatureUtil.SIGNATURE_PARAM);

    /**
     * Base64 of the algorithm's MAC, keyed by the secret, over the lines: method, content-md5, content-type,
     * date (a pre-signed URI's expiry time instead), each x-xiaomi- header as name:values sorted by name, and last
     * the URI's path with its query parameters sorted, less those that carry a pre-signed URI's credentials.
     */
    public static String signToBase64(HttpMethod httpMethod, URI uri, LinkedListMultimap<String, String> headers,
                                      String secret, SignAlgorithm algorithm)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance(algorithm.name());
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), algorithm.name()));
        byte[] signature = mac.doFinal(canonicalize(httpMethod, uri, headers).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature);
    }

    private static String canonicalize(HttpMethod httpMethod, URI uri, LinkedListMultimap<String, String> headers) {
        StringBuilder sb = new StringBuilder(httpMethod.name()).append('\n');
        sb.append(Strings.nullToEmpty(HttpUtils.getSingleHeader("content-md5", headers))).append('\n');
        sb.append(Strings.nullToEmpty(HttpUtils.getSingleHeader("content-type", headers))).append('\n');
        String date = SignatureUtil.isPreSignedUri(uri) ? HttpUtils.getSingleParam(SignatureUtil.EXPIRES_PARAM, uri)
                : HttpUtils.getSingleHeader("date", headers);
        sb.append(Strings.nullToEmpty(date)).append('\n');
        for (String name : new TreeSet<>(headers.keySet())) {
            if (name.startsWith(XIAOMI_HEADER_PREFIX)) {
                sb.append(name).append(':').append(String.join(",", headers.get(name))).append('\n');
            }
        }
        sb.append(Strings.nullToEmpty(uri.getPath()));
        List<String> params = new ArrayList<>();
        for (Map.Entry<String, String> param : HttpUtils.getParams(uri).entries()) {
            if (!CREDENTIAL_PARAMS.contains(param.getKey())) {
                params.add(param.getKey() + (param.getValue().isEmpty() ? "" : "=" + param.getValue()));
            }
        }
        Collections.sort(params);
        return params.isEmpty() ? sb.toString() : sb.append('?').append(String.join("&", params)).toString();
    }
}
