package com.xiaomi.infra.galaxy.common.model;

import java.util.List;

/** A ReturnCode result for each set, then for each delete, in the order of the request. */
public class BatchResult extends BaseResult {
    private List<Integer> codes;

    public List<Integer> getCodes() {
        return codes;
    }
}
