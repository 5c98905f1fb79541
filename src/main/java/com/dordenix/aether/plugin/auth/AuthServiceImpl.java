/*
 * Signs the app in against a remote auth endpoint and keeps the resulting account alive. Each
 * request is signed with an HMAC over the API key, package name, app version and a random nonce,
 * and carries device and client info plus an optional identity. The account's user id and JWT are
 * kept in the "aether" shared preferences. The first created activity supplies the context,
 * main-thread handler, package data and a per-run device id, and authenticate re-posts itself
 * every second until that setup exists. Results of the /auth requests go through
 * handleAuthenticateResult, which either stores the account and notifies listeners or reports
 * failure and schedules a retry with a doubling delay. A single-thread scheduler periodically hops
 * onto the main thread to renew, re-authenticate or stop after repeated failures.
 */
package com.dordenix.aether.plugin.auth;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.internal.AetherRequest;
import com.dordenix.aether.internal.AetherResponse;
import com.dordenix.aether.internal.HexConverter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the "auth" service plugin; it also acts as its own activity lifecycle listener,
 * which is how onActivityCreated gets its first activity.
 */
@AetherPlugin(id="auth", type=AetherPluginType.Service)
public class AuthServiceImpl extends ActivityLifecycleListener implements AuthService {
	private static final String LOG_TAG = "AetherSDK#Auth";

	
	// Application Info
	private WeakReference<Context> mAppContext;
	/**
	 * Package name and version name, captured in onActivityCreated and mixed into every request
	 * signature.
	 */
	private String mAppId;
	private String mVer;
	/**
	 * Stays null until the first onActivityCreated; authenticate treats null as "not ready yet"
	 * and defers itself.
	 */
	private String mAdvertisingID = null;
	
	// Authentication Info
	private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
	/**
	 * May hold only a UID restored from preferences with no token, in which case authenticate
	 * sends that UID as a master identity.
	 */
	private AetherAccount mAccount;
	private Set<Listener> mListeners = new HashSet<Listener>();
	private Handler mHandler;		
	/**
	 * Retry delay in seconds. Each failure schedules a retry at the current value, then doubles it
	 * up to mMaxRetryDelay: 2, 4, 8, 16, 32, 64, 120, 120. A 200 or 201 resets it to 2.
	 */
	private int mRetryDelay = 2;
	/**
	 * Incremented by every onAuthenticationFailed call and reset to 0 on a 200/201;
	 * refreshAuthentication cancels the periodic task once this reaches mMaxRetries.
	 */
	private int mAuthFailures = 0;
	private final int mMaxRetries = 20;
	private final int mMaxRetryDelay = 120;
	private int mCacheTimeout = 0;
	private ScheduledFuture<?> mReauthTask;
	private boolean mFirstRun = true;
	/**
	 * True while an /auth request started by authenticate is in flight; refreshAuthentication
	 * skips its tick while it is set.
	 */
	private boolean mAuthBusy = false;
	private RequestQueue mRequestQueue;

	// re-auth data
	private String mApiKey;
	/**
	 * These four hold the arguments of the last non-offline authenticate call so that
	 * refreshAuthentication can repeat it without the caller.
	 */
	private String mApiSecret;
	private String[] mApiServices;
	private AetherIdentity mApiIdentity;
	
	// offline mode
	private boolean mIsOfflineResolved = false;
	/**
	 * Meaningful only once mIsOfflineResolved is true.
	 */
	private boolean mIsOffline = false;

