package sdk.oversea.common.core.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import sdk.oversea.common.core.callback.ConfirmListener;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): toasts, and a message the user confirms.
 */
public class ToastUtil {

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showConfirm(Context context, String text, final ConfirmListener listener) {
        new AlertDialog.Builder(context).setMessage(text).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                    }
                }).show();
    }
}
