// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker: keeps the values
// set on it, adds them to each hit it is given and logs the hit instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> params = new HashMap<>();

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        set("&ate", enabled ? "1" : "0");
    }

    public void set(String key, String value) {
        params.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> fullHit = new HashMap<>(params);
        fullHit.putAll(hit);
        Log.d("Tracker", "Hit (not sent): " + fullHit);
    }
}
