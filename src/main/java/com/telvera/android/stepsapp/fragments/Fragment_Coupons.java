/*
 * Shows reward coupons for the user's city plus online ones, a live feed of friends' redemptions,
 * and the outcome of redeeming a scanned QR code. The city comes from a saved preference, from the
 * device's last known location run through Geocoder, or from a pick in the location popup.
 * setCityLocation normalizes it into the static cityStringFirebase and starts single reads under
 * approvedcoupons. Their callbacks refill featuredList and onlineList, then rebuild the carousel
 * (setFeatured) and the category grid (setCategories). receiveQr sends the code to the
 * redeemCoupon callable function and popQrResult shows its numeric answer; the feed listener stays
 * attached until it is replaced or onDestroy runs.
 */
package com.telvera.android.stepsapp.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.Profile;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.Utils;
import com.telvera.android.stepsapp.activities.MainActivity;
import com.telvera.android.stepsapp.adapters.RedemptionFeedAdapter;
import com.telvera.android.stepsapp.adapters.RewardCategoryAdapter;
import com.telvera.android.stepsapp.adapters.RewardFeaturedAdapter;
import com.telvera.android.stepsapp.objects.Coupon;
import com.telvera.android.stepsapp.objects.pointHistory;
import com.telvera.android.stepsapp.objects.redemptionFeedItem;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.apache.commons.lang3.text.WordUtils;

