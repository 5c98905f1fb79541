/*
 * Shows a confirmation screen whose layout and title text are both found by name at run time, and
 * finishes when its close button is tapped.
 */
package com.velberia.xgoversea.android.activity.passport;

import sdk.oversea.common.core.account.login.ConfigManager;
import sdk.oversea.common.core.util.ResourceUtil;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velberia.xgoversea.android.activity.base.ActionBarActivity;

/**
 * Tells the user the password was changed; its button closes the screen.
 */
public class PassportChangePwdSuccessActivity extends ActionBarActivity {

    private Button closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(ResourceUtil.getLayoutId(this, "oversea_passport_change_pwd_success"), ConfigManager.getInstance().getString("retrieve_password"));
    }

    @Override
    public void initViews() {
        super.initViews();
        // The view is found by resource name, so the layout must contain a view named bt_close.
        closeButton = findViewById(ResourceUtil.getViewId(this, "bt_close"));
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        // Needs initViews to have run first; otherwise closeButton is still null here.
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The base class sees every click first.
        super.onClick(view);
        if (view.getId() == closeButton.getId()) {
            finish();
        }
    }
}
