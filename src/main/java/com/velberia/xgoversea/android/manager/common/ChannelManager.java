/*
 * Creates one channel object for each login type listed in the config and sends login, logout,
 * share, purchase, Google game features and activity results to them by numeric key. The map is
 * filled only by init, so calls made earlier, or with a type that was not enabled, find no
 * channel. Errors are handled differently: login reports failure to the game with code 1100, share
 * and the Google features only log, and purchased lets the exception reach the caller.
 */
package com.velberia.xgoversea.android.manager.common;

import android.app.Activity;
import android.content.Intent;

import com.velberia.xgoversea.android.api.callback.ShareCallback;
import com.velberia.xgoversea.android.api.entity.ShareDate;
import com.velberia.xgoversea.android.channel.AppleChannel;
import com.velberia.xgoversea.android.channel.FacebookChannel;
import com.velberia.xgoversea.android.channel.GoogleChannel;
import com.velberia.xgoversea.android.channel.OverseaChannel;
import com.velberia.xgoversea.android.channel.TwitterChannel;
import com.velberia.xgoversea.android.entity.AccountData;
import com.velberia.xgoversea.android.listener.OverseaCallback;
import com.velberia.xgoversea.android.network.entity.ConfigData;
import com.velberia.xgoversea.android.utils.OverseaLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one channel per enabled login type, keyed by the numbers used below: 1 Google, 3 Facebook,
 * 5 Twitter, 6 Apple. A type with no entry has no channel.
 */
public class ChannelManager {
    private static ChannelManager instance = null;
    /**
     * Package-private and thread-safe. init only adds entries, so a second init replaces channels
     * for listed types but never removes earlier ones.
     */
    ConcurrentHashMap<Integer, OverseaChannel> channelList = new ConcurrentHashMap<>();

    private ChannelManager() {
    }

    public static ChannelManager getInstance() {
        if (instance == null) {
            synchronized (ChannelManager.class) {
                if (instance == null) {
                    instance = new ChannelManager();
                }
            }
        }
        return instance;
    }

    public void init(Activity activity, ConfigData configData) {
        // contains matches exact, case-sensitive names, so "appleid" must be lower case while the
        // other three names are capitalized.
        List loginTypeList = Arrays.asList(configData.loginType);
        if (loginTypeList.contains("Google")) {
            GoogleChannel googleChannel = new GoogleChannel(activity);
            channelList.put(1, googleChannel);
        }
        if (loginTypeList.contains("Facebook")) {
            FacebookChannel facebookChannel = new FacebookChannel(activity);
            channelList.put(3, facebookChannel);
        }
        if (loginTypeList.contains("Twitter")) {
            TwitterChannel twitterChannel = new TwitterChannel(activity);
            channelList.put(5, twitterChannel);
        }
        if (loginTypeList.contains("appleid")) {
            channelList.put(6, new AppleChannel());
        }
    }

    public void login(Activity activity, int loginType, OverseaCallback.Login loginListener) {
        try {
            // A type with no channel gives a NullPointerException. That exception, or any
            // exception thrown by the channel's own login, becomes onLoginFailed(1100, message).
            channelList.get(loginType).login(activity, loginListener);
        } catch (Exception e) {
            CallbackManager.getInstance().onLoginFailed(1100, e.getMessage());
        }

    }

    public void logout(Activity activity) {
        // The stored account is cleared before any channel is logged out.
        DataManager.getInstance().setAccountData(new AccountData());
        for (OverseaChannel overseaChannel : channelList.values()) {
            overseaChannel.logout(activity);
        }
    }

    public void logout(Activity activity, int loginType) {
        // The stored account is cleared even when the given type has no channel.
        DataManager.getInstance().setAccountData(new AccountData());
        if (channelList.get(loginType) != null) {
            channelList.get(loginType).logout(activity);
        }
    }

    //分享事件
    public void share(Activity activity, int loginType, ShareDate shareDate,
                      ShareCallback shareCallback) {
        try {
            // Failures are logged under the "Facebook" tag whatever the login type, and the
            // callback is not notified.
            channelList.get(loginType).share(activity, shareDate, shareCallback);
        } catch (Exception e) {
            OverseaLog.w("Facebook", "Facebook share error."
                    + "Exception is " + e.getMessage());
        }
    }

    public void purchased(int loginType, int numItems, String contentType, int contentId,
                          String currency, double valueToSum) {
        // There is no catch here, so a type with no channel throws NullPointerException to the
        // caller.
        channelList.get(loginType).purchased(numItems, contentType, contentId, currency, valueToSum);
    }

    public void unlockAchievement(Activity activity, String achievementId) {
        // Google game features always use key 1. If Google is not enabled, get returns null, and
        // the resulting NullPointerException is caught and logged like any other failure.
        try {
            ((GoogleChannel) channelList.get(1)).unlockAchievement(activity, achievementId);
        } catch (Exception e) {
            OverseaLog.w("Google", "Unlock achievement error."
                    + "Exception is " + e.getMessage());
        }
    }

    public void unlockAchievement(Activity activity, String achievementId, int totalSteps) {
        try {
            ((GoogleChannel) channelList.get(1))
                    .unlockAchievement(activity, achievementId, totalSteps);
        } catch (Exception e) {
            OverseaLog.w("Google", "Unlock achievement error."
                    + "Exception is " + e.getMessage());
        }
    }

    public void showAchievements(Activity activity) {
        try {
            ((GoogleChannel) channelList.get(1)).showAchievements(activity);
        } catch (Exception e) {
            OverseaLog.w("Google", "Show achievements error."
                    + "Exception is " + e.getMessage());
        }
    }

    public void updateLeaderboards(Activity activity, String leaderboardID, long score) {
        try {
            ((GoogleChannel) channelList.get(1)).updateLeaderboards(activity, leaderboardID, score);
        } catch (Exception e) {
            OverseaLog.w("Google", "Update leaderboards error."
                    + "Exception is " + e.getMessage());
        }
    }

    public void showLeaderboard(Activity activity, String leaderboardID) {
        try {
            ((GoogleChannel) channelList.get(1)).showLeaderboard(activity, leaderboardID);
        } catch (Exception e) {
            OverseaLog.w("Google", "Show leaderboards error."
                    + "Exception is " + e.getMessage());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to every channel, whichever channel started the request.
        for (OverseaChannel overseaChannel : channelList.values()) {
            overseaChannel.onActivityResult(requestCode, resultCode, data);
        }
    }
}
