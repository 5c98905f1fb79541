/*
 * Declares the authentication contract: authenticating with an API key, a secret, the requested
 * services and an identity, linking a further identity, reading the account and a friendly user
 * id, and reporting outcomes to registered listeners.
 */
package com.dordenix.aether.plugin.auth;

import com.dordenix.aether.core.AetherServicePlugin;

public interface AuthService extends AetherServicePlugin {

    void authenticate(String apiKey, String secret, String[] services, AetherIdentity identity);

    void linkIdentity(AetherIdentity linkedId);

    String getFriendlyUserId();

    void copyFriendlyUserId();

    AetherAccount getAccount();

    void registerListener(Listener listener);

    void removeListener(Listener listener);

    void clearListeners();

    void overrideEndpoint(String endpointURL);

    interface Listener {

        void onAuthenticated(AetherAccount account);

        /**
         * Each failure carries a status, a numeric code, a reference id and a message.
         */
        void onAuthenticationFailed(int status, long code, String refId, String message);

        void onAuthenticationRenewed(AetherAccount account);

        void onLinkIdentity();

        void onLinkIdentityFailed(int status, long code, String refId, String message);
    }
}
