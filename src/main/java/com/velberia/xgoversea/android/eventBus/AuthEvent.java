/*
 * Wraps one MarvelousAuthData so it can be passed around as a single event object.
 */
package com.velberia.xgoversea.android.eventBus;

import com.velberia.xgoversea.android.entity.MarvelousAuthData;

public class AuthEvent {
    public MarvelousAuthData authData;

    public AuthEvent(MarvelousAuthData authData){
        this.authData = authData;
    }
}
