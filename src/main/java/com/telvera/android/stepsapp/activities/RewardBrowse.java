/*
 * Lists the rewards of one category, passed as the type extra, under the city set in
 * Fragment_Coupons or, when none is set, under online. One query on approvedcoupons keeps the
 * children whose c value matches. The results are appended to couponList, sorted, and shown in a
 * grid whose items get half the screen width, and a tap opens RedemptionActivity with the location
 * and that coupon. A spinner shows until the query answers, and a no-rewards message appears for
 * an empty result.
 */
package com.telvera.android.stepsapp.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.Utils;
import com.telvera.android.stepsapp.adapters.CouponGridAdapter;
import com.telvera.android.stepsapp.fragments.Fragment_Coupons;
import com.telvera.android.stepsapp.objects.Coupon;

import java.util.ArrayList;
import java.util.Collections;

public class RewardBrowse extends Activity implements View.OnClickListener{

	private ImageView backButton;
	private static final String TAG = "RewardBrowse";
	private String category;
	private TextView txt_title;
	private ProgressBar loading;
	private TextView noCoupons;
	// The sign-in listeners added in onCreate and onResume, removed in onDestroy and onPause.
	private FirebaseAuth.AuthStateListener authListener, resumeAuthListener;

	public void onCreate(final Bundle savedInstanceState) {
		setContentView(R.layout.reward_browse);
		super.onCreate(savedInstanceState);
		Log.d(TAG,"onCreate");
        // The location stays "online" unless Fragment_Coupons has a city set.
        if(Fragment_Coupons.cityStringFirebase != null) locationStringFirebase = Fragment_Coupons.cityStringFirebase;

        initWidgets();

        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) { Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid()); }
                else { Log.d(TAG, "onAuthStateChanged:signed_out"); }
            }
        };
        FirebaseAuth.getInstance().addAuthStateListener(authListener);

        Bundle extras = getIntent().getExtras();

        // Without extras no query runs, and the spinner set visible in initWidgets stays on.
        if(extras == null){Log.d(TAG, "category = null"); category = null;}
        else {
            category = (String) extras.get("type");
            Log.d(TAG, "category = " + category);
            txt_title.setText(category.toUpperCase());
            // getCategory reads under the current location and getOnlineCoupons always under
            // online; both filter by category the same way.
            if(locationStringFirebase != "online")getCategory();
            else getOnlineCoupons();
        }
     }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
        resumeAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) { Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid()); }
                else { Log.d(TAG, "onAuthStateChanged:signed_out"); }
            }
        };
        FirebaseAuth.getInstance().addAuthStateListener(resumeAuthListener);
        // Before the query has answered the list is empty and the spinner keeps showing; the
        // query callback runs the same two steps with data.
        if (couponList.size() > 0) {
            initSort();
            setAdapter();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        FirebaseAuth.getInstance().removeAuthStateListener(resumeAuthListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FirebaseAuth.getInstance().removeAuthStateListener(authListener);
    }


	/**
	 * Must run before the extras are read, because onCreate sets the title right after and the
	 * query callbacks hide the spinner.
	 */
	protected void initWidgets(){
        txt_title=findViewById(R.id.txt_title);
        loading = findViewById(R.id.loading_category);
        loading.setVisibility(View.VISIBLE);
        backButton=findViewById(R.id.reward_browse_back);
		backButton.setOnClickListener(this);
		noCoupons = findViewById(R.id.no_coupons);
		noCoupons.setVisibility(View.GONE);
    }

	public void onClick(View v){
		switch (v.getId()) {
		case R.id.reward_browse_back:
			Utils.finish(this);
			break;

		}
	}

	/**
	 * Appended to, never cleared, by whichever single query onCreate starts; onResume, sorting and
	 * the grid read it.
	 */
	ArrayList<Coupon> couponList = new ArrayList<>();
    /**
     * Passed on to RedemptionActivity with each tapped coupon.
     */
    private String locationStringFirebase = "online";

	public void getCategory() {
        Log.d(TAG,"getCategory()");
        Log.d(TAG,"Directory is approvedcoupons/"+locationStringFirebase+"/c/"+category);

        // Keeps only the children of approvedcoupons/<location> whose c equals category;
        // keepSynced keeps this query's data cached and updated locally.
        Query query = FirebaseDatabase.getInstance().getReference("approvedcoupons").child(locationStringFirebase).orderByChild("c").equalTo(category);
        query.keepSynced(true);

		query.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				// A child that does not map to Coupon is logged and skipped, and the rest still
				// load.
				for(DataSnapshot ds : dataSnapshot.getChildren()){
					try {
						Coupon currentCoupon = ds.getValue(Coupon.class);
						couponList.add(currentCoupon);
                        Log.d(TAG,"current coupon is: "+currentCoupon.getQ());
					} catch (Exception e) { Log.d(TAG, "Coupon cast failed"); }

				}
                initSort();
                setAdapter();
			}
			@Override
			public void onCancelled(DatabaseError error) {
                // On failure the spinner is hidden and a toast is shown, while the no-rewards
                // message stays hidden.
                loading.setVisibility(View.GONE);
                Toast.makeText(RewardBrowse.this, "Rewards could not be loaded", Toast.LENGTH_SHORT).show();
            }
		});
	}

	public void getOnlineCoupons() {
		Log.d(TAG,"getOnlineCoupons");
		Log.d(TAG,"Category is "+category);

		Query query = FirebaseDatabase.getInstance().getReference("approvedcoupons").child("online").orderByChild("c").equalTo(category);
        query.keepSynced(true);

		query.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				for(DataSnapshot ds : dataSnapshot.getChildren()){
					try {
						Coupon currentCoupon = ds.getValue(Coupon.class);
						couponList.add(currentCoupon);
					} catch (Exception e) { Log.d(TAG, "Coupon cast failed"); }

				}
                initSort();
                setAdapter();
			}
			@Override
			public void onCancelled(DatabaseError error) {
                loading.setVisibility(View.GONE);
                Toast.makeText(RewardBrowse.this, "Rewards could not be loaded", Toast.LENGTH_SHORT).show();
            }
		});
	}

	public void setAdapter(){

		Log.d(TAG, "size: "+ couponList.size());

		try {
            loading.setVisibility(View.GONE);
            noCoupons.setVisibility(View.GONE);
            if (couponList.size()>0) {
				// Each grid item gets half the display width; for example, a 1080 px display gives
				// 540 px.
				Display display = ((WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				int width = (int)(display.getWidth()*0.5);
				final GridView grid = findViewById(R.id.reward_browse_grid);
                // The adapter takes MainActivity.parentActivity's application context; if that is
                // null, the catch below logs the failure and the grid stays empty.
                grid.setAdapter(new CouponGridAdapter(MainActivity.parentActivity.getApplicationContext(),couponList,width));

				grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // position indexes couponList, which is in the same sorted order that was
                        // given to the adapter.
                        Utils.start_Activity(RewardBrowse.this, RedemptionActivity.class,locationStringFirebase,couponList.get(position));
                        Log.d(TAG, "coupon QR pressed: "+couponList.get(position).getQ());
					}
				});
			}
			else {noCoupons.setVisibility(View.VISIBLE);}
		} catch (Exception e) {Log.d(TAG, "RewardBrowse: " + e);}
	}

	/**
	 * Sorts in place in Coupon's natural order, which is the order the grid shows.
	 */
	public void initSort(){
		Log.d(TAG,"initSort");
		Collections.sort(couponList);
	}

	@Override
	public void onBackPressed(){
		Utils.finish(this);
	}
}
