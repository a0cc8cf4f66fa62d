/*
 * Holds one friend's step entry for display: identity, step count, like state and count, the step
 * date in two forms, a picture address and a flag for being added by QR. Every field is private
 * and is read and written only through the paired getters and setters, with no checks or derived
 * values.
 */
package com.telvera.android.stepsapp.objects;

public class friendData {
    private long id;
    private String name;
    private long steps;
    private boolean has_liked;
    private long num_likes;
    private String step_date;
    private long step_date_pure;
    private String image_url;
    private boolean addedByQr;

    /**
     * The arguments come in a different order from the fields: step_date, then image_url, then
     * step_date_pure. The first two are both Strings, so swapping them still compiles.
     */
    public friendData(long id, String name, long steps, boolean has_liked, long num_likes, String step_date, String image_url, long step_date_pure, boolean addedByQr) {
        this.id = id;
        this.name = name;
        this.steps = steps;
        this.has_liked = has_liked;
        this.num_likes = num_likes;
        this.image_url = image_url;
        this.step_date = step_date;
        this.step_date_pure = step_date_pure;

        this.addedByQr = addedByQr;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSteps() {
        return steps;
    }

    public void setSteps(long steps) {
        this.steps = steps;
    }

    public boolean gethasLiked() {
        return has_liked;
    }

    public void setHasLiked(boolean has_liked) {
        this.has_liked = has_liked;
    }

    public long getNum_likes() {
        return num_likes;
    }

    public void setNum_likes(long num_likes) {
        this.num_likes = num_likes;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getStepDate() {
        return step_date;
    }

    /**
     * step_date and step_date_pure are set separately, so updating one leaves the other unchanged.
     */
    public void setStepDate(String step_date) {
        this.step_date = step_date;
    }

    public long getStepDatePure() {
        return step_date_pure;
    }

    public void setStepDatePure(long step_date_pure) {
        this.step_date_pure = step_date_pure;
    }

    public boolean isAddedByQr() {
        return addedByQr;
    }

    public void setAddedByQr(boolean addedByQr) {
        this.addedByQr = addedByQr;
    }
}
