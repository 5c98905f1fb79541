package com.velberia.xgoversea.android.api.entity;

/**
 * The logged-in account as the game receives it.
 */
public class UserData {
    public String uid;
    public String token;

    public UserData(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }
}
