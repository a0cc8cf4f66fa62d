/*
 * Feeds a RecyclerView with lines of redemption text, where each entry is shown as an address, a
 * header or a paragraph depending on letters in its type string. onCreateViewHolder inflates a row
 * holding all three TextViews, and onBindViewHolder hides them all, then reveals and fills only
 * the one that matches the entry. The list is a static field, so it is shared by every instance of
 * the adapter.
 */
package com.telvera.android.stepsapp.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.objects.RedemptionDetails;
import com.telvera.android.stepsapp.objects.RedemptionText;

import java.util.ArrayList;

public class RedemptionTextAdapter extends RecyclerView.Adapter<RedemptionTextAdapter.RedemptionTextViewHolder> {

    private final String TAG = "redemption_text_adapter";
    /**
     * Static, so each constructor call replaces the list for all instances, including adapters
     * already attached to a view.
     */
    private static ArrayList<RedemptionText> textList;

    public class RedemptionTextViewHolder extends RecyclerView.ViewHolder {

        private TextView address, header, paragraph;

        public RedemptionTextViewHolder(View v) {
            super(v);
            address = v.findViewById(R.id.addressText);
            header = v.findViewById(R.id.headerText);
            paragraph = v.findViewById(R.id.paragraphText);


        }
    }

    public RedemptionTextAdapter(ArrayList<RedemptionText> text) {
        Log.d(TAG, "constructor");
        this.textList = text;
    }

    public void popRedeemRedirect(RedemptionDetails redemption) {
    }

    @Override
    public void onBindViewHolder(final RedemptionTextViewHolder holder, final int position) {
        // Holders are recycled, so all three views are hidden first; without that, a row that once
        // showed a header could keep it visible next to new text.
        try {
            //reset everything
            holder.address.setVisibility(View.GONE);
            holder.header.setVisibility(View.GONE);
            holder.paragraph.setVisibility(View.GONE);

            // Checks run in the order a, h, p and stop at the first match, so a type such as "ha"
            // is shown as an address; a type with none of these letters leaves every view hidden.
            if (textList.get(position).type.contains("a")) {
                holder.address.setVisibility(View.VISIBLE);
                holder.address.setText(textList.get(position).text);
            } else if (textList.get(position).type.contains("h")) {
                holder.header.setVisibility(View.VISIBLE);
                holder.header.setText(textList.get(position).text);
            } else if (textList.get(position).type.contains("p")) {
                holder.paragraph.setVisibility(View.VISIBLE);
                holder.paragraph.setText(textList.get(position).text);
            }
            else
                Log.d(TAG, "list item is empty at pos: "+position);



        } catch (Exception e) {
            // Any failure, such as a null type making contains throw, is only printed; the row
            // keeps whatever visibility was set before the throw.
            e.printStackTrace();
        }



    }

    @Override
    public int getItemCount() {
        return textList.size();
    }

    @Override
    public RedemptionTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "RewardMainViewHolder constructor");
        // Inflated against the parent with attachToRoot false, so the layout's own size params
        // apply while RecyclerView attaches the view itself.
        View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.redemption_text_adapter, parent, false);
        RedemptionTextViewHolder vh = new RedemptionTextViewHolder(headerView);
        FirebaseAuth.getInstance().getCurrentUser();
        return vh;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
