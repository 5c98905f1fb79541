package sdk.oversea.core.lib.model;

import com.velberia.xgoversea.android.entity.AccountData;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): the current account. type lists the bound
 * channels, as the server answers it ("1,3"); channel is the last login's channel (1 Google, 3
 * Facebook, 5 Twitter, 6 Passport, 9 guest).
 */
public class AccountInfo {
    public String uid;
    public String token;
    public String type;
    public String account;
    public int channel;

    public static AccountInfo of(AccountData data) {
        AccountInfo info = new AccountInfo();
        info.uid = data.uid;
        info.token = data.token;
        info.type = data.accountType;
        info.channel = data.loginType == 9 && (data.uid == null || data.uid.isEmpty()) ? 0 : data.loginType;
        return info;
    }

    private boolean isBound(String channel) {
        return type != null && java.util.Arrays.asList(type.split(",")).contains(channel);
    }

    public boolean isGoogleBound() {
        return isBound("1");
    }

    public boolean isFacebookBound() {
        return isBound("3");
    }

    public boolean isTwitterBound() {
        return isBound("5");
    }

    public boolean isPassportBound() {
        return isBound("6");
    }
}
