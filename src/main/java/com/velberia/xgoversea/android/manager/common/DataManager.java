/*
 * Process-wide store for SDK configuration and account state. Config values are held in fields,
 * while account data and first-login or first-bind flags are kept in the app's private
 * SharedPreferences named after the package and written at once with commit. Every method that
 * uses context (preferences, getResources, getString, getUUID) needs init to have run first,
 * because until then context is null and the call throws NullPointerException. setLanguage chooses
 * a locale, and getResources writes it back into the app's Resources on each call.
 */
package com.velberia.xgoversea.android.manager.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.velberia.xgoversea.android.entity.AccountData;
import com.velberia.xgoversea.android.utils.DeviceUtils;
import com.velberia.xgoversea.android.utils.OverseaLog;

import java.util.Locale;

import org.json.JSONObject;

public class DataManager {
    private static DataManager instance = null;
    private Context context;
    private Locale locale;
    private String deviceId;
    private String appId;
    private String appkey;
    private String googleClientId;
    private String url;
    private String marAppId;
    private String marAppKey;
    private String marClientId;
    private String marvelousUrl;
    private String marAppServerKey;
    /**
     * marvelousInit does not change this value, so the redirect URI always stays this default.
     * marAppServerKey is not assigned anywhere in this class, so its getter returns null.
     */
    private String marRedirectUri = "exampleapp://authcallback.example";
    private String marServerUrl;
    private String version;

    /**
     * These are defaults until init runs; url is then replaced by the server read from the
     * manifest meta-data.
     */
    private DataManager() {
        this.version = "1.0.0";
        this.url = "http://sdk-docs.example:18601";
    }

    public static DataManager getInstance() {
        if (instance == null) {
            synchronized (DataManager.class) {
                if (instance == null) {
                    instance = new DataManager();
                }
            }
        }
        return instance;
    }

    /**
     * The fields are set in order. If reading the meta-data throws, appId, appkey, googleClientId
     * and deviceId are already set, but url and context keep their old values and the exception
     * reaches the caller.
     */
    public void init(Activity activity,
                     String appId, String appkey, String googleClientId) throws Exception {
        this.appId = appId;
        this.appkey = appkey;
        this.googleClientId = googleClientId;
        this.deviceId = DeviceUtils.getDeviceId(activity);
        this.url = getUrlFromMetaData(activity);
        this.context = activity;
    }

