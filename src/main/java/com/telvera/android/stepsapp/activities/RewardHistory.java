/*
 * Shows the redemption history stored for one user. onCreate reads the user id from the intent
 * extra "type" and, if present, getHistory reads point_history/<userId> from the Firebase Realtime
 * Database once. Each child becomes a redeemHistory, the list is sorted, and setAdapter shows it
 * or a "no redemptions" message. The sign-in listeners only log the current state, and the back
 * button and the back key both leave through Utils.finish.
 */
package com.telvera.android.stepsapp.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.Utils;
import com.telvera.android.stepsapp.adapters.RewardHistoryAdapter;
import com.telvera.android.stepsapp.objects.redeemHistory;

import java.util.ArrayList;
import java.util.Collections;

public class RewardHistory extends Activity implements View.OnClickListener{

    private static final String TAG = "RewardHistory";
    /**
     * Only getHistory's callback fills this, and initSort and setAdapter read it. Nothing in this
     * class clears it, so every getHistory call adds to the entries already held.
     */
    ArrayList<redeemHistory> couponList = new ArrayList();

    private ImageView backButton;
    private ProgressBar loading;
    private TextView noRedemption;
    private String userId;
    private ListView listView;
    // The sign-in listeners added in onCreate and onResume, removed in onDestroy and onPause.
    private FirebaseAuth.AuthStateListener authListener, resumeAuthListener;

    public RewardHistory() {

    }

    /**
     * Sets up the views and loads the redemption history for the user id
     * passed in the intent extras.
     */
    public void onCreate(Bundle savedInstanceState){
        setContentView(R.layout.reward_history);
        super.onCreate(savedInstanceState);
        Log.d(TAG, "RewardBrowse: onCreate");
        initWidgets();
        setListener();

        // With no extras, or no value under "type", no query runs and the history is never loaded.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            userId= null;
        }else{
            userId = (String) extras.get("type");
            if(userId != null){
                getHistory();
            }else{
                Log.d(TAG, "userId passed in is null");
            }
        }
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                } else {
                    // User is signed out
                    Log.d(TAG, "onAuthStateChanged:signed_out");
                }
            }
        };
        FirebaseAuth.getInstance().addAuthStateListener(authListener);
    }

    @Override
    protected void onResume(){
        super.onResume();
        Log.d(TAG, "RewardBrowse: onResume");
        // onCreate also sets the back-button listener, and setting it again here just replaces it
        // with the same listener.
        setListener();
        // A new listener is made on every resume and removed in the matching onPause, so at most
        // one resume listener is registered at a time.
        resumeAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                } else {
                    // User is signed out
                    Log.d(TAG, "onAuthStateChanged:signed_out");
                }
            }
        };
        FirebaseAuth.getInstance().addAuthStateListener(resumeAuthListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FirebaseAuth.getInstance().removeAuthStateListener(resumeAuthListener);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // This removes the listener that onCreate added.
        FirebaseAuth.getInstance().removeAuthStateListener(authListener);
    }

    public void initWidgets(){
        loading = findViewById(R.id.no_history);
        backButton = findViewById(R.id.reward_history_back);
        noRedemption = findViewById(R.id.no_redemptions);
        listView = findViewById(R.id.reward_history_list);
        // The empty-history message stays hidden until setAdapter finds no entries.
        noRedemption.setVisibility(View.INVISIBLE);
    }

    protected void setListener(){
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled, and clicks from any other id are ignored.
        switch (v.getId()){
            case R.id.reward_history_back:
                Utils.finish(this);
                break;
        }
    }

    @SuppressLint("RestrictedApi")
    public void getHistory(){
        loading.setVisibility(View.VISIBLE);
        // This is a single read, not a live listener, so later changes under the node don't
        // refresh the list. The loading view stays visible until setAdapter or onCancelled hides
        // it.
        FirebaseDatabase.getInstance().getReference().child("point_history").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // If the node is missing its value is null, and initSort and setAdapter still run
                // on the empty list, so the "no redemptions" text appears.
                if(dataSnapshot.getValue() == null){
                    Log.d(TAG, "Redemption history is empty");
                }else{
                    for(DataSnapshot child : dataSnapshot.getChildren()){
                        // A child that can't be mapped to redeemHistory is logged and skipped, so
                        // with three children and one malformed the list gets two rows.
                        try{
                            couponList.add(child.getValue(redeemHistory.class));
                        }catch(Exception e){
                            Log.d(TAG, "Failed cast");
                        }
                    }
                }
                initSort();
                setAdapter();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                loading.setVisibility(View.INVISIBLE);
                Toast.makeText(RewardHistory.this, "Reward history could not be loaded", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void initSort(){
        Log.d(TAG,"initSort");
        // The sort uses redeemHistory's own compareTo ordering, and the loop then logs each entry
        // in sorted order.
        Collections.sort(couponList);
        for(redeemHistory reddyHist : couponList){
            Log.d(TAG, Utils.msToString(reddyHist.getD())+": "+reddyHist.getD());
        }
    }

    public void setAdapter(){
        Log.d(TAG,"size: " + couponList.size());
        Log.d(TAG,"setAdapter");
        try {
            if(couponList.size() > 0 ){
                loading.setVisibility(View.INVISIBLE);
                // The adapter is built with the application context of MainActivity.parentActivity
                // rather than this activity.
                RewardHistoryAdapter adapter = new RewardHistoryAdapter(MainActivity.parentActivity.getApplicationContext(),couponList);
                listView.setAdapter(adapter);
            }else{
                noRedemption.setVisibility(View.VISIBLE);
                loading.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            Log.d(TAG,"RewardHistory: "+e);
        }
    }

    /**
     * The back key behaves exactly like the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        Utils.finish(this);
    }

}// END OF CLASS
