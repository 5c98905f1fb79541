/*
 * Wraps the Facebook SDK for login, dialog-based sharing and purchase event logging. The
 * constructor creates one CallbackManager and registers both the login listener and the
 * share-dialog listener on it. Those listeners report through the loginCallback and shareCallback
 * fields, which login and share set at the time of each call. The host must forward
 * onActivityResult here so the CallbackManager can deliver SDK results, and the instance must be
 * built before login or share is used.
 */
package com.velberia.xgoversea.android.channel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.velberia.xgoversea.android.api.callback.ShareCallback;
import com.velberia.xgoversea.android.api.entity.ShareDate;
import com.velberia.xgoversea.android.api.entity.ShareType;
import com.velberia.xgoversea.android.listener.OverseaCallback;
import com.velberia.xgoversea.android.utils.OverseaLog;

import java.util.Arrays;

public class FacebookChannel implements OverseaChannel {
    private final String TAG = "Facebook";
    /**
     * One manager shared by the login and share registrations; onActivityResult feeds it every
     * activity result.
     */
    private CallbackManager callbackManager;
    /**
     * Set by login and read by the listener registered in the constructor; it is null until the
     * first login, which is why every listener branch checks it.
     */
    private OverseaCallback.Login loginCallback;
    /**
     * Set at the start of share and read by the share-dialog listener, so dialog results go to the
     * most recent share caller.
     */
    private ShareCallback shareCallback;
    /**
     * Created in initShareCallback from the constructor's activity; share reports error 1000 if it
     * is null.
     */
    private ShareDialog shareDialog;
    private Activity activity;
    private AppEventsLogger logger;

    /**
     * Order matters: callbackManager must exist before the two init methods run, because both
     * register their listeners on it.
     */
    public FacebookChannel(Activity a) {
        activity = a;
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance();
        logger = AppEventsLogger.newLogger(a);

        initLoginCallback(a, callbackManager);
        initShareCallback(a, callbackManager);
    }

    public void login(Activity activity, OverseaCallback.Login callback) {
        loginCallback = callback;

        OverseaLog.d(TAG, "Login by facebook");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A token counts as reusable only when one exists and has not expired; then success is
        // reported at once without any UI.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        // With a null callback, even a valid token takes the else branch and starts the SDK login
        // flow.
        if (isLoggedIn && callback != null) {
            callback.onLoginSuccess(3, accessToken.getToken(), accessToken.getUserId(), "");
            OverseaLog.d(TAG, "Facebook login susccess.");
        } else {
            // The result comes back through onActivityResult, then callbackManager, then the
            // listener registered in initLoginCallback, which reports to loginCallback.
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
        }
    }

    /**
     * Registered once per instance. The anonymous listener reads the loginCallback field when a
     * result arrives, not when it is registered, so it always serves the latest login caller.
     */
    private void initLoginCallback(Activity a, CallbackManager mCallbackManager) {
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        if (loginCallback != null) {
                            // Same argument layout as the cached-token path in login: token
                            // second, user id third, empty string fourth.
                            loginCallback.onLoginSuccess(3, loginResult.getAccessToken().getToken(), loginResult.getAccessToken().getUserId(), "");
                        }
                        OverseaLog.d(TAG, "Facebook login susccess.");
                    }

