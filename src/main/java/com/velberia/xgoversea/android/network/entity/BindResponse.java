/*
 * Reply of bindAccount, adding an int status, a type, and uid/token and toUid/toToken pairs.
 */
package com.velberia.xgoversea.android.network.entity;

import com.velberia.xgoversea.android.network.base.BaseResponse;

public class BindResponse extends BaseResponse {
    public int status;
    public String type;
    public String uid;
    public String token;
    public String toUid;
    public String toToken;

}
