package com.xiaomi.infra.galaxy.common.model;

import java.util.Map;

/** The app's info, property to value. */
public class GetAppInfoResult extends BaseResult {
    private Map<String, String> appInfo;

    public Map<String, String> getAppInfo() {
        return appInfo;
    }
}
