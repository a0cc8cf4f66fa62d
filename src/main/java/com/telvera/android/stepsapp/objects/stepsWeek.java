/*
 * Holds one day's step count with its date as text and as a number.
 */
package com.telvera.android.stepsapp.objects;

public class stepsWeek {

    public String d;  // date
    public long dp;   // date in millis
    public int f;     // steps

    public stepsWeek(String date, long datePure, int steps){
        this.d = date;
        this.dp = datePure;
        this.f = steps;
    }

}
