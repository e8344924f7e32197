package com.xiaomi.infra.galaxy.common.model;

import java.util.Map;

/** The row read, or null where no row has the key. */
public class GetResult extends BaseResult {
    private Map<String, Object> row;

    public Map<String, Object> getRow() {
        return row;
    }
}