                    @Override
                    public void onCancel() {
                        if (loginCallback != null) {
                            // Cancellation uses code 1200, while SDK errors below use 1100 and
                            // carry the exception message.
                            loginCallback.onLoginFailed(3, 1200, "login canceled");
                        }
                        OverseaLog.d(TAG, "Facebook login canceled.");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        if (loginCallback != null) {
                            loginCallback.onLoginFailed(3, 1100, exception.getMessage());
                        }
                        // The toast uses the activity given to the constructor, not the one passed
                        // to login.
                        Toast.makeText(a,
                                exception.getMessage(),
                                Toast.LENGTH_LONG).show();

                        OverseaLog.d(TAG, "Facebook login failed. Exception is : " + exception.getMessage());
                    }
                });

    }

    @Override
    public void logout(final Activity activity) {
        LoginManager.getInstance().logOut();
    }

    /**
     * Picks the content type from shareType, tags each kind with a hashtag built from shareTitle,
     * and opens the dialog. Missing media fails with 1800 without showing the dialog, and a
     * missing dialog fails with 1000. The dialog's own outcome arrives later through
     * initShareCallback.
     */
    public void share(Activity activity, ShareDate data, ShareCallback callback) {
        OverseaLog.d(TAG, "Share by facebook");
        // Assigned before any checks so that the dialog listener, which reads this field, reports
        // to this caller.
        shareCallback = callback;
        if (null != shareDialog){
            // shareTitle becomes the hashtag for all three content kinds.
            ShareHashtag shareHashtag = new ShareHashtag.Builder()
                    .setHashtag(data.shareTitle)
                    .build();
            if (data.shareType == ShareType.PHOTO) {
                // A photo share needs a bitmap; without one the callback gets 1800 and no dialog
                // opens.
                if (null != data.shareBitmap) {
                    SharePhoto photo = new SharePhoto.Builder()
                            .setBitmap(data.shareBitmap)
                            .build();
                    SharePhotoContent contentImage = new SharePhotoContent.Builder()
                            .setShareHashtag(shareHashtag)
                            .addPhoto(photo)
                            .build();
                    shareDialog.show(activity, contentImage);
                } else {
                    if (callback != null) {
                        callback.onShareFail(1800, "Sharing failed because the shareBitmap is null");
                    }
                }
            } else if (data.shareType == ShareType.VEDIO) {
                // A video share needs a local file Uri, which is passed to setLocalUrl.
                if (null != data.shareVideoFileUri) {

                    ShareVideo shareVideo = new ShareVideo.Builder()
                            .setLocalUrl(data.shareVideoFileUri)
                            .build();
                    ShareVideoContent contentVideo = new ShareVideoContent.Builder()
                            .setShareHashtag(shareHashtag)
                            .setVideo(shareVideo)
                            .build();
                    shareDialog.show(activity, contentVideo);
                } else {
                    if (callback != null) {
                        callback.onShareFail(1800, "Sharing failed because the shareVideoFileUri is null");
                    }
                }
            } else {
                // Any shareType other than PHOTO and VEDIO is handled as a link share; an empty
                // shareLinkUrl fails with 1800 before any parsing.
                if (!data.shareLinkUrl.isEmpty()) {
                    Uri link = Uri.parse(data.shareLinkUrl);
                    ShareLinkContent contentUrl = new ShareLinkContent.Builder()
                            .setContentUrl(link)
                            .setShareHashtag(shareHashtag)
                            .build();
                    shareDialog.show(activity, contentUrl);
                } else {
                    if (callback != null) {
                        callback.onShareFail(1800, "Sharing failed because the link is empty");
                    }
                }
            }
        } else {
            if (callback != null) {
                callback.onShareFail(1000, "Sharing failed because the SDK has not been init");
            }
        }
    }

    /**
     * Creates the dialog and routes its results through the shared CallbackManager. Cancel maps to
     * 1700, and SDK errors map to 1800, the same code share uses for missing content.
     */
    private void initShareCallback(Activity a, CallbackManager mCallbackManager) {

        shareDialog = new ShareDialog(a);
        shareDialog.registerCallback(mCallbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(final Sharer.Result result) {
                        OverseaLog.d(TAG, "Facebook share success.");
                        if (shareCallback != null) {
                            shareCallback.onShareSuccess(result);
                        }
                    }

                    @Override
                    public void onCancel() {
                        OverseaLog.d(TAG, "Facebook share canceled.");
                        if (shareCallback != null) {
                            shareCallback.onShareFail(1700, "SHARE_CANCELED");
                        }
                    }

                    @Override
                    public void onError(FacebookException error) {
                        OverseaLog.d(TAG, "Facebook share failed.");
                        if (shareCallback != null) {
                            shareCallback.onShareFail(1800, error.getMessage());
                        }
                    }
                });
    }

    @Override
    public void purchased(int numItems, String contentType, int contentId, String currency, double valueToSum){
        // Numeric values are sent as decimal strings; for example, numItems 5 becomes "5".
        // valueToSum is passed as the event's value.
        Bundle parameters = new Bundle();
        parameters.putString("fb_num_items", String.valueOf(numItems));
        parameters.putString("fb_content_id", String.valueOf(contentId));
        // contentType and currency are stored unchanged; only the two int values need converting.
        parameters.putString("fb_content_type", contentType);
        parameters.putString("fb_currency", currency);
        logger.logEvent("fb_mobile_purchase", valueToSum, parameters);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded whatever its request code; the CallbackManager dispatches it
        // to the login or share registration.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
