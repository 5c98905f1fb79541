/*
 * Acts as the single entry point: init asks the server for config, and only when the answer
 * arrives are the channel, login, user-center and migration managers built and the ready flag set.
 * Public calls delegate to those managers. Most are gated by hasBeenInit, while getBind, onDestroy
 * and the migration calls only check that their manager exists. Results reach the caller through
 * CallbackManager rather than through return values.
 */
package com.velberia.xgoversea.android.manager;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.velberia.xgoversea.android.api.XGOverseaSDK;
import com.velberia.xgoversea.android.api.callback.ShareCallback;
import com.velberia.xgoversea.android.api.entity.ShareDate;
import com.velberia.xgoversea.android.listener.HttpListener;
import com.velberia.xgoversea.android.manager.common.CallbackManager;
import com.velberia.xgoversea.android.manager.common.ChannelManager;
import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.network.entity.ConfigData;
import com.velberia.xgoversea.android.presenter.UserPresenter;
import com.velberia.xgoversea.android.utils.OverseaLog;

public class SDKManager implements HttpListener.Config {
    private final String TAG = SDKManager.class.getSimpleName();
    /**
     * volatile so that the double-checked getInstance never hands another thread a partly
     * constructed instance.
     */
    private static volatile SDKManager instance;
    private Activity activity;
    private ChannelManager channelManager;
    private UserCenterManager userCenterManager;
    private LoginManager loginManager;
    private UserPresenter presenter;
    /**
     * Set only at the end of onGetConfigDataSuccess. login, loginByGuest, logout, openUserCenter,
     * share, purchased, the achievement and leaderboard calls and onActivityResult do nothing or
     * fail while it is false.
     */
    private boolean hasBeenInit = false;
    private MigrateAccountManager migrateAccountManager;

    private SDKManager() {
        presenter = new UserPresenter();
    }

    /**
     * Double-checked locking, synchronized on the XGOverseaSDK class object, so only the first
     * caller that still finds the field null while holding the lock creates the instance.
     */
    public static SDKManager getInstance() {
        if (instance == null) {
            synchronized (XGOverseaSDK.class) {
                if (instance == null) {
                    instance = new SDKManager();
                }
            }
        }
        return instance;
    }

    /**
     * Every manager built later uses the activity stored here. The config request answers
     * asynchronously through onGetConfigDataSuccess or onGetConfigDataFailed. Calling init again
     * sends another request and, on success, builds new managers.
     */
    public void init(Activity activity) {
        this.activity = activity;
        presenter.getConfigFromServer(this);
    }

    @Override
    public void onGetConfigDataSuccess(ConfigData data) {
        // Language is set before the managers are built. If any step throws, the exception is
        // printed, init is reported failed and hasBeenInit stays false. Managers built before the
        // throw remain set.
        try {
            DataManager.getInstance().setLanguage(data.langSetting);
            channelManager = ChannelManager.getInstance();
            channelManager.init(activity, data);

            loginManager = new LoginManager(activity, data, channelManager);
            userCenterManager = new UserCenterManager(activity, data, channelManager);
            migrateAccountManager = new MigrateAccountManager(activity, data, channelManager);

            // Set before onInitSuccess, so a login called from inside that callback goes ahead.
            hasBeenInit = true;
        } catch (Exception e) {
            e.printStackTrace();
            CallbackManager.getInstance().onInitFailed();
            return;
        }
        CallbackManager.getInstance().onInitSuccess();

    }

    @Override
    public void onGetConfigDataFailed(int code, String message) {
        // hasBeenInit is not touched here, so a successful earlier init stays in effect.
        OverseaLog.w(TAG, "Init failure. code:" + code + " message:" + message);
        CallbackManager.getInstance().onInitFailed();
    }

    /**
     * Before init finishes, failure 1500 goes through CallbackManager, so the caller still gets a
     * result. After init, LoginManager runs with the activity given to init.
     */
    public void login(Activity activity) {
        if (!hasBeenInit) {
            CallbackManager.getInstance().onLoginFailed(1500, "Login failed, SDK has not been initialized");
            return;
        }
        loginManager.login();
    }

    /**
     * Checks only that loginManager exists, not hasBeenInit, and passes true. Before the config
     * arrives it does nothing and reports nothing.
     */
    public void getBind(Activity activity) {
        if (loginManager != null) {
            loginManager.getBind(true);
        }

    }

