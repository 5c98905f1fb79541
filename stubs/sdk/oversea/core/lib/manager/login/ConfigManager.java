package sdk.oversea.core.lib.manager.login;

import android.content.Context;

import com.velberia.xgoversea.android.entity.AccountData;
import com.velberia.xgoversea.android.manager.common.DataManager;

import sdk.oversea.core.lib.manager.SdkManager;
import sdk.oversea.core.lib.model.AccountInfo;
import sdk.oversea.core.lib.util.ResourceUtil;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): strings from the resources, and the
 * current account, kept with DataManager's.
 */
public class ConfigManager {

    private static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public String getString(String name) {
        Context context = SdkManager.getInstance().getContext();
        return context.getString(ResourceUtil.getStringId(context, name));
    }

    public AccountInfo getAccountInfo() {
        return AccountInfo.of(DataManager.getInstance().getAccountData());
    }

    public void setAccountInfo(AccountInfo info) {
        AccountData data = DataManager.getInstance().getAccountData();
        data.uid = info.uid;
        data.token = info.token;
        data.accountType = info.type;
        if (info.channel != 0) data.loginType = info.channel;
        DataManager.getInstance().setAccountData(data);
    }
}
