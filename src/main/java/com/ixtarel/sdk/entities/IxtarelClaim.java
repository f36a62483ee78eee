/*
 * Empty class with no fields or methods declared.
 */
package com.ixtarel.sdk.entities;

public class IxtarelClaim {
}
