package com.telvera.android.stepsapp;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;

import com.google.firebase.auth.FirebaseAuth;
import com.telvera.android.stepsapp.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 1 and 2: sign in from the launcher and reach the main screen, registered in the database. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInReachesMainScreenAndRegistersUser() {
        MainActivity main = Host.signIn().get();

        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        Menu menu = tabs.getMenu();
        assertEquals(3, menu.size());
        assertEquals(R.id.leaderboard, tabs.getSelectedItemId());
        assertEquals(3, main.viewPager.getAdapter().getCount());

        Map<?, ?> registered = (Map<?, ?>) Host.read("users/10001");
        assertNotNull(registered);
        assertEquals("Alex Walker", registered.get("name"));
        assertEquals("10001", registered.get("id"));
        // Kept for the background step jobs, which may run with no Facebook profile loaded.
        assertEquals("10001", Utils.getValue(main, "profileID"));
    }

    /** Job 2: a start with the Facebook sign-in but no Firebase user exchanges the token, then registers the user. */
    @Test
    public void startWithoutFirebaseUserSignsInWithFacebookToken() {
        Intent start = Host.login();
        FirebaseAuth.getInstance().signOut();
        Robolectric.buildActivity(MainActivity.class, start).setup();
        Host.idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), Host.read("users/10001/uid"));
    }
}