	/**
	 * Reads the "com.dordenix.aether.offline-mode" manifest meta-data flag and caches it. The
	 * value is cached only after a successful read; a missing context, missing metadata or unknown
	 * package returns false without caching, so a later call tries again.
	 */
	public boolean isOfflineMode() {
		if (mIsOfflineResolved) return mIsOffline;
		if (mAppContext != null && mAppContext.get() != null) {
			try {
				ApplicationInfo applicationInfo = mAppContext.get().getPackageManager().getApplicationInfo(mAppContext.get().getPackageName(), PackageManager.GET_META_DATA);
				if (applicationInfo == null || applicationInfo.metaData == null) {
					return false;
				}
				mIsOffline = applicationInfo.metaData.getBoolean("com.dordenix.aether.offline-mode", false);
				mIsOfflineResolved = true;
				return mIsOffline;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public String getFriendlyUserId() {
		// Splits UID2 into 7-7-rest groups. For example, "ABCDEFGHIJKLMNOPQRST" becomes
		// "ABCDEFG-HIJKLMN-OPQRST". UID2 must be at least 14 characters long.
		if (mAccount != null && mAccount.getToken() != null) {
			String uid2 = mAccount.getToken().getUID2();
			return uid2.substring(0, 7) + "-" + uid2.substring(7, 14) + "-" + uid2.substring(14);
		}
		return null;
	}

	@Override
	public void copyFriendlyUserId() {
		// Does nothing when the context is gone, no token exists, or the clipboard service is
		// unavailable.
		if (mAppContext == null) return;
		Context context = mAppContext.get();
		if (context == null) return;
		String uid2 = getFriendlyUserId();
		if (uid2 == null) return;
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null) return;
		ClipData clip = ClipData.newPlainText("UserID", uid2);
		clipboard.setPrimaryClip(clip);
	}

	/**
	 * A null identity string, unparseable JSON, or an unknown idType, which makes jsonToIdentity
	 * return null, all fall back to authenticating without an identity.
	 */
	public void authenticate(final String apiKey, final String secret, final String[] services, String identity) {
		if (identity == null) {
			authenticate(apiKey, secret, services, (AetherIdentity)null);
			return;
		}
		try {
			JSONObject json = new JSONObject(identity);
			authenticate(apiKey, secret, services, jsonToIdentity(json));
		} catch (Exception e) {
			e.printStackTrace();
			authenticate(apiKey, secret, services, (AetherIdentity)null);
		}
	}

	/**
	 * A parse failure is only printed; no listener hears about it.
	 */
	public void linkIdentity(String identity) {
		try {
			JSONObject json = new JSONObject(identity);
			linkIdentity(jsonToIdentity(json));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps "idType" to an identity: "uid" needs id, "fb" needs id and token, "pw" needs id and pw,
	 * "custom" needs id. For example, {"idType":"pw","id":"u","pw":"p"} gives
	 * UserPwIdentity("u","p"). An unknown type or a missing field returns null.
	 */
	private static AetherIdentity jsonToIdentity(JSONObject identity) {
		try {
			final String type = identity.getString("idType");
			switch (type) {
				case "uid":
					return new MasterIdentity(identity.getString("id"));
				case "fb":
					return new FacebookIdentity(identity.getString("id"), identity.getString("token"));
				case "pw":
					return new UserPwIdentity(identity.getString("id"), identity.getString("pw"));
				case "custom":
					return new CustomIdentity(identity.getString("id"));
			}
			Log.w(LOG_TAG, "Unrecognized identity type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void authenticate(final String apiKey, final String secret, final String[] services, final AetherIdentity identity) {
		if (mAdvertisingID == null) {
			// No activity has been created yet; defer authentication and try again later.
			Log.i(LOG_TAG, "AuthService is NOT READY. Rescheduling authentication attempt...");
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					Log.i(LOG_TAG, "Retrying authentication...");
					authenticate(apiKey, secret, services, identity);
				}
			}, 1000);
			return;
		}

		// Set before any branch so a scheduler tick cannot start a parallel request; cleared by
		// handleAuthenticateResult or by the cached-token path below.
		mAuthBusy = true;
		
		// Offline, the call reports a status-0 result on the next main-loop turn, so listeners see
		// "Connection Error." just as with a real network failure. startReauthTask is a no-op
		// offline, so no retry loop starts.
		if (isOfflineMode()) {
			// handle offline mode
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					Log.i(LOG_TAG, "Offline mode - simulating network failure.");
					handleAuthenticateResult(0, new JSONObject(), apiKey, secret, services, identity);
				}
			});
			return;
		}
		
		// store api key, secret and services
		// to be used in case of re-auth
		mApiKey = apiKey;
		mApiSecret = secret;
		mApiServices = services;
		mApiIdentity = identity;
		
		// use the cached token if it is still valid
		Context context = mAppContext.get();
		SharedPreferences store = context.getSharedPreferences("aether", Context.MODE_PRIVATE);
		// Both keys must exist. A token whose account is not logged in falls through to a fresh
		// network request instead of being reused.
		if (store.contains("aether-uid") && store.contains("aether-jwt")) {
			AetherAccount account = new AetherAccount();
			account.setUID(store.getString("aether-uid", null));
			AetherToken token = AetherToken.fromJWT(store.getString("aether-jwt", ""));
			account.setToken(token);
			
			if (account.isLoggedIn()) {
				Log.i(LOG_TAG, "Using cached authentication token");
				mAccount = account;
				mAuthBusy = false;
				// A cached login starts the periodic check at the 120-second cap and reports
				// onAuthenticated, never onAuthenticationRenewed.
				startReauthTask(mMaxRetryDelay);
				for (Listener listener : mListeners) {
					listener.onAuthenticated(mAccount);
				}
				return;
			}
		}
		
		
		// build context
		JSONObject payloadParams = new JSONObject();
		
		try {
			JSONObject di = buildDeviceInfo();
			payloadParams.put("di", di);
			
			JSONObject ci = buildClientInfo(apiKey, secret);
			payloadParams.put("ci", ci);
			
			JSONArray svcs = new JSONArray();
			// services must be non-null here; each entry becomes an element of the "svc" array.
			for (String s : services) {
				svcs.put(s);
			}
			payloadParams.put("svc", svcs);
			
			// Without an explicit identity, the stored UID is sent as a master identity so the
			// server can recognise the returning user. An explicit identity is put afterwards and
			// overwrites "id".
			if (identity == null && mAccount != null) {
				payloadParams.put("id", buildIdentityInfo(new MasterIdentity(mAccount.getUID())));
			} 
				
			if (identity != null) {
				payloadParams.put("id", buildIdentityInfo(identity));
			}
					
			
		} catch (JSONException e) {
			// A JSON failure is only logged; the request below is still sent with whatever parts
			// of the payload were added.
			Log.e(LOG_TAG, "payload error", e);
		}
		
		AetherRequest request = new AetherRequest(Request.Method.POST, endpointURL+"/auth", payloadParams,
				new Response.Listener<AetherResponse>() {
					@Override
					public void onResponse(AetherResponse response) {
						handleAuthenticateResult(response.getStatusCode(), response.getJSONObject(), apiKey, secret, services, identity);
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError e) {
						// No network response maps to status 0, the connection-failure path.
						// Otherwise the HTTP status is passed on with the body parsed as JSON, or
						// null if the body is not JSON.
						if (e == null || e.networkResponse == null) {
							handleAuthenticateResult(0, null, apiKey, secret, services, identity);
						} else {
							try {
								JSONObject res = new JSONObject(new String(e.networkResponse.data, Charset.forName("UTF-8")));
								handleAuthenticateResult(e.networkResponse.statusCode, res, apiKey, secret, services, identity);
							} catch (JSONException ex) {
								// unparseable response body
								handleAuthenticateResult(e.networkResponse.statusCode, null, apiKey, secret, services, identity);
							}
						}
					}
				});
		mRequestQueue.add(request);
	}
	
