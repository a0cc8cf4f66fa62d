package com.telvera.android.stepsapp.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Picasso;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.StepsForeground;
import com.telvera.android.stepsapp.Utils;
import com.telvera.android.stepsapp.activities.ChatActivity;
import com.telvera.android.stepsapp.activities.MainActivity;
import com.telvera.android.stepsapp.activities.StepStoryTestActivity;
import com.telvera.android.stepsapp.adapters.RankingPageAdapter;
import com.telvera.android.stepsapp.objects.facebookFriend;
import com.telvera.android.stepsapp.objects.stepsFriend;
import com.telvera.android.stepsapp.objects.userLikeStatus;
import com.telvera.android.stepsapp.objects.userRank;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Rank extends Fragment implements View.OnClickListener{

    // Store instance variables
    private static final String TAG = "Fragment_Rank";
    /**
     * One FirebaseFunctions instance serves every callable used here: incrementCoin,
     * getPointTotal, aF and rDF.
     */
    private final FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
    /**
     * Held so showToast and a finished story download can cancel the toast still on screen before
     * another one appears.
     */
    private Toast statusToast;
    // Activity containing Fragment to handle interactions
    private Activity context;

    // GUI components
    private View layout;
    public ConstraintLayout mHeaderBar;
    public TextView leaderboardTitle;
    public ImageView mProfilePic;
    private ImageView storyTint;
    private ConstraintLayout storyBox;
    private SpinKitView storySpinner;
    private TextView storyProgress;
    ProgressBar progressBar;
    private ListView mListView;
    private SwipeRefreshLayout refresh;
    /**
     * Becomes true once any child is seen under step_story_metadata for this profile;
     * checkStoryStatus never sets it back to false, and startStory downloads only while it is
     * true.
     */
    private boolean storyExists = false;

    // Firebase meta data
    public String mUserId;
    /**
     * Read from the Facebook profile in onCreate and passed both to the userRank written on a
     * first run and to RankingPageAdapter.
     */
    public String mFullName;

    //step data
    public long userSteps1 = -1;
    /**
     * -1 means not read yet for both step fields: userSteps1 comes from the user's own entry under
     * like_status, userSteps2 from the newest step_week_data entry, and the foreground service is
     * started only with values that are known.
     */
    public long userSteps2 = -1;

    //Friend data
    final ArrayList<stepsFriend> Friends = new ArrayList<>();
    /**
     * Names of users whose like entry is dated today; rebuilt by the getWhoLiked listener and
     * handed directly to the likes popup's ArrayAdapter.
     */
    final ArrayList<String> whoLiked = new ArrayList<>();
    /**
     * Null until initRankList first finds all four values set; initRankList and the getPointTotal
     * callback test for null to tell a first build from an update.
     */
    private RankingPageAdapter rankAdapter;
    Profile userProfile;

    /**
     * Rebuilt by getFacebookFriendIds from each Graph response, with the user's own profile always
     * placed at index 0 ahead of the friends.
     */
    final ArrayList<facebookFriend> facebookFriends = new ArrayList<>();
    /**
     * Each of these four lists holds exactly one Boolean at index 0, added by initBooleanArrays,
     * so the flag can be changed from inside anonymous listeners; refresh_enabled is also given to
     * the adapter, which holds the same list object. user_refresh lets one rebuild skip the
     * 100-second wait.
     */
    private final ArrayList<Boolean> user_refresh = new ArrayList<>();
    /**
     * Once set to true, the next getWhoLiked update opens the likes popup and sets it back to
     * false.
     */
    private final ArrayList<Boolean> displaying_who_liked = new ArrayList<>();
    /**
     * Must be true for createRankPage to rebuild; forceUpdateRankPage sets it back to true.
     */
    private final ArrayList<Boolean> refresh_enabled = new ArrayList<>();
    /**
     * While true, onStart and onResume skip createRankPage and createRankPage's listener does
     * nothing; onCreate and initializeFriendsList set it, and only forceUpdateRankPage clears it.
     */
    private volatile ArrayList<Boolean> createRankPageDisabled = new ArrayList<>();
    /**
     * Starts at 0 so the first timeToReset call sees far more than 100 seconds elapsed and returns
     * true.
     */
    public long timeOfLastRankGeneration = 0;
    private final long RESUME_WAIT_PERIOD = 100000; // 100 seconds
    /**
     * Default-locale date format; a like counts only when its stored date string equals today's
     * date rendered in exactly this format.
     */
    DateFormat dateFormat = DateFormat.getDateInstance();
    /**
     * currentTime and startTime are set by initTime; count tallies story files found or downloaded
     * in downloadFromCloud and goes back to 0 when a story opens or a download fails.
     */
    private long currentTime, startTime, count = 0;
    /**
     * Highest percentage shown during a story download, so the progress text never moves backwards
     * while several files report at once.
     */
    private int percentDone = 0;
    public String currentDate, profile_id;
    public String fullName = "";
    /**
     * -1 means not known yet; initRankList builds nothing until both are set.
     */
    private int rankPos = -1, totalPoints = -1;
    /**
     * The list the adapter shows; only displayFriendRanking sets it, so no adapter can exist
     * before the first full rebuild.
     */
    private ArrayList<stepsFriend> rankList;
    /**
     * Starts 90 seconds in the past so the first check that more than 10000 ms have passed since
     * onCreateTime succeeds; each rebuild then sets it to now, which turns away another rebuild
     * for 10 seconds.
     */
    private long onCreateTime = Utils.getTimeAsLong() - 90000;


    /**
     * Constructor
     */
    public Fragment_Rank() {
    }

    /**
     * Inflates the layout only on the first call and reuses it afterwards. On later calls the kept
     * view is first detached from its previous parent, because Android throws when a view that
     * already has a parent is added to another container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Log.d(TAG, "onCreateView()");
        if (layout == null){
            Log.d(TAG, "layout is null");
            context = this.getActivity();
            // Inflated without a parent; the fragment container attaches the returned view.
            layout = context.getLayoutInflater().inflate(R.layout.fragment_rank, null);

            //set id's
            mHeaderBar = layout.findViewById(R.id.header_bar);
            leaderboardTitle = layout.findViewById(R.id.leaderboard_title);
            mProfilePic = layout.findViewById(R.id.profileImage);

            storyBox = layout.findViewById(R.id.user_pic_box);
            storySpinner = layout.findViewById(R.id.spinner);
            storyProgress = layout.findViewById(R.id.progress_text);
            storyTint = layout.findViewById(R.id.download_tint);
            // Loads the tint that is drawn over the profile picture while a story download runs.
            Picasso.get().load(R.drawable.dot_rank_adapter_tint).into(storyTint);
            // The spinner stays hidden until downloadFromCloud finds files to fetch.
            storySpinner.setVisibility(View.INVISIBLE);

            progressBar = layout.findViewById(R.id.progress_bar);
            if(layout.findViewById(R.id.fb_share_button) == null){
                Log.d(TAG, "share button xml call is null");
            }
            mListView = layout.findViewById(R.id.ranking_list);
            refresh = layout.findViewById(R.id.ranking_refresh);
            // Only the story box gets a click listener, and onClick routes it to startStory.
            initButtons();
        }else{
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null)
                parent.removeView(layout);
            else{
                Log.d(TAG, "onCreateView has null layout and null parent");
            }
        }
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        // get current user id
        userProfile = Profile.getCurrentProfile();
        // Profile.getCurrentProfile() must return a profile here, since its id keys every database
        // path used by this fragment.
        mUserId = userProfile.getId();
        mFullName = userProfile.getName();
        // Must run before any flag is read or written with get(0) or set(0, ...), since the lists
        // start empty.
        initBooleanArrays();
        // Starts a persistent listener, so whoLiked keeps following the database for the
        // fragment's lifetime.
        getWhoLiked();

        // Blocks createRankPage from onStart and onResume while this first read decides between
        // setting up a new list and showing the existing one.
        createRankPageDisabled.set(0,true);
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("ranking").child("like_status").child(mUserId);
        // keepSynced keeps a local copy of this path, so single reads here and in createRankPage
        // can be answered from the cache.
        mDatabase.keepSynced(true);
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener(){
            @Override
            public void onDataChange(DataSnapshot dataSnapshot){
                // An empty like_status node means a first run: the user's ranking entry and
                // friends must be created before anything can be shown.
                if (dataSnapshot.getValue() == null){
                    // no like_status data yet, so the friends list has to be initialized
                    initializeFriendsList();
                }else{
                    //there are children under like_status
                    if (Utils.compareTimeAsLong(onCreateTime) > 10000) {
                        onCreateTime = Utils.getTimeAsLong();
                        //call setAndDisplayUserData to get initRankList called on oncreate
                        setAndDisplayUserData(dataSnapshot);
                        initTimeUntilRegenerate();
                        Friends.clear();
                        createFriendsArray(dataSnapshot);
                        filterFriendsArray();
                        sortFriends();
                        if (userSteps1 != -1) {
                            // rankPos is computed from Friends before displayFriendRanking inserts
                            // its extra head entry, so the user at sorted index i gets rank i + 1.
                            updateRankPos();
                        }
                        displayFriendRanking();
                        // Passes Friends itself, so the later comparisons see the list as it
                        // stands when the Graph response arrives.
                        scanForNewFacebookFriends(Friends);
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError firebaseError){
                //read failed
                Log.d(TAG, "Init read failed, generating rank page");
                // The rebuild still needs createRankPageDisabled cleared, and onCreate set it to
                // true above.
                createRankPage();
            }
        });
        // Runs alongside the like_status read. Each side starts the foreground service with what
        // it has, and setAndDisplayUserData does so only once userSteps2 is also set.
        getUserSteps();


        // Calls incrementCoin once per onCreate with the user id. The result is only logged, and a
        // failed task's exception is caught inside then().
        Map<String, String> data = new HashMap<>();
        data.put("uid", mUserId);
        mFunctions.getHttpsCallable("incrementCoin")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) {
                        try {
                            Log.d(TAG, "incrementCoin result is " + task.getResult().getData());
                            return "success";
                        } catch (Exception e) {
                            Log.d(TAG, "incrementCoin: return from firebase failed " + e.getMessage());
                            return "failed";
                        }
                    }
                });
    }


    @SuppressLint("RestrictedApi")
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "Fragment_Rank: onStart");
        // Reloads the profile picture and attaches the story listener on every start.
        initProfile();
        initTime();
        // initTime must run first, because the login date written is the currentTime it has just
        // set.
        updateLoginDatePure();
        FirebaseAuth.getInstance().getCurrentUser();

        Log.d(TAG, "Reset enabled");
        // A start tries a rebuild only after a forced update has cleared the flag, and that
        // rebuild is still subject to the 100-second and 10-second checks.
        if (!createRankPageDisabled.get(0)) {
            createRankPage();
        }
        // Set again on each start so the swipe gesture always calls this fragment's
        // createRankPage.
        initRefresh();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onResume(){
        super.onResume();
            Log.d(TAG, "Fragment_Rank: onResume()");
            initTime();
            updateLoginDatePure();
            // Same gate as onStart. Because onResume follows onStart, a start can issue two reads,
            // and the 10-second onCreateTime gate keeps two reads that arrive close together from
            // both rebuilding.
            if (!createRankPageDisabled.get(0)) {
                createRankPage();
            }
        }


    /**
     * Does nothing without a current Facebook profile; otherwise requests the 80x80 picture, with
     * the default icon as both placeholder and error image.
     */
    public void initProfile(){
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            fullName = profile.getName();
            profile_id = profile.getId();
            // profile_id must be set before this call, since checkStoryStatus uses it as the
            // database key.
            checkStoryStatus();
            Picasso.get().load(profile.getProfilePictureUri(80, 80))
                    .placeholder(R.drawable.ic_rank_profile_default)
                    .error(R.drawable.ic_rank_profile_default)
                    .into(mProfilePic);
        }
    }

    public void initButtons(){
        storyBox.setOnClickListener(this);
    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.user_pic_box:
                startStory();
                break;
        }
    }





    /**
     * Adds each flag only when its list is empty, so repeated calls keep existing values and no
     * list ever grows past one element.
     */
    private void initBooleanArrays(){
        if (user_refresh.isEmpty()) {
            user_refresh.add(false);
        }
        if (displaying_who_liked.isEmpty()){
            displaying_who_liked.add(false);
        }
        if (refresh_enabled.isEmpty()){
            refresh_enabled.add(true);
        }
        if (createRankPageDisabled.isEmpty()){
            createRankPageDisabled.add(false);
        }
    }

    public void initRefresh() {
        refresh.setColorSchemeColors(this.getResources().getColor(R.color.startColor1));
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "Refresh enabled");
                // Hides the swipe spinner at once; the rebuild runs when the read returns and
                // replaces the list then.
                refresh.setRefreshing(false);
                // user_refresh bypasses the 100-second wait and the onCreateTime reset opens the
                // 10-second gate, but the rebuild still needs refresh_enabled true and
                // createRankPageDisabled false.
                user_refresh.set(0, true);
                onCreateTime = Utils.getTimeAsLong() - 90000;
                createRankPage();
            }
        });
    }

    /**
     * Initializes instance variables for timer
     */
    public void initTime() {
        //init time
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // currentDate is the same date text that getWhoLiked compares with stored like dates.
        currentTime = calendar.getTimeInMillis();
        currentDate = dateFormat.format(currentTime);
        // Keeps today's date and sets hour, minute and second to 0, so startTime falls at the
        // start of the current day in the device's time zone.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        startTime = calendar.getTimeInMillis();
    }



    /**
     * Calculates time until rank page is eligible to be regenerated
     */
    public void initTimeUntilRegenerate() {
        // Records when the last rebuild happened; timeToReset returns true only once 100000 ms
        // have passed since this moment.
        Log.d(TAG, "initTimeUntilRegenerate()");
        Calendar cal = Calendar.getInstance();
        timeOfLastRankGeneration = cal.getTimeInMillis();
    }

    /**
     * Generates rank page
     */
    public void createRankPage() {
        Log.d(TAG, "createRankPage()");
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("ranking").child("like_status").child(mUserId);
        mDatabase.keepSynced(true);
        // Every check is made when the data arrives, not when the call is made, so a flag changed
        // in between decides the outcome.
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener(){
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot){
                Log.d(TAG, "Refresh enabled is " + refresh_enabled.get(0));
                // A rebuild needs either 100 s since the last one or a pending user or forced
                // refresh, and refresh_enabled must also be true. Example: 40 s after a rebuild
                // with user_refresh false, timeToReset is false and nothing happens; after a
                // swipe, user_refresh is true and the read goes on to the next checks.
                if ((timeToReset() || user_refresh.get(0)) && refresh_enabled.get(0)) {
                   if (!createRankPageDisabled.get(0)) {
                       if (Utils.compareTimeAsLong(onCreateTime) > 10000) {
                           // Set before the work starts, so another read arriving within 10
                           // seconds is turned away.
                           onCreateTime = Utils.getTimeAsLong();
                           Log.d(TAG, "Refresh enabled!");
                           // The step value and points are requested before the list is rebuilt;
                           // the adapter appears on whichever initRankList call finds all four
                           // values set.
                           setAndDisplayUserData(dataSnapshot);
                           initTimeUntilRegenerate();
                           // Friends is cleared and refilled in place, so every rebuild starts
                           // from the snapshot alone.
                           Friends.clear();
                           createFriendsArray(dataSnapshot);
                           filterFriendsArray();
                           sortFriends();
                           if (userSteps1 != -1) {
                               updateRankPos();
                           }
                           displayFriendRanking();
                           // Cleared only after a rebuild, so a user refresh that the gate turned
                           // away stays pending for the next read.
                           user_refresh.set(0, false);
                       } else {
                           Log.d(TAG, "refreshed within 10 seconds ago");
                       }
                   }
                }
            }
            @Override
            public void onCancelled(DatabaseError firebaseError){
                //read failed
                Log.d(TAG, "Read failed in generateFriendsList");
            }
        });
    }

    private void setAndDisplayUserData(@NonNull final DataSnapshot dataSnapshot){
        Log.d(TAG, "setAndDisplayUserData()");
         // The user's own step count is stored as the s field of the user's own child in the same
         // like_status snapshot.
         if (dataSnapshot.child(mUserId).child("s").getValue() != null) {
            userSteps1 = dataSnapshot.child(mUserId).child("s").getValue(Long.class);
             Log.d(TAG, "user steps: " + userSteps1);
            // Has no effect until the other three values are also set.
            initRankList();
        }
        else{
            Log.d(TAG, "user steps == null");
            // Applies only the first time; once a value is held, a missing field keeps the
            // previous count.
            if (userSteps1 == -1){
                // With no stored step value the user has 0 steps, so the rank and the list can
                // still be built.
                userSteps1 = 0;
                initRankList(0);
            } else{
                initRankList();
            }
        }

        Log.d(TAG, "Start foreground service: " + userSteps1 + " | " + userSteps2);
        // Both values must be known here; getUserSteps covers the case where only one of them is.
        if (userSteps1 != -1 && userSteps2 != -1){
            StepsForeground.foregroundService.startForegroundService(Long.toString(userSteps1), Long.toString(userSteps2));
        }


        // Asks getPointTotal for the user's points. The callback builds only when no adapter
        // exists yet; once one exists, the new totalPoints is picked up by the next rebuild or by
        // updatePointBalance.
        Map<String, String> data = new HashMap<>();
        data.put("id", mUserId);
        mFunctions.getHttpsCallable("getPointTotal")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, Object>() {
                    @Override
                    public Object then(@NonNull Task<HttpsCallableResult> task) {
                        try {
                            // The cast works only when the function returns an Integer; any other
                            // type, or a failed task, throws and is caught below, leaving
                            // totalPoints unchanged.
                            totalPoints = (int) task.getResult().getData();
                            if (rankAdapter == null){
                                initRankList();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });

    }
    public void createFriendsArray(DataSnapshot dataSnapshot){
        Log.d(TAG, "createFriendsArray");
        //method to create array of user's friends along with their name, steps, id, and profile picture bitmap
        for (DataSnapshot snapshot : dataSnapshot.getChildren()){
            try {
                // A child that does not map onto stepsFriend is skipped, so Friends may hold fewer
                // entries than the snapshot has children.
                Friends.add(snapshot.getValue(stepsFriend.class));
            }catch (Exception e){
                Log.d(TAG, "Friend object cast didn't work. Most likely due to inconsistency in Firebase");
            }
        }
        Log.d(TAG, "returning from createFriendsArray with " + Friends.size());
        // Utils.friends gets its own list of friendClone results, taken before filtering and
        // sorting, so later changes to the Friends list, such as filtering and the inserted head
        // entry, do not reach it.
        ArrayList<stepsFriend> sharedFriends = new ArrayList<>();
        for (stepsFriend friend : Friends){
            sharedFriends.add(friend.friendClone());
        }
        Utils.friends = sharedFriends;

    }

    private void scanForNewFacebookFriends(final ArrayList<stepsFriend> stepsFriendList){
        Log.d(TAG, "scanForNewFacebookFriends()");
        // The toast needs MainActivity.parentActivity; without it no scan is made at all.
        if (MainActivity.parentActivity != null) {
            Toast.makeText(MainActivity.parentActivity, "Updating friends list...", Toast.LENGTH_LONG).show();
            // Requests the user's friends from the Graph API; the callback runs when the response
            // arrives.
            String req = "/"+ Profile.getCurrentProfile().getId() +"/friends";
            GraphRequest.newGraphPathRequest(
                    AccessToken.getCurrentAccessToken(), //AccessToken for the graph request
                    req,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            JSONObject object;
                            try {

                                // A response with no JSON body yields null here;
                                // getFacebookFriendIds then catches the failed lookup and leaves
                                // facebookFriends as it was, and updateFriends still runs.
                                object = response.getJSONObject();
                                //parse facebookFriends to facebookFriendClass
                                getFacebookFriendIds(object);
                                //getNewFriends
                                updateFriends(stepsFriendList);
                            }catch (JSONException e) {
                                Log.d(TAG, "Got a null JSON object");
                                e.printStackTrace();
                            }
                        }
                    }).executeAsync();
        }else{
            Log.e(TAG, "scanForNewFacebookFriends: MainActivity.parentActivity == null");
        }
    }

    private void updateFriends(final ArrayList<stepsFriend> stepsFriendsList){
        Log.d(TAG, "getNewFriends()");
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("ranking").child("like_status").child(mUserId);
        // Reads like_status again, so new friends are judged against every stored entry and not
        // only against the filtered list passed in.
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener(){
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot){
                // Additions go through the aF function and removals through rDF; neither call is
                // awaited here.
                findNewFriends(stepsFriendsList, dataSnapshot);
                deleteFriends(stepsFriendsList);
                // Regeneration is forced 3 s later, and also when the read is cancelled.
                forceUpdateRankPageLater();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError){
                forceUpdateRankPage();
            }
        });
    }

    private void findNewFriends(ArrayList<stepsFriend> stepsFriendsList, DataSnapshot dataSnapshot){
        ArrayList<Long> newFriends = new ArrayList<>();
        // A Facebook friend counts as new only when no entry in stepsFriendsList has its id and
        // like_status has no child with that id. With an empty stepsFriendsList the inner loop
        // never runs, so nobody is added.
        for (int i = 0; i < facebookFriends.size(); i++){
            Log.d(TAG, "Got homie " + facebookFriends.get(i).getName());
            for (int j = 0; j < stepsFriendsList.size(); j++){
                try{
                    if (stepsFriendsList.get(j).geti() != null) {
                        // Comparing a long with a Long unboxes, so ids are compared by value. A
                        // match breaks out before the last-index check below, so a friend found at
                        // the last position is not added.
                        if (facebookFriends.get(i).getId() == Long.valueOf(stepsFriendsList.get(j).geti())) {
                            break;
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                // Reached only when no earlier entry matched. Example with three entries and no
                // match: at j = 2 the id is looked up in the snapshot.
                if (j == stepsFriendsList.size() - 1){
                    if (dataSnapshot.child(String.valueOf(facebookFriends.get(i).getId())).getValue() == null) {
                        Log.d(TAG, "New friend " + facebookFriends.get(i).getName());
                        newFriends.add(facebookFriends.get(i).getId());
                    }
                }
            }

        }
        for (int x = 0; x < newFriends.size(); x++ ){
            Map<String, Object> friendData = new HashMap<>();
            friendData.put("u", mUserId);
            friendData.put("aBQ", false);
            friendData.put("f", newFriends.get(x));
            // Each call registers one new friend; the results are not read.
            mFunctions.getHttpsCallable("aF")
                    .call(friendData);
        }
        Log.d(TAG, "Add homie time: x" +  newFriends.size());
    }

    private void deleteFriends(ArrayList<stepsFriend> stepsFriendsList){
        ArrayList<Long> deletedFriends = new ArrayList<>();
        for (int j = 0; j < stepsFriendsList.size(); j++){
            // Entries whose q flag is true are left alone.
            if (!stepsFriendsList.get(j).getq()) {
                //if dud hasn't been deleted from Friend.java class already
                if (stepsFriendsList.get(j).geti() != null){
                    long userId = Long.valueOf(stepsFriendsList.get(j).geti());
                    // A stored friend is marked for removal only when the loop reaches the last
                    // Facebook entry without finding the id. The user's own id breaks out on the
                    // first pass, so it is never removed, and with an empty facebookFriends list
                    // nothing is removed.
                    for (int i = 0; i < facebookFriends.size(); i++) {
                        if (facebookFriends.get(i).getId() == userId){
                            break;
                        }else if (userId == Long.parseLong(mUserId)){
                            break;
                        }
                        if (i == facebookFriends.size() - 1){
                            deletedFriends.add(userId);
                        }
                    }
                }
            }
        }
        for (int y = 0; y < deletedFriends.size(); y++){
            // A copy of y that the callback can capture, since y itself keeps changing.
            int finalY = y;
            Map<String, Object> friendData = new HashMap<>();
            friendData.put("u", mUserId);
            friendData.put("f", deletedFriends.get(y));
            mFunctions.getHttpsCallable("rDF")
                    .call(friendData)
                    .continueWith(new Continuation<HttpsCallableResult, String> () {
                        @Override
                        public String then(@NonNull Task<HttpsCallableResult> task) {
                            // Only the callback for the last removal issued forces an update, when
                            // that call completes, whether or not the earlier calls have finished.
                            if (finalY == deletedFriends.size() - 1) {
                                forceUpdateRankPage();
                            }
                            return null;
                        }
                    });

        }
    }

    public void filterFriendsArray(){
        Log.d(TAG, "filterFriendsArray()");
        //method to filter out users that haven't logged in within the last month
        ArrayList<stepsFriend> temp = new ArrayList<>();
        for (int j=0; j<Friends.size(); j++){
            long unix = Friends.get(j).getd();
            String name;
            if (Friends.get(j).getn() != null) {
                name = Friends.get(j).getn();
                // Keeps an entry only when it has a real name (not null and not the text null) and
                // a d time within 30 days. Example: a d time 31 days ago gives 2678400000 ms, over
                // the limit, so the entry is dropped.
                if (hasLoggedInWithinLastMonth(unix) && !name.equals("null")){
                    Log.d(TAG, "Friend " + Friends.get(j).getn() + " is valid");
                    temp.add(Friends.get(j));
                }
            }
        }
        // Rebuilt in place so every holder of Friends sees the filtered list.
        Friends.clear();
        for(int g = 0; g<temp.size(); g++){
            Friends.add(temp.get(g));
        }
    }
    /**
     * Measured against the device clock; a d time in the future gives a negative difference and
     * passes.
     */
    private boolean hasLoggedInWithinLastMonth(long unixStartTime) {
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        //2592000000 milliseconds in 30 days
        return ((currentTime - unixStartTime) <= 2592000000L);
    }

    //insertion sort
    private void sortFriends(){
        Log.d(TAG, "sortFriends()");
        //method to sort friend array by steps, descending, using insertion sort
        for (int i=1; i<Friends.size(); i++){
            // Moves entry i left while its neighbour on the left has fewer steps. Example with
            // steps [5, 9, 7]: i = 1 swaps to [9, 5, 7]; i = 2 moves 7 past 5 and stops at 9,
            // giving [9, 7, 5].
            for (int j=i; j>0; j--){
                // Strict less-than: equal step counts are not swapped, so ties keep their order
                // from the snapshot.
                if (Friends.get(j-1).gets() < Friends.get(j).gets()){
                    stepsFriend temp = Friends.get(j);
                    Friends.set(j, Friends.get(j-1));
                    Friends.set(j-1, temp);
                } else{
                    break;
                }
            }
        }
    }

    private void displayFriendRanking(){
        Log.d(TAG, "displayFriendRanking()");
        Log.d(TAG, "Friends has a size of " + Friends.size());
        ArrayList<stepsFriend> filteredList = new ArrayList<>();
        if (Friends.size() > 0) {
            //position 0 holds a copy of the first entry
            filteredList = Friends;
            filteredList.add(0, Friends.get(0));
        }
        // With no friends, rankList becomes an empty list rather than null, so initRankList can
        // still build.
        rankList = filteredList;
        initRankList();
    }

    public boolean timeToReset(){
        Log.d(TAG, "timeToReset()");
        Calendar cal = Calendar.getInstance();
        // Example: after a rebuild at time t, a check at t + 99 s gives 99000 ms, below 100000, so
        // false; at t + 100 s it is true.
        long milliseconds = cal.getTimeInMillis() - timeOfLastRankGeneration;
        if (milliseconds >= RESUME_WAIT_PERIOD){
            return true;
        } else return false;
    }

    public void setPreloadLimit(){
        int loadLimit = 50;
        // Touches at most 50 positions, or one fewer than Friends holds. Example: with 10 entries,
        // positions 0 to 8 are touched; with 80, positions 0 to 49.
        if(Friends.size() <= loadLimit){loadLimit = Friends.size() - 1;}
        for (int i = 0; i < loadLimit; i++){
            // The result is discarded; any effect comes from the adapter's isEnabled.
            mListView.getAdapter().isEnabled(i);
        }
    }

    public void viewLikes(){
        Log.d(TAG, "viewLikes()");
        // Any failure while building or showing the popup, such as having no attached activity, is
        // caught and only printed.
        try {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
            // Inflate the custom layout/view
            View customView = inflater.inflate(R.layout.popup_display_likes, null);

            Display display = ((WindowManager) getActivity().getSystemService(getActivity().WINDOW_SERVICE)).getDefaultDisplay();
            int deviceHeight = display.getHeight();
            int deviceWidth = display.getWidth();

            Log.d(TAG, "whoLikedList has size of: " + whoLiked.size());

            // Initialize a new instance of popup window
            final PopupWindow pw = new PopupWindow(
                    customView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true
            );
            // Set an animation for the popup window
            pw.setAnimationStyle(R.style.LikesAnim);

            // Find the widget's reference from custom view
            ListView like_list = customView.findViewById(R.id.who_liked_list);
            // The adapter is given whoLiked itself, so the popup shows the list as the last
            // getWhoLiked update left it.
            ArrayAdapter<String> arrayAdapter =
                    new ArrayAdapter<String>(getActivity(), R.layout.popup_like_list_textview, whoLiked);
            like_list.setAdapter(arrayAdapter);

            //initialize elements
            View checkBtn = customView.findViewById(R.id.display_likes_close);
            View exitBtn = customView.findViewById(R.id.display_likes_exit);
            checkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pw.dismiss();
                }
            });
            exitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pw.dismiss();
                }
            });

            // A touch outside the popup dismisses it, through this interceptor together with the
            // outside-touchable setting below.
            pw.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        pw.dismiss();
                        return true;
                    }
                    return false;
                }
            });

            // Finally, show the popup window on app
            pw.setOutsideTouchable(true);
            pw.setElevation(20);
            pw.showAtLocation(
                    customView,
                    Gravity.CENTER,
                    0,
                    0
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void getWhoLiked(){
        Log.d(TAG, "getWhoLiked()");
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("whoLikedYou").child("users").child(mUserId);
        mDatabase.keepSynced(true);
        mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared on every change so whoLiked mirrors the current database node.
                whoLiked.clear();
                Calendar calendar = Calendar.getInstance();
                long unix = calendar.getTimeInMillis();
                String currentDay = dateFormat.format(unix);
                try {
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        String lastDayLiked = postSnapshot.child("date").getValue(String.class);
                        Log.d(TAG, "lastDayLiked: " + lastDayLiked + " currentDay: " + currentDay);
                        String name = postSnapshot.child("name").getValue(String.class);
                        Log.d(TAG, "Name is " + name);
                        // Only likes whose date string equals today's text count. Example: a like
                        // stored under yesterday's date is left out even if it is the only one.
                        if (currentDay.equals(lastDayLiked) && !name.equals("null")) {
                            Log.d(TAG, "Dates match!");
                            whoLiked.add(postSnapshot.child("name").getValue(String.class));
                        }
                    }

                    Log.d(TAG, "displaying_who_liked is: " + displaying_who_liked);
                    // Lets a request to view likes wait for fresh data: the popup opens once,
                    // right after this rebuild.
                    if (displaying_who_liked.get(0)){
                        displaying_who_liked.set(0, false);
                        viewLikes();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "getWhoLiked read cancelled");
            }
        });
    }

    private void initializeFriendsList(){
        Log.d(TAG, "initializeFriendList()");
        createRankPageDisabled.set(0, true);
        Calendar calendar = Calendar.getInstance();
        long unix = calendar.getTimeInMillis();
        // Writes a fresh userRank with zero values and the current time. setFriends runs after the
        // write finishes whether it succeeded or not, since continueWith runs in both cases.
        FirebaseDatabase.getInstance().getReference("ranking").child("users").child(mUserId).setValue(new userRank(mUserId, mFullName, 0L, 0L, unix)).continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(@NonNull Task<Void> task){
                setFriends();
                return null;
            }
        });
    }
    private void setFriends(){
        Log.d(TAG, "setFriends()");
        String path = "/"+ Profile.getCurrentProfile().getId() +"/friends";
        GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(), //AccessToken for the graph request
                path,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        JSONObject object;
                        try {
                            object = response.getJSONObject();
                            getFacebookFriendIds(object);
                            // One aF call per Facebook entry, including the user's own profile at
                            // index 0; these calls are not awaited.
                            for (int i = 0; i <facebookFriends.size(); i++) {
                                Map<String, Object> writeData = new HashMap<>();
                                writeData.put("u", mUserId);
                                writeData.put("aBQ", false);
                                writeData.put("f", facebookFriends.get(i).getId());
                                mFunctions.getHttpsCallable("aF")
                                        .call(writeData);
                            }

                            // A final aF call with the user's own id; only its completion forces
                            // the first rebuild, so the rebuild can run before the earlier calls
                            // finish.
                            Map<String, Object> friendData = new HashMap<>();
                            friendData.put("u", mUserId);
                            friendData.put("aBQ", false);
                            friendData.put("f", mUserId);
                            mFunctions.getHttpsCallable("aF")
                                    .call(friendData)
                                    .continueWith(new Continuation<HttpsCallableResult, String>(){
                                        @Override
                                        public String then(@NonNull Task<HttpsCallableResult> task){
                                            forceUpdateRankPage();
                                            return null;
                                        }
                                    });
                        }
                        catch (JSONException e) {
                            Log.d(TAG, "Got a null JSON object");
                            e.printStackTrace();
                        }

                    }
                }).executeAsync();
    }

    private void getFacebookFriendIds(JSONObject object) throws JSONException {
        JSONArray friendsArray;
        try {
            // A missing data key, a value that is not an array, or a null object leaves
            // friendsArray null and facebookFriends unchanged.
            friendsArray = (JSONArray) object.get("data");
        }catch (Exception e){
            e.printStackTrace();
            friendsArray = null;
        }
        if(friendsArray!=null) {
            if(!facebookFriends.isEmpty()){
                facebookFriends.clear();
            }
            Profile profile = Profile.getCurrentProfile();
            long parentId = Long.parseLong(profile.getId());
            String name = profile.getName();
            // The user's own profile goes first, so facebookFriends is never empty after a parsed
            // response and deleteFriends keeps the user.
            facebookFriends.add(new facebookFriend(parentId, name));
            for (int i = 0; i < friendsArray.length(); i++) {
                try {
                    // Graph ids arrive as strings and are parsed to long; an entry whose JSON
                    // lookups fail is logged and skipped.
                    long id = Long.parseLong((String) friendsArray.getJSONObject(i).get("id"));
                    String friendName = (String) friendsArray.getJSONObject(i).get("name");
                    facebookFriends.add(new facebookFriend(id, friendName));
                }catch (JSONException e){
                    Log.d(TAG, "Friend ID casting failed");
                    e.printStackTrace();
                }
            }
        }else{
            Log.d(TAG, "Null friends array!");
        }
    }

    private void initializeFirebaseData(){
        Log.d(TAG, "initializeFirebaseData()");
        Toast.makeText(getContext(), "Welcome to Steps! Give us a second to fetch your friends..", Toast.LENGTH_LONG).show();
        final String userId = Profile.getCurrentProfile().getId();
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("ranking").child("like_status").child(userId);
        userRef.addListenerForSingleValueEvent(new ValueEventListener(){
            @Override
            public void onDataChange(DataSnapshot dataSnapshot){
                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("ranking").child("like_status").child(userId);
                for (int i = 0; i < facebookFriends.size(); i++) {
                    String id = String.valueOf(facebookFriends.get(i).getId());
                    String name = facebookFriends.get(i).getName();
                    // Uses currentTime and currentDate from the latest initTime call, so initTime
                    // must have run first.
                    userLikeStatus likeStatus = new userLikeStatus(id, name, currentTime, currentDate, false, false);
                    // Only friends without an existing child are written, so like states already
                    // stored are kept.
                    if (dataSnapshot.child(String.valueOf(facebookFriends.get(i).getId())).getValue() == null) {
                        databaseReference.child(String.valueOf(facebookFriends.get(i).getId())).setValue(likeStatus);
                    }
                }
                Log.d(TAG, "page reenabled!");
                // The forced rebuild is delayed by 3 s and starts only after the writes above have
                // been issued.
                forceUpdateRankPageLater();
            }

            @Override public void onCancelled(DatabaseError databaseError){}
        });
    }

    // Regeneration is forced 3 s later, posted so the main thread is not held.
    private void forceUpdateRankPageLater(){
        // Posted on the main looper, so the rebuild starts on the main thread even when this is
        // called from a background callback.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                forceUpdateRankPage();
            }
        }, 3000);
    }

    /**
     * Sets all three flags so createRankPage's conditions pass without waiting out the 100 s
     * timer, and opens the 10-second onCreateTime gate as onRefresh does.
     */
    public void forceUpdateRankPage(){
        Log.d(TAG, "forceUpdateRankPage()");
        onCreateTime = Utils.getTimeAsLong() - 90000;
        createRankPageDisabled.set(0, false);
        user_refresh.set(0, true);
        refresh_enabled.set(0, true);
        createRankPage();
    }

    /**
     * The cast to int keeps only the low 32 bits, so a balance of 2147483648 becomes -2147483648.
     * The list is rebuilt at once when the other three values are set.
     */
    public void updatePointBalance(long val){
        Log.d(TAG, "updatePointBalance");
        totalPoints = (int) val;
        initRankList();
    }
    public void updateRankPos(){
        int rank = 1;
        // Rank is the 1-based position of the user's own id in the sorted Friends list; found at
        // index 2 it gives rank 3. If the id is absent, rank stays 1.
        for (int i = 0; i < Friends.size(); i++){
            if (mUserId.equals(Friends.get(i).geti())){
                rank = i + rank;
                break;
            }
        }
        rankPos = rank;
        initRankList();
    }



    // update user login date
    private void updateLoginDatePure(){
        // Writes currentTime as the user's d field; callers run initTime first so the value is
        // current, and before any initTime call it would be 0.
        FirebaseDatabase.getInstance().getReference("ranking").child("users").child(mUserId).child("d").setValue(currentTime);
    }



    public void setLayoutTitleTransparent(){
        // Any failure, such as no parent activity yet, is caught and logged.
        try {
            MainActivity.parentActivity.layoutTitle.setBackgroundColor(Color.TRANSPARENT);
        }catch (Exception e){
            Log.d(TAG, "layout: rank: " + e);
        }
    }

    public void getUserSteps(){
        //read the most recent week's step data
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("step_week_data").child(mUserId);
        mDatabase.keepSynced(true);
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getting most recent steps by finding the highest child key
                String maxKey = "0";
                // Keys are compared as integers, so 12 beats 7 even though 7 sorts after 12 as
                // text. Example: keys 3, 12 and 7 give maxKey 12. With no children maxKey stays 0
                // and the read below finds nothing.
                int max = 0;
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()){
                    if (Integer.parseInt(postSnapshot.getKey()) > max){
                        max = Integer.parseInt(postSnapshot.getKey());
                        maxKey = postSnapshot.getKey();
                    }
                }
                Log.d(TAG, "step_week_data key: " + maxKey);
                Object d2obj = dataSnapshot.child(maxKey).child("f").getValue();
                if (d2obj != null) {
                    try {
                        // Firebase returns whole numbers as Long; any other type fails the cast
                        // and is caught.
                        userSteps2 = (long) d2obj;
                          // Starts the service with whatever is known, using 0 in place of a
                          // missing userSteps1; since userSteps2 was just set, the second branch
                          // runs only when the stored value is itself -1.
                          if (userSteps1 != -1 && userSteps2 != -1) {
                              StepsForeground.foregroundService.startForegroundService(Long.toString(userSteps1), Long.toString(userSteps2));
                          }else if (userSteps1 != -1){
                              StepsForeground.foregroundService.startForegroundService(Long.toString(userSteps1), Long.toString(0));
                          }else if (userSteps2 != -1){
                            StepsForeground.foregroundService.startForegroundService(Long.toString(0), Long.toString(userSteps2));
                        }
                    }catch (Exception e) {
                        Log.d(TAG, "read yesterdays steps: " + e);
                    }
                }
            }
            @Override public void onCancelled(DatabaseError firebaseError){Log.d(TAG, "read yesterday steps failed");}
        });
    }

    public void displayChat(int position) {
        Log.d(TAG, "displayChat()");
        try {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
            // Inflate the custom layout/view
            View customView = inflater.inflate(R.layout.popup_open_chat, null);

            // Initialize a new instance of popup window
            final PopupWindow pw = new PopupWindow(
                    customView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true
            );
            // Set an animation for the popup window
            pw.setAnimationStyle(R.style.LogoAnim);

            // position is the list row, used directly as an index into Friends; row 0 is never
            // passed in because both item-click handlers skip it.
            String name = Friends.get(position).getn();

            //adjust title of popup based on name length
            if(name.contains(" ")) {
                // Only the first word of the name goes into the title, so a two-word name shows
                // just its first word.
                name = name.substring(0, name.indexOf(' '));
            }

            TextView title = customView.findViewById(R.id.open_chat_title);
            title.setText("Chat with " + name);
            //initialize elements
            View checkBtn = customView.findViewById(R.id.open_chat_confirm);
            checkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //open chat
                    Intent i = new Intent(MainActivity.parentActivity, ChatActivity.class);
                    Bundle bundle = new Bundle();
                    // The chat screen receives id, full name and origin rank in one bundle under
                    // the info extra. The position is read again at tap time, so a rebuild in
                    // between can change which friend opens.
                    String destId = String.valueOf(Friends.get(position).geti());
                    bundle.putString("id", destId);
                    bundle.putString("name", Friends.get(position).getn());
                    bundle.putString("origin", "rank");
                    i.putExtra("info", bundle);
                    startActivity(i);
                    pw.dismiss();
                }
            });

            pw.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        pw.dismiss();
                        return true;
                    }
                    return false;
                }
            });


            // Finally, show the popup window on app
            pw.setOutsideTouchable(true);
            pw.setElevation(20);
            pw.showAtLocation(
                    customView,
                    Gravity.CENTER,
                    0,
                    0
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void checkStoryStatus(){
        //mark the story as available once any metadata child exists for this profile
        FirebaseDatabase.getInstance().getReference().child("step_story_metadata").child(profile_id).addChildEventListener(new ChildEventListener(){
            // Any child added under this profile's metadata, including those already present when
            // the listener attaches, sets the flag; removals are ignored.
            @Override public void onChildAdded(DataSnapshot dataSnapshot, String s){
                if(dataSnapshot!=null){
                    storyExists = true;
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError){}
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s){}
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s){}
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot){}
        });
    }

    public void startStory(){
        // Reads the current profile again rather than using profile_id; a tap before any metadata
        // child has arrived only logs.
        Profile p = Profile.getCurrentProfile();
        if(storyExists) {
            downloadFromCloud(p.getId(), p.getName(), storyBox, storySpinner, storyProgress, storyTint);
        }else{
            Log.d(TAG, "user story does not exist");
        }
    }

    private void downloadFromCloud(String id, String name, ConstraintLayout picBox, SpinKitView spinner, TextView progressText, ImageView tint){
        // Story files go under the Camera folder of external storage, in a subfolder named by the
        // user id, and files already there are reused.
        String localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Camera";
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        Log.d(TAG, "local path: " + localPath);
        StorageReference islandRef = storageRef.child("StepStory/" + id);
        Log.d(TAG, "testing storage reference: " + islandRef.getPath());
        DatabaseReference step_story_db = FirebaseDatabase.getInstance().getReference().child("step_story_metadata").child(id);
        step_story_db.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each child under step_story_metadata/<id> stands for one story file.
                if (dataSnapshot.getChildrenCount() > 0) {
                    Log.d(TAG, dataSnapshot.getChildrenCount() + " files available for download");
                    spinner.setVisibility(View.VISIBLE);
                    tint.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                    spinner.bringToFront();
                    tint.bringToFront();
                    progressText.bringToFront();
                    // Reset for each download so the progress starts from 0 every time.
                    percentDone = 0;

                    final long numFiles = dataSnapshot.getChildrenCount();
                    //iterating through all items within a clickedId's uploaded story
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        if (snapshot != null) {
                            String pathToObj = snapshot.getValue().toString();
                            // The file name is taken from the child's printed value. Example: a
                            // child stored as a one-entry map prints as {k=clip.mp4}; splitting on
                            // = gives clip.mp4}, dropping the last character gives clip.mp4, and
                            // splitting on the dot gives clip and mp4. A name with more dots keeps
                            // only its first two parts.
                            String fileName = pathToObj.split("=")[1];
                            fileName = fileName.substring(0, fileName.length() - 1);
                            final String realName[] = fileName.split("\\.");

                            StorageReference islandRef2 = storageRef.child("StepStory/" + id + "/" + realName[0] + "." + realName[1]);

                            //creating file path here
                            try {
                                String path = localPath + "/" + id;
                                Log.d(TAG, "local dir is " + path);
                                File rootFile = new File(path);
                                if (!rootFile.exists()) {
                                    // mkdir creates only the last folder, so the Camera folder
                                    // must already exist.
                                    rootFile.mkdir();
                                }
                                final File localFile = new File(path + "/" + realName[0] + "." + realName[1]);
                                //if object exists within location
                                if (localFile.exists()) {
                                    // Keeps count from passing numFiles on this path.
                                    if (count < numFiles) {
                                        Log.d(TAG, realName[0] + "." + realName[1] + " already downloaded");
                                        count++;
                                    }
                                    //if all objects were downloaded reload story
                                    if (count == numFiles){
                                        Log.d(TAG, "reloading downloaded story");
                                        Intent intent = new Intent(MainActivity.parentActivity, StepStoryTestActivity.class);
                                        intent.putExtra("clickedId", id);
                                        intent.putExtra("name", name);
                                        MainActivity.parentActivity.startActivity(intent);
                                        //re-enable button listeners
                                        picBox.setEnabled(true);
                                        count = 0;
                                        spinner.setVisibility(View.INVISIBLE);
                                        tint.setVisibility(View.INVISIBLE);
                                        progressText.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    // Downloads run in parallel; each success adds to count, and
                                    // the one that brings count to numFiles opens the story.
                                    islandRef2.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                            Log.d(TAG, realName[0] + "." + realName[1] + " download successful");
                                            count++;
                                            if (count == numFiles) {
                                                Log.d(TAG, "downloaded " + count + " items");
                                                if (statusToast != null) statusToast.cancel();
                                                //use intents to call new Activity
                                                Intent intent = new Intent(MainActivity.parentActivity, StepStoryTestActivity.class);
                                                intent.putExtra("clickedId", id);
                                                intent.putExtra("name", name);
                                                MainActivity.parentActivity.startActivity(intent);
                                                //re-enable button listeners
                                                picBox.setEnabled(true);
                                                count = 0;
                                                spinner.setVisibility(View.INVISIBLE);
                                                tint.setVisibility(View.INVISIBLE);
                                                progressText.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            // Handle failed download
                                            Log.d(TAG, "downloading failed " + e.getMessage() + " http error code ");
                                            e.printStackTrace();
                                            // A later tap starts counting again, and the progress
                                            // views are hidden.
                                            count = 0;
                                            spinner.setVisibility(View.INVISIBLE);
                                            tint.setVisibility(View.INVISIBLE);
                                            progressText.setVisibility(View.INVISIBLE);
                                        }
                                    }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                                        @Override
                                        public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                            // portion is whole-number division done before the
                                            // conversion to double, so 3 files give 33. With 3
                                            // files and the second file half done (count 1), 0.5 ×
                                            // 33 gives 16, plus 33 × 1 gives 49.
                                            double portion = 100L / numFiles;
                                            double current = ((double) taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                                            int percent = ((int) (current * portion)) + (int) (portion * count);

                                            // Parallel downloads report on their own, so only a
                                            // higher value replaces percentDone, and it is capped
                                            // at 100.
                                            if (percent > percentDone) {
                                                percentDone = percent;
                                            }
                                            if(percentDone > 100) percentDone = 100;
                                            progressText.setText(Integer.toString(percentDone));
                                            Log.d(TAG, "Downloaded " + percentDone + "%");
                                            Log.d(TAG, taskSnapshot.getBytesTransferred() + " Bytes downloaded");
                                        }
                                    });
                                }

                            } catch (Exception e) {
                                Log.d(TAG, "creating temp file failed: " + e.getMessage());
                            }
                        }
                    }
                } else {
                    // Reached when the metadata node has no children at the moment of the tap.
                    showToast("No Stories available from this user!");
                    Log.d(TAG, "no files uploaded");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "file transfer cancelled " + databaseError.getDetails());
            }
        });
    }

    public void showToast(String msg){
        // Cancels the previous status toast first, so only the latest message stays on screen.
        if(statusToast != null) statusToast.cancel();
        statusToast = Toast.makeText(MainActivity.parentActivity, msg, Toast.LENGTH_SHORT);
        statusToast.show();
    }

    public void initRankList(){
        Log.d(TAG, "initRankList");
        try {
            // All four values must be set. Each asynchronous source calls this method, so the
            // adapter is built by whichever call supplies the last missing value.
            if (userSteps1 != -1 && totalPoints != -1 && rankPos != -1 && rankList != null) {
                if (rankAdapter == null) {
                    Log.d(TAG, "leaderboard load");
                    // refresh_enabled is passed as the shared one-element list, so the adapter and
                    // createRankPage work on the same flag.
                    rankAdapter = new RankingPageAdapter(rankList, mUserId, mFullName, MainActivity.parentActivity, refresh_enabled, totalPoints, (int) userSteps1, rankPos);
                    mListView.setAdapter(rankAdapter);
                    progressBar.setVisibility(View.GONE);
                    mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Long clicks are consumed without any action.
                            return true;
                        }
                    });
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Row 0 is skipped; any other row opens the chat popup for the friend
                            // at that index.
                            if (i != 0) {
                                displayChat(i);
                            }
                        }
                    });
                    // Runs after setAdapter, since it calls into mListView's adapter.
                    setPreloadLimit();
                } else {
                    Log.d(TAG, "leaderboard update");
                    // Built and set again rather than notified: the adapter takes the header's
                    // points, steps and rank only in its constructor, and ListView reads the view
                    // type count (one per row) only in setAdapter, as the list may have grown.
                    rankAdapter = new RankingPageAdapter(rankList, mUserId, mFullName, MainActivity.parentActivity, refresh_enabled, totalPoints, (int) userSteps1, rankPos);
                    mListView.setAdapter(rankAdapter);
                }
            } else {
                if (rankList == null) {
                    Log.d(TAG, "userSteps1: " + userSteps1 + " | totalPoints: " + totalPoints + " | rankPos: " + rankPos + " | rankList == null ");
                }
                else{
                    Log.d(TAG, "userSteps1: " + userSteps1 + " | totalPoints: " + totalPoints + " | rankPos: " + rankPos + " | rankList loaded ");
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Works like the first build in initRankList but puts the given step count in place of
     * userSteps1, and it always creates a new adapter and new listeners, even when an adapter
     * already exists.
     */
    public void initRankList(int step){
        try {
            // Same four conditions as initRankList; when they are not met nothing is built, and
            // later initRankList() calls use userSteps1, which is also 0 by then.
            if (userSteps1 != -1 && totalPoints != -1 && rankPos != -1 && rankList != null) {
                rankAdapter = new RankingPageAdapter(rankList, mUserId, mFullName, MainActivity.parentActivity, refresh_enabled, totalPoints, step, rankPos);
                mListView.setAdapter(rankAdapter);
                progressBar.setVisibility(View.GONE);
                mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                        return true;
                    }
                });
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        if (i != 0) {
                            displayChat(i);
                        }
                    }
                });
                setPreloadLimit();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

}
