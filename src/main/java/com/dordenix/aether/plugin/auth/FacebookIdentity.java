/*
 * An identity of type FACEBOOK that holds an id and its token.
 */
package com.dordenix.aether.plugin.auth;

public class FacebookIdentity extends AetherIdentity {

    public FacebookIdentity(String id, String token) {
        super(Type.FACEBOOK, id, token);
    }
}
