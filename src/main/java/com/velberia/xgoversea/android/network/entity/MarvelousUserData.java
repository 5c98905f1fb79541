package com.velberia.xgoversea.android.network.entity;

import com.velberia.xgoversea.android.network.base.BaseResponse;

/**
 * Returned by MarvelousModel.getBind. MarvelousPresenter passes it to onMarLoginSuccess only when
 * isSuccess() is true.
 */
public class MarvelousUserData extends BaseResponse {
    /** 自己服务器的token */
    public String token;
    /** 自己服务器的id */
    public String uid;
    /** 用户名,用于游戏内显示 */
    public String name;
    /** 用户密码 */
    public String password;
    /**
     * 用户下载游戏资源的地址
     */
    public String downloadUrl;
    /** Marvelous appAccess Token */
    public String appAccessToken;
    /** Marvelous appId Token */
    public String appIdToken;
    /** Marvelous 迁移码 */
    public String migrateCode;
    /** Marvelous registerNonce */
    public String registerNonce;
    public String enMigrateCode;
    public String ext;
    public String migrateTips;
    public String alreadyMigratedTips;
}
