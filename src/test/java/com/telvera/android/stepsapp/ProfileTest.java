package com.telvera.android.stepsapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.firebase.database.FirebaseDatabase;
import com.shawnlin.numberpicker.NumberPicker;
import com.telvera.android.stepsapp.activities.MainActivity;
import com.telvera.android.stepsapp.activities.StepCoinActivity;
import com.telvera.android.stepsapp.fragments.Fragment_Profile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import pl.pawelkleczkowski.customgauge.CustomGauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 11 to 16: the profile tab (today's steps, level, goal gauge, weekly chart and total, distance and
 * calories, goal, StepCoin balance) and the StepCoin bonus session, on the Fit data of stubs/data/fit.json
 * (today 1,800 + 1,500 steps; the seven days before 9,400 2,500 7,800 6,200 8,000 5,100 7,800).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private static final String FIT = "stubs.fit.history";
    private final String fitFile = System.getProperty(FIT);
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void noon() {
        Host.noon();
    }

    @After
    public void restore() {
        System.setProperty(FIT, fitFile);
        TimeZone.setDefault(zone);
    }

    /** Jobs 11, 12, 13 and 15: what the profile tab shows once Google Fit is signed in. */
    @Test
    public void profileShowsTodayWeekDistanceCaloriesAndCoins() {
        MainActivity main = withGoogleFit(Host.signIn());
        main.findViewById(R.id.fitness).performClick();
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fragment_Profile profile = main.adapterViewPager.fragProfile;
        View view = profile.getView();

        // Job 11: today's total, level and gauge against the default goal; published for the ranking.
        assertEquals("3300", text(view, R.id.gauge_text));
        assertEquals("Level: Sedentary", text(view, R.id.gauge_level));
        assertEquals("Goal: 10,000", text(view, R.id.gauge_goal));
        // The gauge's 500 ms animation ends on its last tick, within 1% of the end value.
        assertEquals(3300, ((CustomGauge) view.findViewById(R.id.circle_view)).getValue(), 100);
        assertEquals(3300L, Host.read("ranking/users/10001/s"));

        // Job 12: one bar a day from a week ago to today, the 8-day total, the 7 past days stored.
        assertEquals(Arrays.asList(9400f, 2500f, 7800f, 6200f, 8000f, 5100f, 7800f, 3300f),
                bars((BarChart) view.findViewById(R.id.chart2)));
        assertEquals("50,100", text(view, R.id.weekly_step_value));
        List<?> week = (List<?>) Host.read("step_week_data/10001");
        assertEquals(7, week.size());
        assertEquals(9400L, ((Map<?, ?>) week.get(0)).get("f"));
        assertEquals(7800L, ((Map<?, ?>) week.get(6)).get("f"));

        // Job 13: today's walking and running distance (miles) and calories; the weekly panel on its tab,
        // without the in-vehicle distance.
        assertEquals(View.VISIBLE, view.findViewById(R.id.profile_daily).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.profile_weekly).getVisibility());
        assertEquals("2.082", text(view, R.id.daily_distance_value));
        assertEquals("180", text(view, R.id.daily_calorie_value));
        view.findViewById(R.id.button_profile_weekly).performClick();
        Host.idle();
        assertEquals(View.GONE, view.findViewById(R.id.profile_daily).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.profile_weekly).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.step_coin).getVisibility());
        assertEquals("29.298", text(view, R.id.weekly_distance_value));
        view.findViewById(R.id.button_profile_daily).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.profile_daily).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.step_coin).getVisibility());

        // Job 15: the StepCoin balance is the backend's count.
        Object coins = Host.read("step_coin_count/users/10001/coins");
        assertNotNull(coins);
        assertEquals(String.valueOf(coins), text(view, R.id.step_coin_balance));
    }

    /**
     * Job 12: the reads answer in any order; a week's history that comes before today's total (still -1)
     * must not show a weekly total with -1 for today (readSteps shows it when today's total comes).
     */
    @Test
    public void weekHistoryBeforeTodaysTotalLeavesTheWeeklyTotalAlone() {
        // Google Fit not signed in yet, so today's total has not arrived; the week's history answers first.
        MainActivity main = Host.signIn().get();
        Fragment_Profile profile = main.adapterViewPager.fragProfile;
        DataReadResponse week = Fitness.getHistoryClient(main, null).readData(profile.queryFitnessData()).getResult();
        profile.parseData(week);
        Host.idle();
        assertEquals("0", profile.weeklySteps.getText().toString());
    }

    /** Job 14: a stored goal is loaded into the gauge; a goal picked on the gauge is saved and drawn. */
    @Test
    public void storedGoalLoadsAndANewGoalIsSaved() {
        Intent start = Host.login();
        FirebaseDatabase.getInstance().getReference("goals").child("users").child("10001").child("step_goal")
                .setValue(6000L);
        Host.idle();
        MainActivity main = withGoogleFit(Robolectric.buildActivity(MainActivity.class, start).setup());
        View view = main.adapterViewPager.fragProfile.getView();
        CustomGauge gauge = view.findViewById(R.id.circle_view);
        assertEquals("Goal: 6,000", text(view, R.id.gauge_goal));
        assertEquals(5500, gauge.getValue());

        view.findViewById(R.id.gauge_inner).performClick();
        Host.idle();
        PopupWindow popup = latestPopup();
        NumberPicker picker = popup.getContentView().findViewById(R.id.goal_picker);
        assertEquals("6,000", picker.getDisplayedValues()[picker.getValue()]);
        picker.setValue(5);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 3, 5);
        popup.getContentView().findViewById(R.id.goal_confirm).performClick();
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(popup.isShowing());
        assertEquals(8000L, Host.read("goals/users/10001/step_goal"));
        assertEquals("Goal: 8,000", text(view, R.id.gauge_goal));
        assertEquals(4125, gauge.getValue(), 100);
    }

    /** Job 16: the 15-minute session, its bonus for the steps Fit recorded meanwhile, and the exit question. */
    @Test
    public void stepCoinSessionCountsTheStepsWalkedIn15Minutes() throws Exception {
        withGoogleFit(Host.signIn());
        File fit = File.createTempFile("fit", ".json");
        fit.deleteOnExit();
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(fitFile).toPath()), StandardCharsets.UTF_8));
        Files.write(fit.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty(FIT, fit.getPath());

        StepCoinActivity coin = Robolectric.buildActivity(StepCoinActivity.class).setup().get();
        Host.idle();
        CustomGauge gauge = coin.findViewById(R.id.circleView);
        assertEquals(15 * 60, secondsLeft(coin), 1);

        shadowOf(coin.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(10 * 60, secondsLeft(coin), 1);
        assertEquals(3333, gauge.getValue());

        // Back asks first; "return" keeps the session going.
        coin.onBackPressed();
        PopupWindow ask = latestPopup();
        assertTrue(ask.isShowing());
        ask.getContentView().findViewById(R.id.return_step_coin_activity).performClick();
        assertFalse(ask.isShowing());
        assertFalse(coin.isFinishing());

        // The user walks 1,200 steps, which Fit records.
        data.getJSONArray("points").put(new JSONObject().put("type", "com.google.step_count.delta").put("daysAgo", 0)
                .put("start", "00:00").put("end", "00:01").put("value", 1200).put("activity", "walking"));
        Files.write(fit.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));

        shadowOf(coin.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Host.idle();
        assertEquals(10000, gauge.getValue());
        PopupWindow result = latestPopup();
        assertTrue(result.isShowing());
        String message = ((TextView) result.getContentView().findViewById(R.id.finished_step_coin_message)).getText().toString();
        assertTrue(message, message.startsWith("You got 1200 bonus steps! "));
        assertEquals(1200L, Host.read("bonus_steps/10001"));
        result.getContentView().findViewById(R.id.step_coin_exit_button).performClick();
        assertTrue(coin.isFinishing());

        // Leaving early: the session ends and no result follows.
        StepCoinActivity early = Robolectric.buildActivity(StepCoinActivity.class).setup().get();
        Host.idle();
        early.findViewById(R.id.back_box).performClick();
        PopupWindow leave = latestPopup();
        leave.getContentView().findViewById(R.id.exit_step_coin_activity).performClick();
        assertTrue(early.isFinishing());
        shadowOf(early.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertSame(leave, latestPopup());

        // Closed by the system: the countdown ends with the screen, and no result follows either.
        Robolectric.buildActivity(StepCoinActivity.class).setup().destroy();
        Host.idle();
        shadowOf(early.getMainLooper()).idleFor(Duration.ofMinutes(16));
        Host.idle();
        assertSame(leave, latestPopup());
        assertEquals(1200L, Host.read("bonus_steps/10001"));
    }

    /** Job 16: the countdown is a duration, the same in every time zone (not a clock time: "45:00" here). */
    @Test
    public void countdownShowsMinutesLeftInAHalfHourTimeZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        StepCoinActivity coin = Robolectric.buildActivity(StepCoinActivity.class).setup().get();
        Host.idle();
        assertEquals(15 * 60, secondsLeft(coin), 1);
    }

    /**
     * Answers the Google sign-in that MainActivity starts, and the Fit consent that follows, while the
     * sign-in screens cover it; MainActivity then comes back to the front.
     */
    private static MainActivity withGoogleFit(ActivityController<MainActivity> controller) {
        ShadowActivity shadow = shadowOf(controller.get());
        controller.pause().stop();
        answerGoogle(shadow);
        answerGoogle(shadow);
        controller.restart().resume();
        Host.idle();
        return controller.get();
    }

    private static void answerGoogle(ShadowActivity shadow) {
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        while (started != null && !"com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(started.intent.getAction())) {
            started = shadow.getNextStartedActivityForResult();
        }
        assertNotNull("no Google sign-in screen started", started);
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        Host.idle();
    }

    /** The countdown the session shows, "mm:ss", in seconds. */
    private static int secondsLeft(StepCoinActivity coin) {
        String[] shown = ((TextView) coin.findViewById(R.id.clock)).getText().toString().split(":");
        return Integer.parseInt(shown[0]) * 60 + Integer.parseInt(shown[1]);
    }

    private static PopupWindow latestPopup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        return popup;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The heights of the bars the fragment gave the chart. */
    private static List<Float> bars(BarChart chart) {
        try {
            Field field = BarChart.class.getDeclaredField("data");
            field.setAccessible(true);
            List<Float> heights = new ArrayList<>();
            for (BarEntry bar : ((BarData) field.get(chart)).getDataSet().getEntries()) {
                heights.add(bar.getY());
            }
            return heights;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
