/*
 * Declares the mediation contract: the host drives ad events by key through preload, start and
 * stop, can silence event delivery, and subscribes listeners that receive each outcome.
 */
package com.dordenix.aether.plugin.mediation;

import com.dordenix.aether.core.AetherServicePlugin;

import java.util.List;

import org.json.JSONObject;

public interface MediationService extends AetherServicePlugin {

    void preloadEvent(String key, JSONObject data);

    void startEvent(String key, JSONObject data);

    void stopEvent(String key);

    void suppressEvents(Boolean silenced);

    void registerListener(Listener listener);

    void removeListener(Listener listener);

    /**
     * Events of a placement. Providers report to the service through it, and the service reports
     * to the host with itself as the provider.
     */
    interface Listener {

        void didPreload(Object provider, String placementId, JSONObject data);

        void didFailToPreload(Object provider, String placementId, MediationError error);

        /**
         * Reports that a placement has become available or unavailable, with the flag passed as a
         * boxed Boolean.
         */
        void didChangeAvailability(Object provider, String placementId, JSONObject data, Boolean available);

        void didFailToStart(Object provider, String placementId, MediationError error);

        void didStart(Object provider, String placementId, JSONObject data);

        void didClick(Object provider, String placementId, JSONObject data);

        void didStop(Object provider, String placementId, JSONObject data);

        /**
         * Gives the reward items granted for the placement, each one a type name and a quantity.
         */
        void didConfirmReward(Object provider, String placementId, JSONObject data, List<RewardItem> items);

        void didFailReward(Object provider, String placementId, MediationError error);

        /**
         * Takes no placement id because it reports a provider that failed to initialize, not a
         * placement.
         */
        void didFailToInit(Object provider, MediationError error);
    }
}
