package sdk.oversea.common.core.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): a progress dialog.
 */
public class LoadingDialog {

    private ProgressDialog dialog;

    public void show(Context context, String message) {
        dialog = ProgressDialog.show(context, null, message);
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
