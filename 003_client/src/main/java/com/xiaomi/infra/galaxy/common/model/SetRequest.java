package com.xiaomi.infra.galaxy.common.model;

import java.util.Map;

/** Writes a row (attribute to value, the primary key included) in place of the row with its key. */
public class SetRequest extends BaseRequest {
    private final String tableName;
    private final Map<String, Object> row;

    public SetRequest(String tableName, Map<String, Object> row) {
        this.tableName = tableName;
        this.row = row;
    }
}
