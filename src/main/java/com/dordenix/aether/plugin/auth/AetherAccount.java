/*
 * Holds a user's uid, auth token and linked identities, treating the account as logged in only
 * while it has an unexpired token. Adding an identity replaces any entry with the same type and
 * id.
 */
package com.dordenix.aether.plugin.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unused")
public class AetherAccount {

    private String mUID;
    private AetherToken mToken;
    private List<AetherIdentity> mIdentities = new ArrayList<>();

    public AetherAccount() {
    }

    public String getUID() {
        return mUID;
    }

    public void setUID(String mUID) {
        this.mUID = mUID;
    }

    public AetherToken getToken() {
        return mToken;
    }

    public void setToken(AetherToken mToken) {
        this.mToken = mToken;
    }

    /**
     * Returns false when no token is set as well as when the token has expired.
     */
    public boolean isLoggedIn() {
        return mToken != null && !mToken.isExpired();
    }

    /**
     * Matches are removed through the iterator so the list can shrink during the loop. The new
     * identity is then appended, so a replaced identity moves to the end.
     */
    public void addIdentity(AetherIdentity identity) {

        for (Iterator<AetherIdentity> i = mIdentities.iterator(); i.hasNext(); ) {
            AetherIdentity id = i.next();
            if (id.getType() == identity.getType() && id.getId()
                    .equals(identity.getId())) {
                i.remove();
            }
        }

        mIdentities.add(identity);
    }

    /**
     * The returned list is a read-only view, so callers cannot bypass addIdentity's replacement
     * rule, but they still see later additions.
     */
    public List<AetherIdentity> getIdentities() {
        if (mIdentities != null) {
            return Collections.unmodifiableList(mIdentities);
        } else {
            return Collections.emptyList();
        }
    }
}
