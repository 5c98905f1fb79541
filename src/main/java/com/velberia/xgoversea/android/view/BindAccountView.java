/*
 * Shows a dialog where the user enters a migration code in a VerificationCodeInput and submits it
 * to an OverseaCallback.MigrateAccount listener. The input's completion callback stores the code
 * in migrationCode. The bind button checks the code's length before calling confirmMigrate.
 * showMask clears the inputs and the code before showing or hiding the dialog. The role-id field
 * and its label are inflated but hidden, so only the code input is used, and the back arrow does
 * nothing until setBackButtonClicked is called.
 */
package com.velberia.xgoversea.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velberia.xgoversea.android.listener.OverseaCallback;
import com.velberia.xgoversea.android.listener.ViewOnClickListener;
import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.utils.RUtil;
import com.velberia.xgoversea.android.utils.ViewUtils;
import com.velberia.xgoversea.android.widget.VerificationCodeInput;

public class BindAccountView extends BaseView {

    private Dialog bindAccountDialog;

    private VerificationCodeInput et_identifier;
    private EditText et_roleId;
    private Button bt_bind;
    private TextView tv_identifier;
    private TextView tv_roleId;
    private ImageView backButton;

    /**
     * Holds the last code the input reported as complete. It starts empty and showMask resets it,
     * so a bind click made before the input completes is rejected by the length check.
     */
    private String migrationCode = "";

    public BindAccountView(final Activity activity, final OverseaCallback.MigrateAccount listener) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(RUtil.getLayout(activity, "oversea_bind_account_view"), null);
        et_identifier = view.findViewById(RUtil.getId(activity, "et_identifier"));
        et_roleId = view.findViewById(RUtil.getId(activity, "rt_role_id"));
        bt_bind = view.findViewById(RUtil.getId(activity, "bt_bind"));
        tv_identifier = view.findViewById(RUtil.getId(activity, "tv_identifier"));
        tv_roleId = view.findViewById(RUtil.getId(activity, "tv_role_id"));
        TextView tv_title = view.findViewById(RUtil.getId(activity, "ks_actionbar_title"));
        // Assigned to the closeButton field inherited from BaseView, since this class doesn't
        // declare one.
        closeButton = view.findViewById(RUtil.getId(activity, "actionbar_right"));
        backButton = view.findViewById(RUtil.getId(activity, "ks_actionbar_left_img"));
        // The back arrow is made visible here, but its click handler is attached only by
        // setBackButtonClicked.
        backButton.setVisibility(View.VISIBLE);
        et_roleId.setVisibility(View.GONE);
        tv_roleId.setVisibility(View.GONE);

        bindAccountDialog = new Dialog(activity, RUtil.getResIdentifier(activity, "overseaDialog", "style"));
        bindAccountDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bindAccountDialog.setContentView(view);
        bindAccountDialog.setCanceledOnTouchOutside(false);

        // Sets the window width to 450 dp, converted to pixels for the device density, and lets
        // the height wrap the content.
        WindowManager.LayoutParams layoutParams = bindAccountDialog.getWindow().getAttributes();
        layoutParams.width = ViewUtils.dp2px(activity, 450);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        tv_title.setText(DataManager.getInstance().getString(activity, "bind_old_account"));

        et_identifier.setOnCompleteListener(new VerificationCodeInput.Listener() {
            @Override
            public void onComplete(String content) {
                BindAccountView.this.migrationCode = content;
            }
        });
        bt_bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A code shorter than CODE_LENGTH gets a long toast and the dialog stays open.
                // Only a full-length code reaches confirmMigrate, and this handler never dismisses
                // the dialog itself.
                if (migrationCode.length() < VerificationCodeInput.CODE_LENGTH) {
                    Toast.makeText(activity, "请输入完整识别码", Toast.LENGTH_LONG).show();
                } else {
                    listener.confirmMigrate(migrationCode);
                }
            }
        });
    }

    /**
     * Attaches the back arrow's handler, which dismisses the dialog and then calls the given
     * listener.
     */
    public void setBackButtonClicked(final ViewOnClickListener viewOnClickListener) {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindAccountDialog.dismiss();
                viewOnClickListener.onClick();
            }
        });
    }

    public void showMask(boolean isShow) {
        et_roleId.getText().clear();
        et_identifier.cleanText();
        // The code is reset after cleanText, so it is empty afterwards whether or not clearing the
        // input fires its completion listener.
        migrationCode = "";
        if (isShow) {
            if (!bindAccountDialog.isShowing()) {
                bindAccountDialog.show();
            }
        } else {
            bindAccountDialog.dismiss();
        }
    }

    public void dismiss() {
        if (bindAccountDialog.isShowing()) {
            bindAccountDialog.dismiss();
        }
    }
}
