package sdk.oversea.common.core.listener.passport;

import com.velberia.xgoversea.android.network.entity.BindResponse;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): the answer to a passport bind.
 */
public interface BindListener {
    void onBindSuccess(BindResponse response);

    void onBindError(int code, String message, BindResponse response);
}
