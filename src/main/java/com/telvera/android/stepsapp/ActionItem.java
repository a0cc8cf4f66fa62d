package com.telvera.android.stepsapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * One entry of a TitlePopup: a title with an icon.
 */
public class ActionItem {

    final Drawable mDrawable;
    final CharSequence mTitle;

    public ActionItem(Context context, String title, int drawableId) {
        mTitle = title;
        mDrawable = ContextCompat.getDrawable(context, drawableId);
    }
}
