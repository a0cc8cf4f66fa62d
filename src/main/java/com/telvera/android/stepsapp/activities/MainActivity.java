/*
 * Runs the app's main screen: a three-page pager for rank, coupons and profile, driven by a bottom
 * navigation bar, with a toolbar button whose action depends on the page shown. Startup needs a
 * signed-in Firebase user, and exchanges the Facebook access token for one first if needed.
 * initApp then writes the user's database records, starts the foreground step service, location
 * updates and background step jobs, and attaches live listeners for the step count and point
 * balance. Each onResume checks for a Google account and builds the Fit client, whose connection
 * registers this activity as a cumulative step listener; onStop removes that listener and
 * onRestart adds it back. Permission dialogs and started activities (payment, Google sign-in, Fit
 * authorization, QR scan) report back through onRequestPermissionsResult and onActivityResult,
 * which route by request code. The static parentActivity holds the instance from onCreate until
 * onDestroy.
 */
package com.telvera.android.stepsapp.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evernote.android.job.JobConfig;
import com.evernote.android.job.JobManager;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.result.DataSourcesResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.telvera.android.stepsapp.ActionItem;
import com.telvera.android.stepsapp.NonScrollViewPager;
import com.telvera.android.stepsapp.NotificationUtils;
import com.telvera.android.stepsapp.PaymentsUtil;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.StepsForeground;
import com.telvera.android.stepsapp.TitlePopup;
import com.telvera.android.stepsapp.Utils;
import com.telvera.android.stepsapp.adapters.PageAdapter;
import com.telvera.android.stepsapp.background.StepUpdateJob;
import com.telvera.android.stepsapp.background.StepUpdateJobCreator;
import com.telvera.android.stepsapp.background.UpdateViewModel;
import com.telvera.android.stepsapp.fragments.Fragment_Coupons;
import com.telvera.android.stepsapp.fragments.Fragment_Profile;
import com.telvera.android.stepsapp.fragments.Fragment_Rank;
import com.telvera.android.stepsapp.messageReceiver;
import com.stripe.android.model.Token;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the Fit sensor listener and as the connection callback for both GoogleApiClients it
 * builds. It is also the click handler for the toolbar box, the logo and the location box.
 */
