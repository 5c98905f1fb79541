/*
 * Every public method builds its body in layers. params() puts the keys shared by all calls,
 * login() or account() adds credential keys, the method adds its own, and body() turns the result
 * into a JSON RequestBody. A new ApiService is then built for that single call. The returned
 * Observable or Single comes from Retrofit, which sends the request when the caller subscribes.
 * The class has no instance fields, so calls share no mutable state.
 */
package com.velberia.xgoversea.android.network;

import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.network.base.BaseResponse;
import com.velberia.xgoversea.android.network.entity.BindResponse;
import com.velberia.xgoversea.android.network.entity.CheckMigrateCodeResponse;
import com.velberia.xgoversea.android.network.entity.ConfigResponse;
import com.velberia.xgoversea.android.network.entity.MarvelousUserData;
import com.velberia.xgoversea.android.network.entity.MigrateBindResponse;
import com.velberia.xgoversea.android.network.entity.UserResponse;
import com.velberia.xgoversea.android.utils.RequestParams;
import com.velberia.xgoversea.android.utils.RetrofitUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Builds each request's signed body with RequestParams and sends it through RetrofitUtils: SDK
 * calls to DataManager.getUrl(), Marvelous calls to DataManager.getMarServerUrl(). The URLs are
 * read on every call, as init sets them.
 */
public class RetrofitManager {
    /**
     * Created on first getInstance; since the class keeps no per-instance fields, this object only
     * gives callers a shared handle.
     */
    private static RetrofitManager instance;
    /**
     * Parsed once and shared by every request; the charset parameter makes each body UTF-8 JSON.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private RetrofitManager() {
    }

    public static RetrofitManager getInstance() {
        if (instance == null) {
            synchronized (RetrofitManager.class) {
                if (instance == null) {
                    instance = new RetrofitManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a fresh Retrofit client and ApiService on each call. Retrofit refuses a base URL
     * without a trailing slash, so one is added when missing: a base ending in /v1 becomes /v1/,
     * and sdk/config then resolves to /v1/sdk/config. A null URL throws NullPointerException on
     * endsWith.
     */
    private static ApiService api(String url) {
        return new RetrofitUtils().getRetrofit(url.endsWith("/") ? url : url + "/").create(ApiService.class);
    }

    /**
     * Used by every SDK endpoint; only marvelousGetBind picks its URL itself.
     */
    private static ApiService sdk() {
        return api(DataManager.getInstance().getUrl());
    }

    /**
     * The four keys every request starts with.
     */
    private static RequestParams params(String appId, String deviceId, String clientId, String version) {
        RequestParams params = new RequestParams();
        params.put("appId", appId);
        params.put("deviceId", deviceId);
        params.put("clientId", clientId);
        params.put("version", version);
        return params;
    }

    /**
     * Serialises through getRequestBody(); marvelousGetBind bypasses this and uses
     * getMarRequestBody() instead.
     */
    private static RequestBody body(RequestParams params) {
        return RequestBody.create(JSON, params.getRequestBody());
    }

    /**
     * Body for verifyAccount and getBind: the base keys plus loginType, accessToken, sdkToken and
     * ext.
     */
    private static RequestParams login(String appId, String deviceId, String clientId, String version,
                                       int loginType, String accessToken, String sdkToken, String ext) {
        RequestParams params = params(appId, deviceId, clientId, version);
        params.put("loginType", loginType);
        params.put("accessToken", accessToken);
        params.put("sdkToken", sdkToken);
        params.put("ext", ext);
        return params;
    }

    /**
     * Base keys plus uid and token. This is the starting point for every call about an existing
     * account: both loginByToken overloads, cancelAccount, restoreAccount, bindAccount and
     * migrateBind.
     */
    private static RequestParams account(String appId, String deviceId, String clientId, String version,
                                         String uid, String token) {
        RequestParams params = params(appId, deviceId, clientId, version);
        params.put("uid", uid);
        params.put("token", token);
        return params;
    }

    /**
     * Sends only the four base keys.
     */
    public Observable<ConfigResponse> getConfigFromServer(String appId, String deviceId, String clientId, String version) {
        return sdk().getConfig(body(params(appId, deviceId, clientId, version)));
    }

    public Observable<UserResponse> verifyAccount(String appId, String deviceId, String clientId, String version,
                                                  int loginType, String accessToken, String sdkToken, String ext) {
        return sdk().verifyAccount(body(login(appId, deviceId, clientId, version, loginType, accessToken, sdkToken, ext)));
    }

