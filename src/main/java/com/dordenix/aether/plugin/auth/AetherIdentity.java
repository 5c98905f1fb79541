package com.dordenix.aether.plugin.auth;

/**
 * An identity an account authenticates with or links: an id and, for some types, a token.
 */
public abstract class AetherIdentity {

    public enum Type {
        MASTER,
        FACEBOOK,
        USERPW,
        CUSTOM
    }

    private final Type mType;
    private final String mId;
    private final String mToken;

    protected AetherIdentity(Type type, String id, String token) {
        mType = type;
        mId = id;
        mToken = token;
    }

    public Type getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }

    public String getToken() {
        return mToken;
    }
}
