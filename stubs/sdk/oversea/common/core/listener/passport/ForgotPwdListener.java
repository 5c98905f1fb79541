package sdk.oversea.common.core.listener.passport;

import com.velberia.xgoversea.android.network.entity.passport.ForgotPasswordResponse;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): the answer to a forgot-password request,
 * with a new captcha image on failure.
 */
public interface ForgotPwdListener {
    void onForgotPwdSuccess(ForgotPasswordResponse response);

    void onForgotPwdError(int code, String message, String captcha);
}
