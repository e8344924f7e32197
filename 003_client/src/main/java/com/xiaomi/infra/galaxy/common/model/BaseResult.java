package com.xiaomi.infra.galaxy.common.model;

/** The answer to one operation: {@link #getResult()} is a {@code ReturnCode} result, SUCCESS or an error. */
public abstract class BaseResult {
    private int result;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + JsonMarshaller.getInstance().marshall(this);
    }
}
