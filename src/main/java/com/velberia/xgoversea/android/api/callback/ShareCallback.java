package com.velberia.xgoversea.android.api.callback;

import com.facebook.share.Sharer;

/**
 * The result of a share: success with the platform's result, or a code and message.
 */
public interface ShareCallback {

    void onShareSuccess(Sharer.Result result);

    void onShareFail(int code, String msg);
}
