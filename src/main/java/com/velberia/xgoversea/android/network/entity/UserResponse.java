/*
 * Reply of login, bind lookup and restore calls: int status, token, type and uid.
 */
package com.velberia.xgoversea.android.network.entity;

import com.velberia.xgoversea.android.network.base.BaseResponse;

public class UserResponse extends BaseResponse {
    public int status;
    public String token;
    public String type;
    public String uid;
}