public class Fragment_Coupons extends Fragment implements
        View.OnClickListener {
    public static final String TAG = "Fragment_Coupons";

    private static final int REQUEST_OAUTH_REQUEST_CODE = 4097;
    /**
     * Lowercase, underscore-joined key of the chosen city under approvedcoupons. It is static, so
     * every instance and every call to receiveQr share it; setCityLocation sets it and falls back
     * to "online" for null or empty input.
     */
    public static String cityStringFirebase = "online";

    private View layout;
    private Activity ctx;
    private ConstraintLayout rewardsAll;
    private ConstraintLayout gridConstraint;
    private DiscreteScrollView rewardFeatured;
    private GridView rewardCategory;
    private ConstraintLayout redemptionLayout;
    public ListView redemptionFeed;
    private ProgressBar loading;

    private final FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();

    private Button rewardFeaturedButton;
    private Button rewardAllButton;

    /**
     * Holds -1 until initButtons first calls toggleRewards. After that, 0 means the featured
     * carousel is showing and 1 means the full rewards grid is showing.
     */
    private int currentToggle = -1;

    private MainActivity parentActivity;
    /**
     * Taken from the current Profile in onStart and sent as verifToken by receiveQr; it stays null
     * if no profile is signed in.
     */
    public String profile_id;

    /**
     * Point records whose points fields setBalanceAndBalanceTextText adds up.
     */
    ArrayList<pointHistory> stepProfileList = new ArrayList<>();
    /**
     * Filled by the single-value reads in constructAndDisplayOnlineCouponLists and
     * constructAndDisplayCouponLists; setFeatured combines the two lists.
     */
    ArrayList<Coupon> onlineList = new ArrayList<>();
    ArrayList<Coupon> featuredList = new ArrayList<>();
    ArrayList<String> cities = new ArrayList<>();
    ArrayList<redemptionFeedItem> redemptionFeedItems = new ArrayList<>();

    public String locationString;
    /**
     * Lowercase city last reported by the geocoder in initLocation. The location popup shows it
     * and its current-location bar reselects it; it is null until a geocode succeeds.
     */
    private String curLocationString;

    private String currentDate;
    private long currentTime;

    private RedemptionFeedAdapter redemptionFeedAdapter;
    // The friends' redemption feed query and its listener, kept to remove it again.
    private Query feedQuery;
    private ValueEventListener feedListener;
    private SwipeRefreshLayout feedRefresh;

    public TextView stepBalance;
    public PopupWindow pw;
    /**
     * False while the QR result popup from popQrResult is open; it is reset to true when that
     * popup is dismissed or touched.
     */
    public boolean popupEnable = true;
    public String scannedQR;

    /**
     * Integer copy of the sum computed in setBalanceAndBalanceTextText.
     */
    public int totalBalance = 0;

    boolean downloadStepProfileComplete = false;

    /**
     * City taken from the lastLocation preference or the location popup, lowercased with
     * whitespace runs turned into underscores; onStart and onResume pass it to setCityLocation.
     */
    private String cityString = null;

    /**
     * Holds 0 or 1 and is flipped by toggleSort. Both states reverse the list, so only the sort
     * arrow icon depends on it.
     */
    private int sortMode = 0;
    /**
     * Adapter position reported by the last onCurrentItemChanged call, starting at 1. When the
     * carousel reports the same position again, the opacity overlays are set directly instead of
     * animated.
     */
    private int previousAdapterPos = 1;
    Coupon currentCoupon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field, so when the fragment's view is recreated the same
        // tree is returned. The lookups, the city list and the listeners below therefore run only
        // once per instance.
        if(layout == null) {
            ctx = getActivity();
            parentActivity = (MainActivity) getActivity();
            // Inflated with no parent view; the fragment manager attaches the returned view
            // itself.
            layout = ctx.getLayoutInflater().inflate(R.layout.fragment_coupons, null);

            rewardFeaturedButton = layout.findViewById(R.id.redeem_featured);
            rewardAllButton = layout.findViewById(R.id.redeem_browse);
            stepBalance = layout.findViewById(R.id.step_balance);
            rewardFeatured = layout.findViewById(R.id.reward_featured);
            rewardCategory = layout.findViewById(R.id.reward_category);
            redemptionLayout = layout.findViewById(R.id.redemption_layout);
            redemptionFeed = layout.findViewById(R.id.redemption_feed);
            rewardsAll = layout.findViewById(R.id.rewards_all);
            gridConstraint = layout.findViewById(R.id.gridview_constraint);

            // Title-cased names, because setCityLocation and initLocation look cities up with
            // indexOf on WordUtils.capitalizeFully output (the popup's sort reverses the list).
            cities.clear();
            cities.add("Davis");
            cities.add("Online");

            // Must follow the findViewById calls above, because initButtons and toggleRewards use
            // those buttons and views; initRedemptionArray likewise needs layout and
            // redemptionFeed.
            initButtons();
            initRedemptionArray();
        }

        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate fragment coupon()");
        // Runs before onCreateView, so initLocation uses only the static
        // MainActivity.parentActivity and fields, never views; its location callback later calls
        // setCityLocation.
        initLocation();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume()");
        // On a normal start onStart runs first and also calls setCityLocation, so both issue the
        // coupon reads. Each read clears its list before refilling it, so the lists end up the
        // same.
        setCityLocation(cityString);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG,"onStart()");

        // Profile.getCurrentProfile() returns null when nobody is signed in; profile_id then keeps
        // its previous value.
        Profile profile = Profile.getCurrentProfile();
        if(profile != null) {
            profile_id = profile.getId();
        }

        initTime();
        // Called again on every start. It detaches the previous feed listener before attaching a
        // new one, so only one stays registered.
        initRedemptionArray();

        setCityLocation(cityString);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the live feed listener so its callback no longer touches this fragment's views
        // after destruction. feedQuery is set together with feedListener, so it is non-null here.
        if (feedListener != null) feedQuery.removeEventListener(feedListener);
    }

    /** 
    * Function: initTime()
    * Description: Sets the current time and date from the device clock
    */
    public void initTime() {
        // Captures the current instant as epoch milliseconds and as a locale-default date string;
        // both fields are refreshed on each onStart.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        currentTime = cal.getTimeInMillis();
        currentDate = DateFormat.getDateInstance().format(currentTime);
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    }

    /* 
    * Function: initButtons()
    * Description: Initializes the buttons for Rewards Featured and Redeem All
    */
    public void initButtons() {
        rewardFeaturedButton.setOnClickListener(this);
        rewardAllButton.setOnClickListener(this);
        // currentToggle is still -1 here, so mode 0 passes its guard. The featured carousel is
        // shown first, with the browse button dimmed.
        toggleRewards(0);
    }

    /* 
    * Function: initRedemptionArray()
    * Description: Initializes the redemption array for friend redemptions
    */
    private void initRedemptionArray() {
        // Shows the spinner and hides both the feed and the empty message until the first
        // onDataChange arrives.
        loading = layout.findViewById(R.id.loading_redemptions);
        loading.setVisibility(View.VISIBLE);
        redemptionFeed.setVisibility(View.GONE);
        final TextView no_redemptions = layout.findViewById(R.id.no_friend_redemptions);
        no_redemptions.setVisibility(View.GONE);

        Log.d(TAG, "initRedemptionArray");
        // Requires a current Profile; its id names this user's node under redemption_feed.
        final String currentUserId = Profile.getCurrentProfile().getId();
        FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
        DatabaseReference mReference = mDatabase.getReference("redemption_feed").child(currentUserId);
        // Reads only the last 30 children ordered by "d". The listener stays registered until the
        // next call replaces it or the fragment is destroyed, so onDataChange runs again on every
        // change under this user's node, and the list is rebuilt from scratch each time.
        Query getFeedItems = mReference.orderByChild("d").limitToLast(30);
        // feedQuery is reassigned only here, after the removal, so the remove always targets the
        // query the old listener was added to.
        if (feedListener != null) feedQuery.removeEventListener(feedListener);
        feedQuery = getFeedItems;
        feedListener = getFeedItems.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                redemptionFeedItems.clear();
                for(DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    try {
                        redemptionFeedItem mItem = snapshot.getValue(redemptionFeedItem.class);

                        // Keeps only the text before the first space of getN(), so "first last"
                        // becomes "first"; a value with no space is left whole.
                        if(mItem.getN().contains(" ")) {
                            mItem.setN(mItem.getN().substring(0, mItem.getN().indexOf(" ")));
                        }

                        redemptionFeedItems.add(mItem);
                    } catch (Exception e) {
                        Log.d(TAG, "Invalid redemption item, probably a Firebase mismatch");
                    }
                }

                try {
                    // Puts the items in descending getD() order before display, since limitToLast
                    // delivers the last 30 children in ascending order.
                    sortRedemptionList();
                    // An empty result shows the no-redemptions message while the empty list itself
                    // stays visible.
                    if(redemptionFeedItems.isEmpty()) {
                        no_redemptions.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                    } else {
                        no_redemptions.setVisibility(View.GONE);
                    }
                    redemptionFeed.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                    // The adapter is created once and then reused. On each later change it is
                    // handed the same redemptionFeedItems list and told to redraw.
                    if(redemptionFeedAdapter == null &&
                            getContext() != null) {
                        redemptionFeedAdapter = new RedemptionFeedAdapter(MainActivity.parentActivity,
                                redemptionFeedItems);
                        redemptionFeed.setAdapter(redemptionFeedAdapter);
                    } else {
                        Log.d(TAG, "displayFriendRanking: notifyDataSetChanged");
                        redemptionFeedAdapter.setFeedItemsList(redemptionFeedItems);
                        redemptionFeedAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "Couldn't fetch coupon feed info.");
            }
        });
    }

    /** 
    * Function: sortRedemptionList()
    * Description: Sort redemption list
    */
    public void sortRedemptionList() {
        Log.d(TAG, "sortTextList");
        // In-place insertion sort, newest first by getD(); lists of zero or one item are left
        // alone. Example with getD() values [3, 7, 5]: i=1 swaps to give [7, 3, 5]. i=2 swaps 3
        // and 5 to give [7, 5, 3], then stops because 7 < 5 is false.
        if(redemptionFeedItems != null && redemptionFeedItems.size() > 1) {
            for(int i = 1; i < redemptionFeedItems.size(); i++) {
                int scanPos = i;
                // The strict < means items with equal getD() are never swapped, so they keep their
                // database order.
                while(scanPos > 0 && redemptionFeedItems.get(scanPos - 1).getD() < redemptionFeedItems.get(scanPos).getD()) {
                    redemptionFeedItem tempItem = redemptionFeedItems.get(scanPos);
                    redemptionFeedItems.set(scanPos, redemptionFeedItems.get(scanPos - 1));
                    redemptionFeedItems.set(scanPos - 1, tempItem);
                    scanPos--;
                }
            }
        }
    }

    /** 
    * Function: popQrResult(int result)
    * Description: Display a popup of the QR result and display accompanying message
    * @param result Result enum from receiveQR function
    */
    public void popQrResult(final int result) {
        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.popup_redeem_result,
                null);

        String resultText = null;
        // Maps the result codes of the redeemCoupon function, plus the local codes 4 and 5 from
        // receiveQr, to messages. Any other value leaves resultText null, so the popup shows no
        // message.
        switch(result) {
            case 0:
                resultText = "Redemption Successful!";
                // Only a successful redemption asks MainActivity to refresh every point balance.
                MainActivity.parentActivity.updateAllPointBalances();
                break;
            case 1:
                resultText = "Reward already redeemed!";
                break;
            case 2:
                resultText = "QR code not valid!";
                break;
            case 3:
                resultText = "Not enough points!";
                break;
            case 4:
                resultText = "Reward can not be validated at this time";
                break;
            case 5:
                resultText = "QR code not scanned properly! Result is null";
                break;
            case 6:
                resultText = "Redeeming reward at the wrong place!";
                break;
            case 7:
                resultText = "All rewards have been used up!";
                break;


        }

        TextView mText = layout.findViewById(R.id.result_message);
        mText.setText(resultText);

        // Cleared before the window opens; both the dismiss button and the touch interceptor set
        // it back to true.
        popupEnable = false;
        // The popup is focusable (last argument true), so it takes input while shown. With
        // setOutsideTouchable below, taps outside reach the interceptor as ACTION_OUTSIDE.
        final PopupWindow pw = new PopupWindow(layout,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View dismiss = layout.findViewById(R.id.result_dismiss);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
                popupEnable = true;
            }
        });

        pw.setAnimationStyle(R.style.LogoAnim);
        pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Dismisses the popup on a touch outside it and consumes that touch. Any other touch
        // returns false, so the popup's own views, such as the dismiss button, still handle it.
        pw.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    pw.dismiss();
                    popupEnable = true;
                    return true;
                }

                popupEnable = true;
                return false;
            }
        });
        pw.setOutsideTouchable(true);
        pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
    }

    /**
     * Function: receiveQr(String qrContent)
     * Description: Receive QR content from a scanner and ask the server to redeem the coupon
     * @param qrContent Qr content to be parsed and used to find a reward
     */
    public void receiveQr(String qrContent) {
        Log.d(TAG, "receiveQr()");
        // When the scanner returns nothing, result 5 is shown without contacting the server.
        if (qrContent == null) {
            Log.d(TAG, "Can't do anything with a null Qr code");
            popQrResult(5);
        } else if (cityStringFirebase != null) {
            // Request payload: the scanned text, the current city key in lowercase, the signed-in
            // profile id and the coupon key held in MainActivity.couponToBeRedeemedKey.
            Map<String, Object> data = new HashMap<>();
            data.put("token", qrContent);
            data.put("loc", cityStringFirebase.toLowerCase());
            data.put("verifToken", profile_id);
            data.put("couponId", MainActivity.couponToBeRedeemedKey);
            mFunctions
                    .getHttpsCallable("redeemCoupon")
                    .call(data)
                    .continueWith(new Continuation<com.google.firebase.functions.HttpsCallableResult, Object>() {
                        @Override
                        public Object then(@NonNull Task<com.google.firebase.functions.HttpsCallableResult> task) {
                            Log.d(TAG, "Finished coupon check!");
                            // Code 4 ("can not be validated") is shown when the call fails or its
                            // data is not an Integer.
                            int reponse = 4;
                            try {
                                reponse = (Integer) task.getResult().getData();
                            } catch (Exception e) {
                                Log.d(TAG, "Couldn't verify coupon: " + e);
                            }
                            popQrResult(reponse);
                            return null;
                        }
                    });
        }
    }

    /** 
    * Function: constructAndDisplayCouponLists(String city)
    * Description: Pulls all coupons for a given city and stores as apart of the list
    * @param city Name of the city being searched for
    */
    private void constructAndDisplayCouponLists(String city) {
        Log.d(TAG, "constructAndDisplayCouponLists()");
        DatabaseReference cdb = FirebaseDatabase.getInstance()
                .getReference("approvedcoupons")
                .child(city);
        // Only children whose "f" value equals true are read, so the city list holds just those
        // coupons.
        Query queryRefFeatured = cdb.orderByChild("f").equalTo(true);
        // keepSynced keeps this query's data mirrored in the local cache, so the single-value read
        // can be answered from it.
        queryRefFeatured.keepSynced(true);
        // One-shot read: later changes under approvedcoupons do not reach this fragment until
        // setCityLocation runs again.
        queryRefFeatured.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared inside the callback, so the old coupons stay on screen until the new
                // ones arrive.
                featuredList.clear();
                for (DataSnapshot snapshot: dataSnapshot.getChildren()) {
                    try {
                        Coupon mItem = snapshot.getValue(Coupon.class);
                        featuredList.add(mItem);
                    } catch (Exception e) {
                        Log.d(TAG, "Cast failed! Need to remove categories");
                    }
                }
                // Rebuilds the carousel from whatever featuredList and onlineList hold at this
                // moment. The city and online reads can finish in either order, so the carousel
                // may be built twice.
                setFeatured();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "Coupons couldn't be fetched");
            }
        });
    }

    /**
     * Function: constructAndDisplayOnlineCouponLists()
     * Description: Pulls all online coupons and stores as apart of the list
     */
    private void constructAndDisplayOnlineCouponLists() {
        Log.d(TAG, "constructAndDisplayOnlineCouponLists()");
        DatabaseReference cdb = FirebaseDatabase.getInstance()
                .getReference("approvedcoupons")
                .child("online");
        // Same featured-only query as the city version, but always under the online child.
        Query queryRefFeatured = cdb.orderByChild("f").equalTo(true);
        queryRefFeatured.keepSynced(true);
        queryRefFeatured.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                onlineList.clear();
                for (DataSnapshot snapshot: dataSnapshot.getChildren()) {
                    try {
                        Coupon mItem = snapshot.getValue(Coupon.class);
                        onlineList.add(mItem);
                    } catch (Exception e) {
                        Log.d(TAG, "Cast failed! Need to remove categories");
                    }
                }
                // The online read is the only one that also builds the category grid, and every
                // branch of setCityLocation starts it.
                setFeatured();
                setCategories();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "Coupons couldn't be fetched");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Fragment_Coupons: onActivityResult: qr code");
        // Only logs and forwards; no request code is handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Each button only switches which rewards view is visible; toggleRewards ignores a tap on
        // the button that is already active.
        switch (v.getId()) {
            case R.id.redeem_browse:
                toggleRewards(1);
                break;
            case R.id.redeem_featured:
                toggleRewards(0);
                break;
        }
    }

    /** 
    * Function: toggleRewards(int mode)
    * Description: Toggle between featured rewards and all rewards
    * @param mode What rewards category to show
    */
    public void toggleRewards(int mode) {
        switch (mode) {
            case 0:
                // Mode 0 highlights the featured button, shows the carousel and hides the grid
                // container.
                if (currentToggle != 0 || currentToggle == -1) {
                    rewardFeaturedButton.setSelected(true);
                    rewardFeaturedButton.setTextColor(getResources().getColor(R.color.white));
                    rewardAllButton.setSelected(false);
                    rewardAllButton.setTextColor(getResources().getColor(R.color.whiteOpaque60));
                    rewardFeatured.setVisibility(View.VISIBLE);
                    rewardsAll.setVisibility(View.GONE);
                    currentToggle = 0;
                }
                break;
            // Mode 1 is the mirror image of mode 0; any other mode changes nothing.
            case 1:
                if (currentToggle != 1) {
                    rewardFeaturedButton.setSelected(false);
                    rewardFeaturedButton.setTextColor(getResources().getColor(R.color.whiteOpaque60));
                    rewardAllButton.setSelected(true);
                    rewardAllButton.setTextColor(getResources().getColor(R.color.white));
                    rewardFeatured.setVisibility(View.GONE);
                    rewardsAll.setVisibility(View.VISIBLE);
                    currentToggle = 1;
                }
                break;
        }
    }

    /**
     * Function: setFeatured()
     * Description: Creates and fills adapter for the featured rewards view
     */
    public void setFeatured() {
        Log.d(TAG, "setFeatured: featuredList: " + featuredList.size() + ", onlineList: " + onlineList.size());
        // Built fresh on each call, so the adapter never shares a list with featuredList or
        // onlineList.
        ArrayList<Coupon> mSuperList = new ArrayList<>();
        if (cityStringFirebase != null) {
	    Log.d(TAG, "city string is set");
            if (featuredList.size() > 0) {
                mSuperList.addAll(featuredList);
                long currentTime = Calendar.getInstance().getTimeInMillis();
                // Rounds the clock down to a multiple of 10,000,000 ms (about 2.8 hours), so the
                // shuffle order stays stable between calls in the same window; for example,
                // 1,234,567,890,123 becomes 1,234,560,000,000. Only city coupons are shuffled;
                // online ones are appended afterwards in query order.
                long currentTimeFiltered = (currentTime / 10000000) * 10000000;
                Collections.shuffle(mSuperList, new Random(currentTimeFiltered));
            }
            if(onlineList.size() > 0) {
                mSuperList.addAll(onlineList);
            }
        }
        else {
		Log.d(TAG, "city string is not set, do online only");
 		// Without a city key, only online coupons are shown.
 		if(onlineList.size() > 0) {
                	mSuperList.addAll(onlineList);
            	}	
	}
        try {
	    if(rewardFeatured != null) {
		Log.d(TAG, "rewardFeatured is set, building rewards");
        	// Item height is 70% of the display height, for example 1344 px on a 1920 px screen;
        	// item width is the full display width.
        	final int height = (int) (((WindowManager) MainActivity.parentActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() * 0.7);
        	final int width = ((WindowManager) MainActivity.parentActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

		// create an adapter for the featured rewards
        	rewardFeatured.setAdapter(new RewardFeaturedAdapter(mSuperList, cityStringFirebase, height, width));
        	rewardFeatured.setItemTransitionTimeMillis(250);
        	// Items away from the centre shrink down to 80% of full size, and moves between
        	// positions are animated over 250 ms.
        	rewardFeatured.setItemTransformer(new ScaleTransformer.Builder()
                	.setMinScale(0.8f)
                	.build());

        	rewardFeatured.setSlideOnFling(true);

		// add scroll listener
    		rewardFeatured.addScrollListener(new DiscreteScrollView.ScrollListener<RecyclerView.ViewHolder>() {
          		@Override
          		public void onScroll(float scrollPosition, int currentPosition, int newPosition, @Nullable RecyclerView.ViewHolder currentHolder, @Nullable RecyclerView.ViewHolder newCurrent) {
           			Log.d(TAG, "scrollPosition: " + scrollPosition + " currentPosition: " + currentPosition + " newPosition: " + newPosition);
            			// Once the drag passes 0.2 in either direction, the item before the
            			// current one has its opacity overlay faded in, while the current and
            			// incoming items have theirs faded out. Each step checks for a bound view
            			// holder and for the overlay's current visibility, so an overlay already
            			// in the target state is not animated again.
            			if(scrollPosition < -0.2) {
              				// Position 0 has no previous item.
              				if(currentPosition != 0 &&
                      				rewardFeatured.getViewHolder(currentPosition-1) != null &&
                      				Objects.requireNonNull(rewardFeatured.getViewHolder(currentPosition-1)).itemView.findViewById(R.id.opacity).getVisibility() == View.GONE) {
                		  			Utils.animate(Objects.requireNonNull(rewardFeatured.getViewHolder(currentPosition-1)).itemView.findViewById(R.id.opacity), "fade_in", true);
               				}
            			if(rewardFeatured.getViewHolder(currentPosition) != null &&
                    			Objects.requireNonNull(rewardFeatured.getViewHolder(currentPosition)).itemView.findViewById(R.id.opacity).getVisibility() == View.VISIBLE) {
                		  		Utils.animate(Objects.requireNonNull(rewardFeatured.getViewHolder(currentPosition)).itemView.findViewById(R.id.opacity), "fade_out", false);
               				}
            		if(rewardFeatured.getViewHolder(newPosition) != null &&
                    			Objects.requireNonNull(rewardFeatured.getViewHolder(newPosition)).itemView.findViewById(R.id.opacity).getVisibility() == View.VISIBLE) {
                		Utils.animate(Objects.requireNonNull(rewardFeatured.getViewHolder(newPosition)).itemView.findViewById(R.id.opacity), "fade_out", false);
           				}
          			} else if(scrollPosition > 0.2) {
            				// Same steps as the negative branch.
            				if(currentPosition != 0 &&
                    				rewardFeatured.getViewHolder(currentPosition-1) != null &&
                    				Objects.requireNonNull(rewardFeatured.getViewHolder(currentPosition-1)).itemView.findViewById(R.id.opacity).getVisibility() == View.GONE) {
	              				Utils.animate(Objects.requireNonNull(rewardFeatured.getViewHolder(currentPosition-1)).itemView.findViewById(R.id.opacity), "fade_in", true);
            				}
            			if(rewardFeatured.getViewHolder(currentPosition) != null &&
                    				Objects.requireNonNull(rewardFeatured.getViewHolder(currentPosition)).itemView.findViewById(R.id.opacity).getVisibility() == View.VISIBLE) {
                			Utils.animate(Objects.requireNonNull(rewardFeatured.getViewHolder(currentPosition)).itemView.findViewById(R.id.opacity), "fade_out", false);
            				}
            			if(rewardFeatured.getViewHolder(newPosition) != null &&
                    				Objects.requireNonNull(rewardFeatured.getViewHolder(newPosition)).itemView.findViewById(R.id.opacity).getVisibility() == View.VISIBLE) {
                			Utils.animate(Objects.requireNonNull(rewardFeatured.getViewHolder(newPosition)).itemView.findViewById(R.id.opacity), "fade_out", false);
            				} 
          			}
          		}
        	});

		// check if a new item has scrolled in and apply opacity to it
    		rewardFeatured.addOnItemChangedListener(new DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder>() {
          		@Override
          		public void onCurrentItemChanged(@Nullable RecyclerView.ViewHolder viewHolder, int adapterPosition) {
            			Log.d(TAG, "adapterPosition: " + adapterPosition);
            			// On a real position change, the neighbours on both sides fade their
            			// overlays in and the centred item fades its overlay out.
            			if(previousAdapterPos != adapterPosition) {
                			if (rewardFeatured.getViewHolder(adapterPosition - 1) != null &&
                        			Objects.requireNonNull(rewardFeatured.getViewHolder(adapterPosition - 1)).itemView.findViewById(R.id.opacity).getVisibility() == View.GONE) {
                   				Utils.animate(Objects.requireNonNull(rewardFeatured.getViewHolder(adapterPosition - 1)).itemView.findViewById(R.id.opacity), "fade_in", true);
                			}
                			if (rewardFeatured.getViewHolder(adapterPosition) != null &&
                        			Objects.requireNonNull(rewardFeatured.getViewHolder(adapterPosition)).itemView.findViewById(R.id.opacity).getVisibility() == View.VISIBLE) {
                    				Utils.animate(Objects.requireNonNull(rewardFeatured.getViewHolder(adapterPosition)).itemView.findViewById(R.id.opacity), "fade_out", false);
                			}
                			if (rewardFeatured.getViewHolder(adapterPosition + 1) != null &&
                        			Objects.requireNonNull(rewardFeatured.getViewHolder(adapterPosition + 1)).itemView.findViewById(R.id.opacity).getVisibility() == View.GONE) {
                    				Utils.animate(Objects.requireNonNull(rewardFeatured.getViewHolder(adapterPosition + 1)).itemView.findViewById(R.id.opacity), "fade_in", true);
                			}
            			} else {
                			// When the position is unchanged, the overlays are set without
                			// animation: visible on the neighbours and gone on the centred item.
                			if(rewardFeatured.getViewHolder(adapterPosition - 1) != null) {
                    				Objects.requireNonNull(rewardFeatured.getViewHolder(adapterPosition - 1)).itemView.findViewById(R.id.opacity).setVisibility(View.VISIBLE);
                			}

                			if(rewardFeatured.getViewHolder(adapterPosition) != null) {
                    				Objects.requireNonNull(rewardFeatured.getViewHolder(adapterPosition)).itemView.findViewById(R.id.opacity).setVisibility(View.GONE);
                			}

                			if(rewardFeatured.getViewHolder(adapterPosition + 1) != null) {
                    				Objects.requireNonNull(rewardFeatured.getViewHolder(adapterPosition + 1)).itemView.findViewById(R.id.opacity).setVisibility(View.VISIBLE);
                			}
            			}
            			previousAdapterPos = adapterPosition;
          		}
        	});
	    } else {
	    	Log.d(TAG, "rewardFeatured = null");
	    }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 
    * Function: setCategories()
    * Description: Set categories for the grid layout
    */
    public void setCategories() {
        Log.d(TAG, "setCategories");
        if(rewardCategory != null) {
            if(MainActivity.parentActivity != null) {
                Display display = ((WindowManager) MainActivity.parentActivity
                        .getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();

                // Fallback status bar height in pixels, used only if the platform does not expose
                // the status_bar_height dimension.
                int result = 72;
                int resourceId = MainActivity.parentActivity
                        .getResources()
                        .getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    result = MainActivity.parentActivity.getResources().getDimensionPixelSize(resourceId);
                };

                float titleHeight = Utils.convertDpToPx(MainActivity.parentActivity, 45f);
                float categoryBarHeight = Utils.convertDpToPx(MainActivity.parentActivity, 130f);

                // Worked example, assuming a 1080 x 1920 display, a 72 px status bar, and
                // Utils.convertDpToPx giving 135 px for 45 dp and 390 px for 130 dp. The height is
                // 1920 − 72 − 135 = 1713, and 70% of that is 1199.1. Then (1199.1 − 390) × 0.5 =
                // 404.55, truncated to 404, and minus 15 gives 389. The width is 1080 × 0.5 = 540.
                int tempheight = (int) (display.getHeight() - result - titleHeight);
                double contentHeight = tempheight * 0.7;
                int gridHeightWithTitle = (int) ((contentHeight - categoryBarHeight) * 0.5);

                int gridHeight = gridHeightWithTitle - 15;

                int gridWidth = (int) (display.getWidth() * 0.5);

                rewardCategory.setAdapter(new RewardCategoryAdapter(MainActivity.parentActivity, gridHeight, gridWidth));
            } else {
                Log.e(TAG, "setCategories: MainActivity.parentActivity == null");
            }
        } else {
            Log.e(TAG, "setCategories: rewardCategory == null");
        }
    }

    /** 
    * Function: setBalanceAndBalanceTextText()
    * Description: Set the step balance text and number.
    */
    public void setBalanceAndBalanceTextText() {
        long balance = 0;
        // Adds points across all records into a long, so the sum cannot overflow int before the
        // cast below.
        for (int i = 0; i < stepProfileList.size(); i++) {
            balance += stepProfileList.get(i).points;
        }
        // Narrowed to int for totalBalance; the label uses the untruncated long.
        totalBalance = (int)balance;
        stepBalance.setText(Utils.formatter.format(balance) + " Points");
    }

    /**
     * Function: updatePointBalance(long stepPoints)
     * Description: Updates the point balance TextView with a point select value
     * @param stepPoints Number of step points user has
     */
    public void updatePointBalance(long stepPoints) {
        Log.d(TAG, "updatePointBalance()");
        // stepBalance is null until onCreateView has run, so calls made before then are ignored.
        if(stepBalance != null) {
            stepBalance.setText(Utils.formatter.format(stepPoints) + " Points");
        }
    }

    /**
     * Function: initLocation()
     * Description: Determine the location of the user
     */
    public void initLocation() {
        try {
            if(MainActivity.parentActivity != null) {
                // Only coarse location is checked and requested.
                int permissionCheck = ContextCompat.checkSelfPermission(MainActivity.parentActivity,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION);

                // if we don't have permissions, request them from user
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // The request is asynchronous; the code goes straight on to ask for the last
                    // location without waiting for the user's answer.
                    ActivityCompat.requestPermissions(MainActivity.parentActivity,
                            new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
                // getLastLocation returns the cached fix, which can be null. The success callback
                // runs on the main thread and is tied to the activity's lifecycle.
                FusedLocationProviderClient mFLPC = LocationServices.getFusedLocationProviderClient(MainActivity.parentActivity);
                mFLPC.getLastLocation().addOnSuccessListener(MainActivity.parentActivity, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        try {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.parentActivity);
                            // The saved city is loaded first so it can be compared with the
                            // geocoded one. It is normalized to the same form setCityLocation
                            // produces, so "San Jose" becomes "san_jose".
                            cityString = prefs.getString("lastLocation", "");

                            if (cityString != null) {
                                cityString = cityString.toLowerCase();
                                cityString = cityString.replaceAll("\\s+", "_");
                            }
                            Log.d(TAG, "cityString: " + cityString);

                            if (location != null) {
                                Log.d(TAG, "Location found!");
                                Geocoder geocoder = new Geocoder(MainActivity.parentActivity, Locale.getDefault());
                                try {
                                    // Asks for at most one address. getFromLocation throws
                                    // IOException when the lookup service is unreachable, which is
                                    // handled below.
                                    List<Address> addressList = geocoder.getFromLocation((float) location.getLatitude(),
                                            (float) location.getLongitude(), 1);
                                    if (addressList.size() > 0) {
                                        // A missing locality falls back to "online".
                                        String cityName = addressList.get(0).getLocality() != null ?
                                                addressList.get(0).getLocality().toLowerCase().replaceAll("\\s+", "_") :
                                                "online";
                                        Log.d(TAG, "cityName: " + cityName + " cityString: " + cityString);
                                        if(cityString == null) {
                                            Log.d(TAG, "cityString == null");
                                            cityString = cityName;
                                            setCityLocation(cityString);
                                        } else {
                                            // Known cities are looked up in their title-cased
                                            // form: "davis" becomes "Davis" at index 0, while an
                                            // unlisted city such as "sacramento" gives -1.
                                            int index = cities.indexOf(
                                                    WordUtils.capitalizeFully(cityName));

                                            // If the geocoded city is unknown or online, the saved
                                            // city is reloaded only when online coupons have not
                                            // been loaded yet.
                                            if (cityName.contains("online") || index < 0) {
                                                if (onlineList.size() == 0) {
                                                    setCityLocation(cityString);
                                                } else {
                                                    Log.d(TAG, "Online is being set again");
                                                }
                                            } else if (cityString.contains(cityName) &&
                                                    featuredList.size() != 0) {
                                                Log.d(TAG, "Same location is being set");
                                            } else {
                                                // Otherwise the geocoded city wins over the saved
                                                // one.
                                                setCityLocation(cityName);
                                            }
                                        }

                                        // Recorded even when the saved city was kept, so the popup
                                        // can still offer the device's own city.
                                        curLocationString = cityName;
                                    }
                                } catch (IOException e) {
                                    Log.d(TAG, "Failed location assignment: " + e.getStackTrace());
                                }
                            } else {
                                Log.d(TAG, "Location == null");
                                // With no cached fix, the saved city is used, or online when it is
                                // null.
                                if(cityString == null) {
                                    Log.d(TAG, "cityString == null, setCityLocation('online')");
                                    cityString = "online";
                                }
                                setCityLocation(cityString);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                try {
                    // Runs right after the listener is registered and before onSuccess has run, so
                    // it stores whatever cityString held beforehand; "online" is never stored.
                    if (cityString != null && !cityString.equals("online")) {
                        SharedPreferences.Editor resetEditor = PreferenceManager.getDefaultSharedPreferences(MainActivity.parentActivity).edit();
                        resetEditor.putString("lastLocation", cityString);
                        resetEditor.apply();
                        Log.d(TAG, "lastLocation set to: " + cityString);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void displayLocationPopup() {
        try {
            Log.d(TAG, "displayLocationPopup");
            LayoutInflater inflater = (LayoutInflater)
                    MainActivity.parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popup_location,
                    null);

            Display display = ((WindowManager) MainActivity.parentActivity
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();

            int screenHeight = display.getHeight();
            int screenWidth = display.getWidth();

            // The popup is 80% of the screen width by 60% of its height, for example 864 x 1152 px
            // on a 1080 x 1920 screen.
            final PopupWindow pw = new PopupWindow(layout,
                    (int) (screenWidth * 0.8),
                    (int) (screenHeight * 0.6), true);

            ListView cityList = layout.findViewById(R.id.who_cities_list);
            // The adapter wraps the cities list itself, so the reversal done by toggleSort shows
            // once a new adapter is set.
            ArrayAdapter<String> cityListAdapter = new ArrayAdapter<>(getActivity(),
                    R.layout.popup_location_list_item, cities);
            pw.setAnimationStyle(R.style.LogoAnim);
            cityList.setAdapter(cityListAdapter);

            cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The title-cased name goes straight to setCityLocation. Its normalized
                    // lowercase form ("Davis" becomes "davis") is kept in cityString and saved as
                    // lastLocation for the next launch.
                    setCityLocation(cities.get(position));
                    pw.dismiss();

                    cityString = cities.get(position);
                    if (cityString != null) {
                        cityString = cityString.toLowerCase();
                        cityString = cityString.replaceAll("\\s+", "_");

                        SharedPreferences.Editor resetEditor = PreferenceManager.getDefaultSharedPreferences(MainActivity.parentActivity).edit();
                        resetEditor.remove("lastLocation");
                        resetEditor.apply();
                        resetEditor.putString("lastLocation", cityString);
                        resetEditor.apply();
                    }

                }
            });

            TextView currentLocation = layout.findViewById(R.id.current_location_text);
            // curLocationString is null until a geocode succeeds; toTitleCase then returns an
            // empty string.
            currentLocation.setText(toTitleCase(curLocationString));

            final View dismissButton = layout.findViewById(R.id.display_cities_exit);
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pw.dismiss();
                }
            });

            final View currentLocationBar = layout.findViewById(R.id.current_location_bar);
            currentLocationBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reselects the geocoded city; a null value makes setCityLocation fall back to
                    // online. Unlike a pick from the list, this does not change the saved
                    // lastLocation.
                    setCityLocation(curLocationString);
                    pw.dismiss();
                }
            });

            layout.findViewById(R.id.location_sort).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reverses cities, then sets a new adapter so the list shows the new order.
                    toggleSort(layout);
                    ArrayAdapter<String> cityListAdapter = new ArrayAdapter<>(getActivity(),
                            R.layout.popup_location_list_item, cities);
                    cityList.setAdapter(cityListAdapter);
                }
            });

            // Taps outside the popup close it.
            pw.setTouchInterceptor(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        pw.dismiss();
                        return true;
                    }

                    return false;
                }
            });
            pw.setOutsideTouchable(true);
            pw.setElevation(20);
            pw.showAtLocation(layout, Gravity.CENTER, 0, 0);

            final Button infoButton = layout.findViewById(R.id.location_info);
            infoButton.setVisibility(View.VISIBLE);

            final ListView city_list = layout.findViewById(R.id.who_cities_list);
            final TextView text_info = layout.findViewById(R.id.coupon_info);
            text_info.setVisibility(View.INVISIBLE);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The info button swaps the city list with the info text. INVISIBLE keeps both
                    // views in the layout, so the popup does not resize.
                    if(city_list.getVisibility() == View.VISIBLE) {
                        city_list.setVisibility(View.INVISIBLE);
                        text_info.setVisibility(View.VISIBLE);
                    } else {
                        city_list.setVisibility(View.VISIBLE);
                        text_info.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }
    }

    public void toggleSort(View layout) {
        Log.d(TAG,"sortMode: " + sortMode);
        // Both branches reverse the list, so two taps restore the original order; only the arrow
        // icon and sortMode tell the branches apart. With ["Davis", "Online"], one tap gives
        // ["Online", "Davis"].
        if (sortMode == 0) {
            Collections.reverse(cities);
            ((ImageView)layout.findViewById(R.id.sort_icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_red));
            sortMode = 1;
        } else {
            Collections.reverse(cities);
            ((ImageView)layout.findViewById(R.id.sort_icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up_red));
            sortMode = 0;
        }
    }


    public void setCityLocation(String newCityString) {
        String tempCityString;
        // Whitespace runs become underscores and the result is then lowercased, so "New York"
        // becomes "new_york".
        if(newCityString == null) {
            tempCityString = null;
        } else {
            tempCityString = newCityString.replaceAll("\\s+", "_");
            if(tempCityString != null) {
                tempCityString = tempCityString.toLowerCase();
            }
        }

        Log.d(TAG, "tempCityString: " + tempCityString);
        try {
            // Null or empty input means online.
            if (tempCityString == null) {
                cityStringFirebase = "online";
            } else if (tempCityString.isEmpty() || tempCityString.equals("")) {
                cityStringFirebase = "online";
            } else {
                cityStringFirebase = tempCityString;
            }
            Log.d(TAG, "setCityLocation: " + cityStringFirebase);

            String underscoredCityString = cityStringFirebase.replaceAll("\\s+","_");
            // Only cities in the popup list are honoured. WordUtils.capitalizeFully splits on
            // whitespace only, so "davis" becomes "Davis", which is found. "new_york" becomes
            // "New_york", which matches no entry, so the else branch loads online coupons. indexOf
            // ignores list order, so a reversed list gives the same outcome.
            int index = cities.indexOf(WordUtils.capitalizeFully(underscoredCityString));
            Log.d(TAG, "index: " + index + " tempCityString: " + WordUtils.capitalizeFully(underscoredCityString));
            if (index > -1) {
                // Shows the city key in upper case in MainActivity's location label, for example
                // "DAVIS".
                MainActivity.parentActivity.locationText.setText(cityStringFirebase.toUpperCase());
		if(cityStringFirebase != null){
                // For a real city both reads start: its featured coupons and the online ones. For
                // online, featuredList is emptied first so the carousel shows only online coupons.
                if (cityStringFirebase.toLowerCase().contains("online")) {
                    Log.d(TAG, "location is online");
                    featuredList.clear();
                    constructAndDisplayOnlineCouponLists();
                } else {
                    Log.d(TAG, "location is " + cityStringFirebase);
                    constructAndDisplayCouponLists(cityStringFirebase);
                    constructAndDisplayOnlineCouponLists();
                }
		}
		else {
			MainActivity.parentActivity.locationText.setText("ONLINE");
		    	Log.d(TAG, "location is online");
                    	featuredList.clear();
                    	constructAndDisplayOnlineCouponLists();
		
		}
            } else {
                // Unknown cities fall back to online coupons, but cityStringFirebase keeps the
                // unknown name, and receiveQr sends that name as loc.
                MainActivity.parentActivity.locationText.setText("ONLINE");
                Log.d(TAG, "location is online");
                featuredList.clear();
                constructAndDisplayOnlineCouponLists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Function: toTitleCase(String input)
     * Description: Capitalizes the first letter of each space-separated word
     */
    private static String toTitleCase(String title) {
        StringBuffer titleCaseValue = new StringBuffer();

        try {
            // Upper-cases the first character of each space-separated word, so "san jose" becomes
            // "San Jose". A null title, or an empty word from doubled spaces, throws inside the
            // loop. The catch keeps what was built so far, so "a  b" yields "A" and null yields an
            // empty string.
            String[] words = title.split(" ");
            for(int i = 0; i < words.length; i++) {
                titleCaseValue.append(Character.toUpperCase(words[i].charAt(0))).append(words[i].substring(1)).append(" ");
            }
        } catch (Exception e) {
            Log.d(TAG, "toTitleCase error: " + e);
        }

        // trim drops the trailing space appended after the last word.
        return titleCaseValue.toString().trim();
    }


    public boolean isLocationNull() {
        // Returns true until some caller assigns the public locationString.
        return locationString == null;
    }
}
