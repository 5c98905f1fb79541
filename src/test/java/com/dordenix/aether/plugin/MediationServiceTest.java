/*
 * Tests the mediation service, which plays placements through providers described by directive
 * JSON. Each test seeds cached provider or placement files in the app's files directory, or gives
 * the server directives. It then starts the SDK, logs in and drives preload, start and stop while
 * awaiting listener event strings. One test also checks the telemetry posts the server receives.
 * The service writes fetched directives into the same cache files, and tests poll those files to
 * see a refresh.
 */
package com.dordenix.aether.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.AetherTestBase;
import com.dordenix.aether.plugin.mediation.MediationService;

import examples.MainLoop;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MediationServiceTest extends AetherTestBase {

    /**
     * Looks the service up by name in the SDK registry; the cast fails if "mediation" maps to
     * another type.
     */
    private MediationService mediation() throws Exception {
        return (MediationService) AetherSDK.getService("mediation");
    }

    /**
     * Wraps a directives array in the cached placement layout, e.g. "[x]" gives {"status": 200,
     * "directives": [x]}.
     */
    private static String placementCache(String directives) {
        return "{\"status\": 200, \"directives\": " + directives + "}";
    }

    /**
     * Returns "" when the file is missing or unreadable, so polls that use contains keep waiting
     * until it is written.
     */
    private static String readFile(String name) {
        try {
            return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void placementPlaysThroughAndReportsTelemetry() throws Exception {
        // The sandbox directive asks for a click and a reward of 5 gold. The assertions expect
        // each as an event, with the start carrying the id aether-sample:chest:1.
        writeFile("placement_chest.json", placementCache(
                "[{\"sandbox\": {\"k\": \"chest\", \"duration\": 500, \"click\": true, \"reward\": {\"type\": \"gold\", \"qty\": 5}}}]"));
        startSdk();
        login();
        mediation().preloadEvent("chest", null);
        await("preload chest");
        mediation().startEvent("chest", new JSONObject().put("level", 3));
        await("stop chest");

        assertTrue(events.contains("start chest aether-sample:chest:1"));
        assertTrue(events.contains("click chest"));
        assertTrue(events.contains("reward chest 5 gold"));
        // Telemetry arrives asynchronously, so four posts are awaited. Only the set of keys is
        // checked, plus the provider name under v.prv in the first post.
        MainLoop.runUntil(() -> aether.getTelemetry().size() == 4);
        List<String> keys = new ArrayList<>();
        for (JSONObject post : aether.getTelemetry()) keys.add(post.getString("k"));
        assertTrue(keys.containsAll(List.of("mediation:start", "mediation:click", "mediation:reward", "mediation:stop")));
        assertEquals("sandbox", aether.getTelemetry().get(0).getJSONObject("v").getString("prv"));
    }

    @Test
    public void startOfAnUnloadedPlacementPreloadsAndAutostartsUnlessSuppressed() throws Exception {
        startSdk();
        login();
        // While events are suppressed, starting an unloaded placement only preloads it and no
        // start may appear.
        mediation().suppressEvents(true);
        mediation().startEvent("level_end", null);
        await("preload level_end");
        assertEquals(0, count("start "));

        // After unsuppressing, the placement is stopped and another one started first; a fresh
        // start of level_end must then play it.
        mediation().suppressEvents(false);
        mediation().stopEvent("level_end");
        mediation().startEvent("other", null);
        mediation().startEvent("level_end", null);
        await("start level_end");
        mediation().stopEvent("level_end");
        await("stop level_end");
    }

    @Test
    public void bundledDirectivesAreUsedAndFetchedIntoTheCache() throws Exception {
        // One server directive lists the providers and one describes level_end. Both are fetched
        // on preload and written to providers.json and placement_level_end.json, which the poll
        // checks by their marker values.
        aether.setDirectives(new JSONArray("[{\"sandbox\": {\"k\": \"providers\", \"app\": \"fresh\"}},"
                + " {\"sandbox\": {\"k\": \"level_end\", \"click\": true}}]"));
        startSdk();
        login();
        mediation().preloadEvent("level_end", null);
        await("preload level_end");
        MainLoop.runUntil(() -> readFile("providers.json").contains("fresh") && readFile("placement_level_end.json").contains("click"));

        // The first play is awaited to its stop. The second, after another preload, is awaited to
        // a click, which the fetched level_end directive asks for.
        mediation().startEvent("level_end", null);
        await("stop level_end");
        mediation().preloadEvent("level_end", null);
        await("preload level_end");
        mediation().startEvent("level_end", null);
        await("click level_end");
    }

    @Test
    public void failedPreloadFallsBackToTheNextProvider() throws Exception {
        // The cached providers are main and backup. The shop placement gives sandbox weight 5 and
        // a failing preload, and sandbox-backup weight 0. The start must come from backup with no
        // preloadFailed, so the failure falls to the next provider even at weight 0.
        writeFile("providers.json", "{\"status\": 200, \"providers\": [{\"sandbox\": {\"k\": \"providers\", \"app\": \"main\"}},"
                + " {\"sandbox-backup\": {\"k\": \"providers\", \"app\": \"backup\"}}]}");
        writeFile("placement_shop.json", placementCache(
                "[{\"sandbox\": {\"k\": \"shop\", \"weight\": 5, \"fail-preload\": true}, \"sandbox-backup\": {\"k\": \"shop\", \"weight\": 0}}]"));
        startSdk();
        login();
        mediation().preloadEvent("shop", null);
        await("preload shop");
        mediation().startEvent("shop", null);
        await("start shop backup:shop:1");
        assertEquals(0, count("preloadFailed"));
    }

    @Test
    public void everyProviderFailingReportsThePreloadFailure() throws Exception {
        // With the only provider failing, preloadFailed is reported with the placement name and 1.
        writeFile("placement_shop.json", placementCache("[{\"sandbox\": {\"k\": \"shop\", \"fail-preload\": true}}]"));
        startSdk();
        login();
        mediation().preloadEvent("shop", null);
        await("preloadFailed shop 1");
    }

    @Test
    public void intervalRulePassesOneShowInThree() throws Exception {
        startSdk();
        login();
        // Each of six rounds preloads, gives the loop one turn, and plays the placement to its
        // stop only if a new preload event appeared. Two preloads in six rounds means one round in
        // three passes.
        for (int i = 0; i < 6; i++) {
            long shows = count("stop bonus_video");
            mediation().preloadEvent("bonus_video", null);
            MainLoop.runUntil(() -> true);
            if (count("preload bonus_video") > shows) {
                mediation().startEvent("bonus_video", null);
                MainLoop.runUntil(() -> count("stop bonus_video") > shows);
            }
        }
        assertEquals(2, count("preload bonus_video"));
    }

    @Test
    public void expiredProviderCacheIsUsedAndRefreshedFromTheServer() throws Exception {
        aether.setDirectives(new JSONArray("[{\"sandbox\": {\"k\": \"providers\", \"app\": \"fresh\"}}]"));
        writeFile("providers.json", "{\"status\": 200, \"providers\": [{\"sandbox\": {\"k\": \"providers\", \"app\": \"cached\"}}]}");
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms back-dates the file by eight days. The start still
        // plays from the "cached" app, and the file is then replaced by the server's "fresh"
        // providers.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "providers.json")
                .setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        startSdk();
        login();
        mediation().startEvent("level_end", null);
        await("start level_end cached:level_end:1");
        MainLoop.runUntil(() -> readFile("providers.json").contains("fresh"));
    }
}
