/*
 * Entry screen for linking an account that offers two routes: connect an existing passport account
 * through PassportConnectActivity, or register a new one through PassportRegisterActivity with
 * "isBind" set to true. It only wires its two buttons to these navigations and does not finish
 * itself, so either screen opens on top of it.
 */
package com.velberia.xgoversea.android.activity.passport;

import sdk.oversea.common.core.account.login.ConfigManager;
import sdk.oversea.common.core.util.ResourceUtil;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velberia.xgoversea.android.activity.base.ActionBarActivity;

public class PassportConnectTipsActivity extends ActionBarActivity {

    private Button connectButton;
    private Button registerConnectButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(ResourceUtil.getLayoutId(this,"oversea_activity_passport_connect_tips"), ConfigManager.getInstance().getString("connect_account"));
    }

    @Override
    public void initViews() {
        super.initViews();
        connectButton = findViewById(ResourceUtil.getViewId(this,"bt_connect"));
        registerConnectButton = findViewById(ResourceUtil.getViewId(this,"bt_register_connect"));
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        connectButton.setOnClickListener(this);
        registerConnectButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Only calls super; this screen holds nothing of its own to release.
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        // Ids that match neither button get nothing beyond super.onClick.
        if (id == connectButton.getId()) {
            Intent intent = new Intent(this, PassportConnectActivity.class);
            startActivity(intent);
        } else if (id == registerConnectButton.getId()) {
            Intent intent = new Intent(this, PassportRegisterActivity.class);
            // The same bind flag that PassportConnectActivity's register button sets.
            intent.putExtra("isBind",true);
            startActivity(intent);
        }
    }
}
