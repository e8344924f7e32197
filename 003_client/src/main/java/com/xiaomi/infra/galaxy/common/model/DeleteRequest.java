package com.xiaomi.infra.galaxy.common.model;

/** Deletes the row whose primary key is the key given. */
public class DeleteRequest extends BaseRequest {
    private final String tableName;
    private final Object key;

    public DeleteRequest(String tableName, Object key) {
        this.tableName = tableName;
        this.key = key;
    }
}
