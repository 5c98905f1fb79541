package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK: app events, kept in LOGGED as they are given.
 */
public class AppEventsLogger {

    public static final List<Event> LOGGED = new ArrayList<>();

    public static class Event {
        public final String name;
        public final double valueToSum;
        public final Bundle parameters;

        Event(String name, double valueToSum, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters;
        }
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Only appends to LOGGED here; the SDK batches events and sends them to Facebook.
     */
    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        LOGGED.add(new Event(eventName, valueToSum, parameters));
    }
}
