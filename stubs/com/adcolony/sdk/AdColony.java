// Stand-in for the AdColony ad SDK: no ad ever fills.
package com.adcolony.sdk;

import android.content.Context;

public class AdColony {
    /**
     * Empty here, whereas the real SDK sets itself up with these values.
     */
    public static void configure(Context context, AdColonyAppOptions options, String appId, String zoneId) {
    }

    public static void requestInterstitial(String zoneId, AdColonyInterstitialListener listener, AdColonyAdOptions options) {
        if (listener != null) {
            listener.onRequestNotFilled(new AdColonyZone());
        }
    }

    public static void setRewardListener(AdColonyRewardListener listener) {
    }
}
