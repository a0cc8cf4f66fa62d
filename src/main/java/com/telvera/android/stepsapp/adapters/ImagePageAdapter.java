/*
 * Shows a list of image URLs as ViewPager pages. Each page inflates image_page_adapter, and
 * Picasso loads its offer_image from the URL. The root view is the page key: instantiateItem adds
 * and returns it, isViewFromObject matches it by identity, and destroyItem removes it.
 */
package com.telvera.android.stepsapp.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.telvera.android.stepsapp.R;

import java.util.ArrayList;

public class ImagePageAdapter extends PagerAdapter {

    ArrayList<String> images;
    Context mContext;
    LayoutInflater mLayoutInflater;

    public ImagePageAdapter(Context context, ArrayList<String> images) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The cast requires the layout's root to be a LinearLayout; any other root type throws
        // ClassCastException here and in destroyItem.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.image_page_adapter, container, false);

        ImageView offerImage = itemView.findViewById(R.id.offer_image);
        // The picture is scaled to cover 500x300 pixels and the overflow is trimmed from the
        // center, so every page has the same 5:3 shape whatever the source size.
        Picasso.get().load(images.get(position)).resize(500, 300).centerCrop().into(offerImage);


        // Added here because the layout was inflated with attachToRoot false.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }
}
