package sdk.oversea.core.lib.manager;

import android.app.Activity;

import com.velberia.xgoversea.android.entity.AccountData;
import com.velberia.xgoversea.android.listener.OverseaCallback;
import com.velberia.xgoversea.android.manager.BindManager;
import com.velberia.xgoversea.android.manager.common.ChannelManager;
import com.velberia.xgoversea.android.manager.common.DataManager;

import sdk.oversea.core.lib.callback.UserCenterCallback;
import sdk.oversea.core.lib.manager.login.ChannelLoginManager;
import sdk.oversea.core.lib.model.AccountInfo;
import sdk.oversea.core.lib.util.ToastUtil;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): binding a channel to the account, handed
 * on to this project's BindManager.
 */
public class AccountManager {

    private static final AccountManager INSTANCE = new AccountManager();

    private BindManager bindManager;
    private Activity activity;

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, ChannelLoginManager channelLoginManager, final UserCenterCallback callback) {
        this.activity = activity;
        bindManager = new BindManager(activity, ChannelManager.getInstance(), new OverseaCallback.Bind() {
            @Override
            public void onBindSuccess(AccountData data) {
                callback.onBindSuccess(AccountInfo.of(data));
            }

            @Override
            public void onBindFailed(int code, String msg) {
                ToastUtil.showError(AccountManager.this.activity, msg);
            }

            @Override
            public void onSwitchToNewAccount(AccountData data) {
                DataManager.getInstance().setAccountData(data);
                callback.onBindSuccess(AccountInfo.of(data));
            }

            @Override
            public void onBindCanceled() {
            }
        });
    }

    private static AccountData data(AccountInfo info) {
        AccountData data = DataManager.getInstance().getAccountData();
        data.uid = info.uid;
        data.token = info.token;
        return data;
    }

    public void bindGoogle(AccountInfo info) {
        bindManager.bindGoogleAccount(data(info));
    }

    public void bindFacebook(AccountInfo info) {
        bindManager.bindFacebookAccount(data(info));
    }

    public void bindTwitter(AccountInfo info) {
        bindManager.bindTwitterAccount(data(info));
    }
}
