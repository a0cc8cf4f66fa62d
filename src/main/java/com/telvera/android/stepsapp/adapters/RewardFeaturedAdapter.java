/*
 * Supplies a horizontal RecyclerView carousel of featured coupons, each card showing the coupon
 * image, a business line and a point cost. onCreateViewHolder can shrink the card relative to the
 * height and width given to the constructor, and onBindViewHolder fills the card and wires a click
 * that stores the coupon's key in MainActivity.couponToBeRedeemedKey before launching
 * RedemptionActivity. The city chosen in the constructor is what a click passes for coupons not
 * marked online.
 */
package com.telvera.android.stepsapp.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.squareup.picasso.Picasso;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.Utils;
import com.telvera.android.stepsapp.activities.MainActivity;
import com.telvera.android.stepsapp.activities.RedemptionActivity;
import com.telvera.android.stepsapp.objects.Coupon;
import com.telvera.android.stepsapp.objects.RedemptionDetails;

import java.util.ArrayList;

public class RewardFeaturedAdapter extends RecyclerView.Adapter<RewardFeaturedAdapter.RewardFeaturedViewHolder>{

    private final String TAG = "RewardFeaturedAdapter";
    /**
     * The coupons of this carousel, as passed to the constructor.
     */
    private ArrayList<Coupon> rewards;
    /**
     * Lowercased city from the constructor, or "online" when it is null; used as the redemption
     * location for coupons whose getQ() lacks "online".
     */
    private String city;
    /**
     * Zero in either one leaves the inflated card size untouched in onCreateViewHolder.
     */
    private int height = 0, width = 0;
    public class RewardFeaturedViewHolder extends RecyclerView.ViewHolder {

        private ImageView rewardImage;
        private TextView textBusiness, textCost;
        private LinearLayout opacity;

        public RewardFeaturedViewHolder(View v) {
            super(v);
            rewardImage = v.findViewById(R.id.featured_reward_image);
            textBusiness = v.findViewById(R.id.featured_reward_business);
            textCost = v.findViewById(R.id.featured_reward_points);

            opacity =  v.findViewById(R.id.opacity);
        }
    }

    public RewardFeaturedAdapter(ArrayList<Coupon> rewards, String city, int height, int width) {
        Log.d(TAG, "RewardFeaturedAdapter constructor");
        this.rewards = rewards;
        Log.d(TAG, "rewards: " + this.rewards.size());
        if (city != null)
            this.city = city.toLowerCase();
        else
            this.city = "online";

        this.height = height;
        this.width = width;
    }

    public void popRedeemRedirect(RedemptionDetails redemption){

    }

    @Override
    public RewardFeaturedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "RewardMainViewHolder constructor");
        FirebaseAuth.getInstance().getCurrentUser();
        View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.reward_featured_card, parent, false);

        // Both must be set; for example height 1000 and width 900 give a card 800 high and 594
        // wide after the int casts truncate.
        if(height != 0 && width != 0){
            headerView.getLayoutParams().height = (int)(height * .8);
            headerView.getLayoutParams().width = (int)(width * .66);
        }
        else
            Log.d(TAG, "no change");

        RewardFeaturedViewHolder vh = new RewardFeaturedViewHolder(headerView);

        return vh;
    }

    @Override
    public void onBindViewHolder(final RewardFeaturedViewHolder holder, final int position) {
        try {
            // fit() waits until the ImageView is measured, and centerCrop fills it fully, cropping
            // whatever overflows.
            Picasso.get().load(rewards.get(position).getU()).fit().centerCrop().into(holder.rewardImage);
            holder.textBusiness.setText(rewards.get(position).getL());
            // Raises the text within its parent's drawing order so the image and the opacity layer
            // do not cover it.
            holder.textBusiness.bringToFront();

            // Exactly 1000000000 is written out as words; any other value, such as 2500, goes
            // through Utils.formatter and gets " points" appended.
            if(rewards.get(position).getP() == 1000000000)
                holder.textCost.setText("1 billion points");
            else
                holder.textCost.setText(Utils.formatter.format(rewards.get(position).getP())+" points");

            holder.textCost.bringToFront();

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The key is set before the activity starts. The coupon itself travels with
                    // its city: online rewards are kept under approvedcoupons/online.
                    MainActivity.couponToBeRedeemedKey = rewards.get(position).getQ2();
                    // getQ() null or without "online" falls back to the adapter's city; the coupon
                    // object itself is passed as the last argument.
                    Utils.start_Activity(MainActivity.parentActivity, RedemptionActivity.class,
                            rewards.get(position).getQ() != null && rewards.get(position).getQ().contains("online")
                                    ? "online" : city,  rewards.get(position));
                }
            });
        } catch (Exception e) {
            // Failures are only logged, so a card can stay partly filled, for example with an
            // image but no cost.
            Log.d(TAG, "onBindViewHolder: " + e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        // Reads the constructor's list; a null list would already have failed in the constructor's
        // size log.
        return rewards.size();
    }
}
