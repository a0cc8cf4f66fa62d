/*
 * Supplies a grid of four fixed reward category cards, food, products, services and classes, each
 * sized to the height and width given to the constructor. getView builds a new card for every
 * call, sets its picture and label from the position, and attaches a click listener that opens
 * RewardBrowse with a lowercase category string. Launching uses MainActivity.parentActivity, so
 * that field has to hold an activity before any card is tapped.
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
import com.telvera.android.stepsapp.activities.MainActivity;
import com.telvera.android.stepsapp.activities.RewardBrowse;
import com.telvera.android.stepsapp.objects.RedemptionDetails;

public class RewardCategoryAdapter extends BaseAdapter {


    private final String TAG = "RewardCategoryAdapter";
    private Context mContext;
    private ImageView rewardImage;
    private TextView rewardCategory;
    /**
     * Pixel size applied to every card's root layout in getView; set once by the constructor.
     */
    private int height, width;
    private ConstraintLayout gridBase;


    public RewardCategoryAdapter(Context context, int h, int w) {
        Log.d(TAG, "constructor");

        mContext = context;
        height = h;
        width = w;
    }


    public void popRedeemRedirect(RedemptionDetails redemption) {

    }


    @Override
    public int getCount() {
        // Fixed at four because positions 0 to 3 are the only ones both switches in getView
        // handle.
        return 4;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        View grid;
        // convertView is ignored, so each call inflates a new card and re-points the shared view
        // fields at it; those fields only ever hold the most recently built card.
        LayoutInflater inflater = LayoutInflater.from(mContext);
            grid = inflater.inflate(R.layout.reward_category_card, null);
            gridBase = grid.findViewById(R.id.grid_base_category);

            rewardImage = grid.findViewById(R.id.reward_category_image);
            rewardCategory = grid.findViewById(R.id.category_text);

            try {
                // Copies the parent's layout params and overrides the size; if the parent has none
                // the copy throws, the error is logged and the card keeps its inflated size, while
                // the block below still runs.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(parent.getLayoutParams());
                params.height = height;
                params.width = width;

                gridBase.setLayoutParams(params);
            }
            catch(Exception e){
                    Log.d(TAG,"grid: " + e);
            }

            try {
                // Position picks both the drawable and the upper-case label; a position outside 0
                // to 3 leaves the card blank.
                switch (position) {
                    case 0:
                        Picasso.get().load(R.drawable.category_food).into(rewardImage);
                        rewardCategory.setText("FOOD");
                        break;
                    case 1:
                        Picasso.get().load(R.drawable.category_products).into(rewardImage);
                        rewardCategory.setText("PRODUCTS");
                        break;
                    case 2:
                        Picasso.get().load(R.drawable.category_services).into(rewardImage);
                        rewardCategory.setText("SERVICES");
                        break;
                    case 3:
                        Picasso.get().load(R.drawable.category_classes).into(rewardImage);
                        rewardCategory.setText("CLASSES");
                        break;
                        default: break;
                }

                // The listener captures position rather than the shared fields, so each card opens
                // its own category, for example position 2 passes "services".
                grid.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG,"reward category position: "+position);
                        switch (position) {
                            case 0:
                                Utils.start_Activity(MainActivity.parentActivity, RewardBrowse.class, "food");
                                break;
                            case 1:
                                Utils.start_Activity(MainActivity.parentActivity, RewardBrowse.class,  "products");
                                break;
                            case 2:
                                Utils.start_Activity(MainActivity.parentActivity, RewardBrowse.class, "services");
                                break;
                            case 3:
                                Utils.start_Activity(MainActivity.parentActivity, RewardBrowse.class, "classes");
                                break;
                            default: break;

                        }
                    }
                });

            } catch (Exception e) {
                Log.d(TAG, "onBindViewHolder: " + e);
            }


        return grid;
    }


}
