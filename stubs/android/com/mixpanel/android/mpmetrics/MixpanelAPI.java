// Stand-in for Mixpanel (com.mixpanel.android.mpmetrics): sends nothing, keeps events, super properties, the identified user and people properties in memory.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAPI {
    private static final Map<String, MixpanelAPI> sInstances = new HashMap<String, MixpanelAPI>();

    public final String token;
    /** Each tracked event as {"event": name, "properties": super properties + its own}. */
    public final List<JSONObject> events = new ArrayList<JSONObject>();
    public final JSONObject superProperties = new JSONObject();
    public String distinctId;
    public int flushCount;
    private final People mPeople = new People();

    private MixpanelAPI(String token) {
        this.token = token;
    }

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = sInstances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI(token);
            sInstances.put(token, instance);
        }
        return instance;
    }

    public synchronized void track(String eventName) {
        track(eventName, null);
    }

    /**
     * The stored properties are just the super properties overlaid by the given ones. The
     * library's MixpanelAPI also adds automatic properties such as time and distinct_id and queues
     * the event for sending.
     */
    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject props = new JSONObject();
        merge(props, superProperties, true);
        if (properties != null) {
            merge(props, properties, true);
        }
        JSONObject event = new JSONObject();
        put(event, "event", eventName);
        put(event, "properties", props);
        events.add(event);
    }

    public synchronized void registerSuperProperties(JSONObject properties) {
        merge(superProperties, properties, true);
    }

    public synchronized void registerSuperPropertiesOnce(JSONObject properties) {
        merge(superProperties, properties, false);
    }

    public synchronized void identify(String distinctId) {
        this.distinctId = distinctId;
    }

    /**
     * Only counts calls; the library's flush sends the queued events and people updates to
     * Mixpanel.
     */
    public synchronized void flush() {
        flushCount++;
    }

    public People getPeople() {
        return mPeople;
    }

    public class People {
        public final JSONObject properties = new JSONObject();

        /**
         * Merged into the local properties without overwriting; the library's People queues a
         * $set_once update for Mixpanel instead.
         */
        public void setOnce(JSONObject props) {
            synchronized (MixpanelAPI.this) {
                merge(properties, props, false);
            }
        }

        /**
         * Appends only values not already in the list, compared with equals; the library's People
         * queues a $union update instead.
         */
        public void union(String name, JSONArray values) {
            synchronized (MixpanelAPI.this) {
                JSONArray list = properties.optJSONArray(name);
                if (list == null) {
                    list = new JSONArray();
                    put(properties, name, list);
                }
                for (int i = 0; i < values.length(); i++) {
                    boolean present = false;
                    for (int j = 0; j < list.length(); j++) {
                        present |= list.opt(j).equals(values.opt(i));
                    }
                    if (!present) {
                        list.put(values.opt(i));
                    }
                }
            }
        }
    }

    private static void merge(JSONObject into, JSONObject from, boolean overwrite) {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (overwrite || !into.has(key)) {
                put(into, key, from.opt(key));
            }
        }
    }

    private static void put(JSONObject into, String key, Object value) {
        try {
            into.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
