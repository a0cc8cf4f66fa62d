package com.telvera.android.stepsapp;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Foreground service that keeps the ongoing notification with today's and yesterday's steps.
 * A start intent may carry the long extras "todaysSteps" and "yesterdaysSteps"; a missing extra
 * or -1 keeps the count shown before (0 at first).
 */
public class StepsForeground extends Service {

    /**
     * The running service, null when it is not running.
     */
    public static StepsForeground foregroundService;

    private static final int NOTIFICATION_ID = 1;

    private String todaysSteps = "0";
    private String yesterdaysSteps = "0";

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before the notification is posted, also when a background job
        // starts this service.
        new NotificationUtils(this);
        foregroundService = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            long today = intent.getLongExtra("todaysSteps", -1);
            long yesterday = intent.getLongExtra("yesterdaysSteps", -1);
            if (today != -1) todaysSteps = Long.toString(today);
            if (yesterday != -1) yesterdaysSteps = Long.toString(yesterday);
        }
        startForegroundService(todaysSteps, yesterdaysSteps);
        return START_STICKY;
    }

    /**
     * Shows (or updates) the ongoing notification with the two step counts, given as digits.
     */
    public void startForegroundService(String today, String yesterday) {
        todaysSteps = today;
        yesterdaysSteps = yesterday;
        Notification notification = new NotificationCompat.Builder(this, NotificationUtils.STEPS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_steps)
                .setContentTitle("Today: " + Utils.formatter.format(Long.parseLong(today)) + " steps")
                .setContentText("Yesterday: " + Utils.formatter.format(Long.parseLong(yesterday)) + " steps")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        foregroundService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
