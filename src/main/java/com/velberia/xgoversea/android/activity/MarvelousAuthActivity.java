package com.velberia.xgoversea.android.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.velberia.xgoversea.android.entity.MarvelousAuthData;
import com.velberia.xgoversea.android.eventBus.AuthEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Opened by the Marvelous authorization redirect (DataManager.getMarRedirectUri). It reads the
 * redirect's parameters, which the implicit flow puts in the fragment, into MarvelousAuthData,
 * posts them as an AuthEvent and finishes.
 */
public class MarvelousAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri redirect = getIntent().getData();
        if (redirect != null) {
            String fragment = redirect.getFragment() != null ? redirect.getFragment() : redirect.getQuery();
            Uri params = Uri.parse("?" + fragment);
            MarvelousAuthData authData = new MarvelousAuthData();
            authData.state = params.getQueryParameter("state");
            authData.tokenType = params.getQueryParameter("token_type");
            authData.expires_in = params.getQueryParameter("expires_in");
            authData.accessToken = params.getQueryParameter("access_token");
            authData.idToken = params.getQueryParameter("id_token");
            authData.platformId = params.getQueryParameter("platform_id");
            EventBus.getDefault().post(new AuthEvent(authData));
        }
        finish();
    }
}
