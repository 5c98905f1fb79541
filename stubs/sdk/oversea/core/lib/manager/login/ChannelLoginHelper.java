package sdk.oversea.core.lib.manager.login;

import com.velberia.xgoversea.android.manager.common.CallbackManager;

import sdk.oversea.core.lib.manager.SdkManager;
import sdk.oversea.core.lib.util.ToastUtil;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): tells the game of a failed login, and
 * shows the login help.
 */
public class ChannelLoginHelper {

    private static final ChannelLoginHelper INSTANCE = new ChannelLoginHelper();

    public static ChannelLoginHelper getInstance() {
        return INSTANCE;
    }

    public void showHelp() {
        ToastUtil.showToast(SdkManager.getInstance().getContext(), ConfigManager.getInstance().getString("login_help"));
    }

    public void notifyLoginFailed(int code, String msg) {
        CallbackManager.getInstance().onLoginFailed(code, msg);
    }

    /** The account screens read the account afresh each time they open, so there is nothing to redo. */
    public void refresh() {
    }
}
