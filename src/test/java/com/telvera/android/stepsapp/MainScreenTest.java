/*
 * Exercises the signed-in main screen under Robolectric: each test reaches MainActivity through
 * Host.signIn, acts on its views or on shadow objects (permissions, location, activity results,
 * database writes), then checks the views, the intents the activity queued and the values read
 * back with Host.read. After every click or write the tests call Host.idle, because listeners and
 * posted work run only when the main looper is drained; asserting before that would see the old
 * state. Started activities, services and results wait in Robolectric queues that each getNext
 * call consumes, so the helpers at the end drain or search those queues instead of reading only
 * the head.
 */
package com.telvera.android.stepsapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telvera.android.stepsapp.activities.CaptureActivity;
import com.telvera.android.stepsapp.activities.ContactPageActivity;
import com.telvera.android.stepsapp.activities.LoginActivity;
import com.telvera.android.stepsapp.activities.MainActivity;
import com.telvera.android.stepsapp.activities.MyQRActivity;
import com.telvera.android.stepsapp.activities.RewardHistory;
import com.telvera.android.stepsapp.activities.StepCoinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 to 10: the main screen after sign-in, its tabs, toolbar, QR scans, StepCoins, Google Fit and location. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Job 2: start-up registers the user, starts the step notification, shows the tabs and the one-time tip. */
    @Test
    public void startUpRegistersUserStartsNotificationAndShowsTipOnce() {
        // Location is granted, so that the start's last request is the one for the app's permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // signIn boots the libraries, presses sign-in on the login screen and sets up MainActivity
        // with the intent it started, leaving the main looper idle.
        ActivityController<MainActivity> controller = Host.signIn();
        MainActivity main = controller.get();

        // The registration is read back from the database rather than from the activity; if the
        // node were missing the cast would give null and the next line would throw.
        Map<?, ?> receiver = (Map<?, ?>) Host.read("notifications/users/10001");
        assertEquals("Alex Walker", receiver.get("rx_name"));
        assertEquals("10001", receiver.get("rx_id"));
        // Compared with the live Firebase user, so the stored uid must match whatever account the
        // sign-in produced.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), receiver.get("rx_uid"));
        assertNotNull(receiver.get("rx_device_token"));

        // Robolectric does not run started services: run StepsForeground with the intent the app sent.
        Intent start = startedService(StepsForeground.class);
        assertEquals("ACTION_START_FOREGROUND_SERVICE", start.getAction());
        // buildService with the app's own intent, then startCommand with flags 0 and start id 1,
        // runs onStartCommand as the platform would after the start.
        ServiceController<StepsForeground> service = Robolectric.buildService(StepsForeground.class, start)
                .create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Today: 0 steps", notification.extras.getString(Notification.EXTRA_TITLE));
        // FLAG_ONGOING_EVENT is one bit of flags, so it is tested with a mask; an equality check
        // would fail as soon as any other flag was also set.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Destroying the service runs its teardown before the screen checks go on.
        service.destroy();

        // iconOf yields the resource id the toolbar drawable was created from, so the icon is
        // named without comparing bitmaps.
        assertEquals(R.drawable.ic_social, iconOf(main));
        assertEquals(R.id.leaderboard, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        // Page 0 pairs with the leaderboard tab; the tab test below checks this pairing in both
        // directions.
        assertEquals(0, main.viewPager.getCurrentItem());
        assertEquals(View.GONE, main.findViewById(R.id.location_box).getVisibility());
        // The header balance is formatted with a grouping separator, so 2500 shows as "2,500".
        assertEquals("2,500", ((TextView) main.findViewById(R.id.header_bar_points)).getText().toString());
        // Android 13 and later show the step notification only with this permission.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));

        String tip = main.getString(R.string.menu_tooltip);
        // shownText skips hidden views, so the tip counts only if it is actually on screen, not
        // merely inflated.
        assertNotNull(shownText(main.findViewById(R.id.main_base), tip));

        // The next start shows no tip.
        controller.pause().stop().destroy();
        // The first controller is taken through pause, stop and destroy so the next MainActivity
        // is a fresh launch; start(main) builds the same explicit intent the login screen sends.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, start(main)).setup().get();
        Host.idle();
        // Null means no visible view under main_base carries the tip text on the second start.
        assertNull(shownText(again.findViewById(R.id.main_base), tip));
    }

    /**
     * Job 2: a main screen recreated (rotation) reaches the tabs its fragment manager restored; the screen
     * it replaced gets no more live steps or locations.
     */
    @Test
    public void recreatedMainScreenUsesRestoredTabsAndOldOneLetsGo() {
        Application app = RuntimeEnvironment.getApplication();
        // Location permission and an enabled GPS provider are set before sign-in so the activity
        // can listen for locations from start-up on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> controller = Host.signIn();
        MainActivity old = controller.get();
        // The old gauge view is kept across the recreate; it then belongs to the discarded
        // activity, so any change in its text would show the old screen still receiving steps.
        TextView oldSteps = old.adapterViewPager.fragProfile.getView().findViewById(R.id.gauge_text);
        String before = oldSteps.getText().toString();
        // recreate saves state, destroys the activity and builds a new one from the saved bundle,
        // the path the platform takes on rotation.
        controller.recreate();
        Host.idle();
        // After recreate, controller.get() returns the new instance; old still points at the
        // destroyed one.
        MainActivity main = controller.get();

        // Writing straight to the database fires the app's listeners; the new gauge must show 4321
        // while the old one keeps the text captured in before.
        FirebaseDatabase.getInstance().getReference("ranking/like_status/10001/10001/s").setValue(4321L);
        Host.idle();
        assertEquals("4321", ((TextView) main.adapterViewPager.fragProfile.getView().findViewById(R.id.gauge_text)).getText().toString());
        assertEquals(before, oldSteps.getText().toString());

        // A fix simulated after the recreate must reach only the new activity; old.currentLocation
        // staying null shows the old one no longer listens.
        shadowOf(locationManager).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        Host.idle();
        assertNotNull(main.currentLocation);
        assertNull(old.currentLocation);
    }

    /** Job 3 (and job 4 on the rewards tab): the bottom tabs and the pager follow each other; toolbar and location box change. */
    @Test
    public void tabsAndPagerFollowEachOtherWithToolbarAndLocationBox() {
        MainActivity main = Host.signIn().get();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        View locationBox = main.findViewById(R.id.location_box);

        // Clicking the bottom tab must move the pager to page 1 and switch the toolbar icon and
        // location box with it.
        main.findViewById(R.id.rewards).performClick();
        Host.idle();
        assertEquals(1, main.viewPager.getCurrentItem());
        assertEquals(R.id.rewards, tabs.getSelectedItemId());
        assertEquals(R.drawable.ic_history, iconOf(main));
        assertEquals(View.VISIBLE, locationBox.getVisibility());
        // The rewards balance uses the same grouping as the header, 2500 shown as "2,500 Points".
        assertEquals("2,500 Points", ((TextView) main.findViewById(R.id.step_balance)).getText().toString());

        // On the rewards page the toolbar's right box opens the reward history; the intent is
        // checked for its target and for a "type" extra equal to the user id 10001.
        main.findViewById(R.id.toolbar_right_box).performClick();
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(RewardHistory.class.getName(), history.getComponent().getClassName());
        assertEquals("10001", history.getStringExtra("type"));

        // Of the three pages checked, only the rewards page shows the location box; the fitness
        // page hides it again.
        main.findViewById(R.id.fitness).performClick();
        Host.idle();
        assertEquals(2, main.viewPager.getCurrentItem());
        assertEquals(R.drawable.ic_options_gear, iconOf(main));
        assertEquals(View.GONE, locationBox.getVisibility());

        // A swipe moves the pager; the bottom tab and toolbar follow.
        main.viewPager.setCurrentItem(0);
        Host.idle();
        assertEquals(R.id.leaderboard, tabs.getSelectedItemId());
        assertEquals(R.drawable.ic_social, iconOf(main));
        main.viewPager.setCurrentItem(1);
        Host.idle();
        assertEquals(R.id.rewards, tabs.getSelectedItemId());
        assertEquals(View.VISIBLE, locationBox.getVisibility());
    }

    /**
     * Jobs 4 and 6: the ranking tab's social popup opens the contacts, the own QR code and the scanner;
     * a numeric scan adds that user as a friend, other text redeems the coupon it names.
     */
    @Test
    public void socialPopupOpensChatMyQrAndScannerWhoseResultAddsFriendOrRedeemsCoupon() throws Exception {
        // Camera permission is granted up front so pressing Scan QR starts the scanner instead of
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Another app user, not a Facebook friend of Alex, shows Alex their QR code.
        FirebaseDatabase.getInstance().getReference("ranking/users/10009").setValue(rankingUser("10009", "Pat Lee"));
        MainActivity main = Host.signIn().get();
        ShadowActivity shadow = shadowOf(main);
        // drain empties the started-activity queue left by sign-in, so the next
        // getNextStartedActivity returns what the popup row starts.
        drain(shadow);

        openSocialPopup(main, "Chat");
        assertEquals(ContactPageActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        openSocialPopup(main, "My QR Code");
        Intent myQr = shadow.getNextStartedActivity();
        assertEquals(MyQRActivity.class.getName(), myQr.getComponent().getClassName());
        // The code it shows reads as the user's id, which a friend's scan adds (below).
        MyQRActivity qr = Robolectric.buildActivity(MyQRActivity.class, myQr).setup().get();
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.my_qr_image)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        assertEquals("10001", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());

        // After the scan the phone must vibrate and the pairing must be written on both sides:
        // under 10001 for 10009 and under 10009 for 10001.
        answerScan(main, "10009");
        assertTrue(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        Map<?, ?> friend = (Map<?, ?>) Host.read("ranking/like_status/10001/10009");
        assertEquals("Pat Lee", friend.get("n"));
        assertEquals(Boolean.TRUE, friend.get("q"));
        assertNotNull(Host.read("ranking/like_status/10009/10001"));
        // An id that is no app user adds no friend, and no entry under that id.
        answerScan(main, "10077");
        assertNull(Host.read("ranking/like_status/10001/10077"));
        assertNull(Host.read("ranking/like_status/10077"));

        // Not a number: the coupon of that key is redeemed (the rewards tab is on "online" without a location).
        answerScan(main, "online_trail_socks");
        // popupText reads the latest popup, so this passes only if the result window is the one
        // showing now.
        assertEquals("Redemption Successful!", popupText(R.id.result_message));
        assertEquals(2250L, Host.read("point_total/10001"));
    }

    /** Jobs 4 and 5: the profile tab's popup logs out to the login screen, signed out of Firebase and Facebook. */
    @Test
    public void profilePopupLogsOutToLoginScreen() {
        MainActivity main = Host.signIn().get();
        drain(shadowOf(main));

        // The logout row sits in the popup the toolbar opens on the third page, so the fitness tab
        // is selected first.
        main.findViewById(R.id.fitness).performClick();
        Host.idle();
        main.findViewById(R.id.toolbar_right_box).performClick();
        clickRow(popupContent(), "Logout");
        Host.idle();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing true means the main screen called finish after starting the login screen.
        assertTrue(main.isFinishing());
        // Both sessions must be gone: the Firebase user and the Facebook SDK's current access
        // token.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AccessToken.getCurrentAccessToken());

        // The login screen now waits for the sign-in button instead of going straight on.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        Host.idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    /** Job 7: the logo's popup starts a StepCoin session while coins are left, and says so when none are. */
    @Test
    public void logoPopupStartsStepCoinSessionOrTellsNoCoinsLeft() {
        MainActivity main = Host.signIn().get();
        drain(shadowOf(main));
        // Firebase returns whole numbers as Long; if the node were absent the unboxing would throw
        // a NullPointerException.
        long coins = (Long) Host.read("step_coin_count/users/10001/coins");

        main.findViewById(R.id.main_logo).performClick();
        // The popup from the logo click is taken from the application shadow; confirming must
        // close it, start StepCoinActivity and spend one coin.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.confirmActivation).performClick();
        Host.idle();
        assertFalse(popup.isShowing());
        assertEquals(StepCoinActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // coins - 1 is boxed to Long, matching the Long that read returns; an Integer of the same
        // value would not be equal.
        assertEquals(coins - 1, Host.read("step_coin_count/users/10001/coins"));

        // After this write the app's next look at the count sees zero coins.
        FirebaseDatabase.getInstance().getReference("step_coin_count/users/10001/coins").setValue(0);
        Host.idle();
        main.findViewById(R.id.main_logo).performClick();
        popupContent().findViewById(R.id.confirmActivation).performClick();
        Host.idle();
        // Null means no activity was started; the toast is the only response.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("You don't have any step coin!", ShadowToast.getTextOfLatestToast());
    }

    /** Job 8: buying StepCoins with Google Pay; billing answers unpaid, so nothing is charged or recorded. */
    @Test
    public void buyingStepCoinsWithGooglePayChargesNothing() {
        MainActivity main = Host.signIn().get();
        // Kept as an Object so the final check compares whatever the node holds, a number or null,
        // without unboxing.
        Object coins = Host.read("step_coin_count/users/10001/coins");

        main.findViewById(R.id.fitness).performClick();
        Host.idle();
        // The StepCoin entry lives on the third page; choosing the five-coin option then opens the
        // checkout popup.
        main.findViewById(R.id.step_coin).performClick();
        Host.idle();
        popupContent().findViewById(R.id.step_coin_5).performClick();
        View checkout = popupContent();
        assertEquals("$0.99", ((TextView) checkout.findViewById(R.id.pricePurchased)).getText().toString());
        checkout.findViewById(R.id.complete_checkout_button).performClick();
        Host.idle();

        // With billing answering unpaid, no paymentTokens node may be written and the count must
        // stay as read before.
        assertNull(Host.read("step_coin_count/users/10001/paymentTokens"));
        assertEquals(coins, Host.read("step_coin_count/users/10001/coins"));
        // No order-complete window: the last popup is still the checkout.
        assertEquals(checkout, popupContent());
    }

    /** Job 9: Google sign-in on resume, then the Fit consent; the profile then shows today's Fit steps. */
    @Test
    public void googleSignInThenFitConsentBringsTodaysSteps() {
        ActivityController<MainActivity> controller = Host.signIn();
        MainActivity main = controller.get();
        // No Google account is signed in yet, so the activity is expected to have started the
        // sign-in flow with request code 100.
        assertNull(GoogleSignIn.getLastSignedInAccount(main));
        // startedForResult skips other for-result starts queued during sign-in and returns the
        // first one with this code.
        ShadowActivity.IntentForResult signIn = startedForResult(main, 100);

        // The activity is paused and stopped before the result arrives, as it would be while the
        // sign-in screen is in front.
        controller.pause().stop();
        // receiveResult calls onActivityResult with the request code of the matching intent.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        Host.idle();
        assertEquals("alex.walker@example.com", GoogleSignIn.getLastSignedInAccount(main).getEmail());
        // The consent request is looked up by its request code, 0x1001, and answered RESULT_OK
        // before the screen comes back.
        ShadowActivity.IntentForResult consent = startedForResult(main, 0x1001);
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        // restart then resume brings the activity back to the front, which is where it loads
        // today's steps.
        controller.restart().resume();
        Host.idle();

        // The stored value must be present, nonzero and equal to the gauge text, so the profile
        // shows what the database holds.
        Object today = Host.read("ranking/users/10001/s");
        assertNotNull(today);
        // Compared with 0L, not 0, because read returns a Long.
        assertNotEquals(0L, today);
        assertEquals(today.toString(), ((TextView) main.findViewById(R.id.gauge_text)).getText().toString());
        // With an account now signed in, the resume must not start the Google sign-in again.
        assertNull(startedForResultOrNull(main, 100));
    }

    /** Job 9: a Google sign-in the user cancels is not opened again each time the screen comes back. */
    @Test
    public void cancelledGoogleSignInIsNotReopenedOnResume() {
        ActivityController<MainActivity> controller = Host.signIn();
        MainActivity main = controller.get();
        ShadowActivity.IntentForResult signIn = startedForResult(main, 100);
        controller.pause().stop();
        // The cancel arrives with null data, as a dismissed sign-in screen returns it.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        controller.restart().resume();
        Host.idle();
        // Searching the queue after the resume must find no new start with code 100.
        assertNull(startedForResultOrNull(main, 100));
    }

    /** Job 10: a GPS fix is turned into an address; the rewards tab shows the city, and its box opens the city list. */
    @Test
    @Config(shadows = DavisGeocoder.class)
    public void locationGivesCityOnRewardsTabAndBoxOpensCityList() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The same fix is set as last known location, so a request for it at start-up finds it,
        // and simulateLocation then delivers it as an update.
        Location davis = new Location(LocationManager.GPS_PROVIDER);
        davis.setLatitude(38.5449);
        davis.setLongitude(-121.7405);
        davis.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, davis);

        MainActivity main = Host.signIn().get();
        shadowOf(locationManager).simulateLocation(davis);
        Host.idle();
        // The address comes from DavisGeocoder, so locationString joins locality and admin area as
        // "Davis, California".
        assertEquals("Davis, California", main.locationString);

        main.findViewById(R.id.rewards).performClick();
        Host.idle();
        // The rewards tab shows the locality upper-cased.
        assertEquals("DAVIS", ((TextView) main.findViewById(R.id.main_location)).getText().toString());

        main.findViewById(R.id.location_box).performClick();
        Host.idle();
        View cities = popupContent();
        assertEquals("Davis", ((TextView) cities.findViewById(R.id.current_location_text)).getText().toString());
        ListView list = cities.findViewById(R.id.who_cities_list);
        // One known city gives two rows: the current city first, then "Online".
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Davis", list.getAdapter().getItem(0));
        assertEquals("Online", list.getAdapter().getItem(1));
    }

    /** Test geocoder: every location is in Davis, California. */
    @Implements(Geocoder.class)
    public static class DavisGeocoder {
        /**
         * Replaces Geocoder.getFromLocation for tests configured with this shadow; it ignores
         * maxResults and returns one Address for any coordinates, copying the latitude and
         * longitude passed in.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setLocality("Davis");
            address.setAdminArea("California");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    // Helpers

    private static void openSocialPopup(MainActivity main, String row) {
        // The right toolbar box opens a popup whose rows depend on the current page; on page 0 it
        // holds the social rows.
        main.findViewById(R.id.toolbar_right_box).performClick();
        clickRow(popupContent(), row);
        Host.idle();
    }

    /** Presses Scan QR in the social popup and answers the scanner with the text. */
    private static void answerScan(MainActivity main, String text) {
        openSocialPopup(main, "Scan QR");
        // CaptureActivity must be the next for-result start; the reply uses the ZXing Intents keys
        // with format QR_CODE, as the scanner returns a result.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, text)
                        .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        Host.idle();
    }

    /**
     * Fails with the request code in the message when no queued start matches.
     */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity, int requestCode) {
        ShadowActivity.IntentForResult found = startedForResultOrNull(activity, requestCode);
        assertNotNull("no activity started for result " + requestCode, found);
        return found;
    }

    /**
     * Each getNextStartedActivityForResult removes the head of the queue, so entries skipped while
     * searching are gone and a later search cannot find them.
     */
    private static ShadowActivity.IntentForResult startedForResultOrNull(Activity activity, int requestCode) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.requestCode == requestCode) {
                return next;
            }
        }
        return null;
    }

    private static void drain(ShadowActivity shadow) {
        // The loop body is empty because getNextStartedActivity itself removes each entry.
        while (shadow.getNextStartedActivity() != null) {
        }
    }

    /**
     * Same consume-while-searching pattern over started services: services started before the
     * match are discarded, and reaching the end throws AssertionError.
     */
    private static Intent startedService(Class<?> service) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    /** The intent LoginActivity sends to start MainActivity. */
    private static Intent start(Activity main) {
        // Only the component is set, no extras or flags.
        return new Intent(main, MainActivity.class);
    }

    private static int iconOf(MainActivity main) {
        // getCreatedFromResId works when the ImageView's drawable was loaded from a resource,
        // which lets tests compare plain ids.
        return shadowOf(((ImageView) main.findViewById(R.id.toolbar_right)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Asserts instead of returning null, so every popup helper fails at once unless the latest
     * popup exists and is still showing; popups opened earlier are ignored.
     */
    private static View popupContent() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup shown", popup);
        assertTrue("popup not showing", popup.isShowing());
        return popup.getContentView();
    }

    private static String popupText(int id) {
        return ((TextView) popupContent().findViewById(id)).getText().toString();
    }

    private static void clickRow(View root, String text) {
        TextView row = shownText(root, text);
        assertNotNull("no row " + text, row);
        row.performClick();
    }

    /** The shown TextView with this text under root, or null. */
    private static TextView shownText(View root, String text) {
        // A view that is not VISIBLE ends the search for its whole subtree, so text in hidden
        // containers is never found.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match exactly after toString; surrounding text makes no match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Depth-first in child order; the first match wins, so repeated text returns the
            // earliest view in the tree.
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = shownText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds the map written under ranking/users for a seeded user; whole numbers are Long to
     * match what Firebase reads back, and "d" is the current time in milliseconds.
     */
    private static Map<String, Object> rankingUser(String id, String name) {
        Map<String, Object> user = new HashMap<>();
        user.put("i", id);
        user.put("n", name);
        user.put("s", 6000L);
        user.put("l", 0L);
        user.put("d", System.currentTimeMillis());
        return user;
    }
}
