/*
 * Robolectric tests drive the rewards flow on the main screen and the reward, browse and history
 * screens that it starts. Each test grants the permissions in @Before, signs in through Host, and
 * taps views, calling Host.idle() after each action so queued work runs before anything is
 * asserted. Started screens are taken from the application shadow's queue with next() and built by
 * open(), so most tests follow one chain: click, next(), open(), assert. The database is read and
 * written through Host.read and the FirebaseDatabase instance, and results are checked in view
 * text, popups, stored point totals and logs.
 */
package com.telvera.android.stepsapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.zxing.client.android.Intents;
import com.telvera.android.stepsapp.activities.CaptureActivity;
import com.telvera.android.stepsapp.activities.MainActivity;
import com.telvera.android.stepsapp.activities.RedemptionActivity;
import com.telvera.android.stepsapp.activities.RewardBrowse;
import com.telvera.android.stepsapp.activities.RewardHistory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 25 to 33: the rewards tab (points, city, featured rewards, categories, friends' redemptions),
 * the reward screen with online and QR redemption, and the reward history. The user has allowed
 * the camera and location.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    /**
     * The device's geocoder names Davis for every place (Robolectric's own gives the app's Geocoder
     * no address). Only the city detection uses it; the other tests choose their city.
     */
    @Implements(Geocoder.class)
    public static class DavisGeocoder {
        /**
         * Reports a geocoder as available, so code that checks Geocoder.isPresent() before
         * geocoding goes on to call getFromLocation.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores maxResults and returns exactly one address that keeps the given coordinates but
         * always has the locality Davis, so any location resolves to Davis.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setLocality("Davis");
            return Collections.singletonList(address);
        }
    }

    private Application app;


    /**
     * Runs before every test, so the screens find the permissions in
     * Utils.REQUIRED_SDK_PERMISSIONS already granted.
     */
    @Before
    public void allowCameraAndLocation() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Utils.REQUIRED_SDK_PERMISSIONS);
    }

    /** The device's last known place (GPS) is in Davis. */
    private void standInDavis() {
        // Only the GPS provider gets a fix. The time is set to now so the fix carries a current
        // timestamp rather than zero.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.5449);
        here.setLongitude(-121.7405);
        here.setTime(System.currentTimeMillis());
        // Stored on the LocationManager shadow, so it must run before the tab opens for the city
        // detection to see it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Signs in and taps the rewards tab. */
    private MainActivity openRewardsTab() {
        // Host.signIn() returns an ActivityController, and get() gives its activity. The idle
        // after the tab click lets the tab's posted work and loads finish.
        MainActivity main = Host.signIn().get();
        main.findViewById(R.id.rewards).performClick();
        Host.idle();
        return main;
    }

    // Job 25
    @Test
    public void rewardsTabShowsPointBalance() {
        MainActivity main = openRewardsTab();

        // The balance is shown with a grouping separator, so 2500 points reads as "2,500 Points".
        assertEquals("2,500 Points", text(main, R.id.step_balance));
    }

    // Job 26; choosing a city also works after the list's sort was reversed.
    @Test
    @Config(shadows = DavisGeocoder.class)
    public void detectsCityAndChoosesAnotherFromCityPopup() {
        // The location must be set before the tab opens, so the detected city is already shown in
        // main_location.
        standInDavis();
        MainActivity main = openRewardsTab();
        assertEquals("DAVIS", text(main, R.id.main_location));

        View popup = openCityPopup(main);
        assertEquals("Davis", text(popup, R.id.current_location_text));
        AdapterView<?> cities = popup.findViewById(R.id.who_cities_list);
        assertEquals("[Davis, Online]", items(cities));
        // The first click on location_info shows coupon_info and hides the city list. The second
        // click shows the list again.
        popup.findViewById(R.id.location_info).performClick();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.coupon_info).getVisibility());
        assertEquals(View.INVISIBLE, cities.getVisibility());
        popup.findViewById(R.id.location_info).performClick();
        assertEquals(View.VISIBLE, cities.getVisibility());

        // Position 1 is Online here. The label is shown upper-cased, and the preference stores the
        // lower-case key "online".
        click(cities, 1);
        assertEquals("ONLINE", text(main, R.id.main_location));
        assertEquals("[Stream Tunes, Trail Socks Co.]", featuredBusinesses(main).toString());
        assertEquals("online", PreferenceManager.getDefaultSharedPreferences(app).getString("lastLocation", null));

        popup = openCityPopup(main);
        cities = popup.findViewById(R.id.who_cities_list);
        // After location_sort the list reads [Online, Davis], so position 1 now means Davis; the
        // click must go by the current order, not the first one.
        popup.findViewById(R.id.location_sort).performClick();
        assertEquals("[Online, Davis]", items(cities));
        click(cities, 1);
        assertEquals("DAVIS", text(main, R.id.main_location));
    }

    // Job 27; an online reward in a city's carousel opens from approvedcoupons/online.
    @Test
    public void featuredCarouselOpensTappedReward() {
        MainActivity main = openRewardsTab();
        chooseCity(main, "Davis");
        List<String> featured = featuredBusinesses(main);
        // Sorted because only the set of businesses is checked, not the carousel order. The Davis
        // carousel also holds the online rewards Stream Tunes and Trail Socks Co.
        Collections.sort(featured);
        assertEquals("[Davis Bike Shop, Pizza Corner, Stream Tunes, Trail Socks Co., Yoga Loft]", featured.toString());

        tapFeatured(main, "Yoga Loft");
        // next() takes the intent the tap started, and open() fails unless that intent targets
        // RedemptionActivity.
        RedemptionActivity reward = open(RedemptionActivity.class, next());
        assertEquals("Yoga Loft", text(reward, R.id.txt_title));
        assertEquals("300 points", text(reward, R.id.points));
        assertEquals("Yoga Loft", text(reward, R.id.headerText));

        // Trail Socks Co. is an online reward, and its screen shows the per-user limit hint.
        tapFeatured(main, "Trail Socks Co.");
        reward = open(RedemptionActivity.class, next());
        assertEquals("Trail Socks Co.", text(reward, R.id.headerText));
        assertEquals("Limit 1 per user", text(reward, R.id.redeem_hint_text));
    }

    // Job 28
    @Test
    public void browseCategoryListsItsRewardsByPriceAndOpensOne() {
        MainActivity main = openRewardsTab();
        chooseCity(main, "Davis");
        // Category card 0 is FOOD.
        RewardBrowse browse = browse(main, 0);

        assertEquals("FOOD", text(browse, R.id.txt_title));
        AdapterView<?> grid = browse.findViewById(R.id.reward_browse_grid);
        // The grid lists the cheaper reward first: 100 points before 150 points.
        assertEquals(2, grid.getCount());
        assertEquals("Bean Counter Coffee", text(grid.getChildAt(0), R.id.browse_reward_business));
        assertEquals("100 points", text(grid.getChildAt(0), R.id.browse_reward_points));
        assertEquals("Pizza Corner", text(grid.getChildAt(1), R.id.browse_reward_business));
        assertEquals("150 points", text(grid.getChildAt(1), R.id.browse_reward_points));

        // Position 1 is Pizza Corner. The started intent carries its reward key as "parent" and
        // the city key "davis" as "location".
        click(grid, 1);
        Intent open = next();
        assertEquals(RedemptionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("davis_pizza_slice", open.getStringExtra("parent"));
        assertEquals("davis", open.getStringExtra("location"));

        // Another category's grid leaves this grid's rewards as they were.
        browse(main, 1);
        // getView(1, null, grid) builds a fresh view from the adapter, so the check reads the
        // adapter's current data and not a child laid out earlier.
        assertEquals("Pizza Corner", text(grid.getAdapter().getView(1, null, grid), R.id.browse_reward_business));
    }

    // Job 29
    @Test
    public void friendsRedemptionsShowNewestFirstWithFirstNames() {
        MainActivity main = openRewardsTab();
        // The Browse tap shows the friends' feed, which the check below asserts is visible.
        main.findViewById(R.id.redeem_browse).performClick();
        Host.idle();

        AdapterView<?> feed = main.findViewById(R.id.redemption_feed);
        assertTrue(feed.isShown());
        assertEquals(2, feed.getCount());
        // Only the first name is shown, as in the full name "Sam Rivera" that the next test
        // writes.
        assertEquals("Sam", text(feed.getChildAt(0), R.id.stepper_name));
        assertEquals("Pizza Corner", text(feed.getChildAt(0), R.id.redemption_location));
        assertEquals("Jo", text(feed.getChildAt(1), R.id.stepper_name));
        assertEquals("Yoga Loft", text(feed.getChildAt(1), R.id.redemption_location));
    }

    // Job 29: after the app was in the background a new redemption refreshes the feed once, and
    // a closed main screen no longer follows the feed.
    @Test
    public void newFriendRedemptionRefreshesFeedOnce() {
        ActivityController<MainActivity> controller = Host.signIn();
        MainActivity main = controller.get();
        main.findViewById(R.id.rewards).performClick();
        // Simulates the app going to the background and coming back. If each resume added another
        // listener, one write would give more than one onChanged.
        controller.pause().stop().start().resume();
        Host.idle();
        AdapterView<?> feed = main.findViewById(R.id.redemption_feed);
        // A one-element array, so the anonymous observer can increment a value captured from this
        // method.
        final int[] refreshes = {0};
        feed.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        // One feed entry with the fields i, n, l and d, written under user 10001's feed as child
        // r3.
        Map<String, Object> item = new HashMap<>();
        item.put("i", "10002");
        item.put("n", "Sam Rivera");
        item.put("l", "Davis Bike Shop");
        item.put("d", System.currentTimeMillis());
        FirebaseDatabase.getInstance().getReference("redemption_feed/10001/r3").setValue(item);
        Host.idle();
        assertEquals(1, refreshes[0]);
        // Two seeded entries plus the new one give 3.
        assertEquals(3, feed.getCount());

        // Once the activity is destroyed, the write of r4 must not reach the adapter, so the
        // counter stays at 1.
        controller.pause().stop().destroy();
        FirebaseDatabase.getInstance().getReference("redemption_feed/10001/r4").setValue(item);
        Host.idle();
        assertEquals(1, refreshes[0]);
    }

    // Job 30: opened with the extras the app's reward cards send; the seed's rewards have no
    // pictures, so this one gets two (h and k).
    @Test
    public void rewardScreenShowsImagesWithDotsPartnerAndOrderedTexts() {
        // Host.boot() runs first, before the test writes to the database.
        Host.boot();
        // The system property names a picture file, and its file URI string becomes both image
        // fields h and k of the Pizza Corner reward.
        String picture = new File(System.getProperty("stubs.camera.picture")).toURI().toString();
        FirebaseDatabase.getInstance().getReference("approvedcoupons/davis/davis_pizza_slice/h").setValue(picture);
        FirebaseDatabase.getInstance().getReference("approvedcoupons/davis/davis_pizza_slice/k").setValue(picture);
        // The extras match what the reward cards send, including points as the string "150".
        Intent intent = new Intent(app, RedemptionActivity.class);
        intent.putExtra("parent", "davis_pizza_slice");
        intent.putExtra("location", "davis");
        intent.putExtra("business", "Pizza Corner");
        intent.putExtra("points", "150");
        RedemptionActivity reward = open(RedemptionActivity.class, intent);

        assertEquals("Pizza Corner", text(reward, R.id.headerText));
        ViewPager pager = reward.findViewById(R.id.offer_pager);
        // Two pictures give two pages and two dots. Dot 0 starts active, and after moving to page
        // 1 the active drawable moves to dot 1.
        assertEquals(2, pager.getAdapter().getCount());
        ViewGroup dots = reward.findViewById(R.id.dot_slider);
        assertEquals(2, dots.getChildCount());
        assertEquals(R.drawable.dot_active, dotResource(dots, 0));
        pager.setCurrentItem(1);
        Host.idle();
        assertEquals(R.drawable.dot_unactive, dotResource(dots, 0));
        assertEquals(R.drawable.dot_active, dotResource(dots, 1));

        RecyclerView texts = reward.findViewById(R.id.detail_text);
        // Three detail items are shown: header, paragraph and address, each checked with shown()
        // so it must also be visible.
        assertEquals(3, texts.getAdapter().getItemCount());
        assertEquals("Free slice of pizza", shown(item(texts, 0), R.id.headerText));
        assertEquals("One cheese or pepperoni slice. Show this screen and scan the code at the counter.",
                shown(item(texts, 1), R.id.paragraphText));
        assertEquals("210 G Street, Davis", shown(item(texts, 2), R.id.addressText));
    }

    // Job 31
    @Test
    public void redeemOnlineRewardWithConfirmedEmail() {
        // No city is chosen here, because the online reward Trail Socks Co. is in the carousel
        // already.
        MainActivity main = openRewardsTab();
        tapFeatured(main, "Trail Socks Co.");
        RedemptionActivity reward = open(RedemptionActivity.class, next());

        // For an online reward, redeem_yes opens a popup asking for the email twice, and both
        // fields get the same address.
        reward.findViewById(R.id.redeem_yes).performClick();
        Host.idle();
        View popup = latestPopup().getContentView();
        ((EditText) popup.findViewById(R.id.edit_text1)).setText("alex.walker@example.com");
        ((EditText) popup.findViewById(R.id.edit_text2)).setText("alex.walker@example.com");
        popup.findViewById(R.id.confirmActivation).performClick();
        Host.idle();

        assertEquals("Redemption Successful!", text(latestPopup().getContentView(), R.id.result_message));
        // The stored total drops by 250, from 2500 to 2250, and the tab's balance text follows it.
        assertEquals(2250L, Host.read("point_total/10001"));
        assertEquals("2,250 Points", text(main, R.id.step_balance));
    }

    // Job 32: the QR redeems the reward opened last, also when it was opened from a category after
    // a featured reward was looked at.
    @Test
    public void redeemInStoreCouponByScanningItsQr() {
        MainActivity main = openRewardsTab();
        chooseCity(main, "Davis");
        tapFeatured(main, "Pizza Corner");
        // Consumes the Pizza Corner intent without opening it, so the QR result must go to the
        // reward opened afterwards from the category.
        next();
        RewardBrowse browse = browse(main, 0);
        click((AdapterView<?>) browse.findViewById(R.id.reward_browse_grid), 0);
        RedemptionActivity reward = open(RedemptionActivity.class, next());
        // Category 0 position 0 is Bean Counter Coffee, at 100 points.
        assertEquals("Bean Counter Coffee", text(reward, R.id.headerText));

        reward.findViewById(R.id.redeem_yes).performClick();
        Host.idle();
        // The scanner is started for a result from the main activity, so the scan result is
        // delivered there through receiveResult.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("no QR scanner started", scan);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // A scan result carrying the text "davis_coffee" in QR_CODE format, returned with
        // RESULT_OK.
        Intent result = new Intent(Intents.Scan.ACTION);
        result.putExtra(Intents.Scan.RESULT, "davis_coffee");
        result.putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, result);
        Host.idle();

        assertEquals("Redemption Successful!", text(latestPopup().getContentView(), R.id.result_message));
        // 2500 minus the coffee's 100 points gives 2400, which shows the coffee reward and not the
        // pizza was redeemed.
        assertEquals(2400L, Host.read("point_total/10001"));
        assertEquals("2,400 Points", text(main, R.id.step_balance));
    }

    // Job 33
    @Test
    public void rewardHistoryListsPastRedemptions() {
        MainActivity main = openRewardsTab();
        // The toolbar's right box starts the reward history.
        main.findViewById(R.id.toolbar_right_box).performClick();
        Intent intent = next();
        assertEquals(RewardHistory.class.getName(), intent.getComponent().getClassName());
        RewardHistory history = open(RewardHistory.class, intent);

        AdapterView<?> list = history.findViewById(R.id.reward_history_list);
        // The seed has one history entry, h1.
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Bean Counter Coffee", text(row, R.id.history_reward_business));
        assertEquals("100 points", text(row, R.id.history_reward_points));
        long date = (Long) Host.read("point_history/10001/h1/d");
        // The expected date formats the stored timestamp d as MM/dd/yy in the default time zone,
        // the same way the row shows it.
        assertEquals(new SimpleDateFormat("MM/dd/yy").format(new Date(date)), text(row, R.id.history_reward_date));
    }

    // Jobs 28 and 33: a reward screen resumed twice and closed no longer follows the sign-in state.
    @Test
    public void closedBrowseAndHistoryStopFollowingSignIn() {
        MainActivity main = openRewardsTab();
        main.findViewById(R.id.toolbar_right_box).performClick();
        // Built with setup(), then paused and resumed again, so onResume runs twice before the
        // screen is stopped and destroyed.
        Robolectric.buildActivity(RewardHistory.class, next()).setup().pause().resume().pause().stop().destroy();
        main.findViewById(R.id.redeem_browse).performClick();
        Host.idle();
        ((ViewGroup) main.findViewById(R.id.reward_category)).getChildAt(0).performClick();
        // The same lifecycle for the category screen, started from category card 0.
        Robolectric.buildActivity(RewardBrowse.class, next()).setup().pause().resume().pause().stop().destroy();
        Host.idle();

        // Clearing the log leaves only entries from the sign-out. Any onAuthStateChanged entry
        // tagged RewardBrowse or RewardHistory fails the test.
        ShadowLog.clear();
        FirebaseAuth.getInstance().signOut();
        Host.idle();
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.tag + ": " + log.msg, log.msg.startsWith("onAuthStateChanged")
                    && (log.tag.equals("RewardBrowse") || log.tag.equals("RewardHistory")));
        }
    }

    // Helpers

    private void chooseCity(MainActivity main, String city) {
        // Picks the city by its label rather than its position, because the list order can be
        // reversed, and fails if the label is absent.
        AdapterView<?> cities = openCityPopup(main).findViewById(R.id.who_cities_list);
        for (int i = 0; i < cities.getCount(); i++) {
            if (city.equals(cities.getItemAtPosition(i))) {
                click(cities, i);
                assertEquals(city.toUpperCase(), text(main, R.id.main_location));
                return;
            }
        }
        throw new AssertionError("no city " + city);
    }

    private View openCityPopup(MainActivity main) {
        // The tap opens the city popup, and latestPopup() returns it as the newest popup the
        // application has shown.
        main.findViewById(R.id.location_box).performClick();
        Host.idle();
        return latestPopup().getContentView();
    }

    /** Taps Browse and the category card at the position, and opens the screen it starts. */
    private RewardBrowse browse(MainActivity main, int category) {
        // Category cards are direct children of reward_category, taken by index.
        main.findViewById(R.id.redeem_browse).performClick();
        Host.idle();
        ViewGroup categories = main.findViewById(R.id.reward_category);
        categories.getChildAt(category).performClick();
        return open(RewardBrowse.class, next());
    }

    /** The businesses of the featured cards, in carousel order (scrolling to each card). */
    private static List<String> featuredBusinesses(MainActivity main) {
        // Goes through item() for each position, because a RecyclerView lays out only the cards in
        // view.
        RecyclerView carousel = main.findViewById(R.id.reward_featured);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < carousel.getAdapter().getItemCount(); i++) {
            names.add(text(item(carousel, i), R.id.featured_reward_business));
        }
        return names;
    }

    private static void tapFeatured(MainActivity main, String business) {
        RecyclerView carousel = main.findViewById(R.id.reward_featured);
        for (int i = 0; i < carousel.getAdapter().getItemCount(); i++) {
            View card = item(carousel, i);
            if (business.equals(text(card, R.id.featured_reward_business))) {
                card.performClick();
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no featured card of " + business);
    }

    /** The item's view, scrolled to. */
    private static View item(RecyclerView list, int position) {
        // Scrolling, then idling, lets layout run. findViewHolderForAdapterPosition returns null
        // for an item that was not laid out, and the assert turns that into a named failure.
        list.scrollToPosition(position);
        Host.idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("item " + position + " not laid out", holder);
        return holder.itemView;
    }

    /**
     * Returns the list's toString, for example "[Davis, Online]".
     */
    private static String items(AdapterView<?> list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(list.getItemAtPosition(i));
        }
        return items.toString();
    }

    private static void click(AdapterView<?> list, int position) {
        // Fires the list's item click listener with the child view, the position and the adapter's
        // id, then idles so the click's effects finish.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        Host.idle();
    }

    private static int dotResource(ViewGroup dots, int index) {
        // Reads from the drawable's shadow the resource id it was created from, for comparison
        // with R.drawable.dot_active and dot_unactive.
        return shadowOf(((ImageView) dots.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails unless the intent targets the expected class. setup() then takes the activity
        // through create, start and resume before the idle.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.idle();
        return activity;
    }

    /** The intent of the screen the app started last. */
    private Intent next() {
        // getNextStartedActivity consumes the intent it returns, so each started screen is taken
        // once, and a further call needs a newly started screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return intent;
    }

    private static PopupWindow latestPopup() {
        // Read from the application shadow, so a popup shown by any activity is found.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup shown", popup);
        return popup;
    }

    /** The text of the view, which must be the one shown. */
    private static String shown(View root, int id) {
        // Fails unless the view is VISIBLE, so a hidden view holding the expected text does not
        // pass.
        assertEquals(View.VISIBLE, root.findViewById(id).getVisibility());
        return text(root, id);
    }

    private static String text(Activity activity, int id) {
        // Searches the window's decor view, which holds every view of the activity.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        // Casts the found view to TextView and returns its text as a String.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
