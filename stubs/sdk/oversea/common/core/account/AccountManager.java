package sdk.oversea.common.core.account;

import com.velberia.xgoversea.android.network.entity.BindResponse;
import com.velberia.xgoversea.android.network.entity.UserResponse;

import sdk.oversea.core.lib.manager.login.ChannelLoginManager;
import sdk.oversea.core.lib.manager.login.ConfigManager;
import sdk.oversea.core.lib.model.AccountInfo;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): a bound passport's account, saved as the
 * current account and handed to the bind that asked for it.
 */
public class AccountManager {

    private static final AccountManager INSTANCE = new AccountManager();

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    public void save(BindResponse response) {
        AccountInfo info = ConfigManager.getInstance().getAccountInfo();
        info.uid = response.uid;
        info.token = response.token;
        info.type = response.type;
        ConfigManager.getInstance().setAccountInfo(info);
        UserResponse user = new UserResponse();
        user.uid = response.uid;
        user.token = response.token;
        user.type = response.type;
        ChannelLoginManager.getInstance().onPassportBound(user);
    }
}
