/*
 * Provider entry that Gson fills from JSON: a type and a key, each null when missing.
 */
package com.ixtarel.sdk.entities;

public class IxtarelSurveysProvider {
    private String type;
    private String key;

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }
}
