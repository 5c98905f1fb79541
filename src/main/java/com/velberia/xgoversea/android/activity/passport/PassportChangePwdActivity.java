/*
 * Lets the user set a new password with a code sent to their email, and runs a cooldown on the
 * link that sends the code again. onCreate reads the "email" extra and starts ChangePwdHandler,
 * whose messages 1, 2 and 3 start, tick and end a once-a-second countdown kept in
 * countdownSeconds. The confirm button sends a ChangePwdRequest and the resend link sends a
 * ForgotPwdRequest with a null captcha. A successful reset posts a LoginEvent and opens
 * PassportChangePwdSuccessActivity, while error code 601 ends the countdown and a successful
 * resend restarts it. onDestroy removes every pending handler message.
 */
package com.velberia.xgoversea.android.activity.passport;

import sdk.oversea.common.core.api.request.ChangePwdRequest;
import sdk.oversea.common.core.api.request.ForgotPwdRequest;
import sdk.oversea.common.core.event.LoginEvent;
import sdk.oversea.common.core.account.login.ConfigManager;
import sdk.oversea.common.core.service.ActivityTracker;
import sdk.oversea.common.core.tracking.EventTracker;
import sdk.oversea.common.core.tracking.TrackResult;
import sdk.oversea.common.core.util.LoadingDialog;
import sdk.oversea.common.core.util.ResourceUtil;
import sdk.oversea.common.core.util.ToastUtil;
import sdk.oversea.common.core.listener.passport.ChangePwdListener;
import sdk.oversea.common.core.listener.passport.ForgotPwdListener;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velberia.xgoversea.android.activity.base.ActionBarActivity;
import com.velberia.xgoversea.android.network.entity.UserResponse;
import com.velberia.xgoversea.android.network.entity.passport.ForgotPasswordResponse;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

public class PassportChangePwdActivity extends ActionBarActivity implements ChangePwdListener, ForgotPwdListener {

    private Button confirmButton;
    private EditText passwordInput;
    private EditText captchaInput;
    protected TextView resendCaptchaView;
    /**
     * Shown by submitNewPassword and dismissed in both reset callbacks; the resend path never
     * shows it.
     */
    private LoadingDialog loadingDialog = new LoadingDialog();
    /**
     * Taken from the "email" intent extra, which PassportForgotPwdActivity fills from its
     * response; used in the hint text and in both requests.
     */
    private String email;
    private TextView emailHint;
    private Handler handler;
    /**
     * Seconds left on the resend cooldown; written only by ChangePwdHandler and 0 until message 1
     * is first handled.
     */
    private int countdownSeconds = 0;

    /**
     * Holds the activity through a WeakReference, so queued delayed messages don't keep a finished
     * screen alive; once the reference is cleared, handleMessage returns without touching any
     * view.
     */
    public static class ChangePwdHandler extends Handler {

        final WeakReference<PassportChangePwdActivity> activityRef;

        public ChangePwdHandler(PassportChangePwdActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final PassportChangePwdActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }

