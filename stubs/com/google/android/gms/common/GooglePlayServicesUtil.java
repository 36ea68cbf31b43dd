// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: the
// services this build uses are the stand-ins next to it, which are always present, so the
// check reports ConnectionResult.SUCCESS (0) and the ad code runs (its ads show nothing).
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private static final int SUCCESS = 0;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }
}
