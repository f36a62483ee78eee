// Stand-in for the AdColony ad SDK's interstitial: never filled, shows nothing.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    public boolean isExpired() {
        return true;
    }

    public boolean show() {
        return false;
    }
}
