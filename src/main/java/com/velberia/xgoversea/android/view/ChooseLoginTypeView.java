/*
 * Shows a dialog that lets the user choose between logging in with a new account and migrating an
 * old one. Each button dismisses the dialog and then calls the ViewOnClickListener passed to its
 * setter. Both setters should therefore be called before show; a button whose setter was never
 * called has no handler from this class.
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

import com.velberia.xgoversea.android.listener.ViewOnClickListener;
import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.utils.RUtil;
import com.velberia.xgoversea.android.utils.ViewUtils;

public class ChooseLoginTypeView extends BaseView {

    private Button newAccountLoginButton;
    private Button migrateOldAccountButton;
    private Dialog chooseTypeDialog;

    private Activity activity;
    public ChooseLoginTypeView(Activity activity) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(RUtil.getLayout(activity, "oversea_choose_account_view"), null);

        TextView tv_title = view.findViewById(RUtil.getId(activity, "ks_actionbar_title"));
        tv_title.setText(DataManager.getInstance().getString(activity, "choose_account"));

        newAccountLoginButton = view.findViewById(RUtil.getId(activity, "bt_new_account_login"));
        migrateOldAccountButton = view.findViewById(RUtil.getId(activity, "bt_migrate_old_account_login"));
        // Assigned to the closeButton field inherited from BaseView; this class attaches no
        // handler to it.
        closeButton = view.findViewById(RUtil.getId(activity, "actionbar_right"));

        chooseTypeDialog = new Dialog(activity, RUtil.getResIdentifier(activity, "overseaDialog", "style"));
        chooseTypeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        chooseTypeDialog.setContentView(view);
        chooseTypeDialog.setCanceledOnTouchOutside(false);

        // The width is fixed at 450 dp in pixels, and the height wraps the content.
        WindowManager.LayoutParams layoutParams = chooseTypeDialog.getWindow().getAttributes();
        layoutParams.width = ViewUtils.dp2px(activity, 450);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;


    }

    public void setNewAccountLoginListener(final ViewOnClickListener newAccountLoginListener) {
        newAccountLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the dialog is already closed when the
                // listener runs. The migrate button below follows the same order.
                chooseTypeDialog.dismiss();
                newAccountLoginListener.onClick();
            }
        });
    }

    public void setMigrateOldAccountLoginListener(final ViewOnClickListener oldAccountLoginListener) {
        migrateOldAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTypeDialog.dismiss();
                oldAccountLoginListener.onClick();
            }
        });
    }

    /**
     * Checks isShowing so a second call doesn't show the dialog again; dismiss has no such check.
     */
    public void show() {
        if (!chooseTypeDialog.isShowing()) {
            chooseTypeDialog.show();
        }
    }

    public void dismiss() {
        chooseTypeDialog.dismiss();
    }
}
