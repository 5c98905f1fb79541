package sdk.oversea.core.lib.manager;

import android.content.Context;

import com.velberia.xgoversea.android.entity.AccountData;
import com.velberia.xgoversea.android.manager.SDKManager;
import com.velberia.xgoversea.android.manager.common.CallbackManager;
import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.network.entity.ConfigData;
import com.velberia.xgoversea.android.network.entity.UserResponse;

import sdk.oversea.core.lib.manager.login.ConfigManager;
import sdk.oversea.core.lib.model.AccountInfo;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): the SDK the screens run in, started with
 * the app's context and its config. Logins end in this project's DataManager account and
 * CallbackManager; the guest login is this project's SDKManager's.
 */
public class SdkManager {

    private static final SdkManager INSTANCE = new SdkManager();

    private final LoginHandler loginHandler = new LoginHandler();
    private Context context;
    private ConfigData configData;

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, ConfigData configData) {
        this.context = context.getApplicationContext();
        this.configData = configData;
    }

    public Context getContext() {
        return context;
    }

    public ConfigData getConfigData() {
        return configData;
    }

    public AccountInfo getAccountInfo() {
        return ConfigManager.getInstance().getAccountInfo();
    }

    public LoginHandler getLoginHandler() {
        return loginHandler;
    }

    public void loginAsGuest() {
        SDKManager.getInstance().loginByGuest();
    }

    public void onLoginSuccess(UserResponse response, int channel) {
        save(response, channel);
        loginHandler.handleLoginSuccess(channel, null, response.uid, response.token, this);
    }

    /** A login the server verified becomes DataManager's account. */
    public void save(UserResponse response, int channel) {
        AccountData data = new AccountData();
        data.uid = response.uid;
        data.token = response.token;
        data.accountType = response.type;
        data.loginType = channel;
        DataManager.getInstance().setAccountData(data);
    }

    public void onLoginFailed(int code, String msg, UserResponse response) {
        CallbackManager.getInstance().onLoginFailed(code, msg);
    }
}
