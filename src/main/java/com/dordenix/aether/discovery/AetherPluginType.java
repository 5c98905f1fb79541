/*
 * The two kinds that an @AetherPlugin annotation's type can name.
 */
package com.dordenix.aether.discovery;

public enum AetherPluginType {
    Service,
    ServicePlugin
}
