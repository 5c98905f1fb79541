/*
 * Links an existing passport account using its id and password. The login button builds a
 * LoginRequest and submits it through UnbindManager with this activity as the BindListener. The
 * register button opens PassportRegisterActivity with "isBind" set, and the action bar's right
 * image cancels the channel login. On success the bind response is saved and the screen closes.
 * Error code 251 offers a move to captcha login in bind mode, and any other code only shows a
 * toast.
 */
package com.velberia.xgoversea.android.activity.passport;

import sdk.oversea.common.core.api.request.LoginRequest;
import sdk.oversea.common.core.callback.ConfirmListener;
import sdk.oversea.common.core.account.AccountManager;
import sdk.oversea.common.core.account.login.ChannelLoginHelper;
import sdk.oversea.common.core.account.login.ConfigManager;
import sdk.oversea.common.core.service.UnbindManager;
import sdk.oversea.common.core.tracking.EventTracker;
import sdk.oversea.common.core.tracking.TrackResult;
import sdk.oversea.common.core.util.LoadingDialog;
import sdk.oversea.common.core.util.ResourceUtil;
import sdk.oversea.common.core.util.ToastUtil;
import sdk.oversea.common.core.listener.passport.BindListener;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velberia.xgoversea.android.activity.base.ActionBarActivity;
import com.velberia.xgoversea.android.network.entity.BindResponse;

public class PassportConnectActivity extends ActionBarActivity implements BindListener {

    private EditText passportIdInput;
    private EditText passwordInput;
    private Button loginButton;
    private Button registerButton;
    /**
     * Shown by submitConnect and dismissed in both bind callbacks.
     */
    private LoadingDialog loadingDialog = new LoadingDialog();

    private void submitConnect() {
        loadingDialog.show(this, getResources().getString(ResourceUtil.getStringId(this,"logging_in")));
        String passportId = passportIdInput.getText().toString();
        String password = passwordInput.getText().toString();
        LoginRequest request = new LoginRequest(passportId, password);
        // Goes through UnbindManager instead of ActivityTracker, which the plain login screen
        // uses, and passes an empty string and this activity as the receiver of the bind
        // callbacks.
        UnbindManager.getInstance().submit(request,"",this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(ResourceUtil.getLayoutId(this,"oversea_activity_passport_connect"), ConfigManager.getInstance().getString("connect_account"));
    }

    @Override
    public void initViews() {
        super.initViews();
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
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == loginButton.getId()) {
            submitConnect();
        } else if (view.getId() == registerButton.getId()) {
            Intent intent = new Intent(this, PassportRegisterActivity.class);
            // "isBind" is the same extra key that PassportLoginByCaptchaActivity reads to pick its
            // bind path.
            intent.putExtra("isBind",true);
            startActivity(intent);
        } else if (view.getId() == rightImage.getId()) {
            // the action bar's right image cancels the login flow
            ChannelLoginHelper.getInstance().cancel();
        }
    }

    @Override
    public void onBindSuccess(BindResponse response) {
        loadingDialog.dismiss();
        // finish() only schedules the close, so the save and the tracking below still run in this
        // call.
        finish();//直接关闭
        AccountManager.getInstance().save(response);
        EventTracker.getInstance(this).track(TrackResult.success,"ks","bindAcc");

    }

    @Override
    public void onBindError(int code, String message, BindResponse response) {
        loadingDialog.dismiss();
        // Any code other than 251 shows a plain toast; 251 shows a confirm dialog whose confirm
        // opens captcha login.
        if (code!= 251) {
            ToastUtil.show(this, message);
        }else{
            ToastUtil.showConfirm(this, message, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    Intent intent = new Intent(PassportConnectActivity.this,PassportLoginByCaptchaActivity.class);
                    // The id is read when the user confirms, not when the error arrived, and
                    // "isBind" keeps the captcha screen submitting through UnbindManager.
                    intent.putExtra("passportId",passportIdInput.getText().toString());
                    intent.putExtra("isBind",true);
                    startActivity(intent);
                }
            });
        }

    }
}
