// Stand-in for the ads SDK's MobileAds (an ad service, not rebuilt here): initializing does
// nothing, as there is no ad network to reach.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
