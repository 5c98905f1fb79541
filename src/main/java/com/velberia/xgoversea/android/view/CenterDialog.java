/*
 * Builds a reusable two-button confirmation dialog with a title and a message, independent of
 * BaseView. Callers set the button handlers, then call show with the texts. Each button dismisses
 * the dialog after its handler runs, and the left button dismisses by default even when no handler
 * is set.
 */
package com.velberia.xgoversea.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.xgoversea.android.listener.ViewOnClickListener;
import com.velberia.xgoversea.android.utils.RUtil;
import com.velberia.xgoversea.android.utils.ViewUtils;

public class CenterDialog {
    private Dialog dialog;

    private TextView titleText;
    private TextView content;

    private TextView leftButton;
    private TextView rightButton;

    /**
     * The layout's close icon is kept in its own field and hidden, so the dialog closes through
     * its buttons, dismiss, or the back key when cancelable.
     */
    private ImageView closeButton;

    public CenterDialog(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(RUtil.getLayout(context,  "oversea_dialog_view"), null);

        titleText = view.findViewById(RUtil.getId(context, "ks_actionbar_title"));
        content = view.findViewById(RUtil.getId(context, "dialog_content"));
        leftButton = view.findViewById(RUtil.getId(context, "dialog_leftBtn"));
        rightButton = view.findViewById(RUtil.getId(context, "dialog_rightBtn"));
        closeButton = view.findViewById(RUtil.getId(context, "actionbar_right"));
        closeButton.setVisibility(View.GONE);

        // No style resource is passed, so the default dialog theme applies, unlike the
        // overseaDialog style used by the other views.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = ViewUtils.dp2px(context, 450);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Default left-button behaviour is to dismiss only; setLeftBtnClickListener replaces this
        // handler.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden button takes no layout space.
     */
    public void setLeftButtonInVisible(){
        leftButton.setVisibility(View.GONE);
    }


    /**
     * The caller's handler runs before the dismiss, so it runs while the dialog is still showing.
     */
    public void setLeftBtnClickListener(final ViewOnClickListener leftBtnClickListener) {
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v  ) {
                leftBtnClickListener.onClick();
                dismiss();
            }
        });
    }

    /**
     * The right button has no handler until this is called. Once set, a click calls the handler
     * and then dismisses.
     */
    public void setRightBtnClickListener(final ViewOnClickListener rightBtnClickListener) {
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v  ) {
                rightBtnClickListener.onClick();
                dismiss();
            }
        });
    }

    /**
     * Always makes the dialog non-cancelable, so the back key won't close it. If the dialog is
     * already showing, it is dismissed and shown again with the new texts.
     */
    public void show(String title, String contentString, String leftBtnText, String rightBtnText) {
        titleText.setText(title);
        content.setText(contentString);
        leftButton.setText(leftBtnText);
        rightButton.setText(rightBtnText);
        dialog.setCancelable(false);
        if(dialog.isShowing()){
            dialog.dismiss();
        }
        dialog.show();
    }

    public void show(String title, String contentString, String leftBtnText, String rightBtnText, boolean isCancelable) {
        titleText.setText(title);
        content.setText(contentString);
        leftButton.setText(leftBtnText);
        rightButton.setText(rightBtnText);
        dialog.setCancelable(isCancelable);
        if(dialog.isShowing()){
            dialog.dismiss();
        }
        dialog.show();
    }

    public void dismiss(){
        dialog.dismiss();
    }
}
