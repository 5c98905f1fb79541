/*
 * Callback interface with one notification for a successful logout.
 */
package com.velberia.xgoversea.android.channel;

public interface LogoutListener {
    void onLogoutSuccess();
}
