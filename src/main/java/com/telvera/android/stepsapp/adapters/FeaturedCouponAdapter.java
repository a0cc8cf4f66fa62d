/*
 * Pages through featured coupons in a ViewPager, one card per Coupon showing its getU picture, its
 * getL text and its formatted getP cost. instantiateItem builds a card, adds it to the container
 * and returns the view itself as the page key. isViewFromObject compares that key by identity, and
 * destroyItem removes it. Each card is forced to a square of the given width.
 */
package com.telvera.android.stepsapp.adapters;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.Utils;
import com.telvera.android.stepsapp.objects.Coupon;

import java.util.ArrayList;

public class FeaturedCouponAdapter extends PagerAdapter {
  /**
   * These are overwritten by each instantiateItem. The pager builds neighbouring pages ahead of
   * time, so they refer to the page built last, not to the visible one.
   */
  private ConstraintLayout gridBase;
  private ImageView rewardImage;
  private TextView textBusiness;
  private TextView textCost;
  private TextView textMessage;
  private final String TAG = "CouponGridAdapter";

  private ImageView foodImage, servicesImage, productsImage, allImage,
      classesImage;
  private int width;

  private int dotscount;
  private ImageView[] dots;

  // The coupons of this pager
  private ArrayList<Coupon> rewards;

  Context mContext;
  LayoutInflater mLayoutInflater;

  // Constructor
  public FeaturedCouponAdapter(Context context, ArrayList<Coupon> rewards, int width) {
    mContext = context;
    this.rewards = rewards;
    this.width = width;

    mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return rewards.size();
  }

  /**
   * PagerAdapter declares no getItem or getItemId, so the pager never calls these two.
   */
  public Object getItem(int position) {
    return null;
  }

  public long getItemId(int position) {
    return 0;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // Each page is keyed by its own root view, so an identity check is enough.
    return view == object;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {

    // attachToRoot is false because the view is added to the container explicitly below; attaching
    // here too would make that addView fail, since the view would already have a parent.
    View itemView = mLayoutInflater.inflate(R.layout.featured_coupon_adapter, container, false);

    gridBase = itemView
        .findViewById(R.id.grid_base_category);

    rewardImage = itemView.findViewById(R.id.featured_reward_image);
    textBusiness = itemView.findViewById(R.id.featured_reward_business);
    textMessage = itemView.findViewById(R.id.featured_reward_message);
    textCost = itemView.findViewById(R.id.featured_reward_points);

    try {
      // Same square sizing as the grid cells; if the container has no params or the view is
      // missing, the error is only logged.
      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(container
          .getLayoutParams());
      params.height = width;
      params.width = width;

      gridBase.setLayoutParams(params);

    } catch (Exception e) {
      Log.d(TAG, "grid: " + e);
    }

    // Only getU is used, with no resize, so Picasso decodes the picture at its full size.
    Picasso.get().load(rewards.get(position).getU()).into(rewardImage);

    textBusiness.setText(rewards.get(position).getL());
    textBusiness.bringToFront();

    textMessage.bringToFront();

    // The cost has no suffix here; the separate featured_static_points image beside it is brought
    // forward along with the texts.
    textCost.setText(Utils.formatter.format(rewards.get(position).getP()));
    textCost.bringToFront();

    ImageView dollarSign = itemView.findViewById(R.id.featured_static_points);
    dollarSign.bringToFront();

    // The pager expects instantiateItem to add the page itself; the view returned here is the
    // object that destroyItem receives later.
    container.addView(itemView);
    return itemView;

  }

  /**
   * The cast means this adapter works only when the container is a ViewPager.
   */
  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    ((ViewPager) container).removeView((View) object);
  }
}
