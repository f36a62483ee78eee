// Stand-in for the AdColony ad SDK's interstitial listener.
package com.adcolony.sdk;

public interface AdColonyInterstitialListener {
    void onRequestFilled(AdColonyInterstitial ad);

    void onRequestNotFilled(AdColonyZone zone);

    void onOpened(AdColonyInterstitial ad);

    void onClosed(AdColonyInterstitial ad);

    void onExpiring(AdColonyInterstitial ad);
}
