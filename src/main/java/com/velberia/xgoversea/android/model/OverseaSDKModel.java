/*
 * Builds every request to the overseas account service. Each method reads appId, deviceId, version
 * and the UUID-based clientId from the DataManager singleton at call time. It then passes them,
 * with its own arguments, to the matching RetrofitManager method and returns that Observable
 * unchanged. The four shared values always lead the argument list in the order appId, deviceId,
 * clientId, version. No fields are kept, so a value changed in DataManager applies from the next
 * call on. No scheduler or subscription is added here; callers choose both.
 */
package com.velberia.xgoversea.android.model;

import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.network.RetrofitManager;
import com.velberia.xgoversea.android.network.base.BaseResponse;
import com.velberia.xgoversea.android.network.entity.BindResponse;
import com.velberia.xgoversea.android.network.entity.CheckMigrateCodeResponse;
import com.velberia.xgoversea.android.network.entity.ConfigResponse;
import com.velberia.xgoversea.android.network.entity.MigrateBindResponse;
import com.velberia.xgoversea.android.network.entity.UserResponse;

import io.reactivex.Observable;

public class OverseaSDKModel {

    /**
     * Sends only the four shared values and nothing from the user, and returns the ConfigResponse
     * whose config field holds the parsed settings.
     */
    public Observable<ConfigResponse> getConfigFromServer() {
        String appId = DataManager.getInstance().getAppId();
        String deviceId = DataManager.getInstance().getDeviceId();
        String version = DataManager.getInstance().getVersion();
        String clientId = DataManager.getInstance().getUUID();
        // Read order and argument order differ: version is read before clientId but passed after
        // it, so keep the call in step with RetrofitManager's parameter order when adding values.
        return RetrofitManager.getInstance().getConfigFromServer(appId, deviceId,clientId, version);
    }

    /**
     * verifyAccount and getBind take identical parameters and return UserResponse; they differ
     * only in which RetrofitManager method is called, so mixing them up sends the same data to a
     * different request.
     */
    public Observable<UserResponse> verifyAccount(int loginType, String accessToken, String sdkToken, String ext) {
        String appId = DataManager.getInstance().getAppId();
        String deviceId = DataManager.getInstance().getDeviceId();
        String version = DataManager.getInstance().getVersion();
        String clientId = DataManager.getInstance().getUUID();

        return RetrofitManager.getInstance().verifyAccount(appId, deviceId, clientId, version, loginType, accessToken, sdkToken, ext);
    }

    public Observable<UserResponse> getBind(int loginType, String accessToken, String sdkToken, String ext) {
        String appId = DataManager.getInstance().getAppId();
        String deviceId = DataManager.getInstance().getDeviceId();
        String version = DataManager.getInstance().getVersion();
        String clientId = DataManager.getInstance().getUUID();

        return RetrofitManager.getInstance().getBind(appId, deviceId, clientId, version, loginType, accessToken, sdkToken, ext);
    }

    public Observable<BindResponse> bindAccount(String uid, String token, int type, String ext, String extra2) {
        String appId = DataManager.getInstance().getAppId();
        String deviceId = DataManager.getInstance().getDeviceId();
        String version = DataManager.getInstance().getVersion();
        String clientId = DataManager.getInstance().getUUID();

        // A fixed empty string fills the ninth argument between ext and extra2, so callers cannot
        // set that value; extra2 always goes last.
        return RetrofitManager.getInstance().bindAccount(appId, deviceId, clientId, version, uid, token, type, ext, "", extra2);
    }

    /**
     * guestLogin and getBindGuestLogin both send only the four shared values and differ only in
     * the RetrofitManager call made.
     */
    public Observable<UserResponse> guestLogin() {
        String appId = DataManager.getInstance().getAppId();
        String deviceId = DataManager.getInstance().getDeviceId();
        String version = DataManager.getInstance().getVersion();
        String clientId = DataManager.getInstance().getUUID();

        return RetrofitManager.getInstance().guestLogin(appId, deviceId, clientId, version);
    }

    public Observable<UserResponse> getBindGuestLogin(){
        String appId = DataManager.getInstance().getAppId();
        String deviceId = DataManager.getInstance().getDeviceId();
        String version = DataManager.getInstance().getVersion();
        String clientId = DataManager.getInstance().getUUID();

        return RetrofitManager.getInstance().getBindGuestLogin(appId, deviceId, clientId, version);
    }

