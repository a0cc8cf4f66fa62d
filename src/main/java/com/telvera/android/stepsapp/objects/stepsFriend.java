/*
 * Holds one friend's stored record: id, name, step count and date, like count and flags, and
 * whether the friend was added by QR. Values go in through the constructors or the short-named
 * setters, and friendClone copies all nine fields into a new object.
 */
package com.telvera.android.stepsapp.objects;

/* Accessors use short names (i, n, q, ...) that serve as the stored property keys */
public class stepsFriend {

    private boolean active;

    private String id, name;
    private boolean likeStatus, liked;
    private long numLikes, stepDatePure, steps;
    /**
     * Only addedByQr has an explicit default; the no-argument constructor leaves the other fields
     * at false, null or 0.
     */
    private boolean addedByQr = false;

    public stepsFriend(){

    }

    public stepsFriend(boolean active, String id, boolean likeStatus, long numLikes, boolean liked, String name, long stepDatePure, long steps, boolean addedByQr) {
        this.active = active;
        this.id = id;
        this.likeStatus = likeStatus;
        this.numLikes = numLikes;
        this.liked = liked;
        this.name = name;
        this.stepDatePure = stepDatePure;
        this.steps = steps;

        this.addedByQr = addedByQr;
    }

    public String getImageUrl(){
        // The id is put into a fixed picture address; a null id becomes the text null in it.
        return "https://graph.facebook.com/" + this.id + "/picture?type=small";
    }

    public String geti() {

        return id;
    }

    public void seti(String id) {
        this.id = id;
    }

    public String getn() {
        return this.name;
    }

    public void setn(String name) {

        this.name = name;
    }

    /**
     * The letters don't follow the field names: q maps to active, ls to liked, h to likeStatus and
     * r to addedByQr.
     */
    public boolean getq() {

        return this.active;
    }

    public void setq(boolean active) {
        this.active = active;
    }

    public boolean getls() {
        return this.liked;
    }

    public void setls(boolean liked) {
        this.liked = liked;
    }

    public boolean geth() {
        return this.likeStatus;
    }

    public void seth(boolean status) {
        this.likeStatus = status;
    }

    public long gets() {
        return steps;
    }

    public void sets(long steps) {
        this.steps = steps;
    }

    public long getl() {
        return numLikes;
    }

    public void setl(long numLikes) {
        this.numLikes = numLikes;
    }

    public long getd() {
        return stepDatePure;
    }

    public void setd(long stepDatePure) {
        this.stepDatePure = stepDatePure;
    }

    public boolean getr() {
        return addedByQr;
    }

    public void setr(boolean addedByQr) {
        this.addedByQr = addedByQr;
    }

    /**
     * Strings are immutable, so sharing id and name leaves the copy independent of this object.
     */
    public stepsFriend friendClone(){
        return new stepsFriend(this.active, this.id, this.likeStatus, this.numLikes, this.liked, this.name, this.stepDatePure, this.steps, addedByQr);
    }
}
