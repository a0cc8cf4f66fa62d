package com.telvera.android.stepsapp;

import android.content.Intent;
import android.os.Looper;

import com.evernote.android.job.JobApi;
import com.evernote.android.job.JobManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.PicassoProvider;
import com.telvera.android.stepsapp.activities.LoginActivity;
import com.telvera.android.stepsapp.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: what Android does when the app starts and Robolectric does not,
 * then the user's own steps (launch, press sign-in) through the app's code.
 */
public final class Host {

    private Host() {
    }

    /**
     * Creates the libraries' content providers and gives the app a native library folder (Fresco).
     * WorkManager and android-job keep their instances in statics, which outlive a test's
     * Application: forgotten first.
     */
    public static void boot() {
        try {
            Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field jobManager = JobManager.class.getDeclaredField("instance");
            jobManager.setAccessible(true);
            jobManager.set(null, null);
            for (JobApi api : JobApi.values()) {
                api.invalidateCachedProxy();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(WorkManagerInitializer.class);
        Robolectric.setupContentProvider(PicassoProvider.class);
        File nativeDir = new File("target/native-libs");
        nativeDir.mkdirs();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = nativeDir.getAbsolutePath();
    }

    /** Runs what the main thread has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the launcher activity and presses its sign-in button; answers the intent it starts. */
    public static Intent login() {
        boot();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.login_button).performClick();
        idle();
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("sign-in did not start MainActivity");
        }
        return next;
    }

    /** Signs in as above and follows the sign-in to MainActivity. */
    public static ActivityController<MainActivity> signIn() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, login()).setup();
        idle();
        return main;
    }

    /** The database's value at the path, read once as the app reads it. */
    public static Object read(String path) {
        final AtomicReference<Object> value = new AtomicReference<>();
        final List<Boolean> done = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
                done.add(true);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                done.add(false);
            }
        });
        idle();
        if (!done.equals(Collections.singletonList(true))) {
            throw new AssertionError("the read of " + path + " did not answer once");
        }
        return value.get();
    }

    /**
     * Sets the default time zone to one where it is now about noon: the sample Fit data is dated from
     * local midnight, and its day has then begun whatever the hour of the run.
     */
    public static void noon() {
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", 12 - hour)));
    }
}
