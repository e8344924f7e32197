/*
 * Converts requests to JSON, and answers back into result classes, through one shared Jackson
 * ObjectMapper reached by getInstance. Getters and setters are ignored and every field, private or
 * not, is read and written directly. That is how result classes without setters get filled.
 */
package com.xiaomi.infra.galaxy.common.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Marshalls the fields of requests and results as JSON; null fields are left out. */
public final class JsonMarshaller implements GalaxyMarshaller {
    private static final JsonMarshaller INSTANCE = new JsonMarshaller();
    /**
     * Field-only visibility is set first, so getters such as getResult add no duplicate
     * properties. Field-less classes marshall to {} instead of failing, and answer properties with
     * no matching field are skipped rather than failing the read.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private JsonMarshaller() {
    }

    public static JsonMarshaller getInstance() {
        return INSTANCE;
    }

    public String marshall(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (IOException e) {
            // Jackson's checked IOException is rethrown unchecked, so the interface methods
            // declare nothing.
            throw new UncheckedIOException(e);
        }
    }

    public <T> T unmarshall(String content, Class<T> clazz) {
        try {
            return mapper.readValue(content, clazz);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