public class MainActivity extends
        FragmentActivity implements OnDataPointListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener, ComponentCallbacks2
{
    // App DEBUG state.
    public boolean debug_state = false;

    // Profile
    public Fragment_Profile profileFragment;
    // Coupons
    public Fragment_Coupons couponsFragment;

    public static String couponToBeRedeemedKey;

    // Firebase
    private FirebaseFunctions                   mFunctions = FirebaseFunctions.getInstance();
    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy; this class
     * also reaches its own page adapter through it, so those calls only work between the two.
     */
    public static MainActivity parentActivity=null;

    /**
     * Request code for the Google sign-in intent; onActivityResult matches it to read the returned
     * account.
     */
    private final int RC_SIGN_IN = 100;
    /**
     * Set when the sign-in screen comes back cancelled; startGoogleSignIn then stops relaunching
     * it for this instance, since onResume would otherwise reopen it on every return.
     */
    private boolean googleSignInCancelled = false;



    //Firebase/Google Authentication
    public GoogleApiClient mApiClient;
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Sign-in client built once in googleSignInCheck with enableAutoManage, which ties its
     * connection to this activity's lifecycle; startGoogleSignIn takes the sign-in intent from it.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Static, so every setWorkerService call adds this same creator object to JobManager.
     */
    private static StepUpdateJobCreator stepUpdateJobCreator = new StepUpdateJobCreator();
    private UpdateViewModel mUpdateViewModel;

    // Toolbar
    public LinearLayout                         toolbarRightBox;
    private ImageView                           toolbarRight;
    public NonScrollViewPager                                viewPager;
    public ConstraintLayout                             layoutToolbar;
    public RelativeLayout layoutTitle;
    public ConstraintLayout                                   layoutBase;
    private TitlePopup                          titlePopup;
    private TitlePopup                          titlePopupProfile;

    public ConstraintLayout locationBox;
    public TextView locationText;

    // Bottom navigation
    public BottomNavigationView                 bottomNavigationView;

    // Adapters
    public PageAdapter                          adapterViewPager;

    public ImageView logo;


    // GOOGLE FIT

    public GoogleApiClient                             mFitnessClient;
    /**
     * Step value that onDataPoint writes into incoming data points; nothing in this class assigns
     * it after its initial 0.
     */
    public long                                        FitStepsVal = 0;
    // Used to track user choice to authorize Fit account (1 is the payment request code)
    private final int                               REQUEST_OAUTH = 2;
    /**
     * Bundle key under which onSaveInstanceState stores authInProgress and onCreate reads it back.
     */
    private final String                            AUTH_PENDING = "auth_state_pending";
    /**
     * True from the start of a Fit connection resolution until its result arrives under
     * REQUEST_OAUTH.
     */
    private boolean                                 authInProgress = false;
    /**
     * Request code for the Fit data-type permission dialog; on RESULT_OK, onActivityResult makes
     * the two recording subscriptions.
     */
    private final int                               REQUEST_OAUTH_REQUEST_CODE = 0x1001;
    /**
     * On RESULT_OK for this code, onActivityResult runs initGoogleFitClient again.
     */
    public   final int GOOGLE_FIT_PERMISSIONS_REQUEST_CODE = 347;

    // Logging fitness polling and listener registration
    protected final String TAG ="MainActivity";
    /**
     * Milliseconds of vibration after a QR scan returns non-empty text.
     */
    private final long VIBRATE_DURATION = 200;

    private ArrayList<Boolean> permissionsSet = new ArrayList<>();

    public GoogleApiClient mGoogleApiClient;
    LocationRequest locationRequest;
    /**
     * Created in initLocation; callCurrentLocation, getLastLocation and onDestroy call into it, so
     * they depend on initLocation having run first.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Non-null only once updates have been requested, which is how onDestroy decides whether there
     * is anything to remove.
     */
    private LocationCallback locationCallback;
    /**
     * Text form of the user's place: locality and admin area from locationToAddress, or
     * Location.toString() from getLastLocation.
     */
    public String locationString;
    /**
     * Request codes for the location flow: 33 for the settings resolution dialog, 34 and 35 for
     * the permission requests from callLastKnownLocation and callCurrentLocation.
     */
    private final int REQUEST_PERMISSIONS_LOCATION_SETTINGS_REQUEST_CODE = 33;
    private final int REQUEST_PERMISSIONS_LAST_LOCATION_REQUEST_CODE = 34;
    private final int REQUEST_PERMISSIONS_CURRENT_LOCATION_REQUEST_CODE = 35;
    Location lastLocation=null;
    /**
     * Latest fix stored by the location callback; locationToAddress reads it.
     */
    public Location currentLocation = null;
    protected final long MIN_UPDATE_INTERVAL = 30000;
    /**
     * Assigned in initApp; addUserNotification assigns it itself when it is still null.
     */
    public FirebaseAuth mAuth;
    public NotificationUtils mNotificationUtils;
    /**
     * Last page chosen, updated in onPageSelected; it reads 1 until the first page change.
     */
    public int currentFragment = 1;

    /**
     * Set by the Scan QR action so that a granted camera permission starts the scanner exactly
     * once; onRequestPermissionsResult clears it.
     */
    public Boolean startQRscan = false;

    /**
     * Created in initChatMsgListener.
     */
    messageReceiver msgReceiver;


    // Location Manual Pop up tracking
    public Boolean callCurrentLocation = false;
    /**
     * Set when the location box is tapped; once location permission is granted, the coupons
     * fragment's location popup opens and the flag is cleared.
     */
    public Boolean showLocationList = false;


    /**
     * View lookups run inside a try, so a missing view prints a trace instead of stopping
     * onCreate. The app itself only starts after the Firebase sign-in check at the end.
     */
    @Override
    @SuppressLint("RestrictedApi")
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("MainActivity","onCreate()");



        // Reset the chat share flag
        Utils.resetChatShareVariable(this);

        setContentView(R.layout.main_activity);

        if(savedInstanceState == null)
        {
            Log.d("MainActivity","Null instance state");
        }
        else
        {
            Log.d("MainActivity","instance state exists");
            // Restoring the flag keeps a Fit resolution started before recreation from being
            // started a second time.
            authInProgress = savedInstanceState.getBoolean(AUTH_PENDING);
        }

        // Set before initApp, whose steps read the page adapter and its fragments through this
        // static field.
        parentActivity = this;

        try {

            bottomNavigationView = findViewById(R.id.bottom_navigation);

            layoutBase = findViewById(R.id.main_base);
            layoutToolbar = findViewById(R.id.layout_toolbar);
            viewPager = findViewById(R.id.fragment_container);
            logo = findViewById(R.id.main_logo);
            locationText = findViewById(R.id.main_location);
            locationBox = findViewById(R.id.location_box);

            layoutBase.setBackgroundColor(getResources().getColor(R.color.mainBackground));


            // Set onclick listener
            logo.setOnClickListener(this);
            locationBox.setOnClickListener(this);
            // Hidden at start; moving to the coupons page pops it in.
            locationBox.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The logo tooltip shows only once: the stored stepsLogo flag is set right after it is
        // shown, and later launches skip it.
        if (!Utils.getBooleanValue(this,"stepsLogo")) {
            ViewGroup parent = (ViewGroup) getLayoutInflater().inflate(R.layout.tooltip_textview, null);
            Utils.showTip(getResources(),parentActivity, parent, logo, layoutBase, R.string.menu_tooltip, "BOTTOM");
            Utils.putBooleanValue(this, "stepsLogo", true);
        }

         // initApp runs when a Firebase user is signed in. Otherwise the Facebook token is
         // exchanged first, and initApp runs only if that sign-in succeeds.
         if (FirebaseAuth.getInstance().getCurrentUser() != null) {
             initApp();
         } else {
            handleFacebookAccessToken();
         }
    }


    /**
     * Runs on every return to the screen, so the Fit client check and, with no Google account, the
     * sign-in flow repeat until the user signs in or cancels.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MainActivity", "onResume");
        // Google Fit
        googleSignInCheck();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Adds back the sensor listener that onStop removed.
        if (mApiClient != null) onConnected(null);
    }

    /**
     * Removes this activity as a sensor listener while the screen is hidden; the removal result is
     * only logged, and any exception is printed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d("MainActivity", "onStop");
        // The chat share flag is reset both here and in onCreate.
        Utils.resetChatShareVariable(this);
        try{
            if (mApiClient != null) {
            Fitness.SensorsApi.remove(
                    mApiClient,
                    this ).setResultCallback(new ResultCallback<Status>() {
                                           @Override
                                           public void onResult(@NonNull Status status) {
                                               Log.d(TAG, "fitness API disconnectStatus is " + status);
                                           }
                                       });
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Set up the toolbar's right action box
     */
    private void initToolbar () {
        Log.d("MainActivity", "initToolbar");


        toolbarRightBox = findViewById(R.id.toolbar_right_box);
        toolbarRight = findViewById(R.id.toolbar_right);
        // The pager opens on page 0, so the toolbar starts with the social icon that belongs to
        // it.
        toolbarRight.setVisibility(View.VISIBLE);
        toolbarRight.setImageResource(R.drawable.ic_social);
        toolbarRightBox.setOnClickListener(this);



    }


    /**
     * Creates each of the three fragments only if it does not exist yet. Bottom-bar taps go to
     * onTabClicked with positions 0, 1 and 2, in the same order as the pager's pages.
     */
    private void initTabView () {
        Log.d("MainActivity", "initTabView()");

        if (homeFragment == null) {
            Log.d("MainActivity", "creating Fragment Rank");
            homeFragment = new Fragment_Rank();
        }
        if (couponsFragment == null) {
            couponsFragment = new Fragment_Coupons();
        }
        if (profileFragment == null) {
            profileFragment = new Fragment_Profile();
        }

        fragments = new Fragment[] {
                homeFragment,
                couponsFragment,
                profileFragment
        };

        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener()
                {
                    @Override
                    public boolean onNavigationItemSelected (@NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.leaderboard:
                                Log.d("MainActivity", "bottomNavBar: leaderboard");
                                if (viewPager != null) {
                                    onTabClicked (0);
                                }
                                break;

                            case R.id.rewards:
                                Log.d("MainActivity", "bottomNavBar: rewards");
                                if (viewPager != null) {
                                    onTabClicked (1);

                                }
                                break;

                            case R.id.fitness:
                                Log.d("MainActivity", "bottomNavBar: fitness");
                                if (viewPager != null) {
                                    onTabClicked (2);
                                }
                                break;
                        }
                        // Returning true marks the tapped item as selected, for every item,
                        // including ids the switch does not handle.
                        return true;
                    }
                }
        );

    }

    /**
     * Must run after the views are bound and before onTabSwipe or initPopWindow, which read
     * fragments through adapterViewPager. An offscreen limit of 3 keeps all three pages alive, so
     * their fields stay attached while other pages are shown.
     */
    public void initPageAdapter ()
    {
        adapterViewPager = new PageAdapter(getSupportFragmentManager());
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapterViewPager);
        viewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener()
                {
                    @Override
                    public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
                        // Settled on the coupons page
                        if (position ==1 && positionOffset == 0)
                        {
                            // When the permission is already held, checkPermissions goes straight
                            // to onRequestPermissionsResult, which starts the coupons fragment's
                            // location setup.
                            checkPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
                        }



                    }

                    @Override
                    public void onPageSelected (int position) {
                        Log.d("MainActivity", "page changed to: " + position);
                        // Point balances are fetched from the server again on every page change.
                        updateAllPointBalances();
                        onTabSwipe(position);
                        currentFragment = position;




                    }

                    @Override
                    public void onPageScrollStateChanged (int state) {
                     }
                }
        );


        // Position 0 is already current, so this call does not fire onPageSelected.
        viewPager.setCurrentItem(0);
    }

    /**
     * Rebuilt on every toolbar tap on the rank page, so the popup gets the rank fragment's current
     * userSteps1, cast to int.
     */
    private void initPopWindow ()
    {
        Log.d("MainActivity", "initPopWindow");

        titlePopup = new TitlePopup(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true, (int) parentActivity.adapterViewPager.fragRank.userSteps1);
        titlePopup.setItemOnClickListener(onitemClick);

        // The order of these actions sets the positions that onitemClick switches on: 0 Chat, 1
        // Scan QR, 2 My QR Code, 3 Story.
        titlePopup.addAction(new ActionItem(this, "Chat", R.drawable.icon_chat));
        titlePopup.addAction(new ActionItem(this, "Scan QR", R.drawable.icon_scan_qr));
        titlePopup.addAction(new ActionItem(this, "My QR Code", R.drawable.icon_my_qr));
        titlePopup.addAction(new ActionItem(this, "Story", R.drawable.icon_story));

    }
    /**
     * Positions follow the order of the addAction calls in initPopWindow; any other position does
     * nothing.
     */
    private TitlePopup.OnItemOnClickListener onitemClick = new TitlePopup.OnItemOnClickListener()
    {
        @Override
        public void onItemClick (ActionItem item, int position) {
            switch (position) {
                case 0:
                    Utils.start_Activity(MainActivity.this, ContactPageActivity.class);
                    break;

                case 1:
                    // The flag is set before the check because an already granted permission leads
                    // straight to onRequestPermissionsResult, which looks for a granted CAMERA
                    // entry and tests this flag.
                    startQRscan = true;
                    checkPermissions(Manifest.permission.CAMERA);
                    break;

                case 2:
                    Utils.start_Activity(MainActivity.this, MyQRActivity.class);
                    break;

                case 3:
                    Utils.start_Activity(MainActivity.this, StoryCaptureActivity.class);
                    break;
            }
        }
    };

    /**
     * One-item menu shown from the toolbar on the profile page; like the rank popup, it is rebuilt
     * on each tap.
     */
    private void initProfilePopWindow ()
    {
        Log.d("MainActivity", "initProfilePopWindow");

        titlePopupProfile = new TitlePopup(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titlePopupProfile.setItemOnClickListener(onProfileItemClick);

        titlePopupProfile.addAction(new ActionItem(this, "Logout", R.drawable.icon_logout));

    }

    /**
     * Position 0 is the only action added, and it logs out.
     */
    private TitlePopup.OnItemOnClickListener onProfileItemClick = new TitlePopup.OnItemOnClickListener()
    {
        @Override
        public void onItemClick (ActionItem item, int position) {
            switch (position) {
                case 0:
                    logout();
                    break;
            }
        }
    };


    /**
     * Called when a client connects and from onRestart with a null bundle. It looks up derived
     * sources of cumulative steps and registers this activity on each one found. The sign-in
     * client also reports here, so the lookup can run on its connection too, always through
     * mApiClient when that exists.
     */
    @Override
    public void onConnected(android.os.Bundle bundle) {
        Log.d("MainActivity", "onConnected: START");
        if(debug_state)Toast.makeText(getApplicationContext(), "onConnected: START", Toast.LENGTH_LONG).show();

        DataSourcesRequest dataSourceRequest = new DataSourcesRequest.Builder()
                .setDataTypes(DataType.TYPE_STEP_COUNT_CUMULATIVE)
                .setDataSourceTypes(DataSource.TYPE_DERIVED)
                .build();

        ResultCallback<DataSourcesResult> dataSourcesResultCallback = new ResultCallback<DataSourcesResult>() {
            @Override
            public void onResult(DataSourcesResult dataSourcesResult) {
                for (DataSource dataSource : dataSourcesResult.getDataSources()) {
                    // The request already filters by this type; the check keeps any other type
                    // that comes back from being registered.
                    if (DataType.TYPE_STEP_COUNT_CUMULATIVE.equals(dataSource.getDataType())) {
                        registerFitnessDataListener(dataSource,
                                DataType.TYPE_STEP_COUNT_CUMULATIVE);
                    }
                }
            }
        };

        if (mApiClient != null)
        {
            Log.d("MainActivity","Google Fit: mApiClient != null");
            Fitness.SensorsApi.findDataSources(mApiClient, dataSourceRequest)
                    .setResultCallback(dataSourcesResultCallback);
        }
        else
        {
            Log.d("MainActivity","Google Fit: mApiClient == null");
        }

    }

    /**
     * Asks the source for a point every 3 seconds, and points arrive in onDataPoint. A failed add
     * is silent, because only success is logged.
     */
    private void registerFitnessDataListener(DataSource dataSource, DataType dataType) {
        SensorRequest request = new SensorRequest.Builder()
                .setDataSource(dataSource) // Optional but recommended for custom data sets.
                .setDataType(dataType) // Can't be omitted.
                .setSamplingRate(3, TimeUnit.SECONDS)
                .build();

        Fitness.SensorsApi.add(mApiClient, request, this)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        if (status.isSuccess()) {
                            Log.d(TAG, "SensorApi successfully added");
                        }
                    }
                });
    }


    /**
     * Suspension is ignored; sensor registration happens again only through onConnected.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Swipe-driven page change, called from onPageSelected. It hides the toolbar and stepcoin
     * boxes, shows the toolbar box again with the icon for the new page, and checks the matching
     * bottom-bar item. On page 0 it hides the location box at once, where onTabClicked animates it
     * out.
     */
    public void onTabSwipe (int position)
    {
        toolbarRightBox.setVisibility(View.GONE);
        // The null check covers a profile fragment whose stepcoinBox has not been set.
        if(parentActivity.adapterViewPager.fragProfile.stepcoinBox != null)  parentActivity.adapterViewPager.fragProfile.stepcoinBox.setVisibility(View.GONE);


        switch (position)
        {
            // Rank Fragment
            case 0:
                index = 0;
                // The pager is already on this page, so this call fires no further onPageSelected
                // and does not loop back here.
                viewPager.setCurrentItem(0);
                toolbarRightBox.setVisibility(View.VISIBLE);
                toolbarRight.setImageResource(R.drawable.ic_social);
                if(locationBox != null && locationBox.getVisibility() == View.VISIBLE) {
                  locationBox.setVisibility(View.GONE);
                }
                break;

            // Coupons Fragment
            case 1:
                index = 1;
                viewPager.setCurrentItem(1);
                toolbarRightBox.setVisibility(View.VISIBLE);
                toolbarRight.setImageResource(R.drawable.ic_history);

                if(locationBox != null) {
                    // Pop-in runs on every arrival at the coupons page, whether or not the box is
                    // already showing.
                    Utils.animate(locationBox,"pop_in",true);
                }

                break;
            // Profile Fragment
            case 2:
                index = 2;
                viewPager.setCurrentItem(2);
                toolbarRightBox.setVisibility(View.VISIBLE);
                toolbarRight.setImageResource(R.drawable.ic_options_gear);

                // The profile animations replay each time page 2 is reached.
                parentActivity.adapterViewPager.fragProfile.animateStepcoin();
                parentActivity.adapterViewPager.fragProfile.animateGauge();


                if(locationBox != null && locationBox.getVisibility() == View.VISIBLE) {
                    Utils.animate(locationBox,"pop_out",false);

                }


                break;
        }



        // The menu item index is taken as the page position, so the bottom bar must list its three
        // items in page order.
        bottomNavigationView.getMenu().getItem(position).setChecked(true);
        // For a position outside 0 to 2, index keeps its earlier value.
        currentTabIndex = index;
    }

    /**
     * Page shown, as used by onClick to pick the toolbar action; only onTabSwipe and onTabClicked
     * set it, and it starts at 0.
     */
    private int index;
    private int currentTabIndex;
    private Fragment[] fragments;
    public Fragment_Rank homeFragment;


    /**
     * Tap-driven page change from the bottom bar. When the position differs from the current page,
     * setCurrentItem fires onPageSelected during the call. That runs a point refresh and
     * onTabSwipe for the same position before this method finishes its own case.
     */
    public void onTabClicked (int position)
    {
        Log.d("MainActivity","onTabClicked");
        toolbarRightBox.setVisibility(View.GONE);
        if(parentActivity.adapterViewPager.fragProfile.stepcoinBox != null)  parentActivity.adapterViewPager.fragProfile.stepcoinBox.setVisibility(View.GONE);



        switch(position)
        {
            // Rank Fragment
            case 0:
                index = 0;
                currentTabIndex = 0;
                viewPager.setCurrentItem(0);
                toolbarRightBox.setVisibility(View.VISIBLE);
                toolbarRight.setImageResource(R.drawable.ic_social);

                if(locationBox != null && locationBox.getVisibility() == View.VISIBLE) {
                    Utils.animate(locationBox,"pop_out",false);
                }
                break;

            // Coupons Fragment
            case 1:
                index = 1;
                currentTabIndex = 1;
                viewPager.setCurrentItem(1);
                toolbarRightBox.setVisibility(View.VISIBLE);
                toolbarRight.setImageResource(R.drawable.ic_history);

                if(locationBox != null) {
                    Utils.animate(locationBox,"pop_in",true);
                }

                break;
            // Profile Fragment
            case 2:
                index = 2;
                currentTabIndex = 2;
                viewPager.setCurrentItem(2);
                toolbarRightBox.setVisibility(View.VISIBLE);
                toolbarRight.setImageResource(R.drawable.ic_options_gear);

                parentActivity.adapterViewPager.fragProfile.animateStepcoin();
                parentActivity.adapterViewPager.fragProfile.animateGauge();

                if(locationBox != null && locationBox.getVisibility() == View.VISIBLE) {
                    Utils.animate(locationBox,"pop_out",false);
                }






                break;
        }
        // For a position outside 0 to 2, index is unchanged, so currentTabIndex keeps the earlier
        // page.
        currentTabIndex = index;
    }


    /**
     * Id of the platform JobScheduler job that cancelJob and isJobServiceOn look up.
     */
    public static final int JOB_ID = 1231488;


    /**
     * The toolbar box acts on index: page 0 opens the action popup, page 1 opens reward history
     * for the Facebook profile id, and page 2 opens the logout popup.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.toolbar_right_box:
                if (index == 0) {
                    initPopWindow();
                    titlePopup.show(findViewById(R.id.toolbar_right));
                } else if (index == 1){
                    // getId is called directly on the current Facebook profile, so this needs a
                    // profile to be present.
                    Utils.start_Activity(this, RewardHistory.class, Profile.getCurrentProfile().getId());
                } else if (index == 2) {
                    initProfilePopWindow();
                    titlePopupProfile.show(findViewById(R.id.toolbar_right));
                } else {
                    Log.d("MainActivity", "unreachable index accessed. Uh-oh");
                }
                break;

            case R.id.main_logo:
                displayActivationPopup();
                break;

            case R.id.location_box:
                // The flag makes the permission result open the location list once access is
                // granted.
                showLocationList = true;
                checkPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
                break;
        }
    }

    /**
     * Builds and connects the Fit client once, then checks the last Google account for the
     * cumulative and delta step types. Without them it shows the permission dialog, and its
     * RESULT_OK leads to the same two subscriptions that run here directly when access is already
     * granted.
     */
    public void initGoogleFitClient() {
        Log.d("MainActivity","Google Fit: initGoogleFitClient");

        if(mApiClient == null){
            Log.d("MainActivity","Google Fit: mApiClient == null");
            mApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Fitness.SENSORS_API)
                    .addApi(Fitness.RECORDING_API)
                    .addApi(Fitness.SESSIONS_API)
                    .addApi(Fitness.HISTORY_API)

                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // connect() returns at once; success arrives in onConnected and failure in
            // onConnectionFailed.
            mApiClient.connect();
        }
        else
        {
            Log.d("MainActivity","Google Fit: mApiClient != null");
        }

        FitnessOptions fitnessOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE)
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .build();


        if (!GoogleSignIn.hasPermissions(
                GoogleSignIn.getLastSignedInAccount(this),
                fitnessOptions)) {
            Log.d("MainActivity","Google Fit: request permissions");
            GoogleSignIn.requestPermissions(
                    this,
                    REQUEST_OAUTH_REQUEST_CODE,
                    GoogleSignIn.getLastSignedInAccount(this),
                    fitnessOptions);
        } else {
            Log.d("MainActivity","Google Fit: already granted permissions");
            subscribe();
            subscribeFitnessData();
        }

    }

    /**
     * Order matters: checkForLocationRequest builds locationRequest, which both the settings check
     * and the update request read.
     */
    public void initLocation()
    {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

                checkForLocationRequest();
                checkForLocationSettings();

                callCurrentLocation();
        }

    /**
     * Starts StepsForeground with the given action string and keeps a NotificationUtils for this
     * activity in mNotificationUtils.
     */
    public void initForeground()
    {
        Log.d("MainActivity","MainActivity: initForeground");
        mNotificationUtils = new NotificationUtils(MainActivity.this);
        Intent serviceIntent = new Intent(MainActivity.this, StepsForeground.class);
        serviceIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
        startService(serviceIntent);
    }

    /**
     * Writes the user record under users/<Facebook id>: name, Facebook id, Firebase uid and
     * messaging token. The null checks only log; with no Firebase user or Facebook profile, the
     * later calls throw, the catch prints the trace, and nothing is written.
     */
    public void addUserDatabase()
    {
        try {
            if (mAuth.getCurrentUser() != null) {
                Log.d("MainActivity", "FirebaseAuth.getCurrentUser != null: " + mAuth.getCurrentUser());
                if (mAuth.getCurrentUser().getUid() != null) {
                    Log.d("MainActivity", "FirebaseAuth.getCurrentUser.getUid() != null: " + mAuth.getCurrentUser().getUid());
                } else {
                    Log.d("MainActivity", "FirebaseAuth.getCurrentUser.getUid() == null: ");
                }
            } else {
                Log.d("MainActivity", "FirebaseAuth.getCurrentUser == null");
            }

            String mUserId = mAuth.getCurrentUser().getUid();

            // getToken() can return null before a token exists, and a null value in the map means
            // no device_token child is stored.
            String deviceToken = FirebaseInstanceId.getInstance().getToken();
            Log.d("MainActivity", "device token present: " + (deviceToken != null));

            Profile mFacebookProfile = Profile.getCurrentProfile();

            Map user = new HashMap<String, Object>();
            user.put("name", mFacebookProfile.getName());
            user.put("id", mFacebookProfile.getId());
            user.put("uid", mUserId);
            user.put("device_token", deviceToken);

            // setValue replaces the whole node at this path each time initApp runs.
            FirebaseDatabase.getInstance().getReference().child("users").child(mFacebookProfile.getId()).setValue(user);
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Same pattern as addUserDatabase with rx_-prefixed keys, under notifications/users/<Facebook
     * id>; any exception is printed and the write is skipped.
     */
    public void addUserNotification()
        {
            try {
                if(mAuth == null) mAuth = FirebaseAuth.getInstance();
                String mUserId = mAuth.getCurrentUser().getUid();

                String deviceToken = FirebaseInstanceId.getInstance().getToken();

                Profile mFacebookProfile = Profile.getCurrentProfile();

                Map receiver = new HashMap<String, Object>();
                receiver.put("rx_name", mFacebookProfile.getName());
                receiver.put("rx_id", mFacebookProfile.getId());
                receiver.put("rx_uid", mUserId);
                receiver.put("rx_device_token", deviceToken);


                FirebaseDatabase.getInstance().getReference().child("notifications").child("users").child(mFacebookProfile.getId()).setValue(receiver);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        }


        /**
         * Adds a Recording API subscription for cumulative steps on the last Google account, or
         * only logs when there is none. Through onResume and initGoogleFitClient it runs again on
         * every return once Fit access is granted.
         */
        @SuppressLint("RestrictedApi")
        public void subscribe() {
            // To create a subscription, invoke the Recording API. As soon as the subscription is
            // active, fitness data will start recording.
            Log.d("MainActivity","Google Fit: subscribe");
            if(GoogleSignIn.getLastSignedInAccount(this) != null)
                Fitness.getRecordingClient(this, GoogleSignIn.getLastSignedInAccount(this))
                    .subscribe(DataType.TYPE_STEP_COUNT_CUMULATIVE)
                    .addOnCompleteListener(
                            new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        Log.d("MainActivity","Google Fit: Successfully subscribed to STEP_COUNT_CUMULATIVE!");
                                    } else {
                                        Log.d("MainActivity","Google Fit: There was a problem subscribing.", task.getException());
                                    }
                                }
                            });
            else Log.d("MainActivity","Google Fit: subscribe attempt failed, not signed in");
        }


        /**
         * Takes a View so it can act as a click handler; otherwise it matches logout().
         */
        public void logout (View view)
        {
            Log.d("MainActivity", "USER PROFILE IS: " + Utils.getValue(this, "profileID"));
            Utils.RemoveValue(this, "profileID");
            FirebaseAuth.getInstance().signOut();
            LoginManager.getInstance().logOut();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }

    /**
     * Clears the stored profile id, signs out of Firebase and Facebook, opens the login screen and
     * finishes this one, so back does not return here.
     */
    public void logout ()
    {
        Log.d("MainActivity", "USER PROFILE IS: " + Utils.getValue(this, "profileID"));
        Utils.RemoveValue(this, "profileID");
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * With a Google account on record it goes straight to the Fit client. Otherwise it prepares
     * the sign-in client and starts sign-in, which onActivityResult completes under RC_SIGN_IN.
     */
    public void googleSignInCheck()
    {
        Log.d("MainActivity","Google Fit: googleSignInCheck");
        if(GoogleSignIn.getLastSignedInAccount(this) != null)
        {
            Log.d("MainActivity","Google Fit: GoogleSignInAccount = valid");
            initGoogleFitClient();
        }
        else
        {
            Log.d("MainActivity","Google Fit: GoogleSignInAccount = null");

            // Configure sign-in to request the user's ID, email address, and basic profile. ID and
// basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .requestEmail()
                    .build();
            Log.d("MainActivity","Google Fit: Firebase Auth: getToken: " + FirebaseAuth.getInstance().getAccessToken(true));

// Build a GoogleSignInClient with the options specified by gso.
            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
            // Build a GoogleApiClient with access to GoogleSignIn.API and the options above.
            if (googleApiClient == null)
            {
                googleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .enableAutoManage(this, this)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .addApi(Auth.CREDENTIALS_API)
                        .build();
            }

            startGoogleSignIn();
        }
    }


    public void startGoogleSignIn() {
        Log.d("MainActivity","Google Fit: startGoogleSignIn");
        // The sign-in intent is launched only when no account exists and the user has not
        // cancelled it on this screen. Its result returns with RC_SIGN_IN.
        if(GoogleSignIn.getLastSignedInAccount(this) != null)
        {
            Log.d("MainActivity","Google Fit: GoogleSignInAccount = valid");
        }
        else if (!googleSignInCancelled)
        {
            Log.d("MainActivity","Google Fit: GoogleSignInAccount = null");
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }

    }

    /**
     * Asks, under request code 1, for each permission in Utils.REQUIRED_SDK_PERMISSIONS not yet
     * held. For example, with CAMERA held and location not, the dialog asks for location alone.
     * When all are held, no dialog appears and onRequestPermissionsResult runs at once with all
     * marked granted, so the same follow-up runs either way.
     */
    public void checkPermissions()
    {
        Log.d("MainActivity","checkPermissions");
        final String [] SDK_PERMISSIONS = Utils.REQUIRED_SDK_PERMISSIONS;
        List<String> missingPermissions = new ArrayList<>();
        // check all required dynamic permissions
        for (final String permission : SDK_PERMISSIONS) {
            final int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }

        }
        if (!missingPermissions.isEmpty()) {
            // request all missing permissions
            final String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else {
            final int[] grantResults = new int[Utils.REQUIRED_SDK_PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(1, Utils.REQUIRED_SDK_PERMISSIONS,
                    grantResults);
        }
    }

    /**
     * Single-permission form used by the page listener, the location box and the Scan QR action.
     * When the permission is already held, onRequestPermissionsResult runs at once, with
     * Utils.REQUIRED_SDK_PERMISSIONS as the list and every entry marked granted.
     */
    public void checkPermissions(String permission)
    {
        Log.d("MainActivity","checkPermissions");
        final String [] SDK_PERMISSIONS = new String[]{permission};
        List<String> missingPermissions = new ArrayList<>();
        // check all required dynamic permissions
        for (final String permissionCheck : SDK_PERMISSIONS) {
            final int result = ContextCompat.checkSelfPermission(this, permissionCheck);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permissionCheck);
            }

        }
        if (!missingPermissions.isEmpty()) {
            // request all missing permissions
            final String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else {
            final int[] grantResults = new int[Utils.REQUIRED_SDK_PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(1, Utils.REQUIRED_SDK_PERMISSIONS,
                    grantResults);
        }
    }

    /**
     * Handles only request code 1 and acts on each granted entry by name. A location permission
     * starts the coupons fragment's location setup, plus its popup if showLocationList is set, and
     * a camera permission starts the scanner if startQRscan is set. Denials are only logged. Fine
     * and coarse location both contain LOCATION, so granting both runs the fragment's initLocation
     * twice.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        Log.d("MainActivity","onRequestPermissionsResult");
        switch (requestCode) {
            case 1: {
                // When request is cancelled, the results array are empty
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        Log.d("MainActivity","permission: " + permissions[i] + " = " + grantResults[i]);
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            if(permissions[i].contains("LOCATION"))
                            {
                                if(parentActivity.adapterViewPager.fragCoupons != null){
                                    // initLocation
                                    Log.d("MainActivity","call initLocation (Fragment_Coupons)");
                                    parentActivity.adapterViewPager.fragCoupons.initLocation();

                                    // Cleared first, so a second location entry in the same result
                                    // does not open the popup again.
                                    if(showLocationList){
                                        showLocationList = false;
                                        parentActivity.adapterViewPager.fragCoupons.displayLocationPopup();
                                    }
                                }

                            }

                            else if(permissions[i].contains("CAMERA") && startQRscan)
                            {
                                // Cleared before scanning, so one tap starts one scan.
                                startQRscan = false;
                               qrScan();
                            }

                        }
                    }
                    break;
                }
            }
        }

    }


    /**
     * Subscribes the last Google account to activity samples. Both callers reach it only after an
     * account was found, since the account is passed without a null check.
     */
    public void subscribeFitnessData() {
        Log.d("MainActivity","Google Fit: subscribeFitnessData");
        Fitness.getRecordingClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .subscribe(DataType.TYPE_ACTIVITY_SAMPLES)
                .addOnSuccessListener(
                        new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.i(TAG, "Google Fit: Successfully subscribed to ACTIVITY_SAMPLES!");
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.i(TAG, "Google Fit: There was a problem subscribing to Fitness Data.");
                            }
                        });
    }

    /**
     * Both mApiClient and the auto-managed sign-in client report failures here, and a resolution
     * opened here returns under REQUEST_OAUTH.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d("MainActivity","onConnectionFailed");
        // This guard allows one resolution attempt at a time. authInProgress is cleared when its
        // result comes back, and it is carried across recreation through the saved state.
        if (!authInProgress) {
            try {
                authInProgress = true;
                // Any activity result for this request comes back with REQUEST_OAUTH.
                result.startResolutionForResult(this, REQUEST_OAUTH);
            } catch (Exception e) {
                Log.e("GoogleFit", "error: " + e);
            }
        } else {
            Log.e("GoogleFit", "authInProgress");
        }
    }


    /**
     * Reads the last known location if either location permission is held; otherwise it asks for
     * coarse location, after a rationale snackbar when one is due.
     */
    public void callLastKnownLocation()
    {
        // check location permission is granted - if it is, start
// the service, otherwise request the permission

         try{
             if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                     && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                 requestPermissions(REQUEST_PERMISSIONS_LAST_LOCATION_REQUEST_CODE);
             }
             else {
                 getLastLocation();
             }
       }
        catch (Exception e)
        {
            e.printStackTrace();

        }

    }

    /**
     * Uses the same permission test as callLastKnownLocation. Without permission it sets
     * callCurrentLocation and asks for coarse location instead of starting updates.
     */
    public void callCurrentLocation()
    {
        // check location permission is granted - if it is, start
// the service, otherwise request the permission

        try{
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                callCurrentLocation = true;
                requestPermissions(REQUEST_PERMISSIONS_CURRENT_LOCATION_REQUEST_CODE);
            }
            else {
                // Updates arrive on the calling thread's looper, every 30 s at balanced accuracy,
                // until onDestroy removes them. A location is taken only while the coupons
                // fragment reports having none.
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {

                        if(adapterViewPager.fragCoupons.isLocationNull()) {
                            currentLocation = locationResult.getLastLocation();
                            locationToAddress();
                        }
                    }
                };
                mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback,
                        Looper.myLooper());

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }

    }

    /**
     * Reverse-geocodes currentLocation to one address and stores locality, comma and admin area in
     * locationString. getFromLocation blocks the calling thread until it returns. An empty result
     * makes get(0) throw, which is logged and leaves locationString unchanged. A null locality
     * yields text that starts with null.
     */
    public void locationToAddress()
    {
        try {
            Locale mLocale = Locale.getDefault();
            if (mLocale != null) {
                Geocoder geocoder = new Geocoder(this, mLocale);
                Address selectedAddress = geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1).get(0);
                locationString =selectedAddress.getLocality()+", "+selectedAddress.getAdminArea();
            }
        }
        catch(Exception e)
        {
            Log.d("MainActivity", "location error: " + e);
        }

    }

    /**
     * Provides a simple way of getting a device's location and is well suited for
     * applications that do not require a fine-grained location and that do not need location
     * updates. Gets the best and most recent location currently available, which may be null
     * in rare cases when a location is not available.
     * <p>
     * Note: this method should be called after location permission has been granted.
     */
    private void getLastLocation() {
        mFusedLocationClient.getLastLocation()
                .addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        // A successful task can still carry a null location, so both are checked
                        // before it is stored.
                        if (task.isSuccessful() && task.getResult() != null) {
                            mLastLocation = task.getResult();
                            // This path stores Location.toString(), not the address text that
                            // locationToAddress builds.
                            locationString = mLastLocation.toString();
                        } else {
                            showSnackbar("No Last known location found. Try current location..!");
                        }
                    }
                });
    }


    /**
     * Showing the status in Snackbar
     */
    private void showSnackbar(final String text) {
        // Needs a view with id container in the current layout; without one nothing is shown.
        View container = findViewById(R.id.container);
        if (container != null) {
            Snackbar.make(container, text, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Showing the status in Snackbar with a button
     *
     * @param mainText   The Snackbar text.
     * @param actionText The text of the action item.
     * @param listener   The listener associated with the Snackbar action.
     */
    private void showSnackbar(String mainText, String actionText, View.OnClickListener listener) {
        // Anchored to the content root; LENGTH_INDEFINITE keeps it up until the action is tapped
        // or it is dismissed.
        Snackbar.make(findViewById(android.R.id.content),
                mainText,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(actionText, listener).show();
    }

    /**
     * Non-cancelable dialog: Yes opens the system location source settings and No closes it.
     */
    private void buildAlertMessageNoGps() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the shared request; it must run before the settings check and the update request.
     */
    public void checkForLocationRequest()
    {
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(MIN_UPDATE_INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    /**
     * Checks device settings against locationRequest. If they fall short and the API offers a fix,
     * the system dialog opens under request code 33; success needs no action.
     */
    public void checkForLocationSettings()
    {
        try {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.addLocationRequest(locationRequest);
            LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())
                    .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {


                        }
                    }).addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e("MainActivity", "Location settings failure");
                    // Failures from the settings client arrive as ApiException, which the cast
                    // relies on.
                    int statusCode = ((ApiException) e).getStatusCode();
                    switch (statusCode) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:

                            Log.e("MainActivity", "Location settings failure, resolution required");
                            try {
                                // Show the dialog by calling startResolutionForResult()
                                ResolvableApiException rae = (ResolvableApiException) e;
                                rae.startResolutionForResult(MainActivity.this, REQUEST_PERMISSIONS_LOCATION_SETTINGS_REQUEST_CODE);
                            } catch (IntentSender.SendIntentException sie) {
                               sie.printStackTrace();
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

                            Log.e("MainActivity", "Location setting change is not available");
                            break;
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Asks for coarse location only, whatever the request code.
     */
    private void startLocationPermissionRequest(int request_code) {
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                request_code);
    }

    /**
     * After an earlier denial, shouldShowRequestPermissionRationale is true and the request waits
     * for the snackbar's Ok; otherwise it is made at once.
     */
    private void requestPermissions(int request_code) {
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);

        if (shouldProvideRationale) {
            showSnackbar("Permission is must to find the location", "Ok",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission

                            startLocationPermissionRequest(request_code);
                        }
                    });

        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            startLocationPermissionRequest(request_code);
        }
    }

    /**
     * Calls the aF cloud function with the user's Facebook id under u, the scanned id under f and
     * aBQ set to true. When the call completes, whether it succeeded or failed, the rank page is
     * reloaded.
     */
    public void qrAddFriend (String friendId)
    {

        Log.d("MainActivity", "qrAddFriend()");
        // Firebase Cloud Functions for adding friends
        Map data = new HashMap<String, Object>();
        data.put("u", Profile.getCurrentProfile().getId());
        data.put("f", friendId);
        data.put("aBQ", true);
        mFunctions
                .getHttpsCallable("aF")
                .call(data)
                .continueWith(
                        // Continuation function to update Rank ui
                        new Continuation<HttpsCallableResult, String>() {

                            @Override
                            public String then(@NonNull Task<HttpsCallableResult> task) {
                                // Refresh the rank page
                                parentActivity.adapterViewPager.fragRank.forceUpdateRankPage();
                                return null;
                            }

                        }
                );
    }


    /**
     * Opens CaptureActivity through ZXing's IntentIntegrator for QR formats only, on camera 0,
     * with no beep and no saved image; the result returns through onActivityResult.
     */
    public void qrScan ()
    {
        Log.d("MainActivity", "qrScan()");
        IntentIntegrator integrator = new IntentIntegrator(parentActivity);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setPrompt("Scan");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(false);
        integrator.setCaptureActivity(CaptureActivity.class);

        integrator.initiateScan();
    }

    /**
     * Centered popup that shows the given text with a dismiss button; a touch outside it also
     * closes it.
     */
    public void popQrResult (String result)
    {
        Log.d("MainActivity", "popQrRestult()");

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflate the custom layout/view
            View customView = inflater.inflate(R.layout.popup_redeem_result, null);
            TextView resultMessage = customView.findViewById(R.id.result_message);
            resultMessage.setText(result);
            Log.d("MainActivity", "Fragment_Coupons: popQrResult: " + result);
            final PopupWindow pw = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            pw.setAnimationStyle(R.style.LogoAnim);
            customView.findViewById(R.id.result_dismiss).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pw.dismiss();
                }
            });

            pw.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        pw.dismiss();
                        return true;
                    }
                    return false;
                }
            });

            pw.setOutsideTouchable(true);
            pw.setElevation(20);
            pw.showAtLocation(customView, Gravity.CENTER, 0, 0);
    }

    /**
     * Short buzz that confirms a scan; vibrate needs the VIBRATE permission in the manifest.
     */
    private void startVibrate() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(VIBRATE_DURATION);
    }



    /**
     * Receives step data points from the registered Fit sensor listener.
     *
     * @see OnDataPointListener
     */
    @Override
    public void onDataPoint(DataPoint dataPoint)
    {
        // Loops over the fields of the point's type; the cumulative step type has one, the step
        // count.
        for (final Field field : dataPoint.getDataType().getFields()) {
            Log.d("MainActivity", "onDataPoint");
            final Value value = dataPoint.getValue(field);
            dataPoint.getValue(field).setInt((int) FitStepsVal);



            // A Toast must be shown from the UI thread, hence runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dataPoint.getValue(field).setInt((int) FitStepsVal);

                    // Display the updated value to the user
                    if (debug_state)
                    Toast.makeText(getApplicationContext(), "Field: " + field.getName() + " Value: " + String.valueOf(value), Toast.LENGTH_SHORT).show();


                    Log.d("MainActivity", "onDataPoint: run: " + String.valueOf(value));
                }
            });
        }


    }


    /**
     * Pairs with the read in onCreate, so a pending Fit resolution survives recreation.
     */
    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(AUTH_PENDING, authInProgress);

    }

    /**
     * Cancels only the platform job whose id is JOB_ID.
     */
    public void cancelJob() {
        Log.d("MainActivity", "job canceled");
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(JOB_ID);
    }

    /**
     * Scans the pending jobs for JOB_ID and stops at the first match.
     */
    public boolean isJobServiceOn(){

        Log.d("MainActivity","isJobServiceOn ?");

        JobScheduler scheduler = (JobScheduler) getSystemService( Context.JOB_SCHEDULER_SERVICE ) ;

        boolean hasBeenScheduled = false ;

        for ( JobInfo jobInfo : scheduler.getAllPendingJobs() ) {
            if ( jobInfo.getId() == JOB_ID ) {
                hasBeenScheduled = true ;
                break ;
            }
        }
        return hasBeenScheduled;
    }

    /**
     * Calls redeemStepCoin with the profile id under text and push set to true, and returns the
     * reply as text. getResult rethrows a failed call's exception, so the returned task then fails
     * too.
     */
    private Task<String> redeemStepCoin(String code) {
        String mUserId = Profile.getCurrentProfile().getId();
        Log.d("MainActivity", "in addmessage");
        Map data = new HashMap<String, Object>();
        data.put("text", mUserId);
        data.put("push", true);

        return mFunctions
                .getHttpsCallable("redeemStepCoin")
                .call(data)
                .continueWith(
                        new Continuation<HttpsCallableResult, String>() {

                            @Override
                            public String then(@NonNull Task<HttpsCallableResult> task) {
                                return task.getResult().getData().toString();
                            }

                        }
                );
    }

    /**
     * Popup opened from the logo. Confirm calls redeemStepCoin with the profile id: a true reply
     * opens StepCoinActivity. A false reply, a null reply (unboxing throws), a non-boolean reply
     * (cast throws) or a failed call all end in the no-step-coin toast. The continuation runs on
     * the main thread, so starting an activity and toasting there work.
     */
    private void displayActivationPopup()
    {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflate the custom layout/view
            View customView = inflater.inflate(R.layout.popup_stepcoin_activate, null);
            final PopupWindow pw = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            pw.setAnimationStyle(R.style.LogoAnim);

            customView.findViewById(R.id.confirmActivation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pw.dismiss();
                    Map data = new HashMap<String, Object>();
                    data.put("text", Profile.getCurrentProfile().getId());
                    mFunctions
                            .getHttpsCallable("redeemStepCoin")
                            .call(data)
                            .continueWith(
                                    new Continuation<HttpsCallableResult, Object>() {

                                        @Override
                                        public Object then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                            try {
                                                if ((Boolean) task.getResult().getData()) {
                                                    Intent intent = new Intent(MainActivity.this, StepCoinActivity.class);
                                                    startActivity(intent);
                                                } else {
                                                    Toast.makeText(MainActivity.this, "You don't have any step coin!", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            catch(Exception e)
                                            {
                                                Toast.makeText(MainActivity.this, "You don't have any step coin!", Toast.LENGTH_LONG).show();
                                            }
                                            return null;
                                        }

                                    }
                            );
                }
            });

            customView.findViewById(R.id.cancelActivation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pw.dismiss();
                }
            });

            final TextView infoText = customView.findViewById(R.id.step_coin_bonus_info_text);
            final ConstraintLayout optionButtons = customView.findViewById(R.id.redeem_online_buttons);
            // The popup starts with the option buttons showing and the info text hidden.
            infoText.setVisibility(View.INVISIBLE);
            if (infoText == null) {
                Log.d("Popup", "infoText is null");
            }

            // Toggle between the bonus info text and the option buttons
            customView.findViewById(R.id.step_coin_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (infoText.getVisibility() == View.VISIBLE) {
                        infoText.setVisibility(View.INVISIBLE);
                        optionButtons.setVisibility(View.VISIBLE);
                    } else {
                        infoText.setVisibility(View.VISIBLE);
                        optionButtons.setVisibility(View.INVISIBLE);
                    }
                }
            });

            pw.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        pw.dismiss();
                        return true;
                    }
                    return false;
                }
            });

            pw.setOutsideTouchable(true);
            pw.setElevation(20);
            pw.showAtLocation(customView, Gravity.CENTER, 0, 0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On a successful task with an account, builds the Fit client and checks its permissions; any
     * other outcome is only logged.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        Log.d("MainActivity","Google Fit: handleSignInResult");
        try {
            if (completedTask.isSuccessful()) {
                GoogleSignInAccount account = completedTask.getResult();
                if (account != null) {
                    Log.d("MainActivity","Google Fit: " + account.getDisplayName() + ", " + account.getEmail());
                    initGoogleFitClient();
                } else {
                    Log.d("MainActivity","Google Fit: sign-in result = null");
                }
            } else {
                Log.d("MainActivity","Google Fit: completed task was not successful");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes by request code, then always tries the result as a QR scan.
     * IntentIntegrator.parseActivityResult returns null for any request code other than its own,
     * and only then does the call go to the superclass.
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MainActivity","onActivityResult: [" +requestCode+", "+resultCode+", "+data+"]");
        switch(requestCode){
            // Payment Activity
            case 1:
                try{
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            Log.e("MainActivity", "Payment: SUCCESS!");
                            // The PaymentData from a RESULT_OK intent carries the token that
                            // handlePaymentSuccess sends on to Stripe.
                            PaymentData paymentData = PaymentData.getFromIntent(data);
                            handlePaymentSuccess(paymentData);
                            break;

                        case Activity.RESULT_CANCELED:
                            Log.e("MainActivity", "Payment: Cancelled!");
                            // Nothing to here normally - the user simply cancelled without selecting a
                            // payment method.
                            break;

                        case AutoResolveHelper.RESULT_ERROR:
                            Log.e("MainActivity", "Payment: Error!");
                            // The error status is only logged, through handleError.
                            Status status = AutoResolveHelper.getStatusFromIntent(data);
                            handleError(status.getStatusCode());
                            break;

                        default:
                            break;
                    }

                }catch (Exception e){e.printStackTrace();}
                break;

            case RC_SIGN_IN:
                // A cancelled sign-in is not reopened by the next onResume.
                if (resultCode == RESULT_CANCELED) googleSignInCancelled = true;
                try{
                    Log.d("MainActivity","Google Fit: onActivityResult");
                    if (data != null) {
                        // getSignedInAccountFromIntent returns a task that is already complete;
                        // getResult throws for a failed sign-in, and the inner catch logs it.
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                        try {
                            Log.d("MainActivity","Google Fit: " + "[data]:" + data.getExtras());
                            Log.d("MainActivity","Google Fit: " + "[task]: " + task.getResult());
                            if(task.getResult() != null) {
                                handleSignInResult(task);
                            }

                        } catch (Exception e) {
                            Log.d("MainActivity","Google Fit: " + e);
                        }

                    } else {
                        Log.d("MainActivity","Google Fit: Intent data == null");
                    }

                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                break;

            case REQUEST_OAUTH_REQUEST_CODE:
                try{
                    if (resultCode == RESULT_OK){
                        subscribe();
                        subscribeFitnessData();
                    }
                }catch (Exception e){e.printStackTrace();}
                break;

            case REQUEST_OAUTH:
                // The Fit connection's resolution: once resolved, the client connects again.
                authInProgress = false;
                if (resultCode == RESULT_OK && mApiClient != null) mApiClient.connect();
                break;

            case GOOGLE_FIT_PERMISSIONS_REQUEST_CODE:
                try{
                    if(resultCode == RESULT_OK){
                        initGoogleFitClient();
                    }
                }catch (Exception e){e.printStackTrace();}
                break;

        }

        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {

            Log.d("MainActivity", "QR Code: " + result.toString());

            String contents = result.getContents();//safe call
            if (contents == null) {
                Log.d("MainActivity", "Got null result string");
            } else
            {
                Log.d("MainActivity", "QR Code: " + contents);
                startVibrate();

                // A numeric scan is a user id
                try {
                    Log.d("MainActivity","MainActivity: QR Code: UID");
                    // Parsing decides what kind of code this is. Text that Long.parseLong accepts,
                    // such as 12345 or -7, is sent as a friend id. A value like
                    // 99999999999999999999 is beyond long and falls through to the text branch.
                    Long.parseLong(contents);
                    qrAddFriend (contents);
                } catch(NumberFormatException e) {
                    // Text containing add_points is only logged; any other text goes to the
                    // coupons fragment's receiveQr when that fragment exists.
                    if (contents.contains("add_points"))
                    {
                        Log.d("MainActivity","MainActivity: QR Code: add_points: " + contents);
                    } else {
                        e.printStackTrace();
                        if(adapterViewPager.fragCoupons != null) adapterViewPager.fragCoupons.receiveQr(contents);
                    }
                }


            }

        } else {
            Log.d("MainActivity", "QR Code: result == null");
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Created at the end of initApp, so the getter returns null before that.
     */
    private PaymentsClient mPaymentsClient;
    public PaymentsClient getmPaymentsClient() { return mPaymentsClient; }

    /**
     * Reads the payer email and the payment method token, turns the token text into a Stripe
     * Token, and charges it when the text parses.
     */
    public void handlePaymentSuccess(PaymentData paymentData) {
        String email = paymentData.getEmail();
        Log.e(MainActivity.class.getSimpleName(), email);
        String paymentToken = paymentData.getPaymentMethodToken().getToken();
        Log.e("MainActivity", "payment token received");

        final Token token = Token.fromString(paymentToken);
        if (token != null) {
            chargeToken(token.getId(), email);
        }
    }

    /**
     * Records the token, email and price under a new push key at step_coin_count/users/<Facebook
     * id>/paymentTokens, then calls the charge function with the same key. The order-complete
     * popup shows after both success and failure.
     */
    private void chargeToken(String token, String email) {
        String uid = Profile.getCurrentProfile().getId();

        DatabaseReference mFirebaseDatabase = FirebaseDatabase.getInstance().getReference();
        // push() creates a unique time-ordered key on the device, so the stored record and the
        // function call share it without a read.
        String mPushKey = mFirebaseDatabase.child("step_coin_count").child("users").child(uid).child("paymentTokens").push().getKey();
        mFirebaseDatabase.child("step_coin_count").child("users").child(uid).child("paymentTokens").child(mPushKey).child("token").setValue(token);
        mFirebaseDatabase.child("step_coin_count").child("users").child(uid).child("paymentTokens").child(mPushKey).child("email").setValue(email);
        Log.e(MainActivity.class.getSimpleName(), "Price" + PaymentsUtil.getPriceStepCoin());
        mFirebaseDatabase.child("step_coin_count").child("users").child(uid).child("paymentTokens").child(mPushKey).child("amount").setValue(PaymentsUtil.getPriceStepCoin());

        // Date as text in the device's default locale format.
        DateFormat mDateFormat = DateFormat.getDateInstance();
        String date = mDateFormat.format(Calendar.getInstance().getTimeInMillis());

        Map<String, Object> chargeData = new HashMap<>();
        chargeData.put("paymentkey", mPushKey);
        chargeData.put("paymentToken", token);
        chargeData.put("amount", PaymentsUtil.getPriceStepCoin());
        chargeData.put("uid", uid);
        chargeData.put("date", date);
        chargeData.put("email", email);

        chargeStripe(chargeData).addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String s) {
                Log.d("MainActivity","chargeStripe: Success");
                displayOrderCompleteWindow();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("MainActivity","chargeStripe: Failed");
                displayOrderCompleteWindow();
            }
        });
    }

    /**
     * The reply must be a String or null; any other type makes the cast throw, the returned task
     * fails, and chargeToken's failure listener runs.
     */
    private com.google.android.gms.tasks.Task<String> chargeStripe(Map<String, Object> data) {
        return FirebaseFunctions.getInstance()
                .getHttpsCallable("chargeStripeRowan")
                .call(data)
                .continueWith(
                        new Continuation<HttpsCallableResult, String>() {

                            @Override
                            public String then(@NonNull com.google.android.gms.tasks.Task<HttpsCallableResult> task) {
                                String result = (String) task.getResult().getData();
                                return result;
                            }

                        }
                        );
    }

    /**
     * Popup three quarters of the screen wide: on a display 1080 pixels wide, 0.75 × 1080 gives
     * 810 pixels.
     */
    private void displayOrderCompleteWindow()
    {
        Log.d("MainActivity", "displayVerifiedPurchase");
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflate the custom layout/view
            View customView = inflater.inflate(R.layout.popup_display_ordercomplete, null);
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();

            double perc = .75;
            final PopupWindow pw = new PopupWindow(customView, (int) (perc * width), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            pw.setAnimationStyle(R.style.LogoAnim);
            pw.setOutsideTouchable(true);

            pw.showAtLocation(customView, Gravity.CENTER, 0, 0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only logs the status code; being static, it needs no instance.
     */
    public static void handleError(int statusCode) {
        Log.w("loadPaymentData failed", String.format("Error code: %d", statusCode));
    }

    /**
     * Kept so onDestroy can detach the listener from the same reference.
     */
    private DatabaseReference stepCountRef;
    private ValueEventListener stepCountListener;

    /**
     * The path uses the Facebook id twice, as ranking/like_status/<id>/<id>/s, and each value
     * there goes to the profile fragment. For example, a stored 8432 becomes updateStep(8432).
     */
    public void updateAllStepCounts() {
        String mUserId = Profile.getCurrentProfile().getId();
        Log.d("MainActivity", "updateAllStepCounts: " + mUserId);

        // addValueEventListener fires once with the current value and again on every change, until
        // onDestroy removes it. The null check skips a missing node, since unboxing a null Long
        // would throw.
        stepCountRef = FirebaseDatabase.getInstance().getReference("ranking").child("like_status").child(mUserId).child(mUserId).child("s");
        stepCountListener = stepCountRef.addValueEventListener(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        try {
                            if (dataSnapshot.getValue() != null) {
                                // A value that cannot be read as Long makes getValue throw, and
                                // the catch prints the trace.
                                long stepCount = dataSnapshot.getValue(Long.class);
                             adapterViewPager.fragProfile.updateStep(stepCount);

                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.d("MainActivity", "Step update failed");
                    }
                }
        );
    }

    /**
     * Fetches the point total for the profile id from getPointTotal and hands the same number to
     * the rank, profile and coupons fragments. For example, a reply of 250 sets 250 on all three,
     * while any failure sets 0 on all three.
     */
    public void updateAllPointBalances()
    {
        Log.d("MainActivity","updateAllPointBalances");

            Map data = new HashMap<String, Object>();
            data.put("id", Profile.getCurrentProfile().getId());

            mFunctions
                    .getHttpsCallable("getPointTotal")
                    .call(data)
                    .continueWith(
                            // Continuation function to update point balances
                            new Continuation<HttpsCallableResult, Object>() {

                                @Override
                                public Object then(@NonNull Task<HttpsCallableResult> task) {
                                    long points = 0;
                                    try {
                                        // The reply is cast to Integer, so a failed call, a null
                                        // or any other numeric type throws here and points stays
                                        // 0.
                                        points = (int) task.getResult().getData();
                                    }
                                    catch(Exception e)
                                    {
                                        Log.d("MainActivity","Point exception: " + e);
                                    }

                                    adapterViewPager.fragRank.updatePointBalance(points);
                                    adapterViewPager.fragProfile.updatePointBalance(points);
                                    adapterViewPager.fragCoupons.updatePointBalance(points);



                                    return null;


                                }

                            }
                    );

    }

    /**
     * Takes a View so it can act as a click handler, and passes on to the rank fragment.
     */
    public void redirectViewLikes (View view)
    {
        adapterViewPager.fragRank.viewLikes();
    }


    /**
     * Set by getLastLocation.
     */
    protected Location mLastLocation;


    /**
     * Reads the friend list once, then attaches a child listener to each friend's chat room; new
     * messages are only logged. keepSynced keeps the friend node cached on the device.
     */
    private void initChatMsgListener()
    {
        final String mUserId = Profile.getCurrentProfile().getId();
        DatabaseReference friendsRef = FirebaseDatabase.getInstance().getReference("ranking").child("like_status").child(mUserId);
        final DatabaseReference msgRef = FirebaseDatabase.getInstance().getReference("chat_message");
        msgReceiver = new messageReceiver();
        friendsRef.keepSynced(true);
        friendsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    for (DataSnapshot friendSnapshot : dataSnapshot.getChildren()) {
                        if (friendSnapshot != null) {
                            String friendId = friendSnapshot.child("id").getValue(String.class);
                            // Room name puts the smaller id first
                            String roomKey;
                            // String order, not number order: for ids 9 and 10, 9 compares greater
                            // than 10, so the room is 10-9 from either side.
                            if (mUserId.compareTo(friendId) > 0) {
                                roomKey = friendId + "-" + mUserId;
                            } else {
                                roomKey = mUserId + "-" + friendId;
                            }
                            // Copied into a final local so the anonymous listener can use it.
                            final String roomName = roomKey;
                            msgRef.child(roomKey).addChildEventListener(new ChildEventListener() {
                                @Override
                                public void onChildAdded(@NonNull DataSnapshot messageSnapshot, String previousChildName) {
                                    Log.d("MainActivity", "there's a new message in room " + roomName);
                                }

                                @Override
                                public void onChildChanged(@NonNull DataSnapshot messageSnapshot, String previousChildName) {
                                }

                                @Override
                                public void onChildRemoved(@NonNull DataSnapshot messageSnapshot) {
                                }

                                @Override
                                public void onChildMoved(@NonNull DataSnapshot messageSnapshot, String previousChildName) {
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.d("MainActivity", "Read failed in generateFriendsList");
            }
        });
    }


    /**
     * Sets up both background schedulers: the ViewModel's step update worker and the android-job
     * StepUpdateJob. It runs each time initApp runs.
     */
    private void setWorkerService() {
        Log.d("MainActivity", "SetWorkerService");
        mUpdateViewModel = ViewModelProviders.of(this).get(UpdateViewModel.class);
        mUpdateViewModel.setStepUpdateWorker();
        // WorkManager takes JobScheduler ids from 0 up: android-job's start far above them.
        JobConfig.setJobIdOffset(1000000000);
        JobManager.create(this).addJobCreator(stepUpdateJobCreator);
        StepUpdateJob.scheduleJob();

    }

    /**
     * Exchanges the current Facebook access token for a Firebase credential. Only a successful
     * sign-in goes on to initApp. A missing token or a failed sign-in leaves the screen with its
     * views bound but no page adapter, data or listeners.
     */
    private void handleFacebookAccessToken() {
        Log.d("MainActivity","handleFacebookAccessToken");
        if(AccessToken.getCurrentAccessToken() != null)
        {
            AccessToken token = AccessToken.getCurrentAccessToken();

            if(token.getToken() != null)
            {
                Log.d("MainActivity","handleFacebookAccessToken: token received");
                if (FacebookAuthProvider.getCredential(token.getToken()) != null) {
                    AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
                    Log.d("MainActivity", "handleFacebookAccessToken: credential: " + credential.toString());
                    FirebaseAuth.getInstance().signInWithCredential(credential)
                            .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        // Sign in success, update UI with the signed-in user's information
                                        Log.d("MainActivity", "handleFacebookAccessToken: signInWithCredential:SUCCESS");

                                        initApp();

                                    } else {
                                        Log.d("MainActivity", "handleFacebookAccessToken: signInWithCredential:FAILURE");

                                    }
                                }
                            });

                } else {
                    Log.d("MainActivity","facebook getCredential = null");
                }
            } else {
                Log.d("MainActivity","facebook token.getToken() = null");
            }
        } else {
            Log.d("MainActivity","facebook access token = null");
        }

    }

    /**
     * Order matters. The toolbar, tabs and page adapter must exist before checkPermissions, whose
     * immediate result reads the coupons fragment, and before initPopWindow, which reads the rank
     * fragment. One try covers the whole sequence, so an exception skips every later step, while
     * the payments client is still created.
     */
    private void initApp() {
        Log.d("MainActivity","initApp");

        mAuth = FirebaseAuth.getInstance();
        if (mAuth != null) {
            Log.d("MainActivity", "FirebaseAuth != null");
        } else {
            Log.d("MainActivity", "FirebaseAuth == null");
        }
        // The user records are written before the setup steps and outside their try; each write
        // has its own catch.
        addUserDatabase();
        addUserNotification();

        try {
            initForeground();
            initLocation();
            initToolbar();
            initTabView();
            initPageAdapter();
            checkPermissions();
            setWorkerService();
            initPopWindow();
            initProfilePopWindow();
            updateAllStepCounts();
            updateAllPointBalances();

        } catch (Exception e) {
            e.printStackTrace();
        }

        mPaymentsClient = PaymentsUtil.createPaymentsClient(this);
    }

    @Override
    public void onDestroy()
    {
        Log.d("MainActivity", "onDestroy");


        // The live step count and location updates end with this screen.
        if (stepCountListener != null) stepCountRef.removeEventListener(stepCountListener);
        if (locationCallback != null) mFusedLocationClient.removeLocationUpdates(locationCallback);

        super.onDestroy();
        // Cleared after super, so the static field no longer refers to the destroyed activity.
        parentActivity = null;
    }
}
