package com.xiaomi.infra.galaxy.common;

/** The table service answered with an HTTP error instead of a result. */
public class GalaxyServiceException extends Exception {
    public GalaxyServiceException(String message) {
        super(message);
    }
}
