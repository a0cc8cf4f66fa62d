/*
 * Holds a points amount with its date kept both as a number and as text.
 */
package com.telvera.android.stepsapp.objects;

public class pointHistory {

    public long points;
    public long datePure;
    public String date;

    public pointHistory(long points, long datePure, String date){
        this.points = points;
        this.datePure = datePure;
        this.date = date;
    }
}
