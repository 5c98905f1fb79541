/*
 * Uses Google Sign-In with the games default options, requesting both an ID token and a server
 * auth code for the client id from DataManager. login tries a silent sign-in when a cached account
 * with an ID token exists; otherwise it launches the sign-in intent, whose result onActivityResult
 * turns into the callback. The achievement and leaderboard helpers run Play Games clients for the
 * last signed-in account and return quietly when there is none.
 */
package com.velberia.xgoversea.android.channel;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.velberia.xgoversea.android.api.callback.ShareCallback;
import com.velberia.xgoversea.android.api.entity.ShareDate;
import com.velberia.xgoversea.android.listener.OverseaCallback;
import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.utils.OverseaLog;

public class GoogleChannel implements OverseaChannel {
    private final String TAG = "Google";

    /**
     * Only RC_LOGIN_BY_GOOGLE is handled in onActivityResult; results for the achievement and
     * leaderboard screens pass through it unprocessed.
     */
    private static final int RC_LOGIN_BY_GOOGLE = 1;
    private static final int RC_ACHIEVEMENT_UI = 2;
    private static final int RC_LEADERBOARD_UI = 3;

    private GoogleSignInClient googleSignInClient;
    private OverseaCallback.Login loginCallback;
    /**
     * login replaces it with its caller, and onActivityResult uses it to attach Play Games popups.
     */
    private Activity activity;

    public GoogleChannel(Activity a) {
        activity = a;
        // Built once per instance; the same client id is used for both the ID token and the server
        // auth code request.
        googleSignInClient = GoogleSignIn.getClient(a,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .requestIdToken(DataManager.getInstance().getGoogleClientId())
                        .requestServerAuthCode(DataManager.getInstance().getGoogleClientId())
                        .build());
    }

    @Override
    public void login(Activity activity, OverseaCallback.Login loginCallback) {
        this.activity = activity;
        this.loginCallback = loginCallback;
        OverseaLog.d(TAG, "Login by Google");

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        // A cached account without an ID token counts as signed out and goes through the full
        // sign-in intent.
        boolean signedIn = account != null && !TextUtils.isEmpty(account.getIdToken());

        if (signedIn) {
            // With a null callback on the signed-in path, nothing is started at all, not even the
            // silent sign-in.
            if (loginCallback != null) {
                googleSignInClient.silentSignIn()
                        .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                            @Override
                            public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                                // The server auth code is passed as the token argument and the
                                // account id third, matching onActivityResult.
                                loginCallback.onLoginSuccess(1, googleSignInAccount.getServerAuthCode(), googleSignInAccount.getId(), "");
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                loginCallback.onLoginFailed(1, 1100, e.getMessage());
                            }
                        });
            }
        } else {
            // The outcome reaches this class only if the host forwards onActivityResult with
            // request code 1.
            activity.startActivityForResult(googleSignInClient.getSignInIntent(), RC_LOGIN_BY_GOOGLE);
        }
    }

    @Override
    public void logout(Activity activity) {
        googleSignInClient.signOut();
    }

    @Override
    public void share(Activity activity, ShareDate data, ShareCallback callback) {

    }

    @Override
    public void purchased(int numItems, String contentType, int contentId, String currency, double valueToSum) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_LOGIN_BY_GOOGLE) {
            try {
                // getResult throws ApiException when the sign-in did not succeed, which sends
                // control to the failure branch.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                String serverAuthCode = account.getServerAuthCode();
                // Popups are anchored to the decor view of the stored activity, which is the one
                // from the most recent login.
                Games.getGamesClient(activity, account).setViewForPopups(activity.getWindow().getDecorView());
                OverseaLog.d(TAG, "Google login success");
                if (loginCallback != null) {
                    loginCallback.onLoginSuccess(1, serverAuthCode, account.getId(), "");
                }
            } catch (ApiException e) {
                e.printStackTrace();
                OverseaLog.d(TAG, "Google login error.Exception is " + e.getLocalizedMessage());
                if(loginCallback != null){
                    loginCallback.onLoginFailed(1, 1100, e.getMessage());
                }
            }
        }
    }

    /**
     * One-shot unlock; it does nothing when no account is signed in.
     */
    public void unlockAchievement(Activity activity, String achievementId) {
        if (GoogleSignIn.getLastSignedInAccount(activity) == null) {
            return;
        }
        Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .unlock(achievementId);
    }

    /**
     * For incremental achievements, this adds numSteps to the achievement's progress.
     */
    public void unlockAchievement(Activity activity, String achievementId, int numSteps) {
        if (GoogleSignIn.getLastSignedInAccount(activity) == null) {
            return;
        }
        Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .increment(achievementId, numSteps);
    }

    // 显示成就
    public void showAchievements(final Activity activity) {
        if (GoogleSignIn.getLastSignedInAccount(activity) == null) {
            return;
        }
        // The intent is obtained asynchronously and only launched on success; a failure is not
        // reported.
        Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                    }
                });
    }


    // 更新排行榜
    public void updateLeaderboards(Activity activity, String boardId, long score) {
        if (GoogleSignIn.getLastSignedInAccount(activity) == null) {
            return;
        }

        // The score is submitted without waiting for or reporting a result.
        Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .submitScore(boardId, score);
    }

    // 显示排行榜
    public void showLeaderboard(final Activity activity, String boardId) {
        if (GoogleSignIn.getLastSignedInAccount(activity) == null) {
            return;
        }

        Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .getLeaderboardIntent(boardId).addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                activity.startActivityForResult(intent, RC_LEADERBOARD_UI);
            }
        });
    }
}
