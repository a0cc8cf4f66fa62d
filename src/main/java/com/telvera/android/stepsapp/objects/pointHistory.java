package com.telvera.android.stepsapp.objects;

public class pointHistory {

    public long field;
    public long datePure;
    public String date;

    /**
     * Holds one value with its date, in numeric and text form.
     */
    public pointHistory(long f, long dP, String d){
        field = f;
        datePure = dP;
        date = d;
    }
}
