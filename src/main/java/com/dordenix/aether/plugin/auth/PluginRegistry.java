/*
 * Names the single class that the auth package's registry lists for discovery.
 */
package com.dordenix.aether.plugin.auth;

import java.util.Collections;
import java.util.List;

public class PluginRegistry {

    public List<String> getPluginClasses() {
        return Collections.singletonList("com.dordenix.aether.plugin.auth.AuthServiceImpl");
    }
}
