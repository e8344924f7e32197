package com.xiaomi.infra.galaxy.common;

import java.util.LinkedHashMap;
import java.util.Map;

/** One HTTP request to the table service: the path of its operation, its headers and its JSON body. */
public class BasicGalaxyRequest {
    private final String path;
    private final String content;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public BasicGalaxyRequest(String path, String content) {
        this.path = path;
        this.content = content;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getPath() {
        return path;
    }

    public String getContent() {
        return content;
    }
}