            // Message 1 sets 300 and decrements at once, so the first label reads "Retry in 299s"
            // and the link is disabled. Each message 2 then subtracts one and re-posts itself
            // after a second. When the count reaches 1 it posts message 3 instead, so "Retry in
            // 1s" is the last label, about 299 seconds after message 1 (298 ticks).
            switch (msg.what) {
                case 1:
                    activity.countdownSeconds = 300;
                    activity.countdownSeconds--;
                    activity.resendCaptchaView.setText(String.format("Retry in %ds", activity.countdownSeconds));
                    activity.resendCaptchaView.setClickable(false);
                    activity.resendCaptchaView.setTextColor(Color.GRAY);
                    sendEmptyMessageDelayed(2, 1000);
                    break;
                case 2:
                    activity.countdownSeconds--;
                    activity.resendCaptchaView.setText(String.format("Retry in %ds", activity.countdownSeconds));
                    // Checked after the decrement, so the label for 1 is shown before message 3 is
                    // queued.
                    if (activity.countdownSeconds == 1) {
                        sendEmptyMessageDelayed(3, 1000);
                    } else {
                        sendEmptyMessageDelayed(2, 1000);
                    }
                    break;
                case 3:
                    // Message 3 restores the link's text, blue colour and clickability, but it
                    // does not remove queued message 2 ticks, so callers remove those first.
                    activity.resendCaptchaView.setText(activity.getString(ResourceUtil.getStringId(activity, "get_captcha_again")));
                    activity.resendCaptchaView.setTextColor(activity.getColor(ResourceUtil.getColorId(activity, "oversea_color_blue_normal")));
                    activity.resendCaptchaView.setClickable(true);
                    break;
            }
        }
    }

    /**
     * Sends the password and code exactly as typed, together with the email from the intent; the
     * loading dialog stays up until a reset callback dismisses it.
     */
    private void submitNewPassword() {
        String password = passwordInput.getText().toString();
        String captcha = captchaInput.getText().toString();
        ChangePwdRequest request = new ChangePwdRequest(password, email, captcha);
        loadingDialog.show(this, getResources().getString(ResourceUtil.getStringId(this, "loading")));
        ActivityTracker.getInstance().send(this, request);
    }

    /**
     * Log tag used by onCreate; initViews logs under getLocalClassName() instead.
     */
    private final String logTag = PassportChangePwdActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(logTag, "onCreate");
        // Null when the extra is missing, and that null then reaches the hint and the requests.
        email = getIntent().getStringExtra("email");
        initLayout(ResourceUtil.getLayoutId(this, "oversea_passport_change_pwd"), ConfigManager.getInstance().getString("retrieve_password"));
        initHandler();
    }

    private void initHandler() {
        handler = new ChangePwdHandler(this);
        // The first cooldown starts as soon as the screen opens, because PassportForgotPwdActivity
        // opens this screen only after a code request succeeded.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void initViews() {
        super.initViews();
        confirmButton = findViewById(ResourceUtil.getViewId(this, "bt_confirm"));
        passwordInput = findViewById(ResourceUtil.getViewId(this, "et_password"));
        captchaInput = findViewById(ResourceUtil.getViewId(this, "et_captcha"));
        resendCaptchaView = findViewById(ResourceUtil.getViewId(this, "tv_get_captcha"));
        emailHint = findViewById(ResourceUtil.getViewId(this, "tv"));
        Log.d(getLocalClassName(), "email:" + email);
        // The hint's current text is used as a format pattern with the email as its single
        // argument.
        emailHint.setText(String.format(emailHint.getText().toString(), email));
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        confirmButton.setOnClickListener(this);
        resendCaptchaView.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards a destroy that happens before initHandler has run; removing with a null token
        // clears every queued countdown message.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == confirmButton.getId()) {
            submitNewPassword();
        } else if (view.getId() == resendCaptchaView.getId()) {
            // A resend carries only the email and a null captcha; the ForgotPwdListener methods
            // below handle the reply.
            ForgotPwdRequest request = new ForgotPwdRequest(email, null);
            ActivityTracker.getInstance().send(this, request);
        }
    }

    @Override
    public void onResetPwdSuccess(UserResponse response) {
        loadingDialog.dismiss();
        LoginEvent event = new LoginEvent(0, response);
        EventBus.getDefault().post(event);
        Intent intent = new Intent(this, PassportChangePwdSuccessActivity.class);
        startActivity(intent);
        EventTracker.getInstance(this).track("ksForgotPwd", TrackResult.success);
        EventTracker.getInstance(this).track(TrackResult.success,"ks","forgotPwd");
    }

    @Override
    public void onResetPwdError(int errCode, String message) {
        loadingDialog.dismiss();
        EventTracker.getInstance(this).track("ksForgotPwd", TrackResult.failure);
        EventTracker.getInstance(this).track(TrackResult.failure,"ks","forgotPwd");
        ToastUtil.show(this, message);
        if (errCode == 601) {
            // stop the countdown and let the user request a new code
            handler.removeMessages(2);
            handler.sendEmptyMessage(3);
        }
    }

    @Override
    public void onForgotPwdSuccess(ForgotPasswordResponse response) {
        // Ends any countdown still running, then restarts it at 300 and locks the link again.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onForgotPwdError(int errCode, String message, String captcha) {
        ToastUtil.show(this, message);
    }
}
