/*
 * Runs a 15-minute bonus-step session. A countdown fills a gauge and shows the remaining mm:ss
 * while Google Fit's daily step total is read at the start and again at the end. The readFinal
 * flag tells the two reads apart: the first stores the starting count, and the second stores the
 * ending count, stops the recording subscription and calls finishActivity. finishActivity sends
 * the difference to the Firebase callable "addBonusSteps" and shows it in a completion popup. A
 * Fit read failure, or the exit popup, cancels the timer and closes the screen.
 */
package com.telvera.android.stepsapp.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextClock;
import android.widget.TextView;

import com.facebook.Profile;
import com.github.glomadrian.grav.GravView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import pl.pawelkleczkowski.customgauge.CustomGauge;

public class StepCoinActivity extends Activity implements GoogleApiClient.ConnectionCallbacks {
    private static String TAG = "StepCoinActivity.java";

    /**
     * With a multiplier of 2 the extra amount sent is 2*delta - delta, which equals delta, so 300
     * walked steps send 300 bonus steps.
     */
    private final int stepMultiplier = 2;
    /**
     * The countdown length in milliseconds, also used as the divisor for gauge progress.
     */
    private final int duration = 900000; // 15 min step coin

    /**
     * This is false until the first successful readData, and it decides whether a read result is
     * the starting or the ending count.
     */
    private boolean readFinal = false;

    private String sessionName = "session 2";
    private ConstraintLayout back;
    /**
     * startTimer sets this format to UTC so remaining milliseconds print as plain minutes and
     * seconds, with no local offset: 754000 ms shows "12:34".
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");


    private CountDownTimer timer;
    private Long startTime = 0L;
    private GoogleSignInAccount account;
    private GoogleApiClient mClient;
    private int value = 0;
    private Session session;
    private TextClock clock;


    private long startingStepCount = 0;
    private long endingStepCount = 0;

    /**
     * finishActivity picks one of these at random.
     */
    private final String[] congratulationsMessages = { "Go treat yourself to something nice", "You just got a little richer", "You're glowing with success"};


    // Views
    private CustomGauge circleBackground;
    /**
     * onTick sets this gauge to values from 50 to 10000, and onFinish sets 10000.
     */
    private CustomGauge circleView;
    private TextView clockText;

    // Particle View
    private GravView grav;

