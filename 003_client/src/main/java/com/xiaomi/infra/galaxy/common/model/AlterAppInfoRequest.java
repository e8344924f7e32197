package com.xiaomi.infra.galaxy.common.model;

import java.util.Map;

/** Sets the properties given in the app's info. */
public class AlterAppInfoRequest extends BaseRequest {
    private final Map<String, String> appInfo;

    public AlterAppInfoRequest(Map<String, String> appInfo) {
        this.appInfo = appInfo;
    }
}
