/*
 * Second login step that adds an image captcha for a fixed passport id, serving plain login and,
 * when the "isBind" extra is true, account binding. onCreate reads the id and the mode, and
 * initViews fills the id field and locks it. Each onResume or tap on the image requests a captcha
 * for that id, and the returned base64 image replaces captchaBitmap. submitLogin sends a
 * LoginRequest with the captcha through UnbindManager in bind mode and through ActivityTracker
 * otherwise. Every login or bind error requests a new captcha.
 */
package com.velberia.xgoversea.android.activity.passport;

import sdk.oversea.common.core.api.request.CaptchaRequest;
import sdk.oversea.common.core.api.request.LoginRequest;
import sdk.oversea.common.core.event.LoginEvent;
import sdk.oversea.common.core.account.AccountManager;
import sdk.oversea.common.core.account.login.ChannelLoginHelper;
import sdk.oversea.common.core.account.login.ConfigManager;
import sdk.oversea.common.core.service.ActivityTracker;
import sdk.oversea.common.core.service.UnbindManager;
import sdk.oversea.common.core.tracking.EventTracker;
import sdk.oversea.common.core.tracking.TrackResult;
import sdk.oversea.common.core.util.ImageUtil;
import sdk.oversea.common.core.util.LoadingDialog;
import sdk.oversea.common.core.util.ResourceUtil;
import sdk.oversea.common.core.util.ToastUtil;
import sdk.oversea.common.core.listener.passport.BindListener;
import sdk.oversea.common.core.listener.passport.CaptchaListener;
import sdk.oversea.common.core.listener.passport.LoginListener;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.velberia.xgoversea.android.activity.base.ActionBarActivity;
import com.velberia.xgoversea.android.network.entity.BindResponse;
import com.velberia.xgoversea.android.network.entity.UserResponse;

import org.greenrobot.eventbus.EventBus;

public class PassportLoginByCaptchaActivity extends ActionBarActivity implements LoginListener, CaptchaListener, BindListener {

    private EditText passportIdInput;
    private EditText passwordInput;
    private EditText captchaInput;
    private ImageView captchaImage;
    private Button loginButton;
    private LoadingDialog loadingDialog = new LoadingDialog();
    /**
     * The one bitmap shown in captchaImage; recycled before it is replaced and in onDestroy.
     */
    private Bitmap captchaBitmap = null;
    /**
     * From the "passportId" extra that both callers set to the id the user typed.
     */
    private String passportId;//账号
    /**
     * Read once in onCreate; submitLogin checks it on every submit to choose the route.
     */
    private boolean bindMode = false;// true when opened to bind an account
    private void loadCaptchaImage(String base64Image) {
        // A null image leaves the current captcha showing.
        if (base64Image != null) {
            if (captchaBitmap != null && !captchaBitmap.isRecycled()) {
                captchaBitmap.recycle();
                captchaBitmap = null;
            }
            captchaBitmap = ImageUtil.decodeBitmap(base64Image);
            captchaImage.setImageBitmap(captchaBitmap);
        }
    }

    private void submitLogin() {
        loadingDialog.show(this, getResources().getString(ResourceUtil.getStringId(this, "logging_in")));
        // This local shadows the field, but reads the same value because the input was filled from
        // the field and then disabled.
        String passportId = passportIdInput.getText().toString();
        String password = passwordInput.getText().toString();
        String captcha = captchaInput.getText().toString();
        LoginRequest request = new LoginRequest(passportId, password);
        request.setCaptcha(captcha);
        // The route decides which callbacks answer: UnbindManager leads to onBindSuccess or
        // onBindError, ActivityTracker to the login callbacks.
        if (bindMode) {
            UnbindManager.getInstance().submit(request, "", this);
        } else {
            ActivityTracker.getInstance().send(this, request);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passportId = getIntent().getStringExtra("passportId");//账号
        bindMode =  getIntent().getBooleanExtra("isBind",false);
        initLayout(ResourceUtil.getLayoutId(this, "oversea_passport_login_by_captcha"), ConfigManager.getInstance().getString("passport_login"));
    }

    @Override
    public void initViews() {
        super.initViews();
        loginButton = findViewById(ResourceUtil.getViewId(this, "bt_login"));
        passportIdInput = findViewById(ResourceUtil.getViewId(this, "et_passport_id"));
        passwordInput = findViewById(ResourceUtil.getViewId(this, "et_password"));
        captchaInput = findViewById(ResourceUtil.getViewId(this, "et_captcha"));
        captchaImage = findViewById(ResourceUtil.getViewId(this, "img_captcha"));

        passportIdInput.setText(passportId);
        // Disabled so the id that the captcha is requested for and the id that is submitted stay
        // the same.
        passportIdInput.setEnabled(false);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        loginButton.setOnClickListener(this);
        captchaImage.setOnClickListener(this);
    }

    @Override
    public void onCaptchaError(int code, String message) {
        ToastUtil.show(this, message);
    }

    @Override
    public void onCaptchaLoaded(String base64Image) {
        loadCaptchaImage(base64Image);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the decoded pixels on close; the isRecycled check avoids a second recycle.
        if (captchaBitmap != null && !captchaBitmap.isRecycled()) {
            captchaBitmap.recycle();
            captchaBitmap = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requesting on every resume means returning to this screen always shows a new captcha.
        refreshCaptcha();
    }

    private void refreshCaptcha() {
        String passportId = passportIdInput.getText().toString();
        // Unlike the forgot-password screen, the captcha request carries the passport id.
        CaptchaRequest captchaRequest = new CaptchaRequest(passportId);
        ActivityTracker.getInstance().send(this, captchaRequest);
    }

    @Override
    public void onLoginSuccess(UserResponse response) {
        loadingDialog.dismiss();
        // Tracked under the same event parts as PassportLoginActivity's success, then a LoginEvent
        // with code 0 is posted.
        EventTracker.getInstance(this).track(TrackResult.success, "ks", "account");
        LoginEvent event = new LoginEvent(0, response);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onBindSuccess(BindResponse response) {
        // Only saves the bind response; this screen stays open and no tracking event is sent,
        // unlike PassportConnectActivity.
        loadingDialog.dismiss();
        AccountManager.getInstance().save(response);
    }

    @Override
    public void onLoginError(int errCode, String message) {
        loadingDialog.dismiss();
        EventTracker.getInstance(this).track(TrackResult.failure, "ks", "account",message);
        ToastUtil.show(this, message);
        // A new captcha is requested after every failed login, so the next attempt is made against
        // a fresh image.
        refreshCaptcha();
    }


    @Override
    public void onBindError(int errorCode, String message, BindResponse response) {
        loadingDialog.dismiss();
        // Bind errors also refresh the captcha, with no special case for any error code.
        refreshCaptcha();
        ToastUtil.show(this, message);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == loginButton.getId()) {
            submitLogin();
        } else if (id == captchaImage.getId()) {
            refreshCaptcha();
        } else if (id == rightImage.getId()) {
            // the action bar's right image cancels the login flow
            EventTracker.getInstance(this).track(TrackResult.cancelled, "ks", "account");
            ChannelLoginHelper.getInstance().cancel();
        }
    }
}
