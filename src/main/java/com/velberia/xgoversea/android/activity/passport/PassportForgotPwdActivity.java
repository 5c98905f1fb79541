/*
 * Starts password recovery: the user types a passport id and an image captcha, and a
 * ForgotPwdRequest is sent through ActivityTracker. A fresh captcha is requested on every onResume
 * and on each tap of the image. The base64 image from onCaptchaLoaded, or from an error, is
 * decoded into captchaBitmap, which is recycled before it is replaced and again in onDestroy. On
 * success the email in the response is handed to PassportChangePwdActivity.
 */
package com.velberia.xgoversea.android.activity.passport;

import sdk.oversea.common.core.api.request.CaptchaRequest;
import sdk.oversea.common.core.api.request.ForgotPwdRequest;
import sdk.oversea.common.core.account.login.ConfigManager;
import sdk.oversea.common.core.service.ActivityTracker;
import sdk.oversea.common.core.util.ImageUtil;
import sdk.oversea.common.core.util.LoadingDialog;
import sdk.oversea.common.core.util.ResourceUtil;
import sdk.oversea.common.core.util.ToastUtil;
import sdk.oversea.common.core.listener.passport.CaptchaListener;
import sdk.oversea.common.core.listener.passport.ForgotPwdListener;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.velberia.xgoversea.android.activity.base.ActionBarActivity;
import com.velberia.xgoversea.android.network.entity.passport.ForgotPasswordResponse;

public class PassportForgotPwdActivity extends ActionBarActivity implements ForgotPwdListener,CaptchaListener {

    private EditText passportIdInput;
    private Button submitButton;
    private EditText captchaInput;
    private ImageView captchaImage;
    /**
     * The one bitmap shown in captchaImage; this activity owns it and recycles it before replacing
     * it and on destroy.
     */
    private Bitmap captchaBitmap = null;
    private LoadingDialog loadingDialog = new LoadingDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(ResourceUtil.getLayoutId(this,"oversea_passport_forgot_pwd_view"), ConfigManager.getInstance().getString("retrieve_password"));
    }

    @Override
    public void initViews() {
        super.initViews();
        captchaImage = findViewById(ResourceUtil.getViewId(this,"img_captcha"));
        captchaInput = findViewById(ResourceUtil.getViewId(this,"et_captcha"));
        passportIdInput = findViewById(ResourceUtil.getViewId(this,"et_passport_id"));
        submitButton = findViewById(ResourceUtil.getViewId(this,"bt_confirm"));
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        captchaImage.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling here frees the decoded pixels when the screen closes; the isRecycled check
        // avoids a second recycle.
        if (captchaBitmap != null && !captchaBitmap.isRecycled()) {
            captchaBitmap.recycle();
            captchaBitmap = null;
        }
    }

    @Override
    public void onCaptchaError(int code, String message) {
        ToastUtil.show(this,message);
    }

    @Override
    public void onCaptchaLoaded(String base64Image) {
        // Decodes and shows the image right away; unlike the captcha-login screen's version, this
        // loadCaptchaImage does no null check of its own.
        loadCaptchaImage(base64Image);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == submitButton.getId()) {
            submitForgotPwd();
        } else if (id == captchaImage.getId()) {
            refreshCaptcha();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because the request runs on every resume, coming back from the change-password screen
        // shows a new captcha.
        refreshCaptcha();
    }

    private void refreshCaptcha() {
        // Built with an empty string, whereas the captcha-login screen passes the passport id.
        CaptchaRequest captchaRequest = new CaptchaRequest("");
        ActivityTracker.getInstance().send(this,captchaRequest);
    }

    private void loadCaptchaImage(String base64Image) {
        // The old bitmap is recycled before the new one is decoded, and the field is cleared in
        // between so a failed decode can't leave a recycled bitmap behind.
        if (captchaBitmap != null && !captchaBitmap.isRecycled()) {
            captchaBitmap.recycle();
            captchaBitmap = null;
        }
        captchaBitmap = ImageUtil.decodeBitmap(base64Image);
        captchaImage.setImageBitmap(captchaBitmap);
    }

    private void submitForgotPwd() {
        // The dialog stays up until onForgotPwdSuccess or onForgotPwdError dismisses it.
        loadingDialog.show(this,getResources().getString(ResourceUtil.getStringId(this,"loading")));
        String passportId = passportIdInput.getText().toString();
        String captcha = captchaInput.getText().toString();
        ForgotPwdRequest request = new ForgotPwdRequest(passportId, captcha);
        ActivityTracker.getInstance().send(this,request);
    }

    @Override
    public void onForgotPwdSuccess(ForgotPasswordResponse response) {
        loadingDialog.dismiss();
        Intent intent = new Intent(this, PassportChangePwdActivity.class);
        // Passes the email from the response, not the typed id, because the next screen needs the
        // email for its hint and for both of its requests.
        intent.putExtra("email", response.getEmail());
        startActivity(intent);
    }

    @Override
    public void onForgotPwdError(int code, String message, String captchaUrl) {
        loadingDialog.dismiss();
        ToastUtil.show(this,message);
        // When the error carries a captchaUrl, it is decoded the same way as an image from
        // onCaptchaLoaded; when it doesn't, the old captcha stays on screen.
        if (captchaUrl != null) {
            loadCaptchaImage(captchaUrl);
        }
    }
}
