package com.velberia.xgoversea.android.view;

import android.view.View;
import android.widget.ImageView;

import com.velberia.xgoversea.android.listener.ViewOnClickListener;

/**
 * Base of the SDK's dialog views: the close button each view finds in its action bar, and show
 * and dismiss for views that override them.
 */
public abstract class BaseView {

    protected ImageView closeButton;

    public void setCloseButtonClickListener(final ViewOnClickListener listener) {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick();
            }
        });
    }

    public void show() {
    }

    public void dismiss() {
    }
}
