package com.xiaomi.infra.galaxy.common.model;

import java.util.Map;

/** Adds the attributes given to a table, or changes their types. */
public class AlterTableRequest extends BaseRequest {
    private final String tableName;
    private final Map<String, AttributeType> attributes;

    public AlterTableRequest(String tableName, Map<String, AttributeType> attributes) {
        this.tableName = tableName;
        this.attributes = attributes;
    }
}
