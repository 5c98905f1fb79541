package com.syverio.client.api;

import com.syverio.client.api.entity.RoleInfo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: its event sink keeps every event a
 * channel sends.
 */
public class SYVERIO {

    private static final SYVERIO INSTANCE = new SYVERIO();

    private final List<Event> events = new ArrayList<>();

    public static class Event {
        public final RoleInfo roleInfo;
        public final String name;
        public final int code;
        public final JSONObject params;

        Event(RoleInfo roleInfo, String name, int code, JSONObject params) {
            this.roleInfo = roleInfo;
            this.name = name;
            this.code = code;
            this.params = params;
        }
    }

    public static SYVERIO getInstance() {
        return INSTANCE;
    }

    public synchronized void onEvent(RoleInfo roleInfo, String eventId, String eventName, int eventCode, JSONObject params) {
        events.add(new Event(roleInfo, eventName, eventCode, params));
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }
}
