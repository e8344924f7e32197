package com.xiaomi.infra.galaxy.common.model;

import java.util.List;
import java.util.Map;

/** The rows read, and the key the next scan starts from (null where no row is left). */
public class ScanResult extends BaseResult {
    private List<Map<String, Object>> rows;
    private Object nextKey;

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public Object getNextKey() {
        return nextKey;
    }
}
