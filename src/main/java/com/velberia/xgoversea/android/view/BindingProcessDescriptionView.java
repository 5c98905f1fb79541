/*
 * Shows a fixed dialog that explains the account-migration process, with a localized title and a
 * bind button whose action the caller supplies. The caller wires the button with
 * setBindClickListener, then uses showView and dismissView to control visibility.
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

public class BindingProcessDescriptionView extends BaseView {

    private Dialog descriptionDialog;
    private Button bt_bind;

    public BindingProcessDescriptionView(final Activity activity) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(RUtil.getLayout(activity, "oversea_bind_description_view"), null);

        descriptionDialog = new Dialog(activity, RUtil.getResIdentifier(activity, "overseaDialog", "style"));
        descriptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        descriptionDialog.setContentView(view);
        descriptionDialog.setCanceledOnTouchOutside(false);

        // The width is 450 dp converted to pixels, and the height wraps the content.
        WindowManager.LayoutParams layoutParams = descriptionDialog.getWindow().getAttributes();
        layoutParams.width = ViewUtils.dp2px(activity, 450);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        bt_bind = view.findViewById(RUtil.getId(activity, "bt_bind"));
        // Assigned to the closeButton field inherited from BaseView.
        closeButton = view.findViewById(RUtil.getId(activity, "actionbar_right"));

        TextView tv_title = view.findViewById(RUtil.getId(activity, "ks_actionbar_title"));
        tv_title.setText(DataManager.getInstance().getString(activity, "description_of_account_migrate"));

    }

    /**
     * Installs the caller's listener unchanged, so a click doesn't close the dialog. The caller
     * must call dismissView if the dialog should close.
     */
    public void setBindClickListener(View.OnClickListener onClickListener){
        bt_bind.setOnClickListener(onClickListener);
    }

    /**
     * Shows only when not already showing, so repeated calls don't stack. dismissView has no such
     * check.
     */
    public void showView() {
        if (!descriptionDialog.isShowing()) {
            descriptionDialog.show();
        }
    }

    public void dismissView() {
        descriptionDialog.dismiss();
    }

}
