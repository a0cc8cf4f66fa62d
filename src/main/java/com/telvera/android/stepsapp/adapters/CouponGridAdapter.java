/*
 * Builds the reward grid: each cell shows one Coupon's picture, its getL text and its getP cost
 * followed by " points", in a square whose side is the width passed in. getView inflates a new
 * cell on every call and does not reuse convertView. The view fields hold only the cell built most
 * recently.
 */
package com.telvera.android.stepsapp.adapters;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.Utils;
import com.telvera.android.stepsapp.objects.Coupon;

import java.util.ArrayList;

public class CouponGridAdapter extends BaseAdapter {
    private Context mContext;
    private ImageView rewardImage;
    private TextView textBusiness;
    private TextView textCost;
    private ConstraintLayout gridBase;
    private final String TAG = "CouponGridAdapter";

    /**
     * Side length, in pixels, of each square cell, applied in getView.
     */
    private int width;

    // The coupons of this grid
    private ArrayList<Coupon> rewards;

    // Constructor
    public CouponGridAdapter(Context context, ArrayList<Coupon> rewards, int width) {
        mContext = context;
        this.rewards = rewards;
        this.width = width;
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View grid;

            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflated without a parent, so attributes that depend on a parent are not applied to
            // the layout's root.
            grid = inflater.inflate(R.layout.reward_browse_card, null);

            gridBase = grid
                    .findViewById(R.id.grid_base_browse);

            rewardImage = grid.findViewById(R.id.browse_reward_image);
            textBusiness = grid.findViewById(R.id.browse_reward_business);
            textCost = grid.findViewById(R.id.browse_reward_points);

        try {
            // Copies the parent GridView's params and sets both sides to width, making the cell
            // square. If parent has no params, or gridBase is not found, the exception is only
            // logged and the cell keeps its inflated size.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(parent
                .getLayoutParams());
            params.height = width;
            params.width = width;

            gridBase.setLayoutParams(params);

    } catch (Exception e) {


        Log.d(TAG, "grid: "+e);
    }

        // getH is preferred and getU is the fallback; if both are null, no load starts. Either
        // picture is scaled to cover 260x200 pixels, and the overflow is cropped from the center.
        if (rewards.get(position).getH() != null) {
            Picasso.get().load(rewards.get(position).getH()).resize(260, 200).centerCrop().into(rewardImage);
        } else if (rewards.get(position).getU() != null) {
            Picasso.get().load(rewards.get(position).getU()).resize(260, 200).centerCrop().into(rewardImage);
        }

        textBusiness.setText(rewards.get(position).getL());

        // The cost goes through the shared Utils.formatter before " points" is appended.
        textCost.setText(Utils.formatter.format(rewards.get(position).getP()) + " points");

        // Keeps both labels drawn above the picture where they overlap it.
        textBusiness.bringToFront();
        textCost.bringToFront();

        return grid;
    }
}