    private FirebaseFunctions mFunctions;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.step_coin_activity);

        back = findViewById(R.id.back_box);
        account = GoogleSignIn.getLastSignedInAccount(this);
        circleBackground = findViewById(R.id.circle_background);
        circleView = findViewById(R.id.circleView);
        clockText = findViewById(R.id.clock);

        Log.d(TAG, "circleView.getEndValue() " + circleView.getEndValue());
        Log.d(TAG, "circleView.getValue() " + circleView.getValue());

        // Initialize firebase clound functions instance
        mFunctions = FirebaseFunctions.getInstance();
        // The back listener is attached before the session starts, so exit is possible from the
        // first tick.
        initListeners();
        startStepCoin();
    }

    private void startStepCoin(){
        initValues();
        startTimer();
        initCircle();
    }

    // Initialize circle progress
    public void initCircle(){
        // The background ring uses one color for start, end and stroke, while the foreground gets
        // a start-to-end gradient. bringToFront keeps the progress ring drawn above the
        // background.
        circleView.setPointStartColor(getResources().getColor(R.color.startColor1));
        circleView.setPointEndColor(getResources().getColor(R.color.endColor1));
        circleBackground.setPointStartColor(getResources().getColor(R.color.startColor1));
        circleBackground.setPointEndColor(getResources().getColor(R.color.startColor1));
        circleBackground.setStrokeColor(getResources().getColor(R.color.startColor1));
        circleView.bringToFront();
    }

    // Start count down timer
    public void startTimer(){
        clock = new TextClock(this);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        startTime = Calendar.getInstance().getTimeInMillis();
        session = new Session.Builder().setName(sessionName).setIdentifier("identifier 1").setDescription("description 1").setStartTime(startTime, TimeUnit.MILLISECONDS).build();

        // Permission is checked for both the cumulative and the delta step types together.
        FitnessOptions fitnessOptions = FitnessOptions.builder().addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE).addDataType(DataType.TYPE_STEP_COUNT_DELTA).build();

        // The subscription and the opening read happen only when the last signed-in account holds
        // both step permissions.
        if(GoogleSignIn.hasPermissions(account, fitnessOptions)){
            subscribeSteps();
            readData();
        }

        timer = new CountDownTimer(duration, 1000) {

            public void onTick(long millisUntilFinished) {
                // Progress is elapsed time in ten-thousandths of the duration, computed in long
                // because 900000 * 10000 exceeds int. With 60000 ms left: 840000 * 10000 / 900000
                // = 9333.
                long value = (duration - millisUntilFinished) * 10000 / duration;
                Log.d(TAG, "value is " + value);
                // Early ticks are raised to 50 so a small arc shows at the start. After 2 s, 2000
                // * 10000 / 900000 = 22, which is shown as 50.
                if (value > 50) {
                    circleView.setValue((int) value);
                } else {
                    circleView.setValue(50);
                }
                Log.d(TAG, "circle value: " + (int) value + " | " + value);
                Calendar c = Calendar.getInstance();
                // DateFormat.format accepts the millisecond count as a Number, so the remaining
                // time is formatted directly.
                c.setTimeInMillis(millisUntilFinished);

                try{
                    clockText.setText(dateFormat.format(c.getTimeInMillis()));
                }catch (Exception e){
                    Log.d(TAG,"lulz can't parse this shit");
                }
            }

            public void onFinish() {
                // This is the second read. The delta logged below uses the counts held before that
                // asynchronous read returns.
                readData();
                Log.d(TAG, "Step delta should be " + (endingStepCount - startingStepCount));
                circleView.setValue(10000);
            }
        }.start();
    }

    private void readData(){
        Log.d(TAG, "readData()");
        // readDailyTotal gives today's aggregated step delta, and an empty data set counts as 0
        // steps.
        Fitness.getHistoryClient(this, account).readDailyTotal(DataType.AGGREGATE_STEP_COUNT_DELTA)
                .addOnSuccessListener(new OnSuccessListener<DataSet>() {
                    @Override
                    public void onSuccess(DataSet dataSet) {
                        long total =
                                dataSet.isEmpty()
                                        ? 0
                                        : dataSet.getDataPoints().get(0).getValue(Field.FIELD_STEPS).asInt();
                        Log.d(TAG, "Total steps: " + total);
                        // The first success stores the starting count and flips the flag. The next
                        // success stores the ending count, unsubscribes and shows the result.
                        if(readFinal == true){
                            unsubscribeSteps();
                            endingStepCount = total;
                            finishActivity();
                        }else{
                            startingStepCount = total;
                            readFinal = true;
                        }

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failure on either read stops recording and closes the screen without
                        // sending bonus steps.
                        Log.w(TAG, "There was a problem getting the step count.", e);
                        unsubscribeSteps();
                        endStepCoin();
                    }
                });
    }


    private void finishActivity(){
        addBonusStepsToFirebase();
        // With a starting count of 4200 and an ending count of 5350, the delta is 1150.
        long stepDelta = endingStepCount -startingStepCount;
        // nextInt's upper bound is exclusive, so the index runs from 0 to length - 1.
        int randomIndex = ThreadLocalRandom
                .current()
                .nextInt(0, congratulationsMessages.length);

        displayStepCoinFinishMessage("You got " + stepDelta + " bonus steps! " + congratulationsMessages[randomIndex]); // "You got x bonus steps! Go treat yourself to something nice"

    }

    private void addBonusStepsToFirebase(){
        Map<String, Object> map = new HashMap<>();
        long bonusSteps = endingStepCount-startingStepCount;
        // The user is identified by the current Facebook profile id.
        map.put("userId", Profile.getCurrentProfile().getId());
        long finalBonusSteps = ((stepMultiplier*bonusSteps) - bonusSteps);
        map.put("bonusSteps", finalBonusSteps);
        // The callable's result is not observed here.
        mFunctions.getHttpsCallable("addBonusSteps").call(map);
    }

    private void endStepCoin() {
        // The timer is cancelled before finishing so no further ticks update the closing screen.
        timer.cancel();
        Utils.finish(this);
    }

    @Override
    protected void onDestroy() {
        // The countdown reads Fit data and shows a popup on this screen: it ends with it.
        timer.cancel();
        super.onDestroy();
    }


    private void initValues(){

    }

    public void subscribeSteps() {
        // This starts Fit recording of cumulative steps for the account, and a failure is only
        // logged.
        Fitness.getRecordingClient(this, account)
                .subscribe(DataType.TYPE_STEP_COUNT_CUMULATIVE)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "successfully subscribed");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(TAG, "subscribing failed");
                    }
                });
    }


    public void unsubscribeSteps(){
        // This stops the recording that subscribeSteps started, logging only on success.
        Fitness.getRecordingClient(this, account)
                .unsubscribe(DataType.TYPE_STEP_COUNT_CUMULATIVE)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "unsubscribed");
                    }
                });
    }



    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    private void initListeners(){
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayExitPopUp();
            }
        });
    }

    /**
     * The back key opens the exit confirmation instead of leaving directly.
     */
    public void onBackPressed() {
        displayExitPopUp();
    }

    /**
     * Shows a focusable popup sized to 75% of the display width and 36% of its height. "Return"
     * only dismisses it, while "exit" stops recording and closes the screen. Any exception is
     * printed and the session carries on.
     */
    private void displayExitPopUp(){
        Log.d(TAG,"displayExitPopup()");
        try {
            // Inflate the exit popup layout
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popup_step_coin_exit,null);
            // Creating the PopupWindow
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int height = display.getHeight();
            int width = display.getWidth();
            final PopupWindow pw = new PopupWindow(layout,(int)(width * .75), (int)(height * .36), true);

            Button returnActivity = layout.findViewById(R.id.return_step_coin_activity);
            returnActivity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pw.dismiss();
                }
            });

            Button exitFlow = layout.findViewById(R.id.exit_step_coin_activity);
            exitFlow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pw.dismiss();
                    unsubscribeSteps();
                    endStepCoin();
                }
            });

            pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Dismiss the popup when touched outside
            pw.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
                        pw.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            pw.setOutsideTouchable(true);
            pw.showAtLocation(layout, Gravity.CENTER, 0, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Display step coin complete pop up, message is variable depending on steps walked
    private void displayStepCoinFinishMessage(String stepText){
        Log.d(TAG,"displayStepCoinFinishMessage()");
        try {
            // Inflate the completion popup layout
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popup_step_coin_activity_complete,null);
            // Creating the PopupWindow
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int height = display.getHeight();
            int width = display.getWidth();
            // The size matches the exit popup, and its only button closes the screen after the
            // finished session.
            final PopupWindow pw = new PopupWindow(layout,(int)(width * .75), (int)(height * .36), true);

            TextView msgDisplay = pw.getContentView().findViewById(R.id.finished_step_coin_message);
            msgDisplay.setText(stepText); //"You got x bonus steps! Go treat yourself to something nice"


            Button exitFlow = layout.findViewById(R.id.step_coin_exit_button);

            exitFlow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pw.dismiss();
                    endStepCoin();
                }
            });
            pw.showAtLocation(layout, Gravity.CENTER, 0, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
