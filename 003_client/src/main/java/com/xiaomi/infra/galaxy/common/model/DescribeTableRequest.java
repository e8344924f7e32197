package com.xiaomi.infra.galaxy.common.model;

/** Asks for a table's primary key and attributes. */
public class DescribeTableRequest extends BaseRequest {
    private final String tableName;

    public DescribeTableRequest(String tableName) {
        this.tableName = tableName;
    }
}
