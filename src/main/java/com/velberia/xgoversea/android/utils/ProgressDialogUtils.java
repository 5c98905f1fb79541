/*
 * Shows and hides one reusable ProgressDialog per instance. The three shorter showProgressDialog
 * overloads supply a null title or a non-cancelable default and end in the four-argument one,
 * which creates the dialog on first use and then updates its text.
 */
package com.velberia.xgoversea.android.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * @Description: ProgressDialog 封装
 */
public class ProgressDialogUtils {

    /**
     * Created from the first Activity passed in; later calls reuse it even when given a different
     * Activity.
     */
    private ProgressDialog progressDialog;

    public void showProgressDialog(Activity activity, String message) {
        showProgressDialog(activity, message, false);
    }


    /**
     * 参数看 ProgressDialog.show方法的内容
     *
     * @param activity
     * @param message
     * @param cancelable
     */
    public void showProgressDialog(Activity activity, String message, Boolean cancelable) {
        showProgressDialog(activity, null, message, cancelable);
    }


    public void showProgressDialog(Activity activity, String title, String message) {
        showProgressDialog(activity, title, message, false);
    }

    public void showProgressDialog(Activity activity, String title, String message, Boolean cancelable) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
        }

        // A null title leaves any earlier title in place rather than clearing it.
        if (title != null) {
            progressDialog.setTitle(title);
        }

        progressDialog.setMessage(message);
        //是否允许取消
        progressDialog.setCancelable(cancelable);
        // Calling again while shown only updates message and cancelability; no second dialog
        // appears.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void closeProgressDialog() {

        // Does nothing if no dialog was ever created or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {

            progressDialog.dismiss();
        }
    }
}
