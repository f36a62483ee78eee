// Stand-in for the AdColony ad SDK's zone.
package com.adcolony.sdk;

public class AdColonyZone {
}
