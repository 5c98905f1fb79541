package com.dordenix.aether.core;

import android.app.Application;

import com.android.volley.RequestQueue;

/**
 * A service that AetherSDK registers by its @AetherPlugin id.
 */
public interface AetherServicePlugin {

    void setRequestQueue(RequestQueue requestQueue);

    void registerPlugin(String pluginId, Class<?> type, Object instance);

    Application.ActivityLifecycleCallbacks getActivityListener();
}
