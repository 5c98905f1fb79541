package sdk.oversea.core.lib.channel;

import android.content.Intent;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): a channel that takes activity results.
 */
public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
