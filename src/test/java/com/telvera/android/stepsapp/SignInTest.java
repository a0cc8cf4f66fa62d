package com.telvera.android.stepsapp;

import android.support.design.widget.BottomNavigationView;
import android.view.Menu;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvera.android.stepsapp.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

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

        final AtomicReference<Object> user = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference("users").child("10001")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        user.set(snapshot.getValue());
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        Host.idle();
        Map<?, ?> registered = (Map<?, ?>) user.get();
        assertNotNull(registered);
        assertEquals("Alex Walker", registered.get("name"));
        assertEquals("10001", registered.get("id"));
    }
}
