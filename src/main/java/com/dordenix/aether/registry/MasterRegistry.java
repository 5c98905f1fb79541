package com.dordenix.aether.registry;

import java.util.Arrays;
import java.util.List;

/**
 * The packages that hold a PluginRegistry of @AetherPlugin classes.
 */
public class MasterRegistry {

    public List<String> getPluginClasses() {
        return Arrays.asList(
                "com.dordenix.aether.plugin.auth",
                "com.dordenix.aether.plugin.mediation",
                "com.dordenix.aether.plugin.pay",
                "com.standin.ads");
    }
}
