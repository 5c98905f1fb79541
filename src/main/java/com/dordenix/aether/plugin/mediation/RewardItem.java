/*
 * One reward granted for a placement, as passed to didConfirmReward: a type name and an integer
 * quantity, both fixed.
 */
package com.dordenix.aether.plugin.mediation;

public class RewardItem {

    private final String mRewardType;
    private final int mRewardQty;

    public RewardItem(String rewardType, int rewardQty) {
        mRewardType = rewardType;
        mRewardQty = rewardQty;
    }

    public String getRewardType() {
        return mRewardType;
    }

    public int getRewardQty() {
        return mRewardQty;
    }
}
