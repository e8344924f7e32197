package com.xiaomi.infra.galaxy.common.constants;

/** Result codes: those from 10 on are answered by the table service, the others found by the client. */
public enum ReturnCode {
    SUCCESS(0),
    OPERATION_FAILED(1),
    APP_ID_IS_BLANK(2),
    APP_SECRET_IS_BLANK(3),
    CREDENTIAL_TYPE_IS_INVALID(4),
    APP_NOT_EXIST(10),
    SIGNATURE_INVALID(11),
    TABLE_NOT_EXIST(12),
    TABLE_ALREADY_EXIST(13),
    INVALID_ARGUMENT(14);

    private final int result;

    ReturnCode(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
