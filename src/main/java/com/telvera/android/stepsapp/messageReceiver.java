package com.telvera.android.stepsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver for chat message broadcasts. MainActivity creates one while it sets up its chat room
 * listeners but never registers it, so it receives nothing; a received broadcast is only logged.
 */
public class messageReceiver extends BroadcastReceiver {

    private static final String TAG = "messageReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "message broadcast: " + intent.getAction());
    }
}
