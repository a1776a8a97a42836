package com.torrora.android.sdk.model;

/**
 * The outcome of a login: state 1 success, 2 cancel, 3 failure with a message.
 */
public class QGUserHolder {
    private int stateCode;
    private String msg;

    public int getStateCode() {
        return stateCode;
    }

    public void setStateCode(int stateCode) {
        this.stateCode = stateCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
