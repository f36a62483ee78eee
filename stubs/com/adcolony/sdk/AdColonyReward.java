// Stand-in for the AdColony ad SDK's reward.
package com.adcolony.sdk;

public class AdColonyReward {
}
