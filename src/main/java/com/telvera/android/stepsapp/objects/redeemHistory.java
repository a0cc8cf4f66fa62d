package com.telvera.android.stepsapp.objects;

/**
 * One entry of point_history/<user>: l the reward's partner, p the points spent, d the time in ms.
 * Read from the database by its bean properties. Sorts newest first.
 */
public class redeemHistory implements Comparable<redeemHistory> {

    private String l;
    private long p;
    private long d;

    public redeemHistory() {}

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public long getP() {
        return p;
    }

    public void setP(long p) {
        this.p = p;
    }

    public long getD() {
        return d;
    }

    public void setD(long d) {
        this.d = d;
    }

    @Override
    public int compareTo(redeemHistory other) {
        return Long.compare(other.d, d);
    }
}
