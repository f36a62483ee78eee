// Stand-in for the AdColony ad SDK's ad options: set values are not used.
package com.adcolony.sdk;

public class AdColonyAdOptions {
    public AdColonyAdOptions a(boolean value) {
        return this;
    }

    public AdColonyAdOptions b(boolean value) {
        return this;
    }
}
