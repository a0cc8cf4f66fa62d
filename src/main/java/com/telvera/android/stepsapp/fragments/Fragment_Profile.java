/*
 * Runs the profile screen of a step-counting app. It reads today's and past-week step, distance
 * and calorie data from the Google Fit history API and shows them on a gauge, a bar chart and
 * daily or weekly panels; it also handles a step goal and step-coin purchases. onCreateView
 * inflates and binds the views once, onStart loads the Facebook profile id and the stored goal,
 * and onResume starts asynchronous Fit reads plus a coin-balance call. Each callback stores its
 * result in a shared field such as fitStepsVal or userStepProfile and redraws the views that
 * depend on it, so the results combine in whatever order they arrive. The profile id keys every
 * Firebase Realtime Database path used for goals, rankings and the week's steps, and the coin
 * balance comes from a Firebase callable function.
 */
package com.telvera.android.stepsapp.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.Profile;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.WalletConstants;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.shawnlin.numberpicker.NumberPicker;
import com.telvera.android.stepsapp.PaymentsUtil;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.Utils;
import com.telvera.android.stepsapp.activities.MainActivity;
import com.telvera.android.stepsapp.objects.stepsWeek;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import pl.pawelkleczkowski.customgauge.CustomGauge;

/**
 * Acts as its own View.OnClickListener, so one onClick switch handles the gauge, the two tab
 * buttons and the coin image. The popups register their own anonymous listeners instead.
 */
public class Fragment_Profile extends Fragment implements View.OnClickListener {
    protected static final String TAG = "Fragment_Profile";

    //constants for Google Pay
    public static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 1;
    /**
     * Taken from MainActivity on every onCreateView call, even when the cached layout is reused.
     * It serves both the isReadyToPay check and loadPaymentData in requestPayment.
     */
    public PaymentsClient mPaymentsClient;

    //OnClick Identifiers
    public Button buttonDaily;
    public Button buttonWeekly;
    public ConstraintLayout gaugeInner;
    public ConstraintLayout stepcoinBox;

    //Daily Profile Fields
    public TextView dailyDistanceHeader;
    public TextView dailyCaloriesHeader;
    public TextView dailyDistance;
    public TextView dailyCalories;

    //Weekly Profile Fields
    public TextView weeklySteps;
    public TextView weeklyDistance;

    //Overview
    public CustomGauge circleView;
    public CustomGauge circleViewBackground;
    public TextView circleText;
    public TextView goalText;
    public TextView levelText;
    public TextView coinBalance;
    public TextView userName;

    public TextView stepCoinAmount;

    //Step Coin Purchase Window
    public TextView amountBeingPurchased;
    public View stepCoin5;
    public View stepCoin10;
    public View stepCoin50;
    public View checkout;

    /**
     * Passed to AutoResolveHelper in requestPayment, so the Google Pay result is delivered to
     * MainActivity and not to this fragment.
     */
    private MainActivity parentActivity;

    private Activity ctx;
    private ImageView mStepCoinPic;

    /**
     * Root view, inflated once and returned by every later onCreateView call together with all the
     * fields bound from it.
     */
    private View layout;
    private View layout_head;

    /**
     * -1 means today's total has not been read yet. setGoal and the goal editor turn it into an
     * empty gauge, and parseData skips the weekly total while it holds. generateChartTopEntries
     * copies it into today's bar as it is.
     */
    private long fitStepsVal = -1;
    private double fitWeeklyDistanceVal = 0;
    private double fitDistanceVal = 0;
    private int fitCalorieVal = 0;
    /**
     * Daily step goal, 10000 until getGoal loads the stored one. editGoal turns it into a picker
     * index as goalVal / 1000 - 3.
     */
    public long goalVal = 10000;

    String fullName = "";
    String profile_id;

    /**
     * Holds per-day step entries for the past week. parseData rebuilds it from scratch and
     * trimUserStepProfile then removes same-day repeats. The list is summed for the weekly total,
     * mapped onto chart slots and uploaded to Firebase.
     */
    ArrayList<stepsWeek> userStepProfile = new ArrayList<stepsWeek>();

    /**
     * Picker labels where index i stands for (i + 3) * 1000 steps, so index 0 is 3,000 and index
     * 27 is 30,000.
     */
    final String[] goals = { "3,000", "4,000", "5,000", "6,000", "7,000", "8,000", "9,000", "10,000", "11,000", "12,000",
            "13,000", "14,000", "15,000", "16,000", "17,000", "18,000", "19,000", "20,000", "21,000", "22,000",
            "23,000", "24,000", "25,000", "26,000", "27,000", "28,000", "29,000", "30,000"};

    /* =========================== */
    /*     for points balance      */
    /* =========================== */
    public long balancePoints = 0;

    /* ======================= */
    /*     for Fitness API     */
    /* ======================= */
    DecimalFormat df = new DecimalFormat();
    /**
     * Raw sums built by parseDistanceData and parseWeeklyDistanceData before scaling. Each is
     * reset only when a response contains buckets.
     */
    double distanceVal = 0;
    double weeklyDistanceVal = 0;
    int weekStepsVal = 0;


    /* ======================= */
    /*     Gauge Animation     */
    /* ======================= */
    public int gaugeValNorm = 0;

    /**
     * Firebase Functions client, used only by getCoinAmount.
     */
    private final FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();


    /* ============= */
    /*     Chart     */
    /* ============= */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("M/d");
    BarChart chartTop;
    /**
     * entriesTop and labels are parallel lists: slot j holds the bar and the weekday letter for
     * day j, where j = 0 is one week ago and j = 7 is today.
     */
    private ArrayList<BarEntry> entriesTop = new ArrayList<>();
    private ArrayList<Entry> entriesBot = new ArrayList<>();
    private ArrayList<String> labels = new ArrayList<String>();