    public Observable<UserResponse> getBind(String appId, String deviceId, String clientId, String version,
                                            int loginType, String accessToken, String sdkToken, String ext) {
        return sdk().getBind(body(login(appId, deviceId, clientId, version, loginType, accessToken, sdkToken, ext)));
    }

    /**
     * type, ext, extra and extra2 are added after uid and token and go into the body without any
     * checks on their values.
     */
    public Observable<BindResponse> bindAccount(String appId, String deviceId, String clientId, String version,
                                                String uid, String token, int type, String ext, String extra, String extra2) {
        RequestParams params = account(appId, deviceId, clientId, version, uid, token);
        params.put("type", type);
        params.put("ext", ext);
        params.put("extra", extra);
        params.put("extra2", extra2);
        return sdk().bindAccount(body(params));
    }

    /**
     * guestLogin and getBindGuestLogin send identical bodies and differ only in endpoint.
     */
    public Observable<UserResponse> guestLogin(String appId, String deviceId, String clientId, String version) {
        return sdk().guestLogin(body(params(appId, deviceId, clientId, version)));
    }

    public Observable<UserResponse> getBindGuestLogin(String appId, String deviceId, String clientId, String version) {
        return sdk().getBindGuestLogin(body(params(appId, deviceId, clientId, version)));
    }

    public Observable<UserResponse> loginByToken(String appId, String deviceId, String clientId, String version,
                                                 String uid, String token) {
        return sdk().loginByToken(body(account(appId, deviceId, clientId, version, uid, token)));
    }

    /**
     * Same endpoint as the overload above, with type and extra added to the body.
     */
    public Observable<UserResponse> loginByToken(String appId, String deviceId, String clientId, String version,
                                                 String uid, String token, int type, String extra) {
        RequestParams params = account(appId, deviceId, clientId, version, uid, token);
        params.put("type", type);
        params.put("extra", extra);
        return sdk().loginByToken(body(params));
    }

    public Observable<BaseResponse> cancelAccount(String appId, String deviceId, String clientId, String version,
                                                  String uid, String token) {
        return sdk().cancelAccount(body(account(appId, deviceId, clientId, version, uid, token)));
    }

    public Observable<UserResponse> restoreAccount(String appId, String deviceId, String clientId, String version,
                                                   String uid, String token) {
        return sdk().restoreAccount(body(account(appId, deviceId, clientId, version, uid, token)));
    }

    /**
     * Same body as checkMigrateCode; only the endpoint differs.
     */
    public Observable<CheckMigrateCodeResponse> verifyInputMigrateCode(String appId, String deviceId, String clientId,
                                                                       String version, String migrateCode) {
        RequestParams params = params(appId, deviceId, clientId, version);
        params.put("migrateCode", migrateCode);
        return sdk().verifyInputMigrateCode(body(params));
    }

    /**
     * Forwards with newSetting null, so both overloads share one body builder.
     */
    public Observable<MigrateBindResponse> migrateBind(String appId, String deviceId, String clientId, String version,
                                                       int type, String uid, String token, String ext, String migrateCode) {
        return migrateBind(appId, deviceId, clientId, version, type, uid, token, ext, migrateCode, null);
    }

    public Observable<MigrateBindResponse> migrateBind(String appId, String deviceId, String clientId, String version,
                                                       int type, String uid, String token, String ext, String migrateCode,
                                                       String newSetting) {
        RequestParams params = account(appId, deviceId, clientId, version, uid, token);
        params.put("type", type);
        params.put("ext", ext);
        params.put("migrateCode", migrateCode);
        params.put("newSetting", newSetting);
        return sdk().migrateBind(body(params));
    }

    public Observable<CheckMigrateCodeResponse> checkMigrateCode(String appId, String deviceId, String clientId,
                                                                 String version, String migrateCode) {
        RequestParams params = params(appId, deviceId, clientId, version);
        params.put("migrateCode", migrateCode);
        return sdk().checkMigrateCode(body(params));
    }

    /**
     * The only call sent to the Marvelous server URL and serialised with getMarRequestBody(), so
     * it skips body(). It also returns a Single, which emits one value or an error.
     */
    public Single<MarvelousUserData> marvelousGetBind(String appId, String deviceId, String clientId, String version,
                                                      String accessToken, String appIdToken, String userName) {
        RequestParams params = params(appId, deviceId, clientId, version);
        params.put("accessToken", accessToken);
        params.put("appIdToken", appIdToken);
        params.put("userName", userName);
        return api(DataManager.getInstance().getMarServerUrl())
                .marvelousGetBind(RequestBody.create(JSON, params.getMarRequestBody()));
    }
}
