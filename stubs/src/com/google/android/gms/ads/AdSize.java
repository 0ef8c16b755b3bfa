// Stand-in for the ads SDK's AdSize (an ad service, not rebuilt here): the one size the app asks for.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Has no dimensions; the SDK's BANNER is 320x50 dp.
     */
    public static final AdSize BANNER = new AdSize();
}
