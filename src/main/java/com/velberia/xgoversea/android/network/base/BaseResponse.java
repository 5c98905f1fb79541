package com.velberia.xgoversea.android.network.base;

/**
 * The fields every server answer carries: the business code, 0 for success, and its message.
 */
public class BaseResponse {
    public int code;
    public String msg;

    public boolean isSuccess() {
        return code == 0;
    }
}
