package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play Games: the clients of an account, and what the stand-in service
 * keeps ("<account id>/<achievement or leaderboard id>" as keys).
 */
public class Games {

    public static final Set<String> UNLOCKED = new HashSet<>();
    public static final Map<String, Integer> STEPS = new HashMap<>();
    public static final Map<String, Long> SCORES = new HashMap<>();

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(account.getId());
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(account.getId());
    }
}
