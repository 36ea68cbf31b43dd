// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics (its
// implementation is not served): one instance per app that makes Trackers, from a tracking id
// or from a tracker configuration XML (its ga_trackingId string). Nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker();
        tracker.set("&tid", trackingId);
        return tracker;
    }

    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // This stub reads only ga_trackingId. It ignores the other settings a real tracker
                // configuration XML gives, such as ga_sampleFrequency or ga_autoActivityTracking.
                if (event == XmlPullParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
        } catch (Exception e) {
            Log.w("GoogleAnalytics", "Unreadable tracker configuration " + configResId, e);
        }
        return newTracker(trackingId);
    }
}
