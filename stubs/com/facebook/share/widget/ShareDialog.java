package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

/**
 * Stand-in for the Facebook SDK: the share dialog, which opens the share screen with the content and
 * reports its result to the registered callback.
 */
public class ShareDialog {

    /**
     * The activity is ignored here.
     */
    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.SHARE_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_CANCELED || data == null) {
                            callback.onCancel();
                        } else if (data.hasExtra("error")) {
                            callback.onError(new FacebookException(data.getStringExtra("error")));
                        } else {
                            callback.onSuccess(new Sharer.Result(data.getStringExtra("postId")));
                        }
                    }
                });
    }

    public static void show(Activity activity, ShareContent content) {
        activity.startActivityForResult(new Intent(activity, ShareScreen.class).putExtra("content", content.describe()),
                CallbackManagerImpl.SHARE_REQUEST_CODE);
    }
}