	@Override
	public void linkIdentity(final AetherIdentity linkedId) {
		if (mAccount == null || mAccount.getToken() == null || mAccount.getToken().isExpired()) {
			for (Listener listener : mListeners) {
				listener.onAuthenticationFailed(0, 200009, "", "Please login before linking identity.");
			}
			return;
		}
		
		String type = "unknown";
		JSONObject data = new JSONObject();
		JSONObject payloadParams = new JSONObject();
		
		try {
			if (linkedId.getId() != null)
				data.put("id", linkedId.getId());
			if (linkedId.getToken() != null)
				data.put("token", linkedId.getToken());
			
			// Identity types not listed here are sent with type "unknown".
			switch (linkedId.getType()) {
				case USERPW:
					type = "pw";
					break;
				case FACEBOOK:
					type = "fb";
					break;
				case CUSTOM:
					type = "custom";
					break;
			}
			
			payloadParams.put("type", type);
			payloadParams.put("data", data);
		
		
			AetherRequest request = new AetherRequest(Request.Method.PUT, endpointURL+"/auth/link", payloadParams,
					new Response.Listener<AetherResponse>() {
						@Override
						public void onResponse(AetherResponse response) {
							// The identity is added to the local account only after the server
							// accepts the link.
							mAccount.addIdentity(linkedId);
							for (Listener listener : mListeners) {
								listener.onLinkIdentity();
							}
						}
					},
					new Response.ErrorListener() {
	
						@Override
						public void onErrorResponse(VolleyError e) {
							for (Listener listener : mListeners) {
								// No response maps to code 1000003 "Unknown Error". Otherwise
								// code, refId and msg come from the JSON body with 0/"" defaults,
								// and an unparseable body gives code 100001.
								if (e == null || e.networkResponse == null) {
									listener.onLinkIdentityFailed(0, 1000003, "", "Unknown Error");
								} else {
									try {
										JSONObject res = new JSONObject(new String(e.networkResponse.data, Charset.forName("UTF-8")));
										int status = e.networkResponse.statusCode;
										long code = res.optInt("code", 0);
										String refId = res.optString("refId", "");
										String errorMsg = res.optString("msg", "");
										listener.onLinkIdentityFailed(status, code, refId, errorMsg);
									} catch (JSONException ex) {
										listener.onLinkIdentityFailed(e.networkResponse.statusCode, 100001, "", "Error parsing error message");
									}
								}
							}
						}
					});
			
			// The link call is authorised with the current JWT as a bearer token.
			request.addHeader("Authorization", "Bearer " + mAccount.getToken().getJWT());
			
			mRequestQueue.add(request);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "payload error", e);
		}
	}
	
	@Override
	public AetherAccount getAccount() {
		if (mAccount != null && mAccount.getToken() != null && !mAccount.getToken().isExpired()) {
			return mAccount;
		}
		return mAccount;
	}
	
	@Override
	public void registerListener(Listener listener) {
		// Listeners live in a HashSet, so registering the same instance twice has no extra effect.
		// Every notification in this class iterates the set on the calling thread.
		mListeners.add(listener);
	}
	
	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}
	
	@Override
	public void clearListeners() {
		mListeners.clear();
	}

	/**
	 * Base URL without a trailing slash; "/auth", "/auth/link" and "/auth/reg" are appended to it.
	 */
	private String endpointURL = "http://10.0.1.8:30080";
	
	@Override
	public void overrideEndpoint(String endpointURL) {
		this.endpointURL = endpointURL;
		if (this.endpointURL.endsWith("/")) {
			this.endpointURL = this.endpointURL.substring(0, this.endpointURL.length()-1);
		}
	}
	
	@Override
	public void setRequestQueue(RequestQueue requestQueue) {
		// Must be set before any authenticate, link or refresh call, since every request is added
		// to this queue.
		mRequestQueue = requestQueue;
	}
	
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// Only the first created activity initialises the service; later activities return here
		// immediately.
		if (mAppContext != null) {
			return;
		}
		// The application context is held weakly and the handler is bound to the main looper, so
		// scheduled refreshes and deferred retries run on the main thread.
		mAppContext = new WeakReference<Context>(activity.getApplicationContext());
		mHandler = new Handler(Looper.getMainLooper());
		
		try {
			mAppId = activity.getPackageName();
			mVer = activity.getPackageManager().getPackageInfo(mAppId, PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Error reading package version", e);
		}
		
		SharedPreferences aprefs = activity.getSharedPreferences("aether", Context.MODE_PRIVATE);
		// Restores only the UID, not the token. mAccount is therefore non-null but has no token,
		// and authenticate will send this UID as a master identity.
		if (aprefs.contains("aether-uid")) {
			AetherAccount account = new AetherAccount();
			account.setUID(aprefs.getString("aether-uid", null));
			mAccount = account;
		} else {
			mAccount = null;
		}

		// aether-cache-ttl is read into mCacheTimeout only when the key is present; otherwise the
		// field keeps its default of 0.
		if (aprefs.contains("aether-cache-ttl") == true) {
			mCacheTimeout = aprefs.getInt("aether-cache-ttl", 0);
		}
		
		// random device id, regenerated on every run
		mAdvertisingID = "NTRK#" + UUID.randomUUID().toString();		
	}

	/**
	 * Status 0 means no HTTP response was received. A 200/201 stores the account and resets the
	 * backoff. A 401 with code 200004 triggers registration, and one with 200007 forgets the
	 * stored UID and retries. Every other case reports failure and schedules a retry at the
	 * current delay.
	 */
	private void handleAuthenticateResult(int status, JSONObject res, String apiKey, String secret, String[] services, AetherIdentity identity) {
		// auth request complete
		mAuthBusy = false;
		
		if (status == 0) {
			onAuthenticationFailed(status, null);
			startReauthTask(mRetryDelay);
			// Doubling after scheduling means the first failure retries after 2 s, the next after
			// 4 s, and so on up to 120 s.
			mRetryDelay = Math.min(mMaxRetryDelay, mRetryDelay*2);
		} else {

			try {
				switch(status) {
					case 201:
					case 200:
						mApiKey = apiKey;
						mApiSecret = secret;
						mFirstRun = false;
						mRetryDelay = 2;
						mAuthFailures = 0;
						onAuthenticated(status, res);
						break;
					case 401:
						//see if we have something we can handle on the client side
						if (res != null && res.has("code") == true) {
							long responseCode = res.getLong("code");
							if (responseCode == 200004) {
								autoRegister(apiKey, secret, services, identity);
							} else if (responseCode == 200007) {
								reRegister(apiKey, secret, services, identity);
							} else {
								onAuthenticationFailed(status, res);
								startReauthTask(mRetryDelay);
								mRetryDelay = Math.min(mMaxRetryDelay, mRetryDelay*2);
							}
						} else {
							onAuthenticationFailed(status, res);
							startReauthTask(mRetryDelay);
							mRetryDelay = Math.min(mMaxRetryDelay, mRetryDelay*2);
						}
						break;
					default:
						onAuthenticationFailed(status, res);
						startReauthTask(mRetryDelay);
						mRetryDelay = Math.min(mMaxRetryDelay, mRetryDelay*2);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "", e);
			}
		}
	}
	
	/**
	 * Removing aether-uid alone is enough to bypass the cached-token shortcut, which needs both
	 * aether-uid and aether-jwt. With mAccount null, authenticate sends no stored UID.
	 */
	private void reRegister(String apiKey, String secret, String[] services, AetherIdentity identity) {
		// forget the stored uid and authenticate again
		Context ctx = mAppContext.get();
		SharedPreferences aprefs = ctx.getSharedPreferences("aether", Context.MODE_PRIVATE);
    	if (aprefs.contains("aether-uid") == true) {
    		aprefs.edit().remove("aether-uid").apply();
    	}
    	mAccount = null;
    	authenticate(apiKey, secret, services, identity);
	}

	/**
	 * Posts only the signed client info to /auth/reg. On 201 it runs the original authenticate
	 * again; any other outcome is reported as a failure without scheduling a retry. An unparseable
	 * error body is reported as status 0.
	 */
	private void autoRegister(final String apiKey, final String secret, final String[] services, final AetherIdentity identity) {
    	JSONObject payloadParams = buildClientInfo(apiKey, secret);
    	
    	//try and register the user with a new uid/token
    	AetherRequest request = new AetherRequest(Request.Method.POST, endpointURL+"/auth/reg", payloadParams,
    				new Response.Listener<AetherResponse>() {
						@Override
						public void onResponse(AetherResponse response) {
							int responseCode = response.getStatusCode();
							if (responseCode == 201) {
								authenticate(apiKey, secret, services, identity);
							} else {
								onAuthenticationFailed(response.getStatusCode(), response.getJSONObject());
							}
						}
    				},
    				new Response.ErrorListener() {

    					@Override
    					public void onErrorResponse(VolleyError e) {
    						if (e == null || e.networkResponse == null) {
    							onAuthenticationFailed(0, null);
    						} else {
    							try {
    								JSONObject res = new JSONObject(new String(e.networkResponse.data, Charset.forName("UTF-8")));
    								onAuthenticationFailed(e.networkResponse.statusCode, res);
	    						} catch (JSONException ex) {
	    							onAuthenticationFailed(0, null);
	    						}
    						}
    					}
    				});
		mRequestQueue.add(request);
	}

	/**
	 * Runs on the main thread for each scheduler tick.
	 */
	private void refreshAuthentication() {
		// check if there is an auth request
		// already in process.
		if (mAuthBusy) {
			return;
		}
		
		// check if authentication has failed too many times
		// if so, cancel re-auth job
		if (mAuthFailures >= mMaxRetries && mReauthTask != null) {
			mReauthTask.cancel(true);
			mReauthTask = null;
			return;
		}
		
		try {
			AetherServiceInfo[] svcs = new AetherServiceInfo[0];
			// Collects the service names granted by the current token so that renewal asks for the
			// same services.
			if (mAccount != null && mAccount.getToken() != null) {
				svcs = mAccount.getToken().getServices();
			}
			final List<String> svcNames = new ArrayList<String>();
			for (AetherServiceInfo si : svcs) {
				svcNames.add(si.getName());
			}
			
			// With no account or token, it repeats the last full authenticate call with the stored
			// key, secret, services and identity.
			if (mAccount == null || mAccount.getToken() == null) {
				authenticate(mApiKey, mApiSecret, mApiServices, mApiIdentity);
				return;
			}
			
			if (mAccount.getToken().isExpired()) {
				// A null identity makes authenticate reuse the account's UID as a master identity,
				// and the request asks for the token's granted services.
				authenticate(mApiKey, mApiSecret, svcNames.toArray(new String[0]), (AetherIdentity)null);
				return;
			}
			// A valid token that the token itself flags for renewal is renewed with a signed PUT
			// to /auth authorised by the current JWT. Otherwise the tick does nothing.
			if (mAccount.getToken().shouldReauth()) {
				JSONObject payloadParams = new JSONObject();
				
				JSONArray svcAr = new JSONArray(svcNames);
				
				payloadParams.put("di", buildDeviceInfo());
				payloadParams.put("ci", buildClientInfo(mApiKey, mApiSecret));
				payloadParams.put("svc", svcAr);
				
				AetherRequest request = new AetherRequest(Request.Method.PUT, endpointURL+"/auth", payloadParams,
						new Response.Listener<AetherResponse>() {
							@Override
							public void onResponse(AetherResponse response) {
								// Because mAccount is non-null, a 200 reply takes the update
								// branch in onAuthenticated and notifies onAuthenticationRenewed
								// when the account was logged in.
								handleAuthenticateResult(response.getStatusCode(), response.getJSONObject(), mApiKey, mApiSecret, svcNames.toArray(new String[0]), null);
							}
						},
						new Response.ErrorListener() {
		
							@Override
							public void onErrorResponse(VolleyError e) {
								// Errors are reported without rescheduling; the fixed-rate task
								// that is already running tries again on its next tick.
								if (e == null || e.networkResponse == null) {
									onAuthenticationFailed(0, null);
								} else {
									onAuthenticationFailed(e.networkResponse.statusCode, null);
								}
							}
						});
				
				request.addHeader("Authorization", "bearer " + mAccount.getToken().getJWT());
				
				mRequestQueue.add(request);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "JSON Error", e);
		}
	}

	/**
	 * Replaces any existing task. The first run and each repeat come refreshRate seconds apart;
	 * startReauthTask(2), for example, fires at 2 s, 4 s, 6 s and so on.
	 */
	private void startReauthTask(long refreshRate) {
		if (isOfflineMode()) {
			// NOOP
			return;
		}

		Log.i(LOG_TAG, "Starting reauth checks with delay of " + refreshRate + " seconds.");
		
		if (mReauthTask != null) {
			mReauthTask.cancel(true);
			mReauthTask = null;
		}
		
		mReauthTask = mScheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// The scheduler thread only posts to the main handler, so all auth state is read
				// and changed on the main thread.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						refreshAuthentication();
					}
				});
			}
		}, refreshRate, refreshRate, TimeUnit.SECONDS);
	}

	/**
	 * Every call counts toward mMaxRetries. Status 0 maps to code 1000003 "Connection Error.".
	 * Otherwise refId, code and msg are read from the body, falling back to "", 0 and "" when
	 * absent or of the wrong type.
	 */
	private void onAuthenticationFailed(int status, JSONObject errData) {
		mAuthFailures++;
		
		if (status == 0) {
			for (Listener listener : mListeners) {
				listener.onAuthenticationFailed(status, 1000003, "", "Connection Error.");
			}
		} else {
			long code = 0;
			String refId = "";
			String errMsg = "";
			
			if (errData != null && errData.has("refId")) {
				try {
					refId = errData.getString("refId");
				} catch (JSONException e) { }
			}
			
			if (errData != null && errData.has("code")) {
				try {
					code = errData.getLong("code");
				} catch (JSONException e) { }
			}
			
			if (errData != null && errData.has("msg")) {
				try {
					errMsg = errData.getString("msg");
				} catch (JSONException e) { }
			}
			
			for (Listener listener : mListeners) {
				listener.onAuthenticationFailed(status, code, refId, errMsg);
			}
			
		}
	}
	
	private void onAuthenticated(int status, JSONObject data) {
		try {
			if (data != null && data.has("tk")) {
				AetherToken token = AetherToken.fromJWT(data.getString("tk"));

				// A "tk" value that does not parse as a token is turned into a failure with code
				// 1000002, and nothing is stored.
				if (token == null) {
					// this response needs to return a valid usertoken
					// if not, throw a response error
					JSONObject errData = new JSONObject();

					errData.put("status", status);
					errData.put("code", 1000002L);
					errData.put("msg", "Expected UserToken. Got: " + data.getString("tk"));
					onAuthenticationFailed(status, errData);
					return;
				}
				
				boolean reauth = false;
				
				// A 201 (new registration) or a missing account creates a fresh account and
				// rewrites the UID, JWT and timestamp. Otherwise the existing UID is kept and only
				// the token and timestamp change.
				if (status == 201 || mAccount == null) {
					mAccount = new AetherAccount();
					mAccount.setUID(token.getUID());
					mAccount.setToken(token);

					Log.i(LOG_TAG, "Registered: " + token.getUID());

					mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE)
						.edit()
						.remove("aether-uid")
						.remove("aether-jwt")
						.remove("aether-ts")
						.putString("aether-uid", mAccount.getUID())
						.putString("aether-jwt", token.getJWT())
						.putLong("aether-ts", System.currentTimeMillis()).apply();
				} else {
					// Records whether the account was logged in before its token is replaced. That
					// flag picks onAuthenticationRenewed over onAuthenticated below.
					reauth = mAccount.isLoggedIn();
					mAccount.setToken(token);
					mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE).edit()
						.remove("aether-ts")
						.putLong("aether-ts", System.currentTimeMillis())
						.putString("aether-jwt", token.getJWT()).apply();
				}
				// schedule periodic re-auth checks
				startReauthTask(mMaxRetryDelay);
				
				if (reauth == false) {
					Log.i(LOG_TAG, "Authenticated: " + token.getUID());
					for (Listener listener : mListeners) {
						listener.onAuthenticated(mAccount);
					}
				} else {
					Log.i(LOG_TAG, "ReAuthenticated: " + token.getUID());
					for (Listener listener : mListeners) {
						listener.onAuthenticationRenewed(mAccount);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "JSON Error", e);
		}
	}

	/**
	 * Builds the wire form of an identity. USERPW sends its token under "pw", FACEBOOK sends it
	 * under "token", and CUSTOM sends only type "svc" with no id.
	 */
	private JSONObject buildIdentityInfo(AetherIdentity identity) {
		JSONObject payload = new JSONObject();
		try {
			switch (identity.getType()) {
				case MASTER:
					payload.put("type", "uid");
					payload.put("id", identity.getId());
					break;
				case FACEBOOK:
					payload.put("type", "fb");
					payload.put("id", identity.getId());
					payload.put("token", identity.getToken());
					break;
				case USERPW:
					payload.put("type", "pw");
					payload.put("id", identity.getId());
					payload.put("pw", identity.getToken());
					break;
				case CUSTOM:
					payload.put("type", "svc");
					Log.w(LOG_TAG, "Service Specific Identities are not yet implemented.");
					break;
				default:
					Log.w(LOG_TAG, "Service type not recognized.");
					break;
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "buildIdentityInfo() error", e);
		}
		return payload;
	}

	/**
	 * Builds a JSONObject response containing information about the device
	 * @return The JSONObject device info payload
	 */
	private JSONObject buildDeviceInfo() {
		// "id" is present only after onActivityCreated has created the per-run device id; "os"
		// reads, for example, "Android OS API-30" on API level 30.
		JSONObject json;
		final String MODEL_KEY = "model";
		final String OS_KEY = "os";
		final String DEVICE_ID_KEY = "id";
		final String OS_DESC = "Android OS API-";
		json = new JSONObject();
	    
        try {
			json.put(MODEL_KEY, Build.MODEL);
			json.put(OS_KEY, OS_DESC + Build.VERSION.SDK_INT);
			if (mAdvertisingID != null) {
				json.put(DEVICE_ID_KEY, mAdvertisingID);
			}			
		} catch (JSONException e) {
			Log.e(LOG_TAG, "buildDeviceInfo() error", e);
		}
	    
	    return json;
	}
	
	/**
	 * Builds a JSONObject response containing information about the client, including a signature
	 * generated using the private API secret (signed using an HmacSHA1 algorithm).
	 * 
	 * @param apiKey - The API key for this application.
	 * @param secret - The secret key for this application.
	 * @return The JSONObject client info payload
	 */
	private JSONObject buildClientInfo(String apiKey, String secret) {
		// The signed text is apiKey, package name, version name and nonce joined with no
		// separator. For example, "k", "a.b", "1.0" and "n" give "ka.b1.0n". HMAC-SHA1 yields 20
		// bytes, which become 40 lowercase hex characters. The nonce is sent as "s" so the server
		// can recompute the signature. If the MAC step fails, the returned object is empty.
		JSONObject json;
		final int SIG_LEN = 20;
		final String API_KEY = "apiKey";
		final String SIG_KEY = "sig";
        final String SDK_VER_KEY = "sdk";
        final String NONCE_KEY = "s";
        final String APP_VER_KEY = "v";
        final String ALG_SPEC = "HmacSHA1";
        final String SDK_VER = AetherSDK.VERSION;
        String output = null;
        String nonce  = shortUUID();

        StringBuilder sb = new StringBuilder();
        sb.append(apiKey);
        sb.append(mAppId);
        sb.append(mVer);
        sb.append(nonce);
        
        json = new JSONObject();
        Mac sha1;
		try {
			sha1 = Mac.getInstance(ALG_SPEC);
			
			SecretKeySpec key = new SecretKeySpec(secret.getBytes(), ALG_SPEC);
			sha1.init(key);
	        sha1.update(sb.toString().getBytes());
			byte[] sigBytes = sha1.doFinal();
			
			byte[] sigBinary = new byte[SIG_LEN];
			System.arraycopy(sigBytes, 0, sigBinary, 0, SIG_LEN);
			output = HexConverter.bytesToHex(sigBinary);
			output = output.toLowerCase();
			json.put(API_KEY, apiKey);
			json.put(SIG_KEY, output);
			json.put(SDK_VER_KEY, SDK_VER);
			json.put(NONCE_KEY, nonce);
			json.put(APP_VER_KEY, mVer);
		} catch (NoSuchAlgorithmException e) {
			Log.e(LOG_TAG, "Can't find HmacSHA1 algorithm on this platform. Aether platform requires this to function.", e);
		} catch (InvalidKeyException e) {
			Log.e(LOG_TAG, "Invalid secret key.", e);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "JSON error", e);
		}
		
		return json;
	}

	/**
	 * Generates a short random string from a random UUID: its 16 bytes are base64-encoded,
	 * '+' and '/' are replaced by '.' and ':', and the "=" padding is removed.
	 * 
	 * @return The short random string
	 */
	private String shortUUID() {
        // 16 bytes encode to 24 Base64 characters ending in "==", so the result is 22 characters
        // long.
        UUID longUid =  UUID.randomUUID();
        ByteBuffer bb = ByteBuffer.allocate(16);
        bb.putLong(longUid.getMostSignificantBits()).putLong(longUid.getLeastSignificantBits());
        String uid = Base64.encodeToString(bb.array(), Base64.NO_WRAP);
        uid = uid.replace('+', '.').replace('/', ':');
        uid = uid.replace("=", "");

        return uid;
	}

	@Override
	public void registerPlugin(String pluginId, Class<?> type, Object instance) {
	}

	@Override
	public Application.ActivityLifecycleCallbacks getActivityListener() {
		return this;
	}
}
