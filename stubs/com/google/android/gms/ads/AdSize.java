// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize: the banner size an AdView
// asks for (SMART_BANNER: full width, height chosen by the ad).
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
