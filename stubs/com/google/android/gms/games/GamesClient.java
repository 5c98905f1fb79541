package com.google.android.gms.games;

import android.view.View;

/**
 * Stand-in for Google Play Games: the client that shows the games pop-ups.
 */
public class GamesClient {

    View popupView;

    public void setViewForPopups(View view) {
        popupView = view;
    }
}
