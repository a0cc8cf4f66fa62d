package com.telvera.android.stepsapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Sets up the notification channel of the ongoing step notification (StepsForeground).
 */
public class NotificationUtils {

    public static final String STEPS_CHANNEL_ID = "com.telvera.android.stepsapp.STEPS";

    public NotificationUtils(Context context) {
        // Channels exist from Android 8 on; creating an existing one again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(STEPS_CHANNEL_ID, "Steps",
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }
}