    /**
     * 游客登录接口
     */

    public void loginByGuest() {
        if (!hasBeenInit) {
            CallbackManager.getInstance().onLoginFailed(1500, "Login failed, SDK has not been initialized");
            return;
        }
        // The LoginManager flag is reset before guestLogin, so the guest path always starts with
        // it false.
        loginManager.isGetBind = false;
        loginManager.guestLogin();
    }

    /**
     * Before init nothing is reported. After init this only shows the user-center logout dialog
     * rather than logging out directly.
     */
    public void logout() {
        if (!hasBeenInit) {
            return;
        }
        userCenterManager.showLogoutDialog();
    }

    public void openUserCenter() {
        if (!hasBeenInit) {
            return;
        }
        OverseaLog.d(TAG, "Start to open user center.");
        userCenterManager.openUserCenter();
    }

    /**
     * 分享
     *
     * @param activity               上下文对象
     * @param loginType              分享渠道
     * @param xgOverseaShareData     分享内容
     * @param xgOverseaShareCallback 分享回调函数
     */
    public void share(Activity activity, int loginType, ShareDate xgOverseaShareData, final ShareCallback xgOverseaShareCallback) {
        // Before init this returns without invoking the share callback, so the caller gets no
        // result.
        if (!hasBeenInit) {
            return;
        }

        channelManager.share(activity, loginType, xgOverseaShareData, xgOverseaShareCallback);
    }

    /**
     * 支付
     */
    public void purchased(int loginType, int numItems, String contentType, int contentId, String currency, double valueToSum) {
        if (!hasBeenInit) {
            return;
        }

        channelManager.purchased(loginType, numItems, contentType, contentId, currency, valueToSum);
    }

    /**
     * 解锁成就
     *
     * @param achievementName 成就的名称
     */
    public void unlockAchievement(Activity activity, String achievementName) {
        if (!hasBeenInit) {
            return;
        }
        channelManager.unlockAchievement(activity, achievementName);
    }

    /**
     * 解锁分步成就
     *
     * @param achievementName 分步成就的名称
     * @param steps 指定分步成就已达成的进度
     */
    public void unlockAchievement(Activity activity, String achievementName, int steps) {
        if (!hasBeenInit) {
            return;
        }
        channelManager.unlockAchievement(activity, achievementName, steps);
    }


    /**
     * 显示成就
     */
    public void showAchievements(Activity activity) {
        if (!hasBeenInit) {
            return;
        }
        channelManager.showAchievements(activity);
    }

    /**
     * 更新排行榜分数
     *
     * @param leaderboardName  排行榜的指定名称
     * @param score  更新后分数
     */
    public void updateLeaderboards(Activity activity, String leaderboardName, long score) {
        if (!hasBeenInit) {
            return;
        }
        channelManager.updateLeaderboards(activity, leaderboardName, score);
    }

    /**
     * 显示排行榜
     *
     * @param leaderboardName 排行榜的指定名称
     */
    public void showLeaderboard(Activity activity, String leaderboardName) {
        if (!hasBeenInit) {
            return;
        }
        channelManager.showLeaderboard(activity, leaderboardName);
    }


    /**
     * 转发 Activity 结果给渠道
     *
     * @param requestCode 请求code
     * @param resultCode  结果code
     * @param data        数据
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Before init, activity results are dropped instead of being forwarded to the channel.
        if (!hasBeenInit) {
            return;
        }
        channelManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The null checks allow this to be called before init or after a failed one.
     */
    public void onDestroy() {
        if (loginManager != null) {
            loginManager.onDestroy();
        }

        if (userCenterManager != null) {
            userCenterManager.onDestroy();
        }
    }

    public void transOldUser() {

        // The migration entry points check only that the manager exists, so before config succeeds
        // they do nothing and report nothing.
        if (migrateAccountManager != null) {
            migrateAccountManager.transOldUser();
        }
    }

    public void migrate() {
        if (migrateAccountManager != null) {
            migrateAccountManager.migrate();
        }
    }

    public void transMarUser() {

        Log.i(TAG, "transMarUser");
        if (migrateAccountManager != null) {
            migrateAccountManager.transMarUser();
        }
    }
}
