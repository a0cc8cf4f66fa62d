/*
 * Holds a friend's like state with its dates, steps and likes. All fields are public except
 * addedByQr, which is package-private.
 */
package com.telvera.android.stepsapp.objects;

public class userLikeStatus {
    public String id;
    public String name;
    public String date;
    public String stepDate;
    public long datePure;
    public long stepDatePure;
    public boolean likeStatus;
    public long steps;
    public long likes;
    boolean addedByQr;

    /**
     * datePure is a boxed Long stored in a long field, so passing null throws NullPointerException
     * on unboxing.
     */
    public userLikeStatus(String id, String name, Long datePure, String date, boolean likeStatus, long steps, long likes, String stepDate, long stepDatePure, boolean addedByQr){
        this.id = id;
        this.name = name;
        this.datePure = datePure;
        this.date = date;
        this.likeStatus = likeStatus;
        this.steps = steps;
        this.likes = likes;
        this.stepDate = stepDate;
        this.stepDatePure = stepDatePure;
        this.addedByQr = addedByQr;
    }

    /**
     * This form leaves steps, likes and stepDatePure at 0 and stepDate null.
     */
    public userLikeStatus(String id, String name, Long datePure, String date, boolean likeStatus, boolean addedByQr){
        this.id = id;
        this.name = name;
        this.datePure = datePure;
        this.date = date;
        this.likeStatus = likeStatus;
        this.addedByQr = addedByQr;
    }
}
