package sdk.oversea.core.lib.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import sdk.oversea.core.lib.callback.ConfirmListener;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): a dialog whose first button closes it
 * and whose second confirms.
 */
public class ConfirmDialog {

    private final Context context;
    private ConfirmListener listener;

    public ConfirmDialog(Context context) {
        this.context = context;
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public void show(String title, String msg, String closeText, String confirmText) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setNegativeButton(closeText, null)
                .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onConfirm();
                    }
                }).show();
    }
}
