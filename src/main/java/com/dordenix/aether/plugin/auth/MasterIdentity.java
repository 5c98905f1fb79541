/*
 * An identity of type MASTER whose id is the given uid, with no token.
 */
package com.dordenix.aether.plugin.auth;

public class MasterIdentity extends AetherIdentity {

    public MasterIdentity(String uid) {
        super(Type.MASTER, uid, null);
    }
}
