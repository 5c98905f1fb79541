/*
 * Mediates ad placement events across registered provider plugins: it loads a provider
 * configuration list and per-placement directive lists from cache files, a bundled asset or the
 * mediation server via Volley, and turns directives into weighted candidate placements.
 * onActivityCreated must run first, since it captures the application context and main-thread
 * Handler that nearly every path needs, then starts the provider query through onAuthenticated.
 * preloadEvent parses directives, filters them by client rules and preloads the first ready
 * provider; provider callbacks then drive fallback, start, stop and reward handling. Callbacks are
 * relayed to registered listeners, and some are also reported as telemetry.
 */
package com.dordenix.aether.plugin.mediation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.AetherPluginInitializer;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.internal.AetherRequest;
import com.dordenix.aether.internal.AetherResponse;
import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AetherServiceInfo;
import com.dordenix.aether.plugin.auth.AuthService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages in-app advertising platforms to deliver content
 * to users based on your business objectives.
 */
@AetherPlugin(id = "mediation", type = AetherPluginType.Service)
@SuppressWarnings("unused")
public class MediationServiceImpl extends ActivityLifecycleListener implements MediationService, AuthService.Listener, MediationService.Listener {
    private static String LOG_TAG = "AetherSDK#Mediation";
    /**
     * Application context of the first created activity, held weakly; null until onActivityCreated
     * runs, and most entry points return early while it is null or cleared.
     */
    private WeakReference<Context> mAppContext;
    /**
     * Set by initialize and read on every telemetry and refresh path to get the current account
     * and its token, so it must be set before onActivityCreated calls getAccount and
     * registerListener on it.
     */
    private AuthService mAuthService = null;
    // Network
    private RequestQueue mRequestQueue = null;
    // Mediation Listeners
    private List<MediationService.Listener> mListeners = new ArrayList<>();
    /**
     * Base URL of the mediation service with any trailing slash removed; refresh requests append
     * "/mediation" to it. Null until onAuthenticated or onAuthenticationFailed supplies a value.
     */
    private String mMediationURL = null;
    /**
     * Telemetry endpoint; while it is null, didStart, didClick, didStop and didConfirmReward skip
     * their telemetry request but still notify listeners.
     */
    private String mTelemetryURL = null;

    /**
     * Retry budget shared by the provider query and both refresh paths: parseProviders decrements
     * it on each retry, and runCacheUpdate and runCacheProviders are called with its current
     * value, so once it reaches 0 they return without sending anything.
     */
    private int mInitRetries = 3;
    /**
     * Delay in milliseconds before the next retry; parseProviders doubles it after each scheduled
     * retry, so three retries wait 1000, 2000 and 4000 ms.
     */
    private int mInitRetryDelay = 1000;
    /**
     * 604800000 ms is 7 × 24 × 3600 × 1000; used as the starting cache timeout and as the fallback
     * when no stored or server-supplied TTL exists.
     */
    private final int CACHE_DURATION = 604800000; // default: 1 week

    /**
     * Main-looper Handler created in onActivityCreated; every delayed retry and every provider
     * start call is posted through it, so those paths need onActivityCreated to have run.
     */
    private Handler mHandler;
    /**
     * Maximum age in ms of a cache file before it counts as expired; 0 means files never expire.
     * Reset to CACHE_DURATION on each successful authentication and replaced by the stored
     * "aether-cache-ttl" in onActivityCreated.
     */
    private int mCacheTimeout = CACHE_DURATION;
    /**
     * Checked only where didPreload would auto-start a placement; a direct startEvent call does
     * not consult it.
     */
    private boolean mSilenced = false;
    /**
     * Provider configuration keyed by provider name, filled by parseProviders. While it is empty,
     * onAuthenticated and onAuthenticationFailed run initialQuery; the first entry stored for a
     * name wins over later duplicates.
     */
    private Map<String, JSONObject> mProviderConfig = new HashMap<>();
    /**
     * Provider plugins keyed by id from registerPlugin; initModules drops any whose initWithData
     * returns false, so those are no longer looked up when placements are preloaded or lifecycle
     * events are forwarded.
     */
    private Map<String, MediationProvider> mProviders = new HashMap<>();
    /**
     * Candidate placements per placement id, in the order chosen by prioritizePlacements; an entry
     * is rebuilt on each parse and removed when the event stops, fails to start, fails over with
     * nothing left, or has nothing loaded when started.
     */
    private Map<String, List<MediationPlacement>> mPlacements = new ConcurrentHashMap<>();
    /**
     * Interval-rule counters per placement id, kept across preloads for the life of this object;
     * persistent rules also mirror the index into SharedPreferences as INTERVAL_<id>.
     */
    private Map<String, IntervalRuleData> mIntervalCounts = new ConcurrentHashMap<>();
    /**
     * Placement most recently started under any key; telemetry reads its provider name as "prv",
     * so it reflects the last start even if that start belonged to another placement id.
     */
    private MediationPlacement mCurrentPlacement = null;

    /**
     * Initialize the MediationServiceImpl
     *
     * @param authService Authentication service dependency
     */
    @AetherPluginInitializer
    public void initialize(AuthService authService) {
        // Only stores the dependency; onActivityCreated later calls getAccount and
        // registerListener on it, so a null here would surface there.
        mAuthService = authService;
    }

    /**
     * Registers an external service provider.
     * It can be safely assumed that the provider has
     * passed preliminary validation and will be regarded
     * as the correct type.
     *
     * @param id       The identifier of the service provider.
     * @param type     The Type identifier represented by the class type
     * @param instance The instance of the service provider.
     */
    @Override
    public void registerPlugin(String id, Class<?> type, Object instance) {
        // Instances whose declared type does not implement MediationProvider are ignored;
        // registering the same id again replaces the earlier instance.
        if (MediationProvider.class.isAssignableFrom(type)) {
            mProviders.put(id, (MediationProvider) instance);
        }
    }

    /**
     * Public entry point: the request is marked as not auto-started, so a successful preload only
     * marks placements loaded and the host must call startEvent itself.
     */
    @Override
    @UiThread
    public void preloadEvent(@NonNull String key, @Nullable JSONObject data) {
        preloadEvent(key, data, false);
    }

    /**
     * Builds the request metadata ("optData", "retries", "placementId", optional "autostart") and
     * feeds the cached or bundled directive list for the key into parseMediationResult; when that
     * list is expired it also starts a background refresh that only rewrites the cache file for
     * later calls.
     */
    @UiThread
    private void preloadEvent(String key, JSONObject data, boolean auto) {
        // Without a context neither the cache files nor the assets can be read, so the request is
        // dropped without notifying listeners.
        if (mAppContext == null)
            return;
        if (mAppContext.get() == null)
            return;

        Log.i(LOG_TAG, "Preload Event " + key + " auto:" + auto);

        try {
            JSONObject payload = new JSONObject();
            if (data != null)
                payload.put("optData", data);
            try {
                int tries;
                // The count starts at 1 here; parseMediationResult reads and bumps the same key on
                // this same object each time a provider is not ready.
                if (payload.has("retries")) {
                    tries = payload.getInt("retries");
                } else {
                    tries = 0;
                }
                payload.put("retries", tries + 1);
            } catch (JSONException e) {
                // do nothing
            }
            // If we have cached mediation directives load those first and then check for an update.

            JSONObject result = loadCachedPlacement(key);
            // "expired" is true for the bundled directives, and for a file when mCacheTimeout is
            // non-zero and the file is older than it. After an authentication failure the timeout
            // is 0, so a cached file is always used and no refresh is sent.
            if (!result.optBoolean("expired", false)) {
                // Status comes from the stored response; a stored non-200 status makes
                // parseMediationResult report didFailToPreload instead of preloading.
                int status = result.getInt("status");
                payload.put("placementId", key);
                if (auto)
                    payload.put("autostart", true);
                JSONArray directives = result.getJSONArray("directives");
                // Wraps the stored directives in a response object so cached and fresh data share
                // one parsing path; the header map is empty because no HTTP exchange happened.
                AetherResponse fakeResponse = new AetherResponse(status, new HashMap<String, String>(), directives);
                fakeResponse.setUserData(payload);
                // The network-based equivalent of this is in parseMediationResult().
                parseMediationResult(fakeResponse);
            } else {
                // Pick up the user's account - it's most likely current.
                AetherAccount account = mAuthService.getAccount();
                int status = result.getInt("status");
                payload.put("placementId", key);
                if (auto)
                    payload.put("autostart", true);
                JSONArray directives = result.getJSONArray("directives");
                AetherResponse fakeResponse = new AetherResponse(status, new HashMap<String, String>(), directives);
                fakeResponse.setUserData(payload);

                // Retries here are set aggressively so that we can exit gracefully in the case
                // of an aether-server outage. This would leave the app stuck in a "cannot load ads"
                // state without outside intervention.
                runCacheUpdate(mInitRetries, mInitRetryDelay, key, payload);
                // Parsing runs at once on the stale list; the refresh sent just before only writes
                // placement_<key>.json, so its directives are used on the next preload of this
                // key, not this one.
                parseMediationResult(fakeResponse);
            }
        } catch (Exception e) {
            // Also catches the IOException and JSONException from loadCachedPlacement, such as a
            // missing or unreadable bundled asset; listeners are not told about these failures.
            Log.e(LOG_TAG, "preloadEvent() error.", e);
        }

    }

