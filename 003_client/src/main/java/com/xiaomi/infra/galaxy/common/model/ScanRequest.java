package com.xiaomi.infra.galaxy.common.model;

/** Reads at most limit rows (all where limit is 0) in key order, from startKey on (from the first where null). */
public class ScanRequest extends BaseRequest {
    private final String tableName;
    private final Object startKey;
    private final int limit;

    public ScanRequest(String tableName, Object startKey, int limit) {
        this.tableName = tableName;
        this.startKey = startKey;
        this.limit = limit;
    }
}