    /**
     * This only stores values. It does not depend on init and can be called before or after it.
     */
    public void marvelousInit(String marAppId, String marAppKey,
                              String marClientId, String marvelousUrl, String marServerUrl) {
        this.marAppId = marAppId;
        this.marAppKey = marAppKey;
        this.marClientId = marClientId;
        this.marvelousUrl = marvelousUrl;
        this.marServerUrl = marServerUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppkey() {
        return appkey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getGoogleClientId() {
        return googleClientId;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public void setLanguage(String languageName) {
        // The current configuration locale is the starting point. A name that matches none of the
        // cases below keeps it, and it is still stored, so from then on getResources keeps that
        // locale applied.
        Locale locale = context.getResources().getConfiguration().locale;
        OverseaLog.d("Language", locale.getLanguage());
        OverseaLog.d("Language", locale.getCountry());
        // Names match case-insensitively: "ZH-cn" gives Locale.CHINESE, "ja" gives
        // Locale.JAPANESE, and "fr" keeps the current locale.
        if ("zh-CN".equalsIgnoreCase(languageName)) {
            OverseaLog.d("Language", "SIMPLIFIED_CHINESE");
            locale = Locale.CHINESE;
        } else if ("zh-rTw".equalsIgnoreCase(languageName)) {
            locale = Locale.TAIWAN;
        } else if ("ja".equalsIgnoreCase(languageName)) {
            locale = Locale.JAPANESE;
        } else if ("th".equalsIgnoreCase(languageName)) {
            locale = new Locale("th", "TH");
        }
        this.locale = locale;
        // Applies the new locale right away instead of waiting for the next resource lookup.
        getResources();
    }

    /**
     * Every call, including each getString, writes the stored locale back into the app's Resources
     * configuration, once setLanguage has chosen one.
     */
    public Resources getResources() {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Apply the selected language to the resource configuration.
        if (locale != null) {
            configuration.locale = locale;
        }
        // The configuration is written back even when no locale has been chosen yet.
        resources.updateConfiguration(configuration, displayMetrics);
        return resources;
    }

    public String getUUID() {
        return DeviceUtils.getUUID(context);

    }

    public boolean isFirstLogin() {
        SharedPreferences preferences = context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // A missing key reads as true, so the first run counts as a first login until false is
        // stored.
        boolean isFirstLogin = preferences.getBoolean("isFirstLogin", true);
        return isFirstLogin;
    }

    public void isFirstLogin(Boolean isFirst) {
        SharedPreferences preferences = context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // commit writes to disk before returning, so a read made right after sees the new value.
        preferences.edit().putBoolean("isFirstLogin", isFirst).commit();
    }

    public boolean isFirstBind() {
        SharedPreferences preferences = context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        boolean isFirstBind = preferences.getBoolean("isFirstBind", true);
        return isFirstBind;
    }

    public void isFirstBind(Boolean isFirst) {
        SharedPreferences preferences = context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        preferences.edit().putBoolean("isFirstBind", isFirst).commit();
    }

    public String getUid() {
        SharedPreferences preferences = context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return preferences.getString("uid", "");
    }

    public void setUid(String uid) {
        SharedPreferences preferences = context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        preferences.edit().putString("uid", uid).commit();
    }

    public String getToken() {
        SharedPreferences preferences = context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return preferences.getString("token", "");
    }

    public void setToken(String token) {
        SharedPreferences preferences = context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        preferences.edit().putString("token", token).commit();
    }

    public void setTwitterSecret(String twitterToken) {
        SharedPreferences preferences = context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        preferences.edit().putString("twitterSecret", twitterToken).commit();
    }

    public String getTwitterSecret() {
        SharedPreferences preferences = context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return preferences.getString("twitterSecret", "");
    }

    /**
     * The meta-data entry must be a JSON string. A missing entry or a value that is not JSON
     * throws, and init passes the exception on. A missing "sdkserver" field gives an empty string
     * rather than an error.
     */
    private String getUrlFromMetaData(Activity activity) throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        ApplicationInfo info = packageManager.getApplicationInfo(activity.getPackageName(),
                PackageManager.GET_META_DATA);
        String config = info.metaData.getString("com.velberia.xgoversea.sdk_env");
        JSONObject jsonObject = new JSONObject(config);
        return jsonObject.optString("sdkserver");
    }

    public AccountData getAccountData() {
        // Builds a new object from preferences on each call, so changing it has no effect until
        // setAccountData is called. Missing keys give empty strings and 0.
        AccountData accountData = new AccountData();
        SharedPreferences preferences = context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        accountData.uid = preferences.getString("uid", "");
        accountData.token = preferences.getString("token", "");
        accountData.loginType = preferences.getInt("loginType", 0);
        accountData.accessToken = preferences.getString("accessToken", "");
        // Without a stored accountType, the login type is used as text: a stored loginType 3 gives
        // accountType "3".
        accountData.accountType = preferences.getString("accountType", "" + accountData.loginType);
        return accountData;
    }

    public void setAccountData(AccountData accountData) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .edit();
        // All five keys are replaced in one commit, so passing a new AccountData overwrites every
        // stored account field.
        editor.putString("uid", accountData.uid);
        editor.putString("token", accountData.token);
        editor.putString("accessToken", accountData.accessToken);
        editor.putInt("loginType", accountData.loginType);
        editor.putString("accountType", accountData.accountType);
        editor.commit();
    }

    public boolean haveToken() {
        AccountData accountData = getAccountData();
        // A session counts only when both token and uid are non-empty; either missing gives false.
        return !accountData.token.equalsIgnoreCase("")
                && !accountData.uid.equalsIgnoreCase("");
    }

    public String getString(Context context, String key) {
        // The resource name is resolved in the given context's package through getResources, so
        // the chosen locale is applied before the lookup. An unknown key gives id 0, and getString
        // then throws Resources.NotFoundException.
        int id = getResources().getIdentifier(key, "string",
                context.getPackageName());
        return getResources().getString(id);
    }

    public String getAuthUrlWithoutExplain(String nonce) {
        // Parts are joined as they are and not URL-encoded, so the client id, redirect URI and
        // nonce must already be valid in a query string. max_age is given in seconds, so 7200
        // means two hours.
        String authUrl = getMarvelousUrl() + "/marvelous/authorization?";
        authUrl += "response_type=id_token%20token";
        authUrl += "&scope=openid";
        authUrl += "&client_id=" + getMarClientId();
        authUrl += "&state=auth"; //状态信息
        authUrl += "&redirect_uri=" + getMarRedirectUri();
        authUrl += "&nonce=" + nonce;
        authUrl += "&max_age=" + 7200;               //授权authentication_time有效期

        return authUrl;
    }

    public String getMarAppId() {
        return marAppId;
    }

    public String getMarAppKey() {
        return marAppKey;
    }

    public String getMarClientId() {
        return marClientId;
    }

    public String getMarvelousUrl() {
        return marvelousUrl;
    }

    public String getMarAppServerKey() {
        return marAppServerKey;
    }

    public String getMarRedirectUri() {
        return marRedirectUri;
    }

    public String getMarServerUrl() {
        return marServerUrl;
    }
}
