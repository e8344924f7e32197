package com.xiaomi.infra.galaxy.auth.authentication;

import com.google.common.collect.LinkedListMultimap;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class HttpUtils {

    /** First value of the header, or null when absent. Header names are lower-case. */
    public static String getSingleHeader(String name, LinkedListMultimap<String, String> headers) {
        List<String> values = headers.get(name);
        return values.isEmpty() ? null : values.get(0);
    }

    /** First value of the URI's query parameter ("" when it has no value), or null when absent. */
    public static String getSingleParam(String name, URI uri) {
        return getSingleHeader(name, getParams(uri));
    }

    /** The URI's query parameters, URL-decoded, in their order; a parameter with no value maps to "". */
    public static LinkedListMultimap<String, String> getParams(URI uri) {
        LinkedListMultimap<String, String> params = LinkedListMultimap.create();
        if (uri.getRawQuery() != null) {
            for (String param : uri.getRawQuery().split("&")) {
                String[] pair = param.split("=", 2);
                params.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