    /**
     * Inflates with a null parent and caches the result in layout. Later calls return the same
     * view tree with its bound fields and listeners intact, so nothing is re-read from resources.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "Fragment_Profile: onCreateView");
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Refreshed before the cache check, so it always comes from the activity the fragment is
        // currently attached to.
        mPaymentsClient = ((MainActivity) getActivity()).getmPaymentsClient();

        if(layout == null) {
            Log.d(TAG, "Fragment_Profile: onCreateView: layout==null");
            ctx = getActivity();
            parentActivity = (MainActivity) getActivity();
            layout = ctx.getLayoutInflater().inflate(R.layout.fragment_profile, null);
            mStepCoinPic = layout.findViewById(R.id.step_coin);

            //Daily Profile Fields
            buttonDaily = layout.findViewById(R.id.button_profile_daily);
            buttonWeekly = layout.findViewById(R.id.button_profile_weekly);
            dailyDistanceHeader = layout.findViewById(R.id.daily_distance_header);
            dailyCaloriesHeader = layout.findViewById(R.id.daily_calorie_header);
            dailyDistance = layout.findViewById(R.id.daily_distance_value);
            dailyCalories = layout.findViewById(R.id.daily_calorie_value);

            //Weekly Profile Fields
            weeklySteps = layout.findViewById(R.id.weekly_step_value);
            weeklyDistance = layout.findViewById(R.id.weekly_distance_value);

            //Overview
            gaugeInner = layout.findViewById(R.id.gauge_inner);
            circleView = layout.findViewById(R.id.circle_view);
            circleViewBackground = layout.findViewById(R.id.circle_view_background);
            circleText = layout.findViewById(R.id.gauge_text);
            goalText = layout.findViewById(R.id.gauge_goal);
            levelText = layout.findViewById(R.id.gauge_level);
            chartTop = layout.findViewById(R.id.chart2);
            coinBalance = layout.findViewById(R.id.step_coin_balance);
            stepcoinBox = layout.findViewById(R.id.step_coin_box);
            userName = layout.findViewById(R.id.name);

            // initButtons ends with toggleRewards(0), which calls readSteps. On a first creation
            // profile_id is still null at this point because initProfile runs in onStart, so that
            // read only logs.
            initCircle();
            initButtons();

        } else {
            Log.d(TAG, "Fragment_Profile: onCreateView!=null");
            // A View can have only one parent. The cached layout may still be attached to the
            // previous container, so it is detached before being returned; otherwise adding it
            // again would throw.
            ViewGroup parentViewGroup = (ViewGroup) layout.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(layout);
            }
        }

        return layout;
    }

    /**
     * initProfile must run before getGoal because the goal is read under profile_id. initFitVals
     * only redraws the distance and calorie values already held in fields.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "Fragment_Profile: onStart");

        initProfile();
        initFitVals();
        getGoal();

    }

    /**
     * Starts five independent Google Fit reads and the coin balance call, and their callbacks can
     * finish in any order. Both readSteps and readHistoryData redraw the chart, so whichever
     * finishes last shows the history combined with today's total.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        readSteps();
        readHistoryData();
        readWeeklyDistanceData();
        readHistoryDistanceData();
        readHistoryCalorieData();

        updateCoinAmount();
    }

    /**
     * Takes the id and display name from the current Facebook profile. With no profile, profile_id
     * stays null, and readSteps and the upload of the week's steps are skipped.
     */
    public void initProfile() {
        //Initializes the profile name
        Profile profile = Profile.getCurrentProfile();
        if( profile != null ) {
            profile_id = profile.getId();
            fullName = profile.getFirstName() + " " + profile.getLastName();
            userName.setText(fullName);
        }
    }

    /**
     * df is capped at three fraction digits here, and parseDistanceData and
     * parseWeeklyDistanceData format with the same instance.
     */
    public void initFitVals() {
        //Initializes the Fitness values
        df.setMaximumFractionDigits(3);
        dailyDistance.setText(df.format(fitDistanceVal));
        dailyCalories.setText(Utils.formatter.format(fitCalorieVal));
    }

    /**
     * Every listener is this fragment. toggleRewards(0) opens the screen on the daily tab.
     */
    public void initButtons() {
        //Initializes all the buttons
        gaugeInner.setOnClickListener(this);
        buttonDaily.setOnClickListener(this);
        buttonWeekly.setOnClickListener(this);
        mStepCoinPic.setOnClickListener(this);
        toggleRewards(0);
    }


    /**
     * Raises the progress gauge above the background gauge that sits in the same place.
     */
    public void initCircle() {
        circleView.bringToFront();
    }

