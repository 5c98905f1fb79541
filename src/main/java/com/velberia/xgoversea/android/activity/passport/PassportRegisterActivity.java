/*
 * Collects a passport identifier and password and, on the register button's click, sends one
 * RegisterRequest down one of two paths. The isBind intent extra read in onCreate picks the path:
 * UnbindManager.submit in bind mode, ActivityTracker.send otherwise, and each is given this
 * activity, which implements both LoginListener and BindListener. The loading dialog shown before
 * sending is dismissed in all four callbacks. A login success is tracked and broadcast as a
 * LoginEvent on the default EventBus. A bind success finishes the screen, saves the response with
 * AccountManager and is tracked as bindAcc.
 */
package com.velberia.xgoversea.android.activity.passport;

import sdk.oversea.common.core.account.AccountManager;
import sdk.oversea.common.core.account.login.ConfigManager;
import sdk.oversea.common.core.api.request.RegisterRequest;
import sdk.oversea.common.core.event.LoginEvent;
import sdk.oversea.common.core.listener.passport.BindListener;
import sdk.oversea.common.core.listener.passport.LoginListener;
import sdk.oversea.common.core.service.ActivityTracker;
import sdk.oversea.common.core.service.UnbindManager;
import sdk.oversea.common.core.tracking.EventTracker;
import sdk.oversea.common.core.tracking.TrackResult;
import sdk.oversea.common.core.util.LoadingDialog;
import sdk.oversea.common.core.util.ResourceUtil;
import sdk.oversea.common.core.util.ToastUtil;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velberia.xgoversea.android.activity.base.ActionBarActivity;
import com.velberia.xgoversea.android.network.entity.BindResponse;
import com.velberia.xgoversea.android.network.entity.UserResponse;

import org.greenrobot.eventbus.EventBus;

/**
 * Registers a passport with an identifier and password. The new passport is logged in, or, with
 * the "isBind" extra, bound to the current account as PassportConnectActivity does.
 */
public class PassportRegisterActivity extends ActionBarActivity implements LoginListener, BindListener {

    private EditText passportIdInput;
    private EditText passwordInput;
    private Button registerButton;
    /**
     * One dialog per activity, shown by every submit and dismissed by whichever callback answers
     * it.
     */
    private LoadingDialog loadingDialog = new LoadingDialog();
    /**
     * Stays false when the isBind extra is absent, which selects the ActivityTracker path.
     */
    private boolean bindMode = false;

    private void submitRegister() {
        // The same logging_in text is shown in both modes.
        loadingDialog.show(this, getResources().getString(ResourceUtil.getStringId(this, "logging_in")));
        RegisterRequest request = new RegisterRequest(passportIdInput.getText().toString(), passwordInput.getText().toString());
        if (bindMode) {
            UnbindManager.getInstance().submit(request, "", this);
        } else {
            ActivityTracker.getInstance().send(this, request);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindMode = getIntent().getBooleanExtra("isBind", false);
        initLayout(ResourceUtil.getLayoutId(this, "oversea_passport_register"), ConfigManager.getInstance().getString("passport_register"));
    }

    @Override
    public void initViews() {
        super.initViews();
        passportIdInput = findViewById(ResourceUtil.getViewId(this, "et_passport_id"));
        passwordInput = findViewById(ResourceUtil.getViewId(this, "et_password"));
        registerButton = findViewById(ResourceUtil.getViewId(this, "bt_register"));
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        registerButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Only the register button triggers a request; super.onClick runs first for every click.
        if (view.getId() == registerButton.getId()) {
            submitRegister();
        }
    }

    @Override
    public void onLoginSuccess(UserResponse response) {
        loadingDialog.dismiss();
        EventTracker.getInstance(this).track(TrackResult.success, "ks", "register");
        // Code 0 with the server's UserResponse; the activity does not finish here, unlike
        // onBindSuccess.
        EventBus.getDefault().post(new LoginEvent(0, response));
    }

    @Override
    public void onLoginError(int code, String message) {
        loadingDialog.dismiss();
        EventTracker.getInstance(this).track(TrackResult.failure, "ks", "register", message);
        ToastUtil.show(this, message);
    }

    @Override
    public void onBindSuccess(BindResponse response) {
        loadingDialog.dismiss();
        // finish() only schedules teardown, so the save and tracking below still run.
        finish();
        AccountManager.getInstance().save(response);
        EventTracker.getInstance(this).track(TrackResult.success, "ks", "bindAcc");
    }

    @Override
    public void onBindError(int code, String message, BindResponse response) {
        loadingDialog.dismiss();
        // Unlike onLoginError, a bind failure is not tracked, and the screen stays open for
        // another try.
        ToastUtil.show(this, message);
    }
}
