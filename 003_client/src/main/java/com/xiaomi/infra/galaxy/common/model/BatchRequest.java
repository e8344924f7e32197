package com.xiaomi.infra.galaxy.common.model;

import java.util.List;

/** Sets and deletes rows, in that order, each answered with its own code. */
public class BatchRequest extends BaseRequest {
    private final List<SetRequest> sets;
    private final List<DeleteRequest> deletes;

    public BatchRequest(List<SetRequest> sets, List<DeleteRequest> deletes) {
        this.sets = sets;
        this.deletes = deletes;
    }
}
