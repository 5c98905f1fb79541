package com.standin.ads;

import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;

/**
 * Stand-in for a second ad network, the same as SandboxAdNetwork under another provider name.
 */
@AetherPlugin(id = "sandbox-backup", type = AetherPluginType.ServicePlugin, svc = "mediation")
public class SandboxBackupAdNetwork extends SandboxAdNetwork {
}
