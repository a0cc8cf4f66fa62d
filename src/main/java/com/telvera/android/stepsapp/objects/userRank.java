/*
 * Holds one ranking row for a user in one-letter public fields, also reachable through get and set
 * methods named after those letters.
 */
package com.telvera.android.stepsapp.objects;

public class userRank {

    public String i;  // id
    public String n;  // name
    public long s;    // steps
    public long l;    // likes
    public long d;    // date in millis

    /**
     * The argument order, id, name, steps, likes, date, matches the field order. Steps, likes and
     * date are all long, so mixing them up still compiles.
     */
    public userRank(String id, String name, long steps, long likes, long datePure){
        this.i = id;
        this.n = name;
        this.s = steps;
        this.l = likes;
        this.d = datePure;
    }

    public String geti() {
        return i;
    }

    public void seti(String id) {
        this.i = id;
    }

    public String getn() {
        return n;
    }

    public void setn(String name) {
        this.n = name;
    }

    public long gets() {
        return s;
    }

    public void sets(long steps) {
        this.s = steps;
    }

    public long getl() {
        return l;
    }

    public void setl(long likes) {
        this.l = likes;
    }

    public long getd() {
        return d;
    }

    public void setd(long datePure) {
        this.d = datePure;
    }
}
