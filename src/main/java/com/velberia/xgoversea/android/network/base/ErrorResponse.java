package com.velberia.xgoversea.android.network.base;

/**
 * A server answer that could not be read as the expected response, with its code and message.
 */
public class ErrorResponse extends RuntimeException {
    public int code;
    public String message;

    public ErrorResponse(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }
}
