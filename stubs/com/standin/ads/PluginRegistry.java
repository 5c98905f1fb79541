package com.standin.ads;

import java.util.Arrays;
import java.util.List;

/**
 * The stand-in ad networks' plugin list, read by AetherSDK through MasterRegistry.
 */
public class PluginRegistry {

    public List<String> getPluginClasses() {
        return Arrays.asList("com.standin.ads.SandboxAdNetwork", "com.standin.ads.SandboxBackupAdNetwork");
    }
}
