/*
 * Fills a ListView with a history of past reward redemptions, each row showing a business line, a
 * point cost and the date formatted as MM/dd/yy. getView inflates a fresh row for every position
 * and fills it from the static list, and getDate turns the entry's millisecond value into the date
 * text. getViewTypeCount and getItemViewType give every position its own view type.
 */
package com.telvera.android.stepsapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.Utils;
import com.telvera.android.stepsapp.objects.redeemHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class RewardHistoryAdapter extends BaseAdapter {

    private final String TAG = "RewardGridAdapter";
    /**
     * Static, so the most recent constructor call sets the list every instance reads.
     */
    private static ArrayList<redeemHistory> rewards;
    private TextView textBusiness, textCost, textDate;

    private Context mContext;

    public RewardHistoryAdapter(Context context, ArrayList<redeemHistory> rds) {
        mContext = context;
        rewards = rds;
    }

    @Override
    public int getCount() {
        return rewards.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the row id, since entries carry no separate id used here.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates on every call and re-points the shared TextView fields, which only ever refer
        // to the row just built.
        View grid = LayoutInflater.from(mContext).inflate(R.layout.reward_history_card, null);

        textBusiness = grid.findViewById(R.id.history_reward_business);
        textDate = grid.findViewById(R.id.history_reward_date);
        textCost = grid.findViewById(R.id.history_reward_points);

        textBusiness.setText(rewards.get(position).getL());

        //set units
        textCost.setText(Utils.formatter.format(rewards.get(position).getP())+" points");

        // getD() is read as epoch milliseconds and handed to getDate.
        textDate.setText(getDate(rewards.get(position).getD()));
        textBusiness.bringToFront();
        textCost.bringToFront();

        return grid;
    }

    public static String getDate(long milliSeconds)
    {
        // A new formatter per call in the default locale and time zone, so 0 becomes "01/01/70" in
        // UTC but "12/31/69" in a zone behind UTC.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy");

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    @Override
    public int getViewTypeCount() {

        // list views reject a view type count below one, e.g. for an empty history
        return Math.max(1, getCount());
    }

    @Override
    public int getItemViewType(int position) {

        // Each position is its own type, so ListView only offers a recycled view from that same
        // position, and getView inflates regardless.
        return position;
    }
}
