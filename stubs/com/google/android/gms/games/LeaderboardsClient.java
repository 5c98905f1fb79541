package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play Games leaderboards of one account, kept in Games.
 */
public class LeaderboardsClient {

    private final String accountId;

    LeaderboardsClient(String accountId) {
        this.accountId = accountId;
    }

    public void submitScore(String leaderboardId, long score) {
        // Replaces even a better score; Play Games keeps each player's best.
        Games.SCORES.put(accountId + "/" + leaderboardId, score);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Task.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
                .putExtra("leaderboardId", leaderboardId).putExtra("accountId", accountId));
    }
}
