/*
 * Holds one signed-in account's identifiers and tokens. It reports which platforms are bound by
 * checking whether accountType contains a given digit.
 */
package com.velberia.xgoversea.android.entity;

import android.text.TextUtils;

public class AccountData {
    public int loginType = 9;//登录类型
    public String accessToken;//第三方平台token
    public String uid;//UID
    public String token;
    public String accountType;//绑定信息
    public int status;

    /**
     * This is a plain substring test, so an accountType of "13" makes both this method and
     * hasBindFacebook return true. A null or empty accountType returns false.
     */
    public boolean hasBindGoogle() {
        if (TextUtils.isEmpty(accountType))
            return false;
        return accountType.contains(String.valueOf(1));
    }

    public boolean hasBindFacebook() {
        if (TextUtils.isEmpty(accountType))
            return false;
        return accountType.contains(String.valueOf(3));
    }

    public boolean hasBindTwitter() {
        if (TextUtils.isEmpty(accountType))
            return false;
        return accountType.contains(String.valueOf(5));
    }
}
