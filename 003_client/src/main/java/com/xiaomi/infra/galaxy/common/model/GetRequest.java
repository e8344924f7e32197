package com.xiaomi.infra.galaxy.common.model;

/** Reads the row whose primary key is the key given. */
public class GetRequest extends BaseRequest {
    private final String tableName;
    private final Object key;

    public GetRequest(String tableName, Object key) {
        this.tableName = tableName;
        this.key = key;
    }
}
