package com.xiaomi.infra.galaxy.common.model;

/** Turns requests into the text sent and the text answered into results. */
public interface GalaxyMarshaller {
    String marshall(Object object);

    <T> T unmarshall(String content, Class<T> clazz);
}
