/*
 * Shows a confirmation dialog before an account migration, built from a CheckMigrateCodeResponse.
 * The response's migrateTips becomes the title, and its agreementUrl opens when the agreement text
 * is tapped. The caller sets the cancel and confirm handlers and then calls show. Confirm proceeds
 * only while the agreement checkbox is ticked; otherwise a localized toast appears and the dialog
 * stays open.
 */
package com.velberia.xgoversea.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velberia.xgoversea.android.listener.ViewOnClickListener;
import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.network.entity.CheckMigrateCodeResponse;
import com.velberia.xgoversea.android.utils.RUtil;
import com.velberia.xgoversea.android.utils.ViewUtils;

public class MigrateConfirmView extends BaseView {

    private Dialog migrateConfirmDialog;
    private Button cancelButton;
    private Button confirmButton;
    private CheckBox checkBox;
    private TextView tv_agreement;
    /**
     * Kept for the agreement link and the toast, which both run after the constructor has
     * returned.
     */
    private Activity mActivity;

    public MigrateConfirmView(final Activity activity, final CheckMigrateCodeResponse checkMigrateCodeResponse){
        mActivity = activity;
        // Any exception during inflation or setup is caught and printed, and the constructor still
        // returns normally.
        try {
            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(RUtil.getLayout(activity, "oversea_migrate_confirm_view"), null);

            TextView tv_title = view.findViewById(RUtil.getId(activity, "ks_actionbar_title"));
            tv_title.setText(checkMigrateCodeResponse.migrateTips);
            cancelButton = view.findViewById(RUtil.getId(activity, "bt_cancel_migrate"));
            confirmButton = view.findViewById(RUtil.getId(activity, "bt_go_migrate"));
            checkBox = view.findViewById(RUtil.getId(activity, "checkbox"));
            tv_agreement = view.findViewById(RUtil.getId(activity, "tv_agreementUrl"));
            closeButton = view.findViewById(RUtil.getId(activity, "actionbar_right"));
            // The close icon is hidden, so the ways out are the two buttons, the back key and a
            // touch outside.
            closeButton.setVisibility(View.GONE);

            migrateConfirmDialog = new Dialog(activity, RUtil.getResIdentifier(activity, "overseaDialog", "style"));
            migrateConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            migrateConfirmDialog.setContentView(view);
            // Unlike the other dialogs here, a touch outside dismisses this one, and that calls
            // neither handler.
            migrateConfirmDialog.setCanceledOnTouchOutside(true);

            WindowManager.LayoutParams layoutParams = migrateConfirmDialog.getWindow().getAttributes();
            layoutParams.width = ViewUtils.dp2px(activity, 450);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

            tv_agreement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the agreement URL in whichever app handles ACTION_VIEW. Failures such
                    // as ActivityNotFoundException when no app matches are caught and ignored, and
                    // the dialog stays as it is.
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(checkMigrateCodeResponse.agreementUrl);
                        intent.setData(content_url);
                        mActivity.startActivity(intent);
                    } catch (Exception e) {

                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Cancel doesn't depend on the checkbox: it dismisses and then calls the handler.
     */
    public void setCancelButtonListener(final ViewOnClickListener cancelButtonListener){
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                migrateConfirmDialog.dismiss();
                cancelButtonListener.onClick();
            }
        });
    }

    public void setConfirmButtonListener(final ViewOnClickListener confirmButtonListener){
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is read at click time, so ticking it after a rejected click lets
                // the next click through.
                if(checkBox.isChecked()) {
                    migrateConfirmDialog.dismiss();
                    confirmButtonListener.onClick();
                } else {
                    Toast.makeText(mActivity, DataManager.getInstance().getString(mActivity, "have_not_agreed_to_the_agreement"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Checks isShowing so a repeated call doesn't show the dialog again.
     */
    public void show(){
        if(!migrateConfirmDialog.isShowing()) {
            migrateConfirmDialog.show();
        }
    }

}
