/*
 * Signs in with a passport id and password. The login button sends a LoginRequest through
 * ActivityTracker with this activity as the LoginListener. The forgot-password link and the
 * register button open their screens, and a register click is tracked first. The action bar's
 * right image tracks a cancel and calls ChannelLoginHelper.cancel(). On success a LoginEvent with
 * code 0 is posted to the default EventBus. On failure the message is tracked, and code 251 swaps
 * the toast for a dialog leading to captcha login.
 */
package com.velberia.xgoversea.android.activity.passport;

import sdk.oversea.common.core.api.request.LoginRequest;
import sdk.oversea.common.core.event.LoginEvent;
import sdk.oversea.common.core.callback.ConfirmListener;
import sdk.oversea.common.core.account.login.ChannelLoginHelper;
import sdk.oversea.common.core.account.login.ConfigManager;
import sdk.oversea.common.core.service.ActivityTracker;
import sdk.oversea.common.core.tracking.EventTracker;
import sdk.oversea.common.core.tracking.TrackResult;
import sdk.oversea.common.core.util.LoadingDialog;
import sdk.oversea.common.core.util.ResourceUtil;
import sdk.oversea.common.core.util.ToastUtil;
import sdk.oversea.common.core.listener.passport.LoginListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velberia.xgoversea.android.activity.base.ActionBarActivity;
import com.velberia.xgoversea.android.network.entity.UserResponse;

import org.greenrobot.eventbus.EventBus;

public class PassportLoginActivity extends ActionBarActivity implements LoginListener {

    private EditText passportIdInput;
    private EditText passwordInput;
    private Button loginButton;
    private Button registerButton;
    private TextView forgetPwdView;
    /**
     * Set to this in onCreate and passed to the open helpers as the context to start from; null
     * before onCreate.
     */
    private Activity activity;
    /**
     * Shown by submitLogin and dismissed in both login callbacks.
     */
    private LoadingDialog loadingDialog = new LoadingDialog();

    private void openForgotPwd(Activity activity) {
        Intent intent = new Intent(activity, PassportForgotPwdActivity.class);
        activity.startActivity(intent);
    }

    private void openRegister(Activity activity) {
        // The click is tracked before the register screen starts, so it is counted even if
        // registration is abandoned.
        EventTracker.getInstance(activity).track("ksClickRegister");
        Intent intent = new Intent(activity, PassportRegisterActivity.class);
        activity.startActivity(intent);
    }

    private void submitLogin() {
        loadingDialog.show(this, getResources().getString(ResourceUtil.getStringId(this,"logging_in")));
        String passportId = passportIdInput.getText().toString();
        String password = passwordInput.getText().toString();
        LoginRequest request = new LoginRequest(passportId, password);
        // No captcha is set here; a 251 error leads to PassportLoginByCaptchaActivity, which adds
        // one.
        ActivityTracker.getInstance().send(this, request);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        initLayout(ResourceUtil.getLayoutId(this,"oversea_passport_login_view"), ConfigManager.getInstance().getString("passport_login"));
    }

    @Override
    public void initViews() {
        super.initViews();
        forgetPwdView = findViewById(ResourceUtil.getViewId(this,"tv_forget_pwd"));
        registerButton = findViewById(ResourceUtil.getViewId(this,"bt_register"));
        loginButton = findViewById(ResourceUtil.getViewId(this,"bt_login"));
        passportIdInput = findViewById(ResourceUtil.getViewId(this,"et_passport_id"));
        passwordInput = findViewById(ResourceUtil.getViewId(this,"et_password"));

    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        registerButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        forgetPwdView.setOnClickListener(this);
    }

    @Override
    public void onLoginSuccess(UserResponse response) {
        // The screen is not finished here; only the tracking and the LoginEvent follow the
        // dismiss.
        loadingDialog.dismiss();
        EventTracker.getInstance(this).track(TrackResult.success,"ks","account");
        LoginEvent event = new LoginEvent(0, response);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onLoginError(int code, String message) {
        loadingDialog.dismiss();
        // Unlike success, a failure is tracked with the server message as an extra part.
        EventTracker.getInstance(this).track(TrackResult.failure,"ks","account",message);
        // Any code other than 251 shows a plain toast; 251 shows a confirm dialog instead.
        if (code!= 251) {
            ToastUtil.show(this, message);
        }else{
            ToastUtil.showConfirm(this, message, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    Intent intent = new Intent(PassportLoginActivity.this,PassportLoginByCaptchaActivity.class);
                    // No "isBind" extra is set, so the captcha screen falls back to false and logs
                    // in through ActivityTracker.
                    intent.putExtra("passportId",passportIdInput.getText().toString());
                    startActivity(intent);
                }
            });
        }

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        // The last branch compares view.getId() directly, but it works the same as the id checks
        // above it.
        if (id == forgetPwdView.getId()) {
            openForgotPwd(activity);
        } else if (id == registerButton.getId()) {
            openRegister(activity);
        } else if (id == loginButton.getId()) {
            submitLogin();
        } else if (view.getId() == rightImage.getId()) {
            // the action bar's right image cancels the login flow
            EventTracker.getInstance(this).track(TrackResult.cancelled,"ks","account");

            ChannelLoginHelper.getInstance().cancel();
        }
    }
}
