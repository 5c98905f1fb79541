package com.velberia.xgoversea.android.network.entity;

/**
 * Flags without an initializer, the enable*Login ones and enableGuest, start false. loginType
 * starts with two entries.
 */
public class ConfigData {
    public String langSetting;
    public boolean disableLogout = false;
    /** is cancel account enable , in default we think is true  */
    public boolean enableCancelAccount = true;
    /** 是否将老用户当成游客登录
     * 当 true 的时候 客户端显示迁移可用
     * 当 false 的时候 客户端显示迁移不可用
     */
    public boolean enableMigrateAsGuest = false;
    /** 是否需要显示 老用户或者新用户选择 */
    public boolean showChoiceOldNewUser = true;
    public boolean enableGoogleLogin;
    public boolean enableFacebookLogin;
    public boolean enableGuest;
    public boolean enableGameCenterLogin;
    public String[] loginType = {"Google","Facebook"};


}
