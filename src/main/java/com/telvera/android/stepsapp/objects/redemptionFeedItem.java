package com.telvera.android.stepsapp.objects;

/**
 * One entry of redemption_feed/<user>: i the redeemer's Facebook id, n the redeemer's name, l
 * where the reward was redeemed, d the time in ms. Read from the database by its bean properties.
 */
public class redemptionFeedItem {

    private String i;
    private String n;
    private String l;
    private long d;

    public redemptionFeedItem() {}

    public String getI() {
        return i;
    }

    public void setI(String i) {
        this.i = i;
    }

    public String getN() {
        return n;
    }

    public void setN(String n) {
        this.n = n;
    }

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public long getD() {
        return d;
    }

    public void setD(long d) {
        this.d = d;
    }
}
