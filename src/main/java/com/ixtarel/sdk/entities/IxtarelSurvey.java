/*
 * Survey entry that Gson fills from the fetchSurveys JSON reply. Its snake_case fields match the
 * JSON keys and have no setters, and each keeps 0 or null when its key is absent.
 */
package com.ixtarel.sdk.entities;

public class IxtarelSurvey {
    private double virtual_currency_value;
    private String virtual_currency;
    private int loi;
    private int count;
    private int score;
    private String offer_url;

    public double getVirtual_currency_value() {
        return virtual_currency_value;
    }

    public String getVirtual_currency() {
        return virtual_currency;
    }

    public int getLoi() {
        return loi;
    }

    public int getCount() {
        return count;
    }

    public int getScore() {
        return score;
    }

    public String getOffer_url() {
        return offer_url;
    }
}