    /**
     * The two-argument overload sends account and token only; the four-argument one below adds
     * type and extra after them and maps to a separate RetrofitManager overload.
     */
    public Observable<UserResponse> loginByToken(String account, String token) {
        String appId = DataManager.getInstance().getAppId();
        String deviceId = DataManager.getInstance().getDeviceId();
        String version = DataManager.getInstance().getVersion();
        String clientId = DataManager.getInstance().getUUID();

        return RetrofitManager.getInstance().loginByToken(appId, deviceId, clientId, version, account, token);
    }

    public Observable<UserResponse> loginByToken(String account, String token,int type,String extra) {
        String appId = DataManager.getInstance().getAppId();
        String deviceId = DataManager.getInstance().getDeviceId();
        String version = DataManager.getInstance().getVersion();
        String clientId = DataManager.getInstance().getUUID();

        return RetrofitManager.getInstance().loginByToken(appId, deviceId, clientId, version, account, token,type, extra);
    }

    /**
     cancel account
     */
    public Observable<BaseResponse> cancelAccount(String account, String token){
        String appId = DataManager.getInstance().getAppId();
        String deviceId = DataManager.getInstance().getDeviceId();
        String version = DataManager.getInstance().getVersion();
        String clientId = DataManager.getInstance().getUUID();

        // The reply is typed as plain BaseResponse, so unlike restoreAccount no status, token,
        // type or uid fields come back typed.
        return RetrofitManager.getInstance().cancelAccount(appId, deviceId, clientId, version, account, token);
    }

    /**
     restore account
     */
    public Observable<UserResponse> restoreAccount(String account, String token){
        String appId = DataManager.getInstance().getAppId();
        String deviceId = DataManager.getInstance().getDeviceId();
        String version = DataManager.getInstance().getVersion();
        String clientId = DataManager.getInstance().getUUID();

        return RetrofitManager.getInstance().restoreAccount(appId, deviceId, clientId, version, account, token);
    }

    /**
     * 验证迁移码
     * @param  migrateCode 用户填写的迁移码
     */
    public Observable<CheckMigrateCodeResponse> verifyInputMigrateCode(String migrateCode){
        String appId = DataManager.getInstance().getAppId();
        String deviceId = DataManager.getInstance().getDeviceId();
        String version = DataManager.getInstance().getVersion();
        String clientId = DataManager.getInstance().getUUID();

        // verifyInputMigrateCode and checkMigrateCode take the same code and return
        // CheckMigrateCodeResponse, but call different RetrofitManager methods.
        return RetrofitManager.getInstance().verifyInputMigrateCode(appId, deviceId, clientId, version, migrateCode);
    }

    /**
     * Unlike bindAccount, where type follows uid and token, type comes first here; the argument
     * order of each caller must match its own method.
     */
    public Observable<MigrateBindResponse> migrateBind(int type, String uid, String token, String ext, String migrateCode) {
        String appId = DataManager.getInstance().getAppId();
        String deviceId = DataManager.getInstance().getDeviceId();
        String version = DataManager.getInstance().getVersion();
        String clientId = DataManager.getInstance().getUUID();

        return RetrofitManager.getInstance().migrateBind(appId, deviceId, clientId, version, type, uid, token, ext, migrateCode);
    }

    /**
     * Same as the five-argument overload, with newSetting appended after migrateCode.
     */
    public Observable<MigrateBindResponse> migrateBind(int type, String uid, String token, String ext, String migrateCode,String newSetting) {
        String appId = DataManager.getInstance().getAppId();
        String deviceId = DataManager.getInstance().getDeviceId();
        String version = DataManager.getInstance().getVersion();
        String clientId = DataManager.getInstance().getUUID();

        return RetrofitManager.getInstance().migrateBind(appId, deviceId, clientId, version, type, uid, token, ext, migrateCode,newSetting);
    }


    public Observable<CheckMigrateCodeResponse> checkMigrateCode(String migrateCode){
        String appId = DataManager.getInstance().getAppId();
        String deviceId = DataManager.getInstance().getDeviceId();
        String version = DataManager.getInstance().getVersion();
        String clientId = DataManager.getInstance().getUUID();

        return RetrofitManager.getInstance().checkMigrateCode(appId, deviceId, clientId, version, migrateCode);
    }

}
