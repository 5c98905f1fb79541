package com.dordenix.aether.plugin.auth;

/**
 * A user name and password; the password is the identity's token.
 */
public class UserPwIdentity extends AetherIdentity {

    public UserPwIdentity(String id, String password) {
        super(Type.USERPW, id, password);
    }
}
