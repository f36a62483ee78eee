// Stand-in for the AdColony ad SDK's app options: set values are not used.
package com.adcolony.sdk;

public class AdColonyAppOptions {
    public AdColonyAppOptions C(String userId) {
        return this;
    }

    public AdColonyAppOptions q(boolean value) {
        return this;
    }
}
