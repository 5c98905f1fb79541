package com.dordenix.aether.plugin.mediation;

import android.content.Context;

import com.dordenix.aether.core.ActivityLifecycleListener;

import org.json.JSONObject;

/**
 * An ad network, registered as a ServicePlugin of "mediation" under its provider name.
 */
public interface MediationProvider {

    /**
     * Returns false when the provider's configuration cannot be used.
     */
    boolean initWithData(Context context, JSONObject data);

    void setMediationListener(MediationService.Listener listener);

    boolean isReady();

    void preload(String placementId, JSONObject config);

    void start(String placementId, JSONObject data);

    void stop(String placementId);

    ActivityLifecycleListener getActivityLifecycleListener();
}
