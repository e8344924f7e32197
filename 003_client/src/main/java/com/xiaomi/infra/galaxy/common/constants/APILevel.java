package com.xiaomi.infra.galaxy.common.constants;

/** The API an operation belongs to; it names the first segment of the operation's path. */
public enum APILevel {
    Developer("/developer/");

    private final String path;

    APILevel(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
