package sdk.oversea.core.lib.manager;

import android.app.Activity;

import com.velberia.xgoversea.android.entity.AccountData;
import com.velberia.xgoversea.android.manager.common.CallbackManager;
import com.velberia.xgoversea.android.manager.common.ChannelManager;
import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.network.entity.ConfigData;

import sdk.oversea.core.lib.util.SdkLifecycle;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): leaving the account (logout, or after
 * it is cancelled): the account is emptied, the game told, and the screens closed.
 */
public class UserCenterManager {

    private static final UserCenterManager INSTANCE = new UserCenterManager();

    public static UserCenterManager getInstance() {
        return INSTANCE;
    }

    public ConfigData getConfigData() {
        return SdkManager.getInstance().getConfigData();
    }

    public void logout(Activity activity) {
        ChannelManager.getInstance().logout(activity);
        exitAccount();
    }

    public void exitAccount() {
        DataManager.getInstance().setAccountData(new AccountData());
        CallbackManager.getInstance().onLogoutFinish();
        SdkLifecycle.close();
    }
}
