package com.xiaomi.infra.galaxy.common.model;

import com.xiaomi.infra.galaxy.common.BasicGalaxyRequest;
import com.xiaomi.infra.galaxy.common.constants.APILevel;

/** A request to one operation, named by its class: an XxxRequest goes to the path {level}Xxx. */
public abstract class BaseRequest {
    public BasicGalaxyRequest getGalaxyRequest(String body, APILevel apiLevel) {
        String name = getClass().getSimpleName();
        return new BasicGalaxyRequest(apiLevel.getPath() + name.substring(0, name.length() - "Request".length()), body);
    }
}
