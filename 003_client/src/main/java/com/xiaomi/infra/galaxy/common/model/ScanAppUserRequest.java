package com.xiaomi.infra.galaxy.common.model;

/** Reads at most limit of the app's user ids (all where limit is 0) in order, from startUser on (from the first where null). */
public class ScanAppUserRequest extends BaseRequest {
    private final String startUser;
    private final int limit;

    public ScanAppUserRequest(String startUser, int limit) {
        this.startUser = startUser;
        this.limit = limit;
    }
}
