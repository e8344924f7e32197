package com.xiaomi.infra.galaxy.common.model;

import java.util.List;

/** The app's table names, in order. */
public class ShowTablesResult extends BaseResult {
    private List<String> tableNames;

    public List<String> getTableNames() {
        return tableNames;
    }
}
