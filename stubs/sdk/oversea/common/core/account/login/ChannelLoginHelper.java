package sdk.oversea.common.core.account.login;

import com.velberia.xgoversea.android.manager.common.CallbackManager;

import sdk.oversea.core.lib.util.SdkLifecycle;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): a login the user left, which the game
 * hears as cancelled.
 */
public class ChannelLoginHelper {

    private static final ChannelLoginHelper INSTANCE = new ChannelLoginHelper();

    public static ChannelLoginHelper getInstance() {
        return INSTANCE;
    }

    public void cancel() {
        CallbackManager.getInstance().onLoginCancel();
        SdkLifecycle.close();
    }
}
