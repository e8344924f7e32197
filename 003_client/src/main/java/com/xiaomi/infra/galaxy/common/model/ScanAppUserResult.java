package com.xiaomi.infra.galaxy.common.model;

import java.util.List;

/** The user ids read, and the one the next scan starts from (null where none is left). */
public class ScanAppUserResult extends BaseResult {
    private List<String> users;
    private String nextUser;

    public List<String> getUsers() {
        return users;
    }

    public String getNextUser() {
        return nextUser;
    }
}
