package com.xiaomi.infra.galaxy.common.model;

/** Deletes a table with its rows. */
public class DeleteTableRequest extends BaseRequest {
    private final String tableName;

    public DeleteTableRequest(String tableName) {
        this.tableName = tableName;
    }
}
