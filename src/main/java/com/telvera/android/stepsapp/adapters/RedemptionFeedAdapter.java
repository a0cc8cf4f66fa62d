/*
 * Feeds a ListView with rows of redemption activity, each showing a name, the fixed phrase "
 * redeemed from ", a location and a small profile picture loaded through Picasso. getView inflates
 * a row only when no recycled view is offered, caches its four child views in a ViewHolder kept as
 * the view's tag, then fills them from the list entry at that position. getCount and getView both
 * read the list reference the adapter holds, which setFeedItemsList can swap.
 */
package com.telvera.android.stepsapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.objects.redemptionFeedItem;

import java.util.ArrayList;

public class RedemptionFeedAdapter extends BaseAdapter
{
    private static final String TAG = "RedemptionFeedAdapter";
    /**
     * Backs every row; getView indexes into it directly, so each position ListView asks for must
     * be below its size.
     */
    private ArrayList<redemptionFeedItem> feedItems;
    private Context mContext;
    private LayoutInflater l_Inflater;

    public RedemptionFeedAdapter(Context mContext, ArrayList<redemptionFeedItem> feedItems)
    {
        this.feedItems = feedItems;
        this.mContext = mContext;
        this.l_Inflater = LayoutInflater.from(mContext);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        RedemptionFeedAdapter.ViewHolder holder;
        // A null view means there is no row to recycle, so the layout is inflated and its lookups
        // cached; otherwise the holder saved by setTag below is reused and findViewById is
        // skipped.
        if (view == null)
        {
            view = l_Inflater.inflate(R.layout.redemption_feed_adapter, null);
            holder = new RedemptionFeedAdapter.ViewHolder();

            holder.name = view.findViewById(R.id.stepper_name);
            holder.redemptionText = view.findViewById(R.id.redemption_text);
            holder.location = view.findViewById(R.id.redemption_location);
            holder.profilePic = view.findViewById(R.id.redemption_feed_profile_pic);



            view.setTag(holder);
        } else
        {
            holder = (RedemptionFeedAdapter.ViewHolder) view.getTag();
        }

        // The entry's getI() value is spliced into the path of the picture URL, and the small size
        // keeps the download light for a list row.
        String imgURL = "https://graph.facebook.com/"+ feedItems.get(position).getI() +"/picture?type=small";

        holder.name.setText(feedItems.get(position).getN());
        // Fixed connector with a space on each side, so the row reads as name, phrase, location.
        holder.redemptionText.setText(" redeemed from ");
        holder.location.setText(feedItems.get(position).getL());

        // Picasso drops any pending load aimed at the same ImageView, so a recycled row does not
        // end up with the previous row's picture.
        Picasso.get()
                .load(imgURL)
                .into(holder.profilePic);

        return view;
    }

    @Override
    public int getCount()
    {
        return feedItems.size();
    }

     /**
      * Only replaces the reference; the ListView redraws with the new list once the caller invokes
      * notifyDataSetChanged.
      */
     public void setFeedItemsList(ArrayList<redemptionFeedItem> list)
     {
         this.feedItems = list;
     }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    static class ViewHolder
    {
        TextView name;
        TextView redemptionText;
        TextView location;
        ImageView profilePic;


    }
}
