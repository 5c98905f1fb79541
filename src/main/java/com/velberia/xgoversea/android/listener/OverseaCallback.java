package com.velberia.xgoversea.android.listener;

import com.velberia.xgoversea.android.entity.AccountData;

public interface OverseaCallback {


    interface Login {
        /**
         * 登录成功回调
         *
         * @param channelType 平台类型
         * @param accessToken 第三方token
         * @param openId      openId
         * @param extra       不同平台，extra信息不同
         */
        void onLoginSuccess(int channelType, String accessToken, String openId, String extra);

        /**
         * 登录失败回调
         *
         * @param channelType 平台类型
         * @param code 错误码
         * @param msg  错误信息
         */
        void onLoginFailed(int channelType, int code, String msg);
    }


    /**
     * Outcome of binding a third-party account. onSwitchToNewAccount fires when the user moves to
     * the account that already owns the channel.
     */
    interface Bind {

        void onBindSuccess(AccountData data);

        void onBindFailed(int code, String msg);

        void onSwitchToNewAccount(AccountData data);

        void onBindCanceled();
    }

    /**
     * Receives the migrate code the user confirmed.
     */
    interface MigrateAccount {
        void confirmMigrate(String migrateCode);
    }
}
