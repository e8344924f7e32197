package com.xiaomi.infra.galaxy.common;

import com.xiaomi.infra.galaxy.common.constants.ReturnCode;

/** An error found on the client side; its return code is what the caller is answered. */
public class GalaxyClientException extends Exception {
    private final ReturnCode returnCode;

    public GalaxyClientException(ReturnCode returnCode) {
        this(returnCode, returnCode.name());
    }

    public GalaxyClientException(ReturnCode returnCode, String message) {
        super(message);
        this.returnCode = returnCode;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }
}
