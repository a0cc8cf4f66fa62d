/*
 * Records a point balance stamped with its creation time, kept both as millis and as text.
 */
package com.telvera.android.stepsapp.objects;

import android.util.Log;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class pointBalance {
    String TAG = "pointBalance";

    public int balanceVal;
    public long lastUpdatePure;
    public String lastUpdate;

    public pointBalance(int balance) {
        balanceVal = balance;

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        long now = cal.getTimeInMillis();

        DateFormat dF = DateFormat.getDateTimeInstance();
        // DateFormat.format reads the boxed long as epoch millis; the text follows the default
        // locale and time zone.
        String today = dF.format(now);

        lastUpdatePure = now;
        lastUpdate = today;

        Log.d(TAG, "balance new: updated at: " + lastUpdate);
    }
}
