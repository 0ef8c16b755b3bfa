// Stand-in for the ads SDK's AdListener (an ad service, not rebuilt here): the callbacks the app
// overrides, doing nothing by default.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdImpression() {
    }

    public void onAdClicked() {
    }
}
