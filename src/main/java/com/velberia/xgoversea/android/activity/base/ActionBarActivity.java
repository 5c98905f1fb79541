/*
 * Base activity for screens with a shared action bar: initLayout sets the content view, stores the
 * title, then looks up the title, left and right views and wires their clicks, in that order. Each
 * instance registers with SdkLifecycle when created and unregisters when destroyed.
 */
package com.velberia.xgoversea.android.activity.base;

import sdk.oversea.core.lib.service.ActivityTracker;
import sdk.oversea.core.lib.util.ResourceUtil;
import sdk.oversea.core.lib.util.SdkLifecycle;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 带Action Bar基类
 */
public class ActionBarActivity extends Activity implements View.OnClickListener {

    public String tag = getClass().getName();
    public TextView titleText;
    public ImageView leftImage;
    public ImageView rightImage;
    private String title;

    /**
     * 初始化界面
     */
    public void initViews() {
        titleText = findViewById(ResourceUtil.getId(this, "ks_actionbar_title"));
        // A null title leaves the title text the layout already has.
        if (title != null) {
            titleText.setText(title);
        }
        leftImage = findViewById(ResourceUtil.getId(this, "ks_actionbar_left_img"));
        leftImage.setVisibility(View.VISIBLE);
        rightImage = findViewById(ResourceUtil.getId(this, "actionbar_right"));
    }

    /**
     * 初始化事件
     */
    public void bindClickListeners() {
        leftImage.setOnClickListener(this);
        rightImage.setOnClickListener(this);
    }

    /**
     * 初始化布局
     * @param layoutId 布局ID
     * @param title 标题
     */
    public void initLayout(int layoutId, String title) {
        // The layout must be set before initViews, because every lookup there resolves against it;
        // the title is stored first so that initViews can show it.
        setContentView(layoutId);
        this.title = title;
        initViews();
        bindClickListeners();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The left image only finishes this screen, while the right image closes through
        // SdkLifecycle.
        if (id == leftImage.getId()) {
            finish();
        } else if (id == rightImage.getId()) {
            SdkLifecycle.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkLifecycle.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityTracker.getInstance().release();
        SdkLifecycle.unregister(this);
    }
}