    /**
     * Asks the mediation server for the directive list of one key and writes a 200 response to the
     * placement cache file. While no logged-in account exists it re-checks with a doubling delay,
     * counting down: with a count of 3 and 1000 ms it checks again after 1000, 2000 and 4000 ms,
     * then the call with count 0 returns. Needs mHandler, mRequestQueue and mMediationURL set.
     */
    private void runCacheUpdate(final int retryCount, final int retryDelay, final String key, @Nullable final JSONObject userData) {
        if (retryCount <= 0)
            return;
        AetherAccount account = mAuthService.getAccount();
        if (account == null || !account.isLoggedIn()) {
            // Defer in the case of no valid authentication
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runCacheUpdate(retryCount - 1, retryDelay * 2, key, userData);
                }
            }, retryDelay);
        } else {
            try {
                // The server selects the list by "key", the same field the provider query sends
                // with the value "providers".
                JSONObject payload = new JSONObject();
                payload.put("key", key);
                AetherRequest request = new AetherRequest(
                        Request.Method.POST,
                        mMediationURL + "/mediation",
                        payload,
                        new Response.Listener<AetherResponse>() {
                            @Override
                            public void onResponse(AetherResponse response) {
                                // cacheMediationResult reads "placementId" from the response's
                                // user data; the request carries the preload payload through
                                // setUserData below.
                                MediationServiceImpl.this.cacheMediationResult(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Cache the error so we don't keep querying
                                AetherResponse errorResponse = standardErrorResponse(error);
                                errorResponse.setUserData(userData);
                                MediationServiceImpl.this.cacheMediationResult(errorResponse);
                            }
                        });

                // The bearer token is read while building the request, so a token renewed
                // afterwards is not applied to this queued request.
                request.addHeader("Authorization", "Bearer " + account.getToken().getJWT());
                request.setUserData(userData);
                mRequestQueue.add(request);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the first placement in stored order that has finished preloading, merges the caller's
     * data into its config under "opt" and posts provider.start to the main thread; the started
     * flag and mCurrentPlacement are set before the posted call runs. With no list for the key it
     * falls back to an on-demand preload; with a list but nothing loaded, the list is discarded so
     * the next call preloads afresh.
     */
    @Override
    public void startEvent(String key, @Nullable JSONObject data) {
        Log.i(LOG_TAG, "Start Event " + key);

        List<MediationPlacement> list = mPlacements.get(key);
        if (list != null) {
            boolean foundReady = false;
            for (final MediationPlacement placement : list) {
                if (placement.isLoaded()) {
                    foundReady = true;
                    Log.d(LOG_TAG, "Starting Event " + key + " with provider: " + placement.getProviderName());
                    // preserve originally supplied data.
                    if (data != null) {
                        try {
                            // Existing "opt" values are overwritten key by key, e.g. {a:1,b:2}
                            // merged with {b:5} gives {a:1,b:5}; the provider's start call still
                            // receives the caller's data, not the merged config.
                            if (placement.getConfig().has("opt")) {
                                JSONObject options = placement.getConfig().getJSONObject("opt");
                                for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                                    String k = it.next();
                                    options.put(k, data.get(k));
                                }
                            } else {
                                placement.getConfig().put("opt", data);
                            }
                        } catch (JSONException e) {
                            // Do nothing
                        }
                    }
                    final String placementId = key;
                    final JSONObject optData = data;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            placement.getProvider().start(placementId, optData);
                        }
                    });
                    placement.setStarted(true);
                    mCurrentPlacement = placement;
                    break;
                }
            }
            if (!foundReady) {
                // There are no placements for the event key. Keys
                // cannot be repeated.
                mPlacements.remove(key);
            }
        } else {
            // The unknown key is preloaded with auto set, so didPreload starts it once loaded
            // unless events are suppressed.
            Log.i(LOG_TAG, "Placement " + key + " Not Found.");
            // On-Demand query and play.
            preloadEvent(key, data, true);
        }

    }


    /**
     * Prevent showing ads until this method is invoked again with a value of false. This is a convenience
     * method that can allow customization of the rules on constraining when ads can be shown.
     *
     * @param silenced true to prevent showing ads or false to allow ads events to be presented.
     */
    @Override
    public void suppressEvents(Boolean silenced) {
        // Only affects the auto-start in didPreload; an event already playing keeps running and
        // direct startEvent calls still start placements.
        mSilenced = silenced;
    }

    @Override
    public void stopEvent(String key) {
        // Stops every placement of the key marked started and clears its flag; the list itself
        // stays, so it is the provider's didStop that discards it.
        List<MediationPlacement> list = mPlacements.get(key);
        if (list != null) {
            for (final MediationPlacement placement : list) {
                if (placement.isStarted()) {
                    placement.getProvider().stop(key);
                    placement.setStarted(false);
                    continue;
                }
            }
        }
    }

    @Override
    public void registerListener(MediationService.Listener listener) {
        Log.i(LOG_TAG, "Register Listener");
        // Duplicates are not filtered, so registering the same listener twice delivers each
        // callback twice.
        mListeners.add(listener);
    }

    @Override
    public void removeListener(MediationService.Listener listener) {
        // List.remove uses equals and removes only the first match, so one call undoes one
        // registration.
        mListeners.remove(listener);
    }

    @Override
    public void setRequestQueue(RequestQueue queue) {
        // Must be set before any refresh or telemetry request is built; requests are added to this
        // queue directly.
        mRequestQueue = queue;
    }

    /**
     * On a logged-in account, resets the cache timeout, takes the mediation and telemetry URLs
     * from the token's service list, persists them under "mediation_url" and "telemetry_url" for
     * offline use, and runs initialQuery if no provider configuration has been parsed yet. A null
     * or logged-out account changes nothing.
     */
    @UiThread
    @Override
    public void onAuthenticated(@Nullable AetherAccount account) {
        if (mAppContext == null)
            return;
        if (mAppContext.get() == null)
            return;

        if (account != null && account.isLoggedIn()) {
            mCacheTimeout = CACHE_DURATION;
            if (account.getToken() != null) {
                for (AetherServiceInfo info : account.getToken().getServices()) {
                    if (info.getName().equals("mediation")) {
                        mMediationURL = info.getUrl();
                        // A trailing slash is stripped so appending "/mediation" gives a single
                        // separator; a URL ending in "/api/" becomes one ending "/api", and
                        // requests go to "/api/mediation".
                        mMediationURL = mMediationURL.replaceAll("/$", "");
                        SharedPreferences sharedPreferences = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
                        sharedPreferences.edit()
                                .putString("mediation_url", mMediationURL)
                                .apply();
                    }
                    if (info.getName().equals("telemetry")) {
                        mTelemetryURL = info.getUrl();
                        mTelemetryURL = mTelemetryURL.replaceAll("/$", "");
                        SharedPreferences sharedPreferences = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
                        sharedPreferences.edit()
                                .putString("telemetry_url", mTelemetryURL)
                                .apply();
                    }
                }
            }
            // Prevents repeating the provider load on every renewal: once parseProviders has
            // stored any config, later authentications only refresh URLs and the timeout.
            if (mProviderConfig.size() == 0) {
                this.initialQuery();
            }
        }
    }

    @UiThread
    @Override
    public void onAuthenticationRenewed(AetherAccount account) {
        // Renewal takes the same path, so a renewed token also refreshes the URLs; the initial
        // query is not repeated once config exists.
        onAuthenticated(account);
    }

    /**
     * Switches to offline operation: cache files never expire while the timeout is 0, the last
     * persisted URLs are restored (null if none were ever saved), and initialQuery runs from
     * cached or bundled data if nothing has been parsed yet.
     */
    @Override
    public void onAuthenticationFailed(final int statusCode, long code, String refId, String msg) {
        if (mAppContext == null)
            return;
        if (mAppContext.get() == null)
            return;

        // TODO: Tell host application what happened
        Log.i(LOG_TAG, "Authentication Failure - Starting offline mode if possible");
        // Disable caching of ads
        mCacheTimeout = 0;
        // Try to use cached values for service data.
        SharedPreferences sharedPreferences = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
        mMediationURL = sharedPreferences.getString("mediation_url", null);
        mTelemetryURL = sharedPreferences.getString("telemetry_url", null);
        // Resume operations that may be valid in a local cache context.
        if (mProviderConfig.size() == 0) {
            initialQuery();
        }
    }

    /**
     * Runs the one-time setup in a fixed order: the context and Handler are set before
     * onAuthenticated because initialQuery and the retry paths need both, and the auth listener is
     * registered afterwards so later auth events arrive here. The stored "aether-cache-ttl" is
     * applied last, after any initial query has already run with CACHE_DURATION.
     */
    @UiThread
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Give up if this is a duplicate.
        if (mAppContext != null) return;

        // Only the first created activity's application context is kept, and only weakly. Every
        // path that needs a context returns early if it has been collected.
        mAppContext = new WeakReference<>(activity.getApplicationContext());

        // Fire off initial queries
        mHandler = new Handler(Looper.getMainLooper());
        // Handles an account that is already logged in; otherwise the provider query waits for
        // onAuthenticated or onAuthenticationFailed from the auth service.
        onAuthenticated(mAuthService.getAccount());
        mAuthService.registerListener(this);

        // Check for previous cache
        SharedPreferences sharedPreferences = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("aether-cache-ttl")) {
            // This TTL is written by initModules from the "aether" provider config; since setup
            // runs once per object, a newly received TTL is only read here when the service is
            // next created, and a later onAuthenticated resets the timeout to CACHE_DURATION.
            mCacheTimeout = sharedPreferences.getInt("aether-cache-ttl", CACHE_DURATION);
        }
    }

    @UiThread
    @Override
    public void onActivityStarted(Activity activity) {
        // Forwards to each provider's own lifecycle listener after the base class handles the
        // event; providers removed by initModules no longer receive these calls.
        super.onActivityStarted(activity);
        for (MediationProvider provider : mProviders.values()) {
            // Give providers access to lifecycle listeners, if implemented.
            ActivityLifecycleListener mediationActivityListener = provider.getActivityLifecycleListener();
            if (mediationActivityListener != null) {
                mediationActivityListener.onActivityStarted(activity);
            }
        }
    }

    @UiThread
    @Override
    public void onActivityResumed(Activity activity) {
        // Same forwarding for resume; iteration follows HashMap order, so providers are called in
        // no fixed order.
        super.onActivityResumed(activity);
        for (MediationProvider provider : mProviders.values()) {
            // Give providers access to lifecycle listeners, if implemented.
            ActivityLifecycleListener mediationActivityListener = provider.getActivityLifecycleListener();
            if (mediationActivityListener != null) {
                mediationActivityListener.onActivityResumed(activity);
            }
        }
    }

    @UiThread
    @Override
    public void onActivityPaused(Activity activity) {
        // Pause is forwarded the same way; a provider returning null from
        // getActivityLifecycleListener is skipped.
        super.onActivityPaused(activity);
        for (MediationProvider provider : mProviders.values()) {
            // Give providers access to lifecycle listeners, if implemented.
            ActivityLifecycleListener mediationActivityListener = provider.getActivityLifecycleListener();
            if (mediationActivityListener != null) {
                mediationActivityListener.onActivityPaused(activity);
            }
        }
    }

    @UiThread
    @Override
    public void onActivityStopped(Activity activity) {
        // Stop is forwarded to providers only; running placements are stopped solely through
        // stopEvent.
        super.onActivityStopped(activity);
        for (MediationProvider provider : mProviders.values()) {
            // Give providers access to lifecycle listeners, if implemented.
            ActivityLifecycleListener mediationActivityListener = provider.getActivityLifecycleListener();
            if (mediationActivityListener != null) {
                mediationActivityListener.onActivityStopped(activity);
            }
        }
    }

    @UiThread
    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroy is forwarded; the stored context and Handler are kept, so a later
        // onActivityCreated does not redo setup.
        super.onActivityDestroyed(activity);
        for (MediationProvider provider : mProviders.values()) {
            // Give providers access to lifecycle listeners, if implemented.
            ActivityLifecycleListener mediationActivityListener = provider.getActivityLifecycleListener();
            if (mediationActivityListener != null) {
                mediationActivityListener.onActivityDestroyed(activity);
            }
        }
    }

    /**
     * Called by a provider when its preload finishes. Marks loaded every placement of this id that
     * it serves, and for the first such placement still flagged auto-trigger clears the flag and
     * starts the event unless suppressed. Listeners are told only while the id still has a list; a
     * late callback after removal is dropped.
     */
    @Override
    public void didPreload(Object provider, String placementId, JSONObject data) {
        List<MediationPlacement> list = mPlacements.get(placementId);
        if (list != null) {
            // Mark the placements served by this provider as loaded; the first auto-triggered one is started.
            for (final MediationPlacement placement : list) {
                // Identity comparison: placements served by another provider instance, or not yet
                // given one, are left untouched.
                if (provider != placement.getProvider()) {
                    continue;
                }
                placement.setLoaded();

                if (!placement.isAutoTrigger()) {
                    continue;
                }
                // Cleared before startEvent so the auto-start happens at most once per parsed
                // placement even if the provider reports preload again.
                placement.setAutoTrigger(false);
                if (!mSilenced) {
                    startEvent(placementId, null);
                }
                break;
            }
            for (MediationService.Listener listener : mListeners) {
                listener.didPreload(this, placementId, data);
            }
        }
    }

    /**
     * Falls back along the stored order: the first placement not yet tried whose provider name is
     * registered is given that provider, marked active and preloaded, and the method returns
     * without telling listeners. Placements whose provider is not registered are marked active and
     * passed over. When nothing remains, the list is dropped and listeners are notified. The
     * fallback does not check isReady.
     */
    @Override
    public void didFailToPreload(Object provider, String placementId, MediationError error) {
        List<MediationPlacement> list = mPlacements.get(placementId);
        if (list != null) {
            // Start the next placement
            for (final MediationPlacement placement : list) {
                if (placement.isActive()) {
                    continue;
                }
                // With order [a, b, c] where a already failed and b's provider is not registered,
                // b is marked tried and c is preloaded.
                if (mProviders.containsKey(placement.getProviderName())) {
                    // There may be a temporary reason this occurred.
                    // move on to the next provider.
                    placement.setProvider(mProviders.get(placement.getProviderName()));
                    placement.setActive();
                    placement.getProvider().preload(placementId, placement.getConfig());
                    return;
                }
                placement.setActive();
            }
        }
        mPlacements.remove(placementId);
        for (MediationService.Listener listener : mListeners) {
            // The provider's own status and code are replaced; listeners see status 0, code 1 and
            // only the provider's message.
            listener.didFailToPreload(this, placementId, new MediationError(0, 1, "", error.getMsg()));
        }
    }

    @Override
    public void didChangeAvailability(Object provider, String placementId, JSONObject data, Boolean available) {
        // Relayed unchanged; placement state is not touched.
        for (MediationService.Listener listener : mListeners) {
            listener.didChangeAvailability(this, placementId, data, available);
        }

    }

    @Override
    public void didFailToStart(Object provider, String placementId, MediationError error) {
        // Dropping the list makes the next startEvent for this id run an on-demand preload;
        // listeners get code 300003 with the provider's message.
        mPlacements.remove(placementId);
        for (MediationService.Listener listener : mListeners) {
            listener.didFailToStart(this, placementId, new MediationError(0, 300003, "", error.getMsg()));
        }
    }

    /**
     * Sends a "mediation:start" telemetry event when a telemetry URL and a logged-in account
     * exist, then relays to listeners. The event value carries the id as "p", the provider's "d"
     * string, the current placement's provider name as "prv" and any "opt".
     */
    @Override
    public void didStart(Object provider, String placementId, JSONObject data) {
        AetherAccount account = mAuthService.getAccount();
        if (mTelemetryURL != null && account != null && account.isLoggedIn()) {
            try {
                JSONObject payload = new JSONObject();
                JSONObject eventData = new JSONObject();
                eventData.put("p", placementId);
                // getString throws when "d" is absent, which skips the telemetry request through
                // the catch below but still notifies listeners.
                eventData.put("d", data.getString("d"));
                if (mCurrentPlacement != null) {
                    eventData.put("prv", mCurrentPlacement.getProviderName());
                }
                if (data.has("opt"))
                    eventData.put("opt", data.get("opt"));
                payload.put("k", "mediation:start");
                payload.put("v", eventData);
                AetherRequest req = new AetherRequest(
                        Request.Method.POST,
                        mTelemetryURL,
                        payload,
                        new Response.Listener<AetherResponse>() {
                            @Override
                            public void onResponse(AetherResponse response) {
                                // The response body is only logged; errors are ignored, so
                                // telemetry never affects placement state.
                                JSONObject payload = response.getJSONObject();
                                if (payload != null) {
                                    Log.i(LOG_TAG, payload.toString());
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Do nothing.
                            }
                        });
                req.addHeader("Authorization", "Bearer " + account.getToken().getJWT());
                mRequestQueue.add(req);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }
        for (MediationService.Listener listener : mListeners) {
            listener.didStart(this, placementId, data);
        }
    }

    /**
     * Same telemetry shape as didStart under the event name "mediation:click"; response and error
     * are both ignored.
     */
    @Override
    public void didClick(Object provider, String placementId, JSONObject data) {
        AetherAccount account = mAuthService.getAccount();
        if (mTelemetryURL != null && account != null && account.isLoggedIn()) {
            try {
                JSONObject payload = new JSONObject();
                JSONObject eventData = new JSONObject();
                eventData.put("p", placementId);
                eventData.put("d", data.getString("d"));
                if (mCurrentPlacement != null) {
                    eventData.put("prv", mCurrentPlacement.getProviderName());
                }
                if (data.has("opt"))
                    eventData.put("opt", data.get("opt"));
                payload.put("k", "mediation:click");
                payload.put("v", eventData);
                AetherRequest req = new AetherRequest(
                        Request.Method.POST,
                        mTelemetryURL,
                        payload,
                        new Response.Listener<AetherResponse>() {
                            @Override
                            public void onResponse(AetherResponse response) {
                                // Do nothing.
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Do nothing.
                            }
                        });
                // Telemetry requests are sent once; nothing here re-queues them on error.
                req.addHeader("Authorization", "Bearer " + account.getToken().getJWT());
                mRequestQueue.add(req);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }
        for (MediationService.Listener listener : mListeners) {
            listener.didClick(this, placementId, data);
        }
    }

    /**
     * Reports "mediation:stop" telemetry, discards the placement list so the next startEvent
     * preloads again, and closes out an interval counter left pending by resolveIntervalRule.
     */
    @Override
    public void didStop(Object provider, String placementId, JSONObject data) {
        AetherAccount account = mAuthService.getAccount();
        if (mTelemetryURL != null && account != null && account.isLoggedIn()) {
            try {
                JSONObject payload = new JSONObject();
                JSONObject eventData = new JSONObject();
                eventData.put("p", placementId);
                eventData.put("d", data.getString("d"));
                if (mCurrentPlacement != null) {
                    eventData.put("prv", mCurrentPlacement.getProviderName());
                }
                if (data.has("opt"))
                    eventData.put("opt", data.get("opt"));
                payload.put("k", "mediation:stop");
                payload.put("v", eventData);
                AetherRequest req = new AetherRequest(
                        Request.Method.POST,
                        mTelemetryURL,
                        payload,
                        new Response.Listener<AetherResponse>() {
                            @Override
                            public void onResponse(AetherResponse response) {
                                // Do nothing.
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Do nothing.
                            }
                        });
                req.addHeader("Authorization", "Bearer " + account.getToken().getJWT());
                mRequestQueue.add(req);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }
        mPlacements.remove(placementId);
        IntervalRuleData counter = mIntervalCounts.get(placementId);
        // Only a counter that passed its check is still pending here; advancing it moves it off 0.
        // With period 3 the shown index 0 becomes 1, so the next two preloads are refused before
        // index 0 comes round again.
        if (counter != null && counter.isPending()) {
            counter.increment();
            counter.markFinished();
            // If it's persistent, store the updated value
            if (counter.isPersistent()) {
                if (mAppContext == null)
                    return;
                if (mAppContext.get() == null)
                    return;
                SharedPreferences sharedPreferences = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
                sharedPreferences.edit()
                        .putInt("INTERVAL_" + placementId, counter.getCurrent())
                        .apply();
            }
        }
        for (MediationService.Listener listener : mListeners) {
            listener.didStop(this, placementId, data);
        }
    }

    /**
     * Adds the reward items to the telemetry event under "r", each as an object with "type" and
     * "qty", and sends it as "mediation:reward"; listeners receive the original item list.
     */
    @Override
    public void didConfirmReward(Object provider, String placementId, JSONObject data, List<RewardItem> items) {
        AetherAccount account = mAuthService.getAccount();
        if (mTelemetryURL != null && account != null && account.isLoggedIn()) {
            try {
                JSONObject payload = new JSONObject();
                JSONObject eventData = new JSONObject();
                eventData.put("p", placementId);
                eventData.put("d", data.getString("d"));
                if (mCurrentPlacement != null) {
                    eventData.put("prv", mCurrentPlacement.getProviderName());
                }
                if (data.has("opt"))
                    eventData.put("opt", data.get("opt"));
                JSONArray rewards = new JSONArray();
                for (RewardItem item : items) {
                    JSONObject ri = new JSONObject();
                    ri.put("type", item.getRewardType());
                    ri.put("qty", item.getRewardQty());
                    rewards.put(ri);
                }
                eventData.put("r", rewards);
                payload.put("k", "mediation:reward");
                payload.put("v", eventData);
                AetherRequest req = new AetherRequest(
                        Request.Method.POST,
                        mTelemetryURL,
                        payload,
                        new Response.Listener<AetherResponse>() {
                            @Override
                            public void onResponse(AetherResponse response) {
                                // Do nothing.
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Do nothing.
                            }
                        });
                req.addHeader("Authorization", "Bearer " + account.getToken().getJWT());
                mRequestQueue.add(req);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }
        for (MediationService.Listener listener : mListeners) {
            listener.didConfirmReward(this, placementId, data, items);
        }
    }

    @Override
    public void didFailReward(Object provider, String placementId, MediationError error) {
        // Relayed with the provider's error unchanged, unlike preload and start failures, which
        // are rewritten.
        for (MediationService.Listener listener : mListeners) {
            listener.didFailReward(this, placementId, error);
        }
    }

    /**
     * Provider init results are taken from initWithData's return value in initModules.
     */
    @Override
    public void didFailToInit(Object provider, MediationError error) {
        // Unused
    }

    /**
     * Turns a provider list response into mProviderConfig and then initialises the providers. On a
     * non-200 status it reports code 200008 when no one is logged in, otherwise retries
     * initialQuery from the shared budget and reports 1000003 once that is spent. Each array
     * element may hold several provider entries keyed by name.
     */
    private void parseProviders(AetherResponse response) {
        if (response.getStatusCode() != 200) {
            if (mAuthService.getAccount() == null || !mAuthService.getAccount().isLoggedIn()) {
                for (MediationService.Listener listener : mListeners) {
                    listener.didFailToInit(this, new MediationError(response.getStatusCode(), 200008, "", "User is not logged in"));
                }

            } else if (mInitRetries > 0) {
                // The retry re-enters initialQuery, which reads providers.json or the bundled
                // asset again rather than querying the server directly.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initialQuery();
                    }
                }, mInitRetryDelay);
                // Doubling after scheduling gives delays of 1000, 2000 and 4000 ms; the enlarged
                // delay and reduced count also carry over to later refresh calls.
                mInitRetryDelay *= 2;
                mInitRetries--;

            } else {
                for (MediationService.Listener listener : mListeners) {
                    listener.didFailToInit(this, new MediationError(response.getStatusCode(), 1000003, "", "A network error occurred."));
                }
            }
        } else {
            JSONArray data = response.getJSONArray();
            if (data == null) {
                for (MediationService.Listener listener : mListeners) {
                    listener.didFailToInit(this, new MediationError(response.getStatusCode(), 1000002, "", "Unexpected data received."));
                }
            } else {
                try {
                    Log.i(LOG_TAG, "parsing providers: " + data);
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.getJSONObject(i);
                        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                            // Process the providers one-by-one
                            String key = it.next();
                            JSONObject providerData = object.getJSONObject(key);
                            // Names already present keep their config, so a later parse in this
                            // session cannot change an existing provider's settings.
                            if (mProviderConfig.containsKey(key)) {
                                Log.e(LOG_TAG, "Ignored duplicate provider: " + key);
                                continue;
                            }
                            Log.i(LOG_TAG, "Added provider: " + key);
                            mProviderConfig.put(key, providerData);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed entry stops parsing at that point; entries added before it are
                    // kept and initModules still runs.
                    Log.e(LOG_TAG, "Failed to parse provider list", e);
                }
                // Apply configuration
                this.initModules();
            }
        }

    }

    //#####################################################
    // CACHE MANAGEMENT
    //#####################################################
    private void cacheMediationResult(AetherResponse response) {
        // Writes a 200 directive response to placement_<placementId>.json in the files directory
        // as an object with "status", "meta" and "directives", overwriting any earlier file;
        // loadCachedPlacement reads it back and judges expiry from the file's modification time.
        // Other statuses leave any existing file in place.
        if (response.getStatusCode() != 200)
            return;
        if (mAppContext == null)
            return;
        if (mAppContext.get() == null)
            return;

        try {
            JSONObject meta = response.getUserData();
            JSONArray directives = response.getJSONArray();
            // A response whose user data lacks "placementId" throws JSONException here, which is
            // logged, and no file is written.
            String placementId = meta.getString("placementId");
            File cachePath = mAppContext.get().getFilesDir();
            File cache = new File(cachePath.getAbsolutePath() + File.separator + "placement_" + placementId + ".json");
            // A missing file is created first. If that fails, nothing is written.
            if (!cache.exists()) {
                if (!cache.createNewFile()) {
                    Log.e(LOG_TAG, "Failed to create placement cache file " + cache.getCanonicalPath());
                    return; // This is less than ideal, but we don't want to hard fail in this case.
                }
            }
            FileOutputStream out = new FileOutputStream(cache, false);
            JSONObject result = new JSONObject();
            result.put("status", response.getStatusCode());
            result.put("meta", meta);
            result.put("directives", directives);
            // The file is opened in overwrite mode, so the new JSON fully replaces the old
            // content; getBytes uses the platform default charset.
            out.write(result.toString().getBytes());
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //#####################################################
    // MEDIATE
    //#####################################################
    @UiThread
    private void parseMediationResult(AetherResponse response) {
        // Builds the candidate list for one placement id from a directive response and starts the
        // first preload. The user data must carry "placementId" and may carry "optData" and
        // "autostart". Non-200 responses go to listeners with the body's code, refId and msg when
        // present. For 200, each key of each directive object becomes a placement named after that
        // provider, with "weight" defaulting to 1.
        String placementId = "";
        try {
            JSONObject meta = response.getUserData();
            JSONObject data = null;
            if (meta.has("optData"))
                data = meta.getJSONObject("optData");
            placementId = meta.getString("placementId");
            boolean autostart = false;
            if (meta.has("autostart") && meta.getBoolean("autostart")) {
                autostart = true;
            }
            if (response.getStatusCode() != 200) {
                JSONObject errorData = response.getJSONObject();
                String refId = "";
                // Defaults used when the error body lacks these fields; standardErrorResponse
                // fills them in for network failures.
                long code = 1000003;
                String msg = "A network error has occurred.";
                if (errorData.has("refId"))
                    refId = (String) errorData.get("refId");
                if (errorData.has("code"))
                    code = errorData.getLong("code");
                if (errorData.has("msg"))
                    msg = (String) errorData.get("msg");

                for (MediationService.Listener listener : mListeners) {
                    listener.didFailToPreload(this, placementId, new MediationError(response.getStatusCode(), code, refId, msg));
                }
            } else {
                JSONArray jsonArray = response.getJSONArray();

                // The list of providers that should be showing this placement. This should only
                // contain alternates for the one provider available. If no provider is available,
                // this placement must be discarded.
                mPlacements.remove(placementId);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                        // Parse the placement objects
                        String key = it.next();
                        // getJSONObject throws for a non-object value, which aborts the whole
                        // parse through the catch below and reports code 100001.
                        JSONObject placementData = object.getJSONObject(key);
                        int weight = 1;
                        if (placementData.has("weight")) {
                            weight = placementData.getInt("weight");
                        }
                        // Copy request metadata into the placement config where not already set
                        JSONObject userData = response.getUserData();
                        // Request metadata is copied into each placement's config where absent: a
                        // directive {"zone":"top"} with metadata
                        // {"placementId":"lvl1","retries":1} gives
                        // {"zone":"top","placementId":"lvl1","retries":1}; keys the directive
                        // already sets keep its value.
                        if (userData != null) {
                            for (Iterator<String> it2 = userData.keys(); it2.hasNext(); ) {
                                String metaKey = it2.next();
                                if (!placementData.has(metaKey)) {
                                    placementData.put(metaKey, userData.get(metaKey));
                                }
                            }
                        }
                        // The caller's data replaces any "opt" set in the directive, unlike the
                        // metadata copy above.
                        if (data != null) {
                            placementData.put("opt", data);
                        }
                        final MediationPlacement placement = new MediationPlacement(key, weight, placementData);
                        placement.setAutoTrigger(autostart);
                        List<MediationPlacement> list = mPlacements.get(placementId);
                        if (list != null) {
                            list.add(placement);
                        } else {
                            list = new ArrayList<>();
                            list.add(placement);
                            mPlacements.put(placementId, list);
                        }
                    }
                }
                // Rules and ordering run after all entries are collected, so "client" placements
                // are removed before shuffling and never reach a provider.
                List<MediationPlacement> list = mPlacements.get(placementId);
                if (list != null) {
                    // Resolve client-side rules
                    list = resolveClientRules(placementId, list);
                    list = prioritizePlacements(list);
                    mPlacements.put(placementId, list);

                    // Walks the shuffled list: a placement whose provider is not registered is
                    // passed over, the first registered and ready provider is preloaded and the
                    // loop ends; a registered but not-ready provider ends the walk and schedules a
                    // retry instead of trying the next entry.
                    for (int i = 0; i < list.size(); i++) {
                        final MediationPlacement placement = list.get(i);
                        MediationProvider provider = mProviders.get(placement.getProviderName());
                        if (provider != null) {
                            if (provider.isReady()) {
                                placement.setProvider(mProviders.get(placement.getProviderName()));
                                placement.setActive();
                                placement.getProvider().preload(placementId, placement.getConfig());
                                break;
                            } else {
                                // Schedule retries up to a limit. This may be due to something at the
                                // provider level like throttling or a device-level condition like limited connectivity.
                                Log.i(LOG_TAG, "Provider " + placement.getProviderName() + " Not ready. Rescheduling");
                                int currentTries = 0;
                                try {
                                    if (meta.has("retries")) {
                                        currentTries = meta.getInt("retries");
                                    } else {
                                        currentTries = 0;
                                    }
                                    meta.put("retries", currentTries + 1);
                                } catch (JSONException e) {
                                    // Do nothing
                                }
                                // The retry count is the value before this bump. preloadEvent
                                // starts it at 1, so re-parses happen at counts 1 through 9, about
                                // nine seconds, and the tenth check reports failure. Each re-parse
                                // rebuilds the list, reshuffles it and re-runs the client rules.
                                final int retryCount = currentTries;
                                // While the retry count read from meta is below 10, this parse runs
                                // again after one second with the same meta, and stops here.
                                // Otherwise the placement fails with code 1.
                                if (retryCount < 10) {
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            parseMediationResult(response);
                                        }
                                    }, 1000);
                                    return;
                                }
                                // We've hit this limit, and normal recovery operations haven't resolved the issue.
                                // This is fatal for this placement, so return the network error to the host.
                                for (MediationService.Listener listener : mListeners) {
                                    listener.didFailToPreload(this, placementId, new MediationError(0, 1, "", "No eligible providers are ready."));
                                }
                                return;
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error parsing mediation response", e);
            // The placement id may still be empty here when the metadata itself could not be read.
            for (MediationService.Listener listener : mListeners) {
                listener.didFailToPreload(this, placementId, new MediationError(0, 100001, "", e.getMessage()));
            }
        }
    }

    /**
     * Orders placements through WeightedShuffledList using each placement's weight, so the order
     * can differ between calls; the caller tries entries in the returned order.
     */
    private List<MediationPlacement> prioritizePlacements(List<MediationPlacement> platforms) {
        // TODO: Priority resolution logic based on historical data + eCPM
        return new WeightedShuffledList<>(platforms, new WeightedShuffledList.WeightFunc<MediationPlacement>() {
            @Override
            public double weight(MediationPlacement input) {
                return input.getWeight();
            }
        }).shuffle();
    }

    /**
     * Splits out placements whose provider name is "client" and treats their config as rules. All
     * such rules must pass for the remaining placements to be returned; the first failure yields
     * an empty list and later rules are not evaluated, so their interval counters do not move.
     */
    private List<MediationPlacement> resolveClientRules(String placementId, List<MediationPlacement> allList) {
        List<MediationPlacement> clientPlacements = new ArrayList<>();
        List<MediationPlacement> workingSet;

        // Build a 'client' list
        workingSet = new ArrayList<>();
        for (MediationPlacement placement : allList) {
            if (placement.getProviderName().equals("client")) {
                clientPlacements.add(placement);
            } else {
                workingSet.add(placement);
            }
        }

        // If all of the client rules are met, continue with the remaining providers. If any are not met,
        // stop processing.
        for (MediationPlacement customPlacement : clientPlacements) {
            if (!resolveClientRule(placementId, customPlacement.getConfig())) {
                // Disables this placement. Returns an empty list in order for the event to clean
                // up any listening implementations.
                workingSet = Collections.emptyList();
                break;
            }
        }

        return workingSet;
    }

    /**
     * Evaluates a rule object by its first key only: "interval" delegates to resolveIntervalRule
     * and any other name fails the rule. An empty object, a non-object value or a parse error also
     * fails.
     */
    private boolean resolveClientRule(String placementId, JSONObject rule) {
        try {
            Iterator<String> keys = rule.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                JSONObject specs = rule.getJSONObject(name);
                if (name.equals("interval")) {
                    return resolveIntervalRule(placementId, specs);
                } else {
                    Log.w(LOG_TAG, "Unrecognized client rule " + name);
                    return false;
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error resolving client rule " + rule.toString(), e);
        }
        return false;
    }

    /**
     * Lets a placement through once every period requests. The period comes from "min-period" and
     * "max-period" when max > min > 0, drawn once and kept in SharedPreferences as PERIOD_<id>;
     * otherwise from "period". A period below 1 fails the rule. A pass happens at index 0 and is
     * left pending for didStop to advance; a refusal advances the index at once.
     */
    private boolean resolveIntervalRule(String placementId, JSONObject rule) {
        int period = 0;
        int range_min = rule.optInt("min-period", 0);
        int range_max = rule.optInt("max-period", 0);

        if (mAppContext == null) return false;
        if (mAppContext.get() == null) return false;

        // Calculate period
        if (range_max > range_min && range_min > 0) {
            SharedPreferences sharedPreferences = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
            if (!sharedPreferences.contains("PERIOD_" + placementId)) {
                // We haven't calculated a period yet for this event, so do so.
                Random random = new Random();
                // nextInt(max - min + 1) + min covers both ends: min 2 and max 5 give nextInt(4) +
                // 2, one of 2, 3, 4 or 5.
                period = random.nextInt((range_max - range_min) + 1) + range_min;
                // This is a random value we want to preserve between app sessions
                sharedPreferences.edit()
                        .putInt("PERIOD_" + placementId, period)
                        .apply();
            } else {
                period = sharedPreferences.getInt("PERIOD_" + placementId, 0);
            }
        } else {
            // Use period, if defined, or default value
            period = rule.optInt("period", 0);
        }
        // "persist" decides whether the index is read from and written back to SharedPreferences.
        boolean persistent = rule.optBoolean("persist", false);

        if (period <= 0) {
            Log.w(LOG_TAG, "interval rule requires a period of at least 1");
            return false;
        }

        int lastIndex = 0;
        if (persistent) {
            SharedPreferences sharedPreferences = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
            // With no stored index a persistent rule starts at 1, not 0: with period 3 the first
            // and second requests are refused and the third passes, while a non-persistent rule
            // starts at 0 and passes on the first request.
            lastIndex = sharedPreferences.getInt("INTERVAL_" + placementId, 1);
        }

        // An existing in-memory counter wins over the stored index and keeps the period it was
        // created with, even if a new period was just drawn.
        IntervalRuleData data = mIntervalCounts.get(placementId);

        if (data == null) {
            data = new IntervalRuleData(period, persistent, lastIndex);
        }

        boolean result = data.getCurrent() == 0;
        // Move the current index to indicate that the placement has been used
        // If this value is never used because another rule fails, the last-used index in local
        // storage is maintained, and persisted if there was an earlier increment.
        data.markPending();
        mIntervalCounts.put(placementId, data);
        // A refused request is finished at once, so only a passing check leaves the counter
        // waiting on didStop.
        if (!result) {
            data.increment();
            data.markFinished();
            // If it's persistent, store the updated value
            if (data.isPersistent()) {
                SharedPreferences sharedPreferences = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
                sharedPreferences.edit()
                        .putInt("INTERVAL_" + placementId, data.getCurrent())
                        .apply();
            }
        } else {
            // If result was true, then reset the period last stored in persistent storage so
            // it will be regenerated.
            SharedPreferences sharedPreferences = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
            // Removing PERIOD_<id> makes the next counter built for this id, such as after a
            // restart, draw a fresh period; the live counter keeps its own.
            sharedPreferences.edit()
                    .remove("PERIOD_" + placementId)
                    .apply();
        }

        return result;
    }

    /**
     * One candidate provider for a placement id with its directive config and weight. mActive
     * marks that a preload was attempted, mLoaded that the provider reported the preload done,
     * mStarted that it is playing, and mAutoTrigger that it should start as soon as it loads. The
     * provider instance is attached only when a preload is attempted.
     */
    private class MediationPlacement {
        private String mProviderName;
        private int mWeight;
        private JSONObject mConfig;
        private boolean mActive;
        private boolean mStarted;
        private boolean mLoaded;
        private MediationProvider mProvider;
        private boolean mAutoTrigger;

        MediationPlacement(String provName, int weight, JSONObject config) {
            mProviderName = provName;
            mWeight = weight;
            // Stored by reference; startEvent merges caller data into this same object under
            // "opt".
            mConfig = config;
            mProvider = null;
            mActive = false;
            mStarted = false;
            mLoaded = false;
            mAutoTrigger = false;
        }

        String getProviderName() {
            return mProviderName;
        }

        JSONObject getConfig() {
            return mConfig;
        }

        int getWeight() {
            return mWeight;
        }

        MediationProvider getProvider() {
            return mProvider;
        }

        void setProvider(MediationProvider provider) {
            mProvider = provider;
        }

        boolean isActive() {
            return mActive;
        }

        void setActive() {
            mActive = true;
        }

        boolean isStarted() {
            return mStarted;
        }

        void setStarted(boolean val) {
            mStarted = val;
        }

        boolean isLoaded() {
            return mLoaded;
        }

        /**
         * There is no way to clear the loaded flag; a fresh parse replaces the placement object
         * instead.
         */
        void setLoaded() {
            mLoaded = true;
        }

        boolean isAutoTrigger() {
            return mAutoTrigger;
        }

        void setAutoTrigger(boolean val) {
            mAutoTrigger = val;
        }

    }

    /**
     * Counter for one interval rule: the index cycles through 0 to period - 1 and the placement
     * passes only at 0. pending is set by each check and cleared once the index has been advanced,
     * so a passed index is advanced by didStop exactly once.
     */
    private class IntervalRuleData {
        private final int period;
        private final boolean persist;
        private int current;
        private boolean pending;

        public int getPeriod() {
            return period;
        }

        boolean isPersistent() {
            return persist;
        }

        IntervalRuleData(int period, boolean persist, int lastIndex) {
            this.period = period;
            this.persist = persist;
            current = lastIndex;
            pending = false;
        }

        int getCurrent() {
            return current;
        }

        /**
         * Wraps at the period: with period 3 the index goes 0, 1, 2, 0. resolveIntervalRule
         * rejects periods below 1 before a counter is built.
         */
        void increment() {
            current = (current + 1) % period;
        }

        void markPending() {
            pending = true;
        }

        void markFinished() {
            pending = false;
        }

        boolean isPending() {
            return pending;
        }
    }

    /**
     * Applies the parsed provider configuration: the "aether" entry's "cache-ttl" (default
     * CACHE_DURATION) is saved as "aether-cache-ttl", and each registered provider with a config
     * entry is initialised with the context and its data. Success makes this service its mediation
     * listener; failure removes it from mProviders. Providers without a config entry stay
     * registered but are not initialised here.
     */
    private void initModules() {
        if (mAppContext == null) return;
        if (mAppContext.get() == null) return;

        // The 'aether' provider has special configuration support.
        JSONObject aetherModuleData = mProviderConfig.get("aether");
        if (aetherModuleData != null) {
            int cacheTTL = aetherModuleData.optInt("cache-ttl", CACHE_DURATION);
            SharedPreferences sharedPreferences = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
            sharedPreferences.edit()
                    .putInt("aether-cache-ttl", cacheTTL)
                    .apply();
        }

        // Removing from mProviders while iterating mProviderConfig's key set is allowed because
        // the two are separate maps.
        for (String key : mProviderConfig.keySet()) {
            JSONObject data = mProviderConfig.get(key);
            MediationProvider provider = mProviders.get(key);
            if (provider != null) {
                if (!provider.initWithData(mAppContext.get(), data)) {
                    Log.e(LOG_TAG, "Provider Init Error for " + key);
                    mProviders.remove(key);
                } else {
                    provider.setMediationListener(this);
                }
            }
        }

    }

    /**
     * Loads the provider list from providers.json, or the bundled asset when the file is absent,
     * and parses it. A non-expired file is used as is; expired or bundled data is parsed and then
     * refreshed in the background, the result only feeding later loads. If the loaded object lacks
     * "status" or "providers", the file is deleted and the query runs again, which then reads the
     * bundled asset.
     */
    @UiThread
    private void initialQuery() {
        if (mAppContext == null)
            return;
        if (mAppContext.get() == null)
            return;

        try {
            JSONObject payload = new JSONObject();
            payload.put("key", "providers");

            File cachePath = mAppContext.get().getFilesDir();
            String cacheFile = cachePath.getAbsolutePath() + File.separator + "providers.json";

            JSONObject result = loadCachedProviders();
            boolean expired = result.optBoolean("expired", false);

            if (!expired) {
                try {
                    int status = result.getInt("status");
                    JSONArray providers = result.getJSONArray("providers");
                    AetherResponse fakeResponse = new AetherResponse(status, new HashMap<String, String>(), providers);
                    this.parseProviders(fakeResponse);
                } catch (JSONException e) {
                    Log.w(LOG_TAG, "Cache is corrupted. Deleting and retrying.");
                    if (!new File(cacheFile).delete()) {
                        Log.e(LOG_TAG, "Unable to delete corrupted cache file " + cacheFile);
                    }
                    this.initialQuery();
                }
            } else {
                // Start up with the expired data and refresh the cache in the background.
                try {
                    int status = result.getInt("status");
                    JSONArray providers = result.getJSONArray("providers");
                    AetherResponse fakeResponse = new AetherResponse(status, new HashMap<String, String>(), providers);
                    this.parseProviders(fakeResponse);
                    // Called after parseProviders, which may already have spent part of
                    // mInitRetries, so the refresh gets whatever budget remains.
                    runCacheProviders(mInitRetries, mInitRetryDelay);
                } catch (JSONException e) {
                    Log.w(LOG_TAG, "Cache is corrupted. Deleting and retrying.");
                    if (!new File(cacheFile).delete()) {
                        Log.e(LOG_TAG, "Unable to delete corrupted cache file " + cacheFile);
                    }
                    this.initialQuery();
                }

            }


        } catch (Exception e) {
            Log.e(LOG_TAG, "initialQuery() failed.", e);
        }

    }

    //#####################################################
    // PROVIDER LIFECYCLE MANAGEMENT
    //#####################################################
    private void runCacheProviders(final int retryCount, final int retryDelay) {
        // Fetches the provider list from the mediation server and hands it to cacheProviders.
        // Waits for a logged-in account the same way runCacheUpdate does: the count drops by one
        // and the delay doubles, so with 3 and 1000 ms the last check comes 7000 ms after the
        // first call.
        if (retryCount <= 0)
            return;
        try {
            JSONObject payload = new JSONObject();
            payload.put("key", "providers");
            AetherAccount account = mAuthService.getAccount();
            if (account == null || !account.isLoggedIn()) {
                // Defer in the case of no valid authentication
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runCacheProviders(retryCount - 1, retryDelay * 2);
                    }
                }, retryDelay);
                return;
            }
            AetherRequest request = new AetherRequest(
                    Request.Method.POST,
                    mMediationURL + "/mediation",
                    payload,
                    new Response.Listener<AetherResponse>() {
                        @Override
                        public void onResponse(AetherResponse response) {
                            // Only the file is updated; mProviderConfig is not touched, so the new
                            // list takes effect when initialQuery next loads it.
                            MediationServiceImpl.this.cacheProviders(response);
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AetherResponse errorResponse = standardErrorResponse(error);
                            MediationServiceImpl.this.cacheProviders(errorResponse);
                        }
                    });
            request.addHeader("Authorization", "Bearer " + account.getToken().getJWT());
            mRequestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void cacheProviders(AetherResponse response) {
        // Writes a 200 provider response to providers.json as an object with "status" and
        // "providers", overwriting any earlier file; other statuses, including those from
        // standardErrorResponse, are dropped. Unlike cacheMediationResult, a failed createNewFile
        // is only logged and the write is still attempted.
        if (response.getStatusCode() != 200)
            return;
        if (mAppContext == null)
            return;
        if (mAppContext.get() == null)
            return;

        try {
            JSONArray data = response.getJSONArray();

            File cachePath = mAppContext.get().getFilesDir();
            File cache = new File(cachePath.getAbsolutePath() + File.separator + "providers.json");
            // As with the placement cache, a missing providers file is created and written in the
            // same call.
            if (!cache.exists()) {
                if (!cache.createNewFile()) {
                    Log.e(LOG_TAG, "Error creating cache file " + cache.getCanonicalPath());
                }
            }
            FileOutputStream out = new FileOutputStream(cache, false);
            JSONObject result = new JSONObject();
            result.put("status", response.getStatusCode());
            result.put("providers", data);
            out.write(result.toString().getBytes());
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //#####################################################
    // NETWORK ERROR HANDLERS
    //#####################################################
    private AetherResponse standardErrorResponse(VolleyError error) {
        // Converts a Volley error into an AetherResponse carrying a JSON object: the server's body
        // parsed as UTF-8 JSON when there is a network response, a payload with code 100001 when
        // that body is not a JSON object, or status 0 with code 1000003 when there is no network
        // response.
        if (error != null && error.networkResponse != null) {
            // TODO: Payload type sanity checks
            try {
                JSONObject payload = new JSONObject(new String(error.networkResponse.data, Charset.forName("UTF-8")));
                return new AetherResponse(error.networkResponse.statusCode, error.networkResponse.headers, payload);
            } catch (JSONException e) {
                // We won't know what happened here... but it is almost 100%
                // assuredly an error in aether-server which can't be fixed from the
                // client end.
                JSONObject payload = createErrorPayload(error.networkResponse.statusCode, 100001, "Could not parse error response from server.");
                return new AetherResponse(error.networkResponse.statusCode, error.networkResponse.headers, payload);

            }
        }
        // We might not have a payload, so we need
        // to manufacture one.
        JSONObject payload = createErrorPayload(0, 1000003, "Network Error.");
        return new AetherResponse(0, Collections.<String, String>emptyMap(), payload);
    }

    /**
     * Builds a response from the bundled "directives.json" asset, a JSON array of objects. An
     * element is kept when any of its values is an object whose "k" equals the key, and kept once
     * even if several match. The result has status 200, "expired" true, and the matches under
     * "providers" for the key "providers", under "directives" otherwise; no match gives an empty
     * list.
     */
    private JSONObject loadFromBuildInBackup(String key) throws IOException, JSONException {
        InputStream stream = mAppContext.get().getAssets().open("directives.json");
        // The buffer is sized from available() before reading, and each read copies up to 256
        // bytes into it.
        ByteBuffer buffer = ByteBuffer.allocate(stream.available());
        while (stream.available() > 0) {
            byte[] chunk = new byte[256];
            int read = stream.read(chunk);
            buffer.put(chunk, 0, read);
        }
        stream.close();
        JSONArray cachedData = new JSONArray(new String(buffer.array()));
        JSONArray extractedData = new JSONArray();
        for (int i = 0; i < cachedData.length(); i++) {
            JSONObject subObject = cachedData.getJSONObject(i);
            boolean located = false;
            for (Iterator<String> stringIterator = subObject.keys(); stringIterator.hasNext() && !located; ) {
                String subkey = stringIterator.next();
                try {
                    JSONObject sksub = subObject.getJSONObject(subkey);
                    String k = sksub.optString("k", "");
                    if (k.equals(key)) {
                        try {
                            extractedData.put(subObject);
                        } catch (Exception e) {
                            // Won't happen
                        }
                        located = true;
                    }
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
        JSONObject result = new JSONObject();
        result.put("status", 200);
        // Bundled data is always stale, so callers use it and fetch a fresh copy from the server.
        result.put("expired", true);
        if (key.equals("providers")) {
            result.put("providers", extractedData);
        } else {
            result.put("directives", extractedData);
        }
        return result;
    }

    //#####################################################
    // FILE IO
    //#####################################################

    @NonNull
    private JSONObject loadCachedProviders() throws IOException, JSONException {
        // Reads providers.json and sets "expired" when the timeout is non-zero and the file is
        // older than it: with the default 604800000 ms, a file last written eight days ago is
        // expired and one written yesterday is not. Without the file the bundled asset is used.
        File cache = new File(mAppContext.get().getFilesDir(), "providers.json");
        if (cache.exists()) {
            long modified = System.currentTimeMillis() - cache.lastModified();
            boolean expired = mCacheTimeout != 0 && modified > mCacheTimeout;
            FileInputStream stream = new FileInputStream(cache);
            BufferedInputStream buf = new BufferedInputStream(stream);
            ByteBuffer buffer = ByteBuffer.allocate(buf.available());
            while (buf.available() > 0) {
                byte[] chunk = new byte[256];
                int read = buf.read(chunk);
                buffer.put(chunk, 0, read);
            }
            buf.close();
            JSONObject result = new JSONObject(new String(buffer.array()));
            result.put("expired", expired);
            return result;
        }
        if (mAppContext == null || mAppContext.get() == null) {
            throw new RuntimeException("loadCachedProviders() cannot access android services without a valid context.");
        }
        return loadFromBuildInBackup("providers");
    }

    @NonNull
    private JSONObject loadCachedPlacement(String placementId) throws IOException, JSONException {
        // Same expiry rule as loadCachedProviders, applied to placement_<placementId>.json; a
        // missing file falls back to the bundled entries matching the id.
        File cache = new File(mAppContext.get().getFilesDir() + File.separator + "placement_" + placementId + ".json");
        if (cache.exists()) {
            long modified = System.currentTimeMillis() - cache.lastModified();
            boolean expired = mCacheTimeout != 0 && modified > mCacheTimeout;
            FileInputStream stream = new FileInputStream(cache);
            BufferedInputStream buf = new BufferedInputStream(stream);
            ByteBuffer buffer = ByteBuffer.allocate(buf.available());
            while (buf.available() > 0) {
                byte[] chunk = new byte[256];
                int read = buf.read(chunk);
                buffer.put(chunk, 0, read);
            }
            buf.close();
            JSONObject result = new JSONObject(new String(buffer.array()));
            result.put("expired", expired);
            return result;
        }
        return loadFromBuildInBackup(placementId);
    }


    //#####################################################
    // HELPERS
    //#####################################################
    private JSONObject createErrorPayload(int statusCode, long errorCode, String msg) {
        // Builds the error object parseMediationResult reads: "status", "code", an empty "refId",
        // and "msg" when non-null; without "msg" parseMediationResult keeps its default message.
        JSONObject result = new JSONObject();
        try {
            result.put("status", statusCode);
            result.put("code", errorCode);
            result.put("refId", "");
            if (msg != null)
                result.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Recursively converts a JSONObject into plain maps and lists: nested objects become maps,
     * arrays become lists through jsonToList, and other values are copied as they are, so
     * JSONObject.NULL stays as that sentinel.
     */
    private Map<String, Object> jsonToMap(JSONObject object) throws JSONException {
        Iterator<String> iter = object.keys();
        Map<String, Object> returnVal = new HashMap<>();
        while (iter.hasNext()) {
            String key = iter.next();
            Object attrVal = object.get(key);
            if (attrVal instanceof JSONArray) {
                returnVal.put(key, jsonToList((JSONArray) attrVal));
            } else if (attrVal instanceof JSONObject) {
                returnVal.put(key, jsonToMap((JSONObject) attrVal));
            } else {
                returnVal.put(key, attrVal);
            }
        }
        return returnVal;
    }

    /**
     * Counterpart of jsonToMap for arrays, keeping element order.
     */
    private List<Object> jsonToList(JSONArray array) throws JSONException {
        List<Object> returnVal = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object arrVal = array.get(i);
            if (arrVal instanceof JSONArray) {
                arrVal = jsonToList((JSONArray) arrVal);
            } else if (arrVal instanceof JSONObject) {
                arrVal = jsonToMap((JSONObject) arrVal);
            }
            returnVal.add(arrVal);
        }
        return returnVal;
    }

    @Override
    public void onLinkIdentity() {
        // Not used
    }


    @Override
    public void onLinkIdentityFailed(int statusCode, long code, String refId, String msg) {
        // Ignored.
    }

    /**
     * Returns this object so the lifecycle overrides above receive activity callbacks wherever the
     * returned callbacks are registered.
     */
    @Override
    public Application.ActivityLifecycleCallbacks getActivityListener() {
        return this;
    }

}
