/*
 * An identity of type CUSTOM, made from an id alone with no token.
 */
package com.dordenix.aether.plugin.auth;

public class CustomIdentity extends AetherIdentity {

    public CustomIdentity(String id) {
        super(Type.CUSTOM, id, null);
    }
}
