package sdk.oversea.common.core.service;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.velberia.xgoversea.android.network.base.BaseResponse;
import com.velberia.xgoversea.android.network.entity.UserResponse;
import com.velberia.xgoversea.android.network.entity.passport.ForgotPasswordResponse;

import sdk.oversea.common.core.api.request.CaptchaRequest;
import sdk.oversea.common.core.api.request.ChangePwdRequest;
import sdk.oversea.common.core.api.request.ForgotPwdRequest;
import sdk.oversea.common.core.api.request.LoginRequest;
import sdk.oversea.common.core.listener.passport.CaptchaListener;
import sdk.oversea.common.core.listener.passport.ChangePwdListener;
import sdk.oversea.common.core.listener.passport.ForgotPwdListener;
import sdk.oversea.common.core.listener.passport.LoginListener;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): sends a screen's passport request to the
 * backend and answers, on the main thread, through the listener interface the screen implements.
 */
public class ActivityTracker {

    private static final ActivityTracker INSTANCE = new ActivityTracker();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public void send(final Activity screen, final Object request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (request instanceof CaptchaRequest) {
                    ((CaptchaListener) screen).onCaptchaLoaded(PassportBackend.captcha(((CaptchaRequest) request).passportId));
                } else if (request instanceof LoginRequest) {
                    BaseResponse answer = PassportBackend.login((LoginRequest) request);
                    if (answer.isSuccess()) ((LoginListener) screen).onLoginSuccess((UserResponse) answer);
                    else ((LoginListener) screen).onLoginError(answer.code, answer.msg);
                } else if (request instanceof ForgotPwdRequest) {
                    BaseResponse answer = PassportBackend.forgotPassword((ForgotPwdRequest) request);
                    if (answer.isSuccess()) ((ForgotPwdListener) screen).onForgotPwdSuccess((ForgotPasswordResponse) answer);
                    else ((ForgotPwdListener) screen).onForgotPwdError(answer.code, answer.msg, PassportBackend.captcha(""));
                } else if (request instanceof ChangePwdRequest) {
                    BaseResponse answer = PassportBackend.changePassword((ChangePwdRequest) request);
                    if (answer.isSuccess()) ((ChangePwdListener) screen).onResetPwdSuccess((UserResponse) answer);
                    else ((ChangePwdListener) screen).onResetPwdError(answer.code, answer.msg);
                }
            }
        });
    }
}
