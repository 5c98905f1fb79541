package sdk.oversea.core.lib.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): toasts.
 */
public class ToastUtil {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showError(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
