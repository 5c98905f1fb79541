package com.velberia.xgoversea.android.network.entity.passport;

import com.velberia.xgoversea.android.network.base.BaseResponse;

/**
 * Answer to a forgot-password request: the email the reset code was sent to.
 */
public class ForgotPasswordResponse extends BaseResponse {
    private String email;

    public ForgotPasswordResponse(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
