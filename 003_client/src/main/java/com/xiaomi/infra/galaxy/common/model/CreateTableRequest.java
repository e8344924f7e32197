package com.xiaomi.infra.galaxy.common.model;

import java.util.Map;

/** Creates a table whose rows are keyed by the primary key attribute, one of the typed attributes. */
public class CreateTableRequest extends BaseRequest {
    private final String tableName;
    private final String primaryKey;
    private final Map<String, AttributeType> attributes;

    public CreateTableRequest(String tableName, String primaryKey, Map<String, AttributeType> attributes) {
        this.tableName = tableName;
        this.primaryKey = primaryKey;
        this.attributes = attributes;
    }
}
