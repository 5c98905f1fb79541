/*
 * Builds a fixed-width, untitled dialog whose input-code and Marvelous login buttons stay inert
 * until callers install listeners. show and dismiss act on the single Dialog created in the
 * constructor.
 */
package com.velberia.xgoversea.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.utils.RUtil;
import com.velberia.xgoversea.android.utils.ViewUtils;

/**
 * Dialog describing account migration. Its Marvelous login and input-code buttons are exposed to
 * callers, through setMarvelousLoginButtonClick and setInputCodeButtonClick.
 */
public class TransMarUserView extends BaseView {

    private Button inputCodeButton;
    private Button marvelousLoginButton;
    private Dialog transMarUserDialog;

    /**
     * Views are found by name through RUtil, so oversea_trans_maruser_view must contain
     * ks_actionbar_title, bt_inputCode, bt_marLogin and actionbar_right.
     */
    public TransMarUserView(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        View dialogView = inflater.inflate(RUtil.getLayout(context, "oversea_trans_maruser_view"),null);
        TextView tvTitle = dialogView.findViewById(RUtil.getId(context, "ks_actionbar_title"));
        tvTitle.setText(DataManager.getInstance().getString(context, "description_of_account_migrate"));
        inputCodeButton = dialogView.findViewById(RUtil.getId(context, "bt_inputCode"));
        marvelousLoginButton = dialogView.findViewById(RUtil.getId(context, "bt_marLogin"));
        // closeButton is assigned for BaseView; this class attaches no listener to it.
        closeButton = dialogView.findViewById(RUtil.getId(context, "actionbar_right"));

        transMarUserDialog = new Dialog(context,  RUtil.getResIdentifier(context,"overseaDialog", "style"));
        // FEATURE_NO_TITLE must be requested before setContentView, and touching outside the
        // window will not close the dialog.
        transMarUserDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        transMarUserDialog.setContentView(dialogView);
        transMarUserDialog.setCanceledOnTouchOutside(false);
        
        WindowManager.LayoutParams layoutParams = transMarUserDialog.getWindow().getAttributes();
        layoutParams.width = ViewUtils.dp2px(context, 450);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * A View holds only one OnClickListener, so each call to either setter replaces the earlier
     * one.
     */
    public void setMarvelousLoginButtonClick(View.OnClickListener listener) {
        marvelousLoginButton.setOnClickListener(listener);
    }

    public void setInputCodeButtonClick(View.OnClickListener listener) {
        inputCodeButton.setOnClickListener(listener);
    }

    @Override
    public void show() {
        // There is no isShowing check here, so a call while the dialog is visible goes straight to
        // Dialog.show.
        transMarUserDialog.show();
    }

    @Override
    public void dismiss() {
        transMarUserDialog.dismiss();
    }
}
