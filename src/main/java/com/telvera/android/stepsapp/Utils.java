package com.telvera.android.stepsapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvera.android.stepsapp.activities.MainActivity;
import com.telvera.android.stepsapp.objects.Coupon;
import com.telvera.android.stepsapp.objects.stepsFriend;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Helpers shared by the screens: stored preferences, starting and finishing screens, view
 * animations by name, number and time formatting, and the small message popups.
 */
public class Utils {

    /**
     * Asked for when the app starts (MainActivity.checkPermissions): the camera for QR scans and
     * stories, the microphone for story videos, and coarse location for the coupons of the city.
     */
    public static final String[] REQUIRED_SDK_PERMISSIONS = new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * Groups thousands, e.g. 10000 gives "10,000" (in an English locale).
     */
    public static final DecimalFormat formatter = new DecimalFormat("#,###");

    /**
     * The user's friends, as the ranking last built them.
     */
    public static ArrayList<stepsFriend> friends = new ArrayList<>();

    private static final String CHAT_SHARE = "chatShare";

    // Preferences

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanValue(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    public static void putBooleanValue(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * The stored text, or null when nothing is stored under the key.
     */
    public static String getValue(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    public static void putValue(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void RemoveValue(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }

    /**
     * Clears the flag that marks a chat share in progress.
     */
    public static void resetChatShareVariable(Context context) {
        putBooleanValue(context, CHAT_SHARE, false);
    }

    // Screens

    public static void start_Activity(Activity activity, Class<?> cls) {
        activity.startActivity(new Intent(activity, cls));
    }

    /**
     * Passes the text as the extra "type" (a reward category, or the user id for the history).
     */
    public static void start_Activity(Activity activity, Class<?> cls, String type) {
        Intent intent = new Intent(activity, cls);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    /**
     * Opens a reward: "parent" is the coupon's key, "location" its city, "business" its partner
     * and "points" its price as text.
     */
    public static void start_Activity(Activity activity, Class<?> cls, String location, Coupon coupon) {
        Intent intent = new Intent(activity, cls);
        intent.putExtra("parent", coupon.getQ2());
        intent.putExtra("location", location);
        intent.putExtra("business", coupon.getL());
        intent.putExtra("points", String.valueOf(coupon.getP()));
        activity.startActivity(intent);
    }

    public static void finish(Activity activity) {
        activity.finish();
    }

    // Views

    /**
     * Plays res/anim/<anim> on the view; show leaves the view VISIBLE, otherwise GONE. A view
     * turned GONE is still drawn while its animation runs.
     */
    public static void animate(View view, String anim, boolean show) {
        Context context = view.getContext();
        int id = context.getResources().getIdentifier(anim, "anim", context.getPackageName());
        view.startAnimation(AnimationUtils.loadAnimation(context, id));
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the text stringRes in the tip, placed in root below the anchor ("BOTTOM") or above it
     * ("TOP"). A tap on the tip removes it.
     */
    public static void showTip(Resources resources, Activity activity, final ViewGroup tip, final View anchor,
                               final ViewGroup root, int stringRes, final String side) {
        TextView text = null;
        for (int i = 0; i < tip.getChildCount() && text == null; i++) {
            if (tip.getChildAt(i) instanceof TextView) {
                text = (TextView) tip.getChildAt(i);
            }
        }
        if (text == null) {
            text = new TextView(activity);
            tip.addView(text);
        }
        text.setText(resources.getString(stringRes));
        tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.removeView(tip);
            }
        });
        root.addView(tip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The anchor has its place only once it is laid out.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                int[] anchorPos = new int[2];
                int[] rootPos = new int[2];
                anchor.getLocationInWindow(anchorPos);
                root.getLocationInWindow(rootPos);
                tip.setX(anchorPos[0] - rootPos[0]);
                if ("TOP".equals(side)) {
                    tip.setY(anchorPos[1] - rootPos[1] - tip.getHeight());
                } else {
                    tip.setY(anchorPos[1] - rootPos[1] + anchor.getHeight());
                }
            }
        });
    }

    public static float convertDpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    // Time

    public static long getTimeAsLong() {
        return System.currentTimeMillis();
    }

    /**
     * Milliseconds passed since time.
     */
    public static long compareTimeAsLong(long time) {
        return getTimeAsLong() - time;
    }

    /**
     * Date and time of the epoch milliseconds, in the device's format.
     */
    public static String msToString(long ms) {
        return DateFormat.getDateTimeInstance().format(new Date(ms));
    }

    // Popups

    /**
     * A centred message with a dismiss button (layout popup_redeem_result).
     */
    public static void popWindow(Activity activity, String message) {
        View layout = LayoutInflater.from(activity).inflate(R.layout.popup_redeem_result, null);
        ((TextView) layout.findViewById(R.id.result_message)).setText(message);
        final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        layout.findViewById(R.id.result_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });
        pw.setAnimationStyle(R.style.LogoAnim);
        pw.setOutsideTouchable(true);
        pw.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Shows the message of a redemption result code, as the coupon QR redemption does; 0 (success)
     * also refreshes the point balances.
     */
    public static void popWindow(Activity activity, int code) {
        String text = null;
        switch (code) {
            case 0:
                text = "Redemption Successful!";
                if (MainActivity.parentActivity != null) {
                    MainActivity.parentActivity.updateAllPointBalances();
                }
                break;
            case 1:
                text = "Reward already redeemed!";
                break;
            case 2:
                text = "QR code not valid!";
                break;
            case 3:
                text = "Not enough points!";
                break;
            case 4:
                text = "Reward can not be validated at this time";
                break;
            case 5:
                text = "QR code not scanned properly! Result is null";
                break;
            case 6:
                text = "Redeeming reward at the wrong place!";
                break;
            case 7:
                text = "All rewards have been used up!";
                break;
        }
        popWindow(activity, text);
    }
}
