package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play Games achievements of one account, kept in Games.
 */
public class AchievementsClient {

    private final String accountId;

    AchievementsClient(String accountId) {
        this.accountId = accountId;
    }

    public void unlock(String id) {
        Games.UNLOCKED.add(accountId + "/" + id);
    }

    /**
     * Steps add without cap here; the real client unlocks at the achievement's total.
     */
    public void increment(String id, int numSteps) {
        Integer steps = Games.STEPS.get(accountId + "/" + id);
        Games.STEPS.put(accountId + "/" + id, (steps == null ? 0 : steps) + numSteps);
    }

    public Task<Intent> getAchievementsIntent() {
        return Task.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS").putExtra("accountId", accountId));
    }
}
