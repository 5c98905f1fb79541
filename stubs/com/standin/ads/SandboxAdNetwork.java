package com.standin.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationProvider;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.RewardItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for an ad network SDK, a MediationProvider plugged into "mediation". It needs an "app"
 * in its provider config. A placement config with "fail-preload" fails its preload; otherwise an
 * ad loads, and once started it plays for "duration" ms (1000 by default), is clicked when
 * "click" is set, grants its "reward" ({"type", "qty"}) if it has one, and stops.
 */
@AetherPlugin(id = "sandbox", type = AetherPluginType.ServicePlugin, svc = "mediation")
public class SandboxAdNetwork implements MediationProvider {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, JSONObject> mConfigs = new HashMap<>();
    private final Map<String, JSONObject> mAds = new HashMap<>();
    private final Map<String, Runnable> mPlaying = new HashMap<>();
    private MediationService.Listener mListener;
    private String mApp;
    private int mAdCount = 0;

    @Override
    public boolean initWithData(Context context, JSONObject data) {
        mApp = data.optString("app", null);
        return mApp != null;
    }

    @Override
    public void setMediationListener(MediationService.Listener listener) {
        mListener = listener;
    }

    @Override
    public boolean isReady() {
        return mApp != null;
    }

    @Override
    public void preload(final String placementId, final JSONObject config) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (config.optBoolean("fail-preload", false)) {
                    mListener.didFailToPreload(SandboxAdNetwork.this, placementId,
                            new MediationError(0, 2, "", "No fill for " + placementId));
                    return;
                }
                mConfigs.put(placementId, config);
                mAds.put(placementId, ad(mApp + ":" + placementId + ":" + (++mAdCount), null));
                mListener.didPreload(SandboxAdNetwork.this, placementId, config);
            }
        });
    }

    @Override
    public void start(final String placementId, JSONObject data) {
        JSONObject loaded = mAds.remove(placementId);
        if (loaded == null) {
            mListener.didFailToStart(this, placementId, new MediationError(0, 3, "", "No ad loaded for " + placementId));
            return;
        }
        final JSONObject ad = ad(loaded.optString("d"), data);
        final JSONObject config = mConfigs.get(placementId);
        mListener.didStart(this, placementId, ad);
        Runnable play = new Runnable() {
            @Override
            public void run() {
                mPlaying.remove(placementId);
                if (config.optBoolean("click", false)) {
                    mListener.didClick(SandboxAdNetwork.this, placementId, ad);
                }
                JSONObject reward = config.optJSONObject("reward");
                if (reward != null) {
                    mListener.didConfirmReward(SandboxAdNetwork.this, placementId, ad, Collections.singletonList(
                            new RewardItem(reward.optString("type"), reward.optInt("qty"))));
                }
                mListener.didStop(SandboxAdNetwork.this, placementId, ad);
            }
        };
        mPlaying.put(placementId, play);
        mHandler.postDelayed(play, config.optInt("duration", 1000));
    }

    @Override
    public void stop(String placementId) {
        Runnable play = mPlaying.remove(placementId);
        if (play != null) {
            mHandler.removeCallbacks(play);
            mListener.didStop(this, placementId, ad(mApp + ":" + placementId, null));
        }
    }

    @Override
    public ActivityLifecycleListener getActivityLifecycleListener() {
        return null;
    }

    private static JSONObject ad(String id, JSONObject opt) {
        JSONObject ad = new JSONObject();
        try {
            ad.put("d", id);
            if (opt != null) ad.put("opt", opt);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return ad;
    }
}
