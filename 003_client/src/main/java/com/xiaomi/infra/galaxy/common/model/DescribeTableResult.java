/*
 * Filled by JsonMarshaller straight into its fields, which have no setters; a field stays null
 * when the answer leaves it out.
 */
package com.xiaomi.infra.galaxy.common.model;

import java.util.Map;

/** A table's primary key and typed attributes. */
public class DescribeTableResult extends BaseResult {
    private String primaryKey;
    private Map<String, AttributeType> attributes;

    public String getPrimaryKey() {
        return primaryKey;
    }

    public Map<String, AttributeType> getAttributes() {
        return attributes;
    }
}
