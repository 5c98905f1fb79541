package sdk.oversea.core.lib.manager;

import com.velberia.xgoversea.android.manager.common.CallbackManager;
import com.velberia.xgoversea.android.manager.common.DataManager;

import sdk.oversea.core.lib.manager.login.ConfigManager;
import sdk.oversea.core.lib.model.AccountInfo;
import sdk.oversea.core.lib.util.SdkLifecycle;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): a verified login becomes the current
 * account, the game is told, and the SDK's screens close.
 */
public class LoginHandler {

    public void handleLoginSuccess(int channel, String account, String uid, String token, SdkManager sdkManager) {
        AccountInfo info = ConfigManager.getInstance().getAccountInfo();
        info.channel = channel;
        info.account = account;
        info.uid = uid;
        info.token = token;
        ConfigManager.getInstance().setAccountInfo(info);
        CallbackManager.getInstance().onLoginSuccess(DataManager.getInstance().getAccountData());
        SdkLifecycle.close();
    }
}
