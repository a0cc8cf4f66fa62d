package com.telvera.android.stepsapp.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.telvera.android.stepsapp.fragments.Fragment_Coupons;
import com.telvera.android.stepsapp.fragments.Fragment_Profile;
import com.telvera.android.stepsapp.fragments.Fragment_Rank;

/**
 * Three tabs in a fixed order: rank, coupons, profile.
 */
public class PageAdapter extends FragmentPagerAdapter {
    /**
     * Must match the cases in getItem; a position without a case returns null.
     */
    private int NUM_ITEMS = 3;
    public Fragment_Rank fragRank;
    public Fragment_Coupons fragCoupons;
    public Fragment_Profile fragProfile;
    private final String TAG = "PageAdapter";

    /**
     * Fragments are built here, and getItem returns these same instances. A recreated activity's
     * fragment manager restores its own fragments without getItem: instantiateItem then points
     * the public fields at those, so they always refer to the fragments of those tabs once the
     * pager has laid out its pages.
     */
    public PageAdapter(FragmentManager fm) {
        super(fm);
        fragRank = new Fragment_Rank();
        fragCoupons = new Fragment_Coupons();
        fragProfile = new Fragment_Profile();
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return fragRank;
            case 1:
                return fragCoupons;
            case 2:
                return fragProfile;
            default:
                return null;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        switch (position) {
            case 0:
                fragRank = (Fragment_Rank) fragment;
                break;
            case 1:
                fragCoupons = (Fragment_Coupons) fragment;
                break;
            case 2:
                fragProfile = (Fragment_Profile) fragment;
                break;
        }
        return fragment;
    }
}
