/*
 * Reports a login outcome: user data on success, an error code and message on failure.
 */
package com.velberia.xgoversea.android.listener;

import com.velberia.xgoversea.android.network.entity.MarvelousUserData;

public interface MarvelousListener {

    void onMarLoginSuccess(MarvelousUserData data);

    void onMarLoginFailed(int code, String meg);
}
