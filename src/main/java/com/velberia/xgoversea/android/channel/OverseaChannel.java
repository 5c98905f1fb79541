/*
 * Common contract for every login channel: login, logout, share, purchase reporting, and
 * onActivityResult, which the host must forward so channels that start activities can deliver
 * their results.
 */
package com.velberia.xgoversea.android.channel;

import android.app.Activity;
import android.content.Intent;

import com.velberia.xgoversea.android.api.callback.ShareCallback;
import com.velberia.xgoversea.android.api.entity.ShareDate;
import com.velberia.xgoversea.android.listener.OverseaCallback;

public interface OverseaChannel {
    void login(Activity activity, OverseaCallback.Login callback);

    void logout(Activity activity);

    void share(Activity activity, ShareDate data, ShareCallback callback);

    void purchased(int numItems, String contentType, int contentId, String currency, double valueToSum);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
