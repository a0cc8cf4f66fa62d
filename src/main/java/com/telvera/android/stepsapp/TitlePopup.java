package com.telvera.android.stepsapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The toolbar's drop-down menu: a list of ActionItems shown below an anchor view. A tap on an
 * item closes the popup and reports the item with its position (the order of addAction). The
 * five-argument form can show the user's steps above the items.
 */
public class TitlePopup extends PopupWindow {

    public interface OnItemOnClickListener {
        void onItemClick(ActionItem item, int position);
    }

    private final Context mContext;
    private final LinearLayout mItemList;
    private final ArrayList<ActionItem> mActionItems = new ArrayList<>();
    private OnItemOnClickListener mItemOnClickListener;

    public TitlePopup(Context context, int width, int height) {
        this(context, width, height, false, 0);
    }

    /**
     * showSteps puts "<steps> steps today" above the items.
     */
    public TitlePopup(Context context, int width, int height, boolean showSteps, int steps) {
        super(LayoutInflater.from(context).inflate(R.layout.title_popup, null), width, height, true);
        mContext = context;
        mItemList = getContentView().findViewById(R.id.title_popup_list);
        if (showSteps) {
            TextView stepsText = getContentView().findViewById(R.id.title_popup_steps);
            stepsText.setText(Utils.formatter.format(steps) + " steps today");
            stepsText.setVisibility(View.VISIBLE);
        }
        // A background lets a touch outside close the popup.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    public void setItemOnClickListener(OnItemOnClickListener listener) {
        mItemOnClickListener = listener;
    }

    public void addAction(final ActionItem action) {
        final int position = mActionItems.size();
        mActionItems.add(action);

        TextView row = (TextView) LayoutInflater.from(mContext).inflate(R.layout.title_popup_item, mItemList, false);
        row.setText(action.mTitle);
        if (action.mDrawable != null) {
            int size = (int) Utils.convertDpToPx(mContext, 24);
            action.mDrawable.setBounds(0, 0, size, size);
            row.setCompoundDrawables(action.mDrawable, null, null, null);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mItemOnClickListener != null) {
                    mItemOnClickListener.onItemClick(action, position);
                }
            }
        });
        mItemList.addView(row);
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
