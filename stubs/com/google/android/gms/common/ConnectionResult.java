package com.google.android.gms.common;

/**
 * Stand-in for Google Play services: availability results.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