    //Drops entries that fall on the same day as the entry before them
    public void trimUserStepProfile() {
        Calendar calendar = Calendar.getInstance();
        Date d = new Date();
        calendar.setTime(d);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar.add(Calendar.WEEK_OF_YEAR, -1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(d);

        ArrayList<stepsWeek> trimmedValues = new ArrayList<stepsWeek>();
        // Lists with zero or one entry are left as they are. The first entry is always kept, and
        // each later entry is compared with its direct predecessor in the original list, not with
        // the last entry kept.
        if(userStepProfile.size() > 1) {
            trimmedValues.add(userStepProfile.get(0));
            for(int i = 1; i < userStepProfile.size(); i++) {
                calendar.setTimeInMillis(userStepProfile.get(i-1).dp);
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                calendar2.setTimeInMillis(userStepProfile.get(i).dp);
                calendar2.set(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                // The six-argument Calendar.set leaves milliseconds as they were, so two truncated
                // midnights can differ by less than a second. The 100,000 ms threshold treats
                // anything that close as the same day. For example, entries at 09:00 and 18:00 on
                // one date both truncate to that midnight, and the second one is dropped.
                if(Math.abs(calendar.getTimeInMillis() - calendar2.getTimeInMillis()) > 100000) {
                    trimmedValues.add(userStepProfile.get(i));
                }
            }
            userStepProfile = trimmedValues;
        }
    }

    /**
     * Rebuilds the entries and redraws the whole chart. Any exception is printed and leaves the
     * chart as it was last drawn.
     */
    @SuppressLint("ResourceAsColor")
    public void initChartTop() {
        try {
            generateChartTopEntries();

            BarDataSet dataSet1 = new BarDataSet(entriesTop, "Steps");
            dataSet1.setColors(new int[]{getResources().getColor(R.color.colorPrimaryDark)});

            int labelColor = ContextCompat.getColor(MainActivity.parentActivity, R.color.blackOpaque60);
            int titleColor = ContextCompat.getColor(MainActivity.parentActivity, R.color.colorPrimaryDark);

            BarData data = new BarData(dataSet1);
            // A bar width of 0.6 on an x step of 1 leaves a gap of 0.4 between neighbouring bars.
            data.setBarWidth(0.6f);
            data.setValueTextSize(12);
            data.setValueTextColor(labelColor);
            chartTop.setData(data);

            // IndexAxisValueFormatter maps x value j to labels[j]. This lines up because
            // generateChartTopEntries places bar j at x = j.
            chartTop.getXAxis().setValueFormatter(new IndexAxisValueFormatter(labels));
            chartTop.getXAxis().setTextSize(15);
            chartTop.setDescription(null);
            chartTop.setDrawGridBackground(false);
            // Left to right keeps one week ago on the left and today on the right.
            chartTop.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            chartTop.setExtraTopOffset(5);


            XAxis xAxis = chartTop.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.TOP);
            xAxis.setDrawGridLines(false);
            xAxis.setTextColor(titleColor);
            xAxis.setDrawAxisLine(false);

            YAxis right = chartTop.getAxisRight();
            right.setEnabled(false);
            right.setDrawAxisLine(false);
            right.setDrawGridLines(false);
            right.setAxisMinimum(0f);

            YAxis left = chartTop.getAxisLeft();
            left.setEnabled(true);
            left.setDrawGridLines(false);
            left.setDrawAxisLine(false);
            left.setTextColor(labelColor);
            left.setAxisMinimum(0f); // start at zero
            left.setAxisMinimum(1f);

            chartTop.getLegend().setEnabled(false);

            // The gradient is set on the renderer's shared paint, so every bar uses it. Its start
            // and end y are 300 and 600 px, or 60 and 240 px on displays shorter than 700 px.
            Paint paint = chartTop.getRenderer().getPaintRender();
            WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
            int height = wm.getDefaultDisplay().getHeight();
            int height1 = 100;
            int height2 = 200;
            if(height < 700) {
                height1 = 20;
                height2 = 80;
            }
            LinearGradient linGrad = new LinearGradient(0, height1*3, 0, height2*3,
                    new int[]{getResources().getColor(R.color.colorPrimaryDark), getResources().getColor(R.color.colorPrimaryDark)},
                    new float[]{0, 2},
                    Shader.TileMode.CLAMP);
            paint.setShader(linGrad);

            // All drag, scale and zoom gestures are off, so the eight bars always fill the view.
            chartTop.setDragEnabled(false);
            chartTop.setScaleEnabled(false);
            chartTop.setPinchZoom(false);
            chartTop.setDoubleTapToZoomEnabled(false);
            chartTop.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Chart of daily steps from one week ago up to today
    public void generateChartTopEntries() {
        Log.d(TAG, "generateChartTopEntries");

        // Both lists are cleared, so the repeated calls from readSteps and parseData rebuild them
        // instead of appending to them.
        entriesTop.clear();
        labels.clear();

        SimpleDateFormat sdf = new SimpleDateFormat("E");

        //Find one week ago 00:00:00
        Calendar calendar = Calendar.getInstance();
        Date d = new Date();
        calendar.setTime(d);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar.add(Calendar.WEEK_OF_YEAR, -1);
        long oneWeek = calendar.getTimeInMillis();
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(d);

        // dateAdded records each slot's midnight. Eight slots cover one week ago through today; on
        // a Wednesday, for example, they run from last Wednesday to today.
        ArrayList<Long> dateAdded = new ArrayList<Long>();
        for (int i = 0; i < 8; i++) {
            dateAdded.add(calendar.getTimeInMillis());

            // Taking only the first letter would give two T days and two S days, so Thursday
            // becomes R and Sunday becomes U. The match is made on the short weekday name produced
            // by the "E" pattern, such as Thu.
            String weekday = sdf.format(oneWeek);
            if(weekday.contains("Thu")) {
                labels.add("R");
            } else if(weekday.contains("Sun")) {
                labels.add("U");
            } else {
                labels.add(weekday.substring(0, 1).toUpperCase());
            }

            // Each slot starts at 0 steps, so days without an entry show no bar.
            entriesTop.add(new BarEntry(1*i, 0f));
            calendar.add(Calendar.DATE, 1);
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            oneWeek = calendar.getTimeInMillis();
        }

        // Each profile entry goes to the slot whose midnight is within 100,000 ms of the entry's
        // truncated day. Entries outside the eight days match no slot and are ignored, and the
        // first matching slot wins.
        for(int i = 0; i < userStepProfile.size(); i++) {
            calendar2.setTimeInMillis(userStepProfile.get(i).dp);
            calendar2.set(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            for(int j = 0; j < entriesTop.size(); j++) {
                if(Math.abs(dateAdded.get(j) - calendar2.getTimeInMillis()) < 100000) {
                    long stepAdd = userStepProfile.get(i).f;
                    entriesTop.set(j, new BarEntry(1*j, 1*stepAdd));
                    break;
                }
            }
        }

        // Today's slot (index 7) is overwritten with fitStepsVal in all cases. The history query
        // ends at today's midnight, so it never fills this slot.
        long stepAdd = fitStepsVal;
        entriesTop.set(entriesTop.size()-1, new BarEntry((1)*(entriesTop.size()-1), 1*stepAdd));
    }

    /* ======================= */
    /*     Fitness Reading     */
    /* ======================= */

    @SuppressLint("RestrictedApi")
    private void readSteps() {
        // Reads today's step total through readDailyTotal. It needs both a signed-in Google
        // account and profile_id because the result is also written to Firebase; in every other
        // case it only logs which one is missing.
        Log.d(TAG, "readSteps");
        if(GoogleSignIn.getLastSignedInAccount(getContext()) != null && profile_id != null) {
            Fitness.getHistoryClient(getContext(), GoogleSignIn.getLastSignedInAccount(getContext()))
                    .readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA)
                    .addOnSuccessListener(new OnSuccessListener<DataSet>() {
                        @Override
                        public void onSuccess(
                                DataSet dataSet) {
                            long total;
                            // An empty data set means no steps have been recorded today and is
                            // shown as 0. Otherwise the first data point carries the daily total.
                            if (dataSet.isEmpty()) {
                                total = 0;
                            } else {
                                total = dataSet.getDataPoints().get(0).getValue(Field.FIELD_STEPS).asInt();
                            }
                            // fitStepsVal must be set first, because the week total, chart, level
                            // and gauge calls after it all read the field.
                            fitStepsVal = total;
                            // Publishes today's count at ranking/users/<profile_id>/s.
                            FirebaseDatabase.getInstance().getReference("ranking").child("users").child(profile_id).child("s").setValue(fitStepsVal);
                            circleText.setText(String.valueOf(fitStepsVal));
                            updateWeekStepCount(fitStepsVal);
                            initChartTop();
                            updateLevel();
                            setGoal();
                        }
                    });
        } else if (GoogleSignIn.getLastSignedInAccount(getContext()) != null && profile_id == null) {
            Log.d(TAG, "readSteps: profile_id = null");
        } else if (GoogleSignIn.getLastSignedInAccount(getContext()) == null && profile_id != null) {
            Log.d(TAG, "readSteps: GoogleSignIn = null");
        } else {
            Log.d(TAG, "readSteps: GoogleSignIn = null & profile_id = null");
        }

    }

    @SuppressLint("RestrictedApi")
    private void readHistoryData() {
        // Reads the seven full days before today in daily buckets. The upload to step_week_data
        // runs only after parseData has rebuilt and trimmed userStepProfile.
        Log.d(TAG, "readHistoryData");
        // Begin by creating the query.
        DataReadRequest readRequest = queryFitnessData();

        if(GoogleSignIn.getLastSignedInAccount(getContext()) != null) {
            Fitness.getHistoryClient(getContext(), GoogleSignIn.getLastSignedInAccount(getContext()))
                    .readData(readRequest)
                    .addOnSuccessListener(new OnSuccessListener<DataReadResponse>() {
                        @Override
                        public void onSuccess(DataReadResponse dataReadResponse) {
                            parseData(dataReadResponse);
                            // The week is stored under profile_id, so only once a profile is known.
                            if (userStepProfile.size() > 0 && profile_id != null)
                                updateUserStepProfile();
                        }
                    });
        }
    }

    @SuppressLint("RestrictedApi")
    private void readWeeklyDistanceData() {
        // Reads distance from one week before today's midnight up to now. The result fills the
        // weekly distance text through parseWeeklyDistanceData.
        Log.d(TAG, "readHistoryDistanceData");
        // Begin by creating the query.
        DataReadRequest readRequest = queryWeeklyDistanceData();
        if(GoogleSignIn.getLastSignedInAccount(getContext()) != null) {
            Fitness.getHistoryClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getContext()))
                    .readData(readRequest)
                    .addOnSuccessListener(new OnSuccessListener<DataReadResponse>() {
                        @Override
                        public void onSuccess(DataReadResponse dataReadResponse) {
                            parseWeeklyDistanceData(dataReadResponse);
                        }
                    });
        }
    }

    @SuppressLint("RestrictedApi")
    private void readHistoryDistanceData() {
        // Reads today's distance so far. The result fills the daily distance text through
        // parseDistanceData.
        Log.d(TAG, "readHistoryDistanceData");
        // Begin by creating the query.
        DataReadRequest readRequest = queryFitnessDistanceData();
        if(GoogleSignIn.getLastSignedInAccount(getContext()) != null) {
            Fitness.getHistoryClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getContext()))
                    .readData(readRequest)
                    .addOnSuccessListener(new OnSuccessListener<DataReadResponse>() {
                        @Override
                        public void onSuccess(DataReadResponse dataReadResponse) {
                            parseDistanceData(dataReadResponse);
                        }
                    });
        }
    }

    @SuppressLint("RestrictedApi")
    private void readHistoryCalorieData() {
        // Reads today's calories so far. The result fills the daily calorie text through
        // parseCalorieData.
        Log.d(TAG, "readHistoryCalorieData");
        // Begin by creating the query.
        DataReadRequest readRequest = queryCalorieData();
        if(GoogleSignIn.getLastSignedInAccount(getContext()) != null) {
            Fitness.getHistoryClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getContext()))
                    .readData(readRequest)
                    .addOnSuccessListener(new OnSuccessListener<DataReadResponse>() {
                        @Override
                        public void onSuccess(DataReadResponse dataReadResponse) {
                            Log.d(TAG, "readHistoryCalorieData: SUCCESS");
                            parseCalorieData(dataReadResponse);
                        }
                    });
        }
    }

    /**
     * The range ends at today's midnight, so today is left out and the request returns at most
     * seven daily buckets; today's count comes from readSteps instead. nextDay holds the end of
     * the range and lastDay holds the start.
     */
    public DataReadRequest queryFitnessData() {
        Log.d(TAG, "queryFitnessData()");

        //Find today 00:00:00
        Calendar calendar = Calendar.getInstance();
        Date d = new Date();
        calendar.setTime(d);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long nextDay = calendar.getTimeInMillis();

        //Find one week before that
        calendar.add(Calendar.WEEK_OF_YEAR, -1);
        long lastDay = calendar.getTimeInMillis();

        // One bucket per day
        return new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(lastDay, nextDay, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Unlike queryFitnessData, this range ends now, so it covers the seven days before today plus
     * today so far. It is static because it uses no fragment state. Bucketing by activity segment
     * gives every bucket an activity name for parseWeeklyDistanceData to filter on.
     */
    public static DataReadRequest queryWeeklyDistanceData() {
        Log.d(TAG, "queryWeeklyDistanceData");

        //Now
        Calendar calendar = Calendar.getInstance();
        Date d = new Date();
        calendar.setTime(d);
        long nextDay = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        //One week before today 00:00:00
        calendar.add(Calendar.WEEK_OF_YEAR, -1);
        long last2Day = calendar.getTimeInMillis();

        // One bucket per activity segment
        return new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_DISTANCE_DELTA, DataType.AGGREGATE_DISTANCE_DELTA)
                .bucketByActivitySegment(1, TimeUnit.SECONDS)
                .setTimeRange(last2Day, nextDay, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Uses the same bucketing as queryWeeklyDistanceData, but the range runs from today's midnight
     * to now, giving today's distance per activity segment.
     */
    public static DataReadRequest queryFitnessDistanceData() {
        Log.d(TAG, "queryFitnessDistanceData");

        //Now
        Calendar calendar = Calendar.getInstance();
        Date d = new Date();
        calendar.setTime(d);
        long nextDay = calendar.getTimeInMillis();

        //Today 00:00:00
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        long last2Day = calendar.getTimeInMillis();

        // One bucket per activity segment
        return new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_DISTANCE_DELTA, DataType.AGGREGATE_DISTANCE_DELTA)
                .bucketByActivitySegment(1, TimeUnit.SECONDS)
                .setTimeRange(last2Day, nextDay, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Buckets by activity type so that parseCalorieData can keep only the walking and running
     * calories from today's midnight until now.
     */
    public DataReadRequest queryCalorieData() {
        Log.d(TAG, "queryFitnessCalorieData");

        //Now
        Calendar calendar = Calendar.getInstance();
        Date d = new Date();
        calendar.setTime(d);
        long nextDay = calendar.getTimeInMillis();

        //Today 00:00:00
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        long last2Day = calendar.getTimeInMillis();

        // One bucket per activity type
        return new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_CALORIES_EXPENDED, DataType.AGGREGATE_CALORIES_EXPENDED)
                .bucketByActivityType(1, TimeUnit.SECONDS)
                .setTimeRange(last2Day, nextDay, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Clears userStepProfile first, so repeated reads replace entries instead of appending them. A
     * bucketed response is read bucket by bucket, and a response without buckets falls back to its
     * plain data sets.
     */
    public void parseData(DataReadResponse dataReadResult) {
        Log.d(TAG, "parseData");
        userStepProfile.clear();
        if(dataReadResult.getBuckets().size() > 0) {
            for (Bucket bucket : dataReadResult.getBuckets()) {
                List<DataSet> dataSets = bucket.getDataSets();
                for (DataSet dataSet : dataSets) {
                    updateFieldsWithNewDataSet(dataSet);
                }
            }
        } else if (dataReadResult.getDataSets().size() > 0) {
            for (DataSet dataSet : dataReadResult.getDataSets()) {
                updateFieldsWithNewDataSet(dataSet);
            }
        }

        // Skipped while today's total is still -1. readSteps updates the weekly total itself once
        // that total arrives.
        if (fitStepsVal > -1)
            updateWeekStepCount(fitStepsVal);

        // Trimming must happen before initChartTop, which maps the entries onto day slots.
        trimUserStepProfile();
        initChartTop();

    }

    /**
     * Sums distance only from buckets whose activity name contains walking or running, so
     * sub-activities such as walking.fitness count and in_vehicle does not. A response with no
     * buckets changes nothing, and a sum of zero leaves the previous text on screen.
     */
    public void parseWeeklyDistanceData(DataReadResponse dataReadResult) {
        if(dataReadResult.getBuckets().size() > 0) {
            weeklyDistanceVal = 0;
            for (Bucket bucket : dataReadResult.getBuckets()) {
                List<DataSet> dataSets = bucket.getDataSets();
                if(bucket.getActivity().contains("walking") || bucket.getActivity().contains("running")) {
                    for (DataSet dataSet : dataSets) {
                        updateValuesWithWeeklyDistanceDataSet(dataSet);
                    }
                }
            }
            if (weeklyDistanceVal > 0) {
                // Example: a sum of 5000 times 0.000621371 gives 3.106855, which df shows as
                // 3.107.
                fitWeeklyDistanceVal = weeklyDistanceVal * .000621371;
                weeklyDistance.setText(df.format(fitWeeklyDistanceVal));
            }
        }
    }

    /**
     * Applies the same activity filter and scaling as parseWeeklyDistanceData to today's range and
     * writes the daily distance text.
     */
    public void parseDistanceData(DataReadResponse dataReadResult) {
        if(dataReadResult.getBuckets().size() > 0) {
            distanceVal = 0;
            for (Bucket bucket : dataReadResult.getBuckets()) {
                List<DataSet> dataSets = bucket.getDataSets();
                if(bucket.getActivity().contains("walking") || bucket.getActivity().contains("running")) {
                    for (DataSet dataSet : dataSets) {
                        updateValuesWithDistanceDataSet(dataSet);
                    }
                }
            }
            if (distanceVal > 0) {
                Log.d(TAG, "distance: " + distanceVal);
                fitDistanceVal = distanceVal * .000621371;
                dailyDistance.setText(df.format(fitDistanceVal));
            }
        }
    }

    /**
     * fitCalorieVal is reset only when the response has buckets. The text is set inside
     * updateValuesWithCalorieDataSet as each value is added, so with no walking or running bucket
     * the old text stays on screen.
     */
    public void parseCalorieData(DataReadResponse dataReadResult) {
        Log.d(TAG, "printCalorieData");
        if(dataReadResult.getBuckets().size() > 0) {
            fitCalorieVal = 0;
            for (Bucket bucket : dataReadResult.getBuckets()) {
                List<DataSet> dataSets = bucket.getDataSets();
                if(bucket.getActivity().contains("walking") || bucket.getActivity().contains("running")) {
                    for (DataSet dataSet : dataSets) {
                        updateValuesWithCalorieDataSet(dataSet);
                    }
                }
            }
        }
    }

    /**
     * Adds one profile entry for each data point. A day bucket with no points adds nothing, and
     * its chart slot stays at 0.
     */
    private void updateFieldsWithNewDataSet(DataSet parsedData) {
        DateFormat dateFormat = DateFormat.getDateInstance();
        Value currentFieldValue = null;

        for (DataPoint dp : parsedData.getDataPoints()) {
            Long datePointStartDate = dp.getStartTime(TimeUnit.MILLISECONDS);
            String formattedStartDate = dateFormat.format(datePointStartDate);
            // currentFieldValue ends up holding the last field's value. The step aggregate has a
            // single steps field, so that value is the step count.
            for(Field field : dp.getDataType().getFields()) {
                currentFieldValue = dp.getValue(field);
                Log.d(TAG, "dump steps (" + formattedStartDate + "): " + currentFieldValue);
            }
            userStepProfile.add(new stepsWeek(formattedStartDate, datePointStartDate, currentFieldValue.asInt()));

        }
    }

    /**
     * Adds every field whose name contains distance, across all data points, into
     * weeklyDistanceVal.
     */
    private void updateValuesWithWeeklyDistanceDataSet(DataSet parsedData) {
        Value currentFieldValue = null;

        for (DataPoint dp : parsedData.getDataPoints()) {
            for(Field field : dp.getDataType().getFields()) {
                currentFieldValue = dp.getValue(field);
                if(field.getName().contains("distance")) {
                    weeklyDistanceVal += currentFieldValue.asFloat();
                }
            }
        }
    }

    /**
     * Works the same way as the weekly version, but adds into distanceVal.
     */
    private void updateValuesWithDistanceDataSet(DataSet parsedData) {
        Value currentFieldValue = null;

        for (DataPoint dp : parsedData.getDataPoints()) {
            for(Field field : dp.getDataType().getFields()) {
                currentFieldValue = dp.getValue(field);
                if(field.getName().contains("distance")) {
                    distanceVal += currentFieldValue.asFloat();
                }
            }
        }
    }

    /**
     * Each calorie value is truncated to an int before it is added, so fractions are lost per
     * value; for example, 12.7 and 3.6 add up to 15, not 16.
     */
    private void updateValuesWithCalorieDataSet(DataSet parsedData) {
        Log.d(TAG, "dumpCalorieData()");
        Value currentFieldValue = null;
        for (DataPoint dp : parsedData.getDataPoints()) {
            for(Field field : dp.getDataType().getFields()) {
                currentFieldValue = dp.getValue(field);
                if(field.getName().contains("calories")) {
                    fitCalorieVal += (int) currentFieldValue.asFloat();
                    dailyCalories.setText(Integer.toString(fitCalorieVal));
                }
            }
        }
    }

    /**
     * getCoinAmount's continuation turns a failed call into the string fail. The success listener
     * therefore also runs on failure and shows fail as the balance.
     */
    public void updateCoinAmount() {
        try {
            getCoinAmount()
                    .addOnSuccessListener(new OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(String s) {
                            Log.d(TAG, "getCoinAmount success");
                            coinBalance.setText(s);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d(TAG, "getCoinAmount " + e.getMessage());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the getStepCoinCount callable with profile_id as uid and turns the returned data into
     * text with toString.
     */
    private Task<String> getCoinAmount() {
        // Create the arguments to the callable function.
        Map<String, Object> data = new HashMap<>();
        data.put("uid", profile_id);

        return mFunctions
                .getHttpsCallable("getStepCoinCount")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) {
                        try {
                            // This continuation runs on either success or failure; if the task
                            // has failed, getResult() throws and "fail" is returned.
                            return task.getResult().getData().toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return "fail";
                        }
                    }
                });
    }

    /**
     * Overwrites step_week_data/<profile_id> with the whole list. The caller checks that
     * profile_id is not null first.
     */
    public void updateUserStepProfile() {
        Log.d(TAG, "updateUserStepProfile: " + profile_id);
        FirebaseDatabase.getInstance().getReference("step_week_data").child(profile_id).setValue(userStepProfile);
    }

    /**
     * Adds the total of the history entries to today's count passed in as steps. For example,
     * 42,000 across the past week plus 3,500 today shows 45,500.
     */
    public void updateWeekStepCount(long steps) {
        long bucketSteps = 0;
        for(int i = 0; i < userStepProfile.size(); i++) {
            bucketSteps += userStepProfile.get(i).f;
        }
        weeklySteps.setText(Utils.formatter.format(bucketSteps + steps));
    }

    /**
     * Only stores the value; no view is updated.
     */
    public void updatePointBalance(Long points) {
        Log.d(TAG, "updatePointBalance");
        balancePoints = points;
    }

    /**
     * Does nothing until onCreateView has bound circleText.
     */
    public void updateStep(long step) {
        Log.d(TAG, "updateStep");
        if(circleText != null) {
            circleText.setText(String.valueOf(step));
        }
    }

    /**
     * Routes each click by view id; ids not listed here are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.gauge_inner:
                editGoal();
                break;

            case R.id.button_profile_daily:
                toggleRewards(0);
                break;

            case R.id.button_profile_weekly:
                toggleRewards(1);
                break;

            case R.id.step_coin:
                displayStepCoinPurchaseWindow();
                break;

            default:
                break;
        }
    }

    /**
     * State 0 shows the daily panel and the coin image, and state 1 shows the weekly panel without
     * the image; both states re-read today's steps. Any other value changes nothing. The selected
     * tab gets white text and the other gets the 60% white colour.
     */
    public void toggleRewards(int state) {
        switch (state) {
            case 0:
                Log.d(TAG, "daily overview");
                readSteps();

                buttonDaily.setSelected(true);
                buttonWeekly.setSelected(false);

                (layout.findViewById(R.id.profile_weekly)).setVisibility(View.GONE);
                (layout.findViewById(R.id.profile_daily)).setVisibility(View.VISIBLE);

                mStepCoinPic.setVisibility(View.VISIBLE);

                buttonDaily.setTextColor(Color.parseColor("#FFFFFF"));
                buttonWeekly.setTextColor(getResources().getColor(R.color.whiteOpaque60));

                break;
            case 1:
                Log.d(TAG, "weekly overview");
                readSteps();

                buttonDaily.setSelected(false);
                buttonWeekly.setSelected(true);

                (layout.findViewById(R.id.profile_daily)).setVisibility(View.GONE);
                (layout.findViewById(R.id.profile_weekly)).setVisibility(View.VISIBLE);

                mStepCoinPic.setVisibility(View.GONE);

                buttonDaily.setTextColor(getResources().getColor(R.color.whiteOpaque60));
                buttonWeekly.setTextColor(Color.parseColor("#FFFFFF"));
                break;
            default:
                break;
        }
    }

    private void setGooglePayAvailable(boolean available) {
    }

    /**
     * Shows a focusable popup centred on the screen, starts an isReadyToPay check, and wires the
     * three coin tiles to fill in and open the checkout popup. The whole body is inside one try,
     * so an error is printed instead of propagating.
     */
    private void displayStepCoinPurchaseWindow() {
        Log.d(TAG, "displayStepCoinPurchaseWindow()");
        try {
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View stepCoinLayout = layoutInflater.inflate(R.layout.popup_display_step_coin_purchase, null);
            final ImageView roundedImageView = stepCoinLayout.findViewById(R.id.step_coin_info);

            final TextView stepcoinText = stepCoinLayout.findViewById(R.id.step_coin_info_text);
            final ConstraintLayout stepcoinContent = stepCoinLayout.findViewById(R.id.step_coin_purchase_contents);

            // The info text starts hidden. Tapping the info image swaps it with the purchase
            // contents and back again.
            stepcoinText.setVisibility(View.GONE);
            final PopupWindow pw = new PopupWindow(stepCoinLayout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            pw.setAnimationStyle(R.style.LogoAnim);
            stepCoinLayout.findViewById(R.id.display_step_coin_purchase_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pw.dismiss();
                }
            });
            roundedImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(stepcoinContent.getVisibility() == View.VISIBLE) {
                        stepcoinText.setVisibility(View.VISIBLE);
                        // INVISIBLE keeps the contents' space in the layout, unlike the GONE used
                        // for the text.
                        stepcoinContent.setVisibility(View.INVISIBLE);
                    } else {
                        stepcoinText.setVisibility(View.GONE);
                        stepcoinContent.setVisibility(View.VISIBLE);
                    }
                }
            });

            pw.setOutsideTouchable(true);
            pw.setElevation(20);
            pw.showAtLocation(stepCoinLayout, Gravity.CENTER, 0, 0);

            //Google Pay

            // The call to isReadyToPay is asynchronous and returns a Task. We need to provide an
            // OnCompleteListener to be triggered when the result of the call is known.
            IsReadyToPayRequest request =
                    IsReadyToPayRequest.newBuilder()
                            .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD)
                            .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD)
                            .build();
            // The answer arrives asynchronously and may come after the popup has closed. An
            // ApiException only logs a warning.
            mPaymentsClient.isReadyToPay(request)
                    .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            try {
                                boolean result = task.getResult(ApiException.class);
                                setGooglePayAvailable(result);
                            } catch (ApiException exception) {
                                Log.w("isReadyToPay failed", exception);
                            }
                        }
                    });

            //Coins
            stepCoin5 = stepCoinLayout.findViewById(R.id.step_coin_5);
            stepCoin10 = stepCoinLayout.findViewById(R.id.step_coin_10);
            stepCoin50 = stepCoinLayout.findViewById(R.id.step_coin_50);

            //Coins: 1, 5, 10
            //Price: $0.99, $2.99, $5.99

            final View mainCheckoutLayout = layoutInflater.inflate(R.layout.popup_display_checkout, null);

            // The checkout layout is inflated once per purchase popup and shared by all three
            // tiles, and each tile writes its own amount and price into it. Checkout opens before
            // this popup is dismissed, and the price string is passed on as the Google Pay amount.
            stepCoin5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ((TextView)mainCheckoutLayout.findViewById(R.id.amount_being_purchased)).setText("1");
                    ((TextView)mainCheckoutLayout.findViewById(R.id.pricePurchased)).setText("$"+"0.99");

                    displayCheckoutWindow("0.99", 1, mainCheckoutLayout);
                    pw.dismiss();
                }
            });
            stepCoin10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ((TextView)mainCheckoutLayout.findViewById(R.id.amount_being_purchased)).setText("5");
                    ((TextView)mainCheckoutLayout.findViewById(R.id.pricePurchased)).setText("$"+"2.99");

                    displayCheckoutWindow("2.99", 5, mainCheckoutLayout);
                    pw.dismiss();
                }
            });
            stepCoin50.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ((TextView)mainCheckoutLayout.findViewById(R.id.amount_being_purchased)).setText("10");
                    ((TextView)mainCheckoutLayout.findViewById(R.id.pricePurchased)).setText("$"+"5.99");

                    displayCheckoutWindow("5.99", 10, mainCheckoutLayout);
                    pw.dismiss();

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the goal editor popup. editGoal replaces it on each call, and the editor's listeners
     * dismiss it through this field.
     */
    public PopupWindow pw;
    /**
     * A picker index, not a step count.
     */
    private int goalPicked = 0;

    /**
     * Opens a focusable goal picker. The current goal selects index goalVal / 1000 - 3, so 12,000
     * selects index 9 (12,000); goals below 3,000 fall back to index 7 (10,000).
     */
    public void editGoal() {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View editPopupLayout = layoutInflater.inflate(R.layout.popup_edit_text, null);
            pw = new PopupWindow(editPopupLayout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            pw.setAnimationStyle(R.style.LogoAnim);

            int place = 7;
            if(goalVal >= 3000) {
                place = (int) (goalVal / 1000) - 3;
            }

            final TextView goalValText = editPopupLayout.findViewById(R.id.edit_title);
            final NumberPicker np = editPopupLayout.findViewById(R.id.goal_picker);
            np.setMinValue(0);
            np.setMaxValue(goals.length-1);
            np.setDisplayedValues(goals);
            np.setValue(place);
            // Seeded from the picker, so confirming without scrolling keeps the value shown.
            goalPicked = np.getValue();
            // With wrapping on, scrolling past 30,000 comes back to 3,000.
            np.setWrapSelectorWheel(true);
            np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    goalPicked = newVal;
                }
            });

            editPopupLayout.findViewById(R.id.goal_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Turns the index back into steps: index 9 gives (9 + 3) * 1000 = 12,000.
                        int goalSteps = (goalPicked+3)*1000;
                        long newGoal = goalSteps;
                        int tempVal = 10000;
                        // The gauge uses a 0 to 10000 scale. For example, 3,000 steps toward a
                        // 12,000 goal gives 2500; a goal already met keeps 10000, and an unread
                        // count of -1 gives 0.
                        if (newGoal > fitStepsVal) {
                            tempVal = fitStepsVal > -1 ? (int) (((double) fitStepsVal / (double) goalSteps) * 10000) : 0;
                            Log.d(TAG, "tempVal: " + tempVal);
                        }
                        // gaugeValNorm must be set before animateGauge, which reads it on every
                        // tick. The new goal is then saved through updateGoal.
                        gaugeValNorm = tempVal;
                        animateGauge();
                        goalText.setText("Goal: " + Utils.formatter.format(newGoal));
                        goalVal = newGoal;
                        updateGoal();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    pw.dismiss();
                }
            });
            // ACTION_OUTSIDE dismisses the popup and consumes the touch; every other touch goes on
            // to the popup.
            pw.setTouchInterceptor(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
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
            pw.showAtLocation(editPopupLayout, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads goals/users/<profile_id> once; this is the node updateGoal writes to. A cancelled read
     * is ignored, and goalVal keeps its current value.
     */
    public void getGoal() {
        Log.d(TAG, "getGoal");
        try {
            FirebaseDatabase.getInstance().getReference("goals").child("users").child(profile_id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        downloadGoal((Map<String, Object>) dataSnapshot.getValue());
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null map, meaning no stored goal, does nothing. A missing or non-Long step_goal throws
     * inside the try, is printed, and leaves goalVal unchanged.
     */
    public void downloadGoal(Map<String,Object> data) {
        Log.d(TAG, "downloadGoal");
        if(data != null) {
            try {
                Log.d(TAG, "step goal: " + ((Long) data.get("step_goal")).longValue());
                goalVal = (Long) data.get("step_goal");
                setGoal();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the gauge at once, without animation, on the same 0 to 10000 scale as the goal editor;
     * 2,500 of 10,000 steps gives 2500. It is called both after today's steps arrive and after the
     * stored goal loads, so whichever call runs second shows both values.
     */
    public void setGoal() {
        Log.d(TAG, "setGoal");
        try {
            int tempVal = 10000;

            if(goalVal > fitStepsVal) {
                tempVal = fitStepsVal > -1 ? (int) (((double) fitStepsVal / (double) goalVal) * 10000) : 0;
            }
            gaugeValNorm = tempVal;
            circleView.setValue(tempVal);
            goalText.setText("Goal: " + Utils.formatter.format(goalVal));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes to goals/users/<profile_id>/step_goal, the field that downloadGoal reads.
     */
    public void updateGoal() {
        Log.d(TAG, "updateGoal goal is "+goalVal);
        FirebaseDatabase.getInstance().getReference("goals").child("users").child(profile_id).child("step_goal").setValue(goalVal);
    }

    /**
     * Bands the level by today's steps, with exclusive upper bounds: 7,499 is Low Active and 7,500
     * is Somewhat Active. The unread value -1 shows Sedentary.
     */
    public void updateLevel() {
        Log.d(TAG, "updateLevel");
        if(fitStepsVal < 5000) {
            levelText.setText("Level: " + "Sedentary");
        } else if (fitStepsVal < 7500) {
            levelText.setText("Level: " + "Low Active");
        } else if(fitStepsVal < 10000) {
            levelText.setText("Level: " + "Somewhat Active");
        } else if(fitStepsVal < 12500) {
            levelText.setText("Level: " + "Active");
        } else {
            levelText.setText("Level: " + "Highly Active");
        }

    }

    /**
     * Animates only once stepcoinBox has been bound.
     */
    public void animateStepcoin() {
        if(stepcoinBox != null) {
            Utils.animate(stepcoinBox, "head_in", true);
        }
    }


    /**
     * Grows the gauge from 0 toward gaugeValNorm over 500 ms, ticking every 16 ms (500 / 30 in
     * integer arithmetic).
     */
    public void animateGauge() {
        if (circleView != null) {
            new CountDownTimer(500, 500/30) {
                public void onTick(long millisUntilFinished) {
                    float maxVal = 500;
                    // Fraction of the time elapsed: with 250 ms left it is 0.5, so a target of
                    // 4000 shows 2000.
                    float animVal = (maxVal - (float) millisUntilFinished)/maxVal;

                    float tempVal = (float) gaugeValNorm * animVal;

                    circleView.setValue((int) tempVal);
                }

                public void onFinish() {
                    // A full gauge is forced at the end only when the goal is met; otherwise the
                    // value from the last tick stays.
                    if (fitStepsVal >= goalVal) {
                        circleView.setValue(10000);
                    }
                }
            }.start();
        }
    }

    /**
     * Disables the three coin tiles and hides the checkout layout passed in before asking Google
     * Pay, which blocks further taps on them.
     */
    public void requestPayment(View view, String price) {
        stepCoin5.setClickable(false);
        stepCoin10.setClickable(false);
        stepCoin50.setClickable(false);

        view.setVisibility(View.GONE);

        PaymentDataRequest request = PaymentsUtil.createPaymentDataRequest(price);

        // Since loadPaymentData may show the UI asking the user to select a payment method, we use
        // AutoResolveHelper to wait for the user interacting with it. Once completed,
        // onActivityResult will be called with the result.
        if (request != null) {
            // The result reaches parentActivity's onActivityResult under
            // LOAD_PAYMENT_DATA_REQUEST_CODE. When PaymentsUtil returns no request, nothing is
            // sent.
            AutoResolveHelper.resolveTask(mPaymentsClient.loadPaymentData(request), parentActivity, LOAD_PAYMENT_DATA_REQUEST_CODE);
        }
    }

    /**
     * Shows the prepared checkout layout anchored to the fragment's own layout, and its checkout
     * button passes mPrice on to requestPayment. The coin balance is refreshed each time this
     * window opens.
     */
    private void displayCheckoutWindow(String mPrice, int i, View v) {
        Log.d(TAG, "displayCheckoutWindow()");
        try {

            final View checkoutLayout = v;
            WindowManager resolution = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            int width = resolution.getDefaultDisplay().getWidth();

            // The width is 70% of the display, so a 1080 px display gives 756 px.
            final PopupWindow pw = new PopupWindow(checkoutLayout, (int) (width * .7), WindowManager.LayoutParams.WRAP_CONTENT, true);
            pw.setAnimationStyle(R.style.LogoAnim);
            checkoutLayout.findViewById(R.id.display_step_coin_purchase_close1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pw.dismiss();
                }
            });

            checkoutLayout.findViewById(R.id.complete_checkout_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPayment(checkoutLayout, mPrice);
                }
            });

            pw.setOutsideTouchable(true);
            pw.showAtLocation(layout, Gravity.CENTER, 0, 0);

            updateCoinAmount();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
