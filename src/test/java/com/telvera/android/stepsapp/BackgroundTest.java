/*
 * Robolectric tests that drive the app's background step update paths one at a time: the ongoing
 * notification of the StepsForeground service, the periodic WorkManager worker, the JobScheduler
 * job that a boot schedules, and the android-job request. Each test signs in and starts
 * StepsForeground from the intent the main screen sent. The three update tests also answer the
 * Google sign-in and Fit consent requests, record today's total at ranking/users/10001/s and clear
 * it. Each then runs its path by hand and checks that the path wrote the value back and, where the
 * notification is read, what it shows. The helpers take started intents off Robolectric's queues
 * and read the notification's title and text.
 */
package com.telvera.android.stepsapp;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.google.firebase.database.FirebaseDatabase;
import com.telvera.android.stepsapp.activities.MainActivity;
import com.telvera.android.stepsapp.background.StepUpdateJob;
import com.telvera.android.stepsapp.background.StepUpdateJobService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 46 to 49: the background step updates and the ongoing step notification. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private MainActivity main;
    private ServiceController<StepsForeground> foreground;
    /**
     * The default zone as it was when the test instance was built; restore() puts it back after
     * every test so a change made during one test does not leak into the next.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void noon() {
        Host.noon();
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    /** Job 49: the main screen starts the step service, which shows an ongoing notification in its own channel. */
    @Test
    public void mainScreenStartsOngoingStepNotification() {
        main = Host.signIn().get();
        // Fails the test at once if the main screen did not send the service's start intent.
        startForeground();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The steps channel has to exist on the manager, and the notification has to name it.
        assertNotNull(manager.getNotificationChannel(NotificationUtils.STEPS_CHANNEL_ID));
        Notification notification = shadowOf(foreground.get()).getLastForegroundNotification();
        assertEquals(NotificationUtils.STEPS_CHANNEL_ID, notification.getChannelId());
        // FLAG_ONGOING_EVENT is a bit in the flags mask, so it is tested with a bitwise AND rather
        // than equality.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Only sign-in has happened here, with no Fit consent, and both counts show as 0.
        assertEquals("Today: 0 steps | Yesterday: 0 steps", shown());
    }

    /** Job 46: the main screen enqueues the periodic UpdateWorker; its run writes today's Fit total and updates the notification. */
    @Test
    public void periodicWorkerWritesTodaysStepsAndNotifies() throws Exception {
        signInWithFit();
        startForeground();
        // The total that sign-in stored is the reference value; the database gives whole numbers
        // back as Long.
        long today = (Long) Host.read("ranking/users/10001/s");
        final WorkManagerImpl workManager = WorkManagerImpl.getInstance();
        // Exactly one ENQUEUED entry under the unique name shows that the main screen enqueued the
        // worker once.
        List<WorkInfo> work = workManager.getWorkInfosForUniqueWork("step_update_work").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        final String id = work.get(0).getId().toString();
        // The spec is read on a separate single thread and awaited with get() before its fields
        // are checked.
        WorkSpec spec = Executors.newSingleThreadExecutor().submit(new Callable<WorkSpec>() {
            @Override
            public WorkSpec call() {
                return workManager.getWorkDatabase().workSpecDao().getWorkSpec(id);
            }
        }).get();
        // A 20-minute period with a 5-minute flex lets each run fall in the last 5 minutes of its
        // period.
        assertEquals(TimeUnit.MINUTES.toMillis(20), spec.intervalDuration);
        assertEquals(TimeUnit.MINUTES.toMillis(5), spec.flexDuration);
        // Clearing the value first means the equality after the run can only hold if the run
        // itself wrote it.
        FirebaseDatabase.getInstance().getReference("ranking/users/10001/s").setValue(null);
        Host.idle();

        // Built the way WorkManager builds a worker for a run, then run.
        Configuration configuration = workManager.getConfiguration();
        // The factory builds the class named in the spec. The parameters reuse the enqueued work's
        // id, input, tags and attempt count, so the worker sees what a scheduled run would.
        Worker worker = (Worker) configuration.getWorkerFactory().createWorkerWithDefaultFallback(
                main.getApplicationContext(), spec.workerClassName,
                new WorkerParameters(work.get(0).getId(), spec.input, work.get(0).getTags(),
                        new WorkerParameters.RuntimeExtras(), spec.runAttemptCount, configuration.getExecutor(),
                        workManager.getWorkTaskExecutor(), configuration.getWorkerFactory()));
        // doWork is called straight on the test thread; it reports success once the Fit read is
        // started, before its listener has run.
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        Host.idle();
        // The worker writes Fit's daily total, so it has to match the total that sign-in stored.
        assertEquals(today, Host.read("ranking/users/10001/s"));
        // Because the service is running, the worker's success listener started it again with a
        // todaysSteps extra; that intent is taken off the queue here.
        Intent update = startedService();
        assertNotNull(update);
        // The intent goes to the already running service as its second start command (startId 2).
        foreground.withIntent(update).startCommand(0, 2);
        // The worker sends only today's count, so yesterday stays at 0.
        assertEquals("Today: " + Utils.formatter.format(today) + " steps | Yesterday: 0 steps", shown());
    }

    /** Job 47: a boot schedules the job; its run writes today's total, shows today and yesterday, and reschedules. */
    @Test
    public void bootSchedulesStepJobWhichUpdatesAndReschedules() throws Exception {
        signInWithFit();
        startForeground();
        long today = (Long) Host.read("ranking/users/10001/s");
        JobScheduler scheduler = main.getSystemService(JobScheduler.class);
        // Clearing first ensures that any job found afterwards was scheduled by the boot broadcast
        // rather than by sign-in.
        scheduler.cancelAll();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        JobInfo job = stepJob(scheduler);
        assertNotNull(job);
        // The boot job has to start no sooner than 15 minutes and no later than 17 minutes, and it
        // has to survive a reboot.
        assertEquals(TimeUnit.MINUTES.toMillis(15), job.getMinLatencyMillis());
        assertEquals(TimeUnit.MINUTES.toMillis(17), job.getMaxExecutionDelayMillis());
        assertTrue(job.isPersisted());

        // Cancelled again, so a pending job after the run can only come from the run rescheduling
        // itself.
        scheduler.cancelAll();
        FirebaseDatabase.getInstance().getReference("ranking/users/10001/s").setValue(null);
        Host.idle();
        // The service reads nothing from its JobParameters.
        StepUpdateJobService service = Robolectric.setupService(StepUpdateJobService.class);
        // true from onStartJob means the work goes on off the calling thread, which is why the
        // loop below waits for it.
        assertTrue(service.onStartJob(null));
        // The run's thread ends by scheduling the next run and telling the scheduler the job is done.
        for (int i = 0; i < 100 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertNotNull(stepJob(scheduler));
        assertTrue(shadowOf(service).getIsJobFinished());
        Host.idle();
        assertEquals(today, Host.read("ranking/users/10001/s"));
        // The job sets both lines; yesterday's number is taken from the newest week entry that the
        // profile wrote.
        assertEquals("Today: " + Utils.formatter.format(today) + " steps | Yesterday: "
                + Utils.formatter.format(latestWeekTotal()) + " steps", shown());
    }

    /**
     * Job 48: the main screen registers StepUpdateJobCreator with android-job and schedules StepUpdateJob,
     * which keeps its JobScheduler job beside WorkManager's; run as android-job's PlatformJobService
     * runs it with the app's screen closed, the job writes today's total.
     */
    @Test
    public void androidJobRunsThroughItsCreatorAndWritesTodaysSteps() throws Exception {
        ActivityController<MainActivity> first = signInWithFit();
        startForeground();
        long today = (Long) Host.read("ranking/users/10001/s");
        // The next start schedules WorkManager's worker again.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class, new Intent(main, MainActivity.class)).setup();
        Host.idle();
        // The main screen registered the job's creator and scheduled it; scheduling again adds none.
        StepUpdateJob.scheduleJob();
        Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(StepUpdateJob.TAG);
        assertEquals(1, requests.size());
        JobRequest request = requests.iterator().next();
        assertTrue(request.isPeriodic());
        assertEquals(TimeUnit.MINUTES.toMillis(15), request.getIntervalMs());
        // android-job handed the request to JobScheduler under its own PlatformJobService, not
        // under StepUpdateJobService.
        assertEquals(PlatformJobService.class.getName(),
                main.getSystemService(JobScheduler.class).getPendingJob(request.getJobId()).getService().getClassName());
        FirebaseDatabase.getInstance().getReference("ranking/users/10001/s").setValue(null);
        // Both screens are destroyed so the job runs with no screen of the app open.
        first.pause().stop().destroy();
        next.pause().stop().destroy();
        Host.idle();

        // Drives the request through android-job's JobProxy.Common for that job id: take the
        // pending request, mark it starting, execute it through the registered creator.
        JobProxy.Common common = new JobProxy.Common(Robolectric.setupService(PlatformJobService.class),
                new JobCat("BackgroundTest"), request.getJobId());
        JobRequest pending = common.getPendingRequest(true, false);
        common.markStarting(pending);
        assertEquals(Job.Result.SUCCESS, common.executeJobRequest(pending, null));
        Host.idle();
        assertEquals(today, Host.read("ranking/users/10001/s"));
    }

    // --- shared steps ---

    private static JobInfo stepJob(JobScheduler scheduler) {
        // Returns the first pending job whose service is StepUpdateJobService, or null when there
        // is none.
        for (JobInfo info : scheduler.getAllPendingJobs()) {
            if (info.getService().getClassName().equals(StepUpdateJobService.class.getName())) {
                return info;
            }
        }
        return null;
    }

    /** Signs in, then answers Google sign-in and the Fit consent, as the user does on the main screen. */
    private ActivityController<MainActivity> signInWithFit() {
        ActivityController<MainActivity> controller = Host.signIn();
        main = controller.get();
        // Request code 100 is the Google sign-in that the main screen starts; the screen is then
        // paused and stopped, as when the sign-in screen covers it.
        ShadowActivity.IntentForResult signIn = startedForResult(100);
        controller.pause().stop();
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        Host.idle();
        // The consent request (0x1001) appears only after the sign-in result has been handled and
        // Host.idle() has run.
        ShadowActivity.IntentForResult consent = startedForResult(0x1001);
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        // Restarting and resuming the screen after both results mimics the user's return to the
        // main screen.
        controller.restart().resume();
        Host.idle();
        return controller;
    }

    private ShadowActivity.IntentForResult startedForResult(int requestCode) {
        ShadowActivity.IntentForResult next;
        // Takes started-for-result intents off the queue in order and discards any with another
        // code, so a later call cannot find them again.
        while ((next = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (next.requestCode == requestCode) {
                return next;
            }
        }
        // An empty queue with no match ends the test here with the missing code in the message.
        throw new AssertionError("no activity started for result " + requestCode);
    }

    /** Starts the step service from the intent the main screen sent, as Android does. */
    private void startForeground() {
        Intent intent = startedService();
        assertNotNull(intent);
        assertEquals("ACTION_START_FOREGROUND_SERVICE", intent.getAction());
        // The service is created and given its first start command (startId 1) with the main
        // screen's own intent.
        foreground = Robolectric.buildService(StepsForeground.class, intent).create().startCommand(0, 1);
        Host.idle();
    }

    private Intent startedService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        // Same draining pattern as startedForResult: intents for other services are consumed; null
        // when none was for StepsForeground.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent().getClassName().equals(StepsForeground.class.getName())) {
                return next;
            }
        }
        return null;
    }

    /** The ongoing notification's two lines. */
    private String shown() {
        Notification n = shadowOf(foreground.get()).getLastForegroundNotification();
        // Joins title and text, e.g. "Today: 0 steps" and "Yesterday: 0 steps" give "Today: 0
        // steps | Yesterday: 0 steps".
        return n.extras.get(Notification.EXTRA_TITLE) + " | " + n.extras.get(Notification.EXTRA_TEXT);
    }

    /** f of the newest step_week_data entry (the largest key), as the profile wrote it. */
    private static long latestWeekTotal() {
        // The node reads back as a List indexed by key, so its last element is the entry with the
        // largest key, and that entry's f is a Long.
        List<?> week = (List<?>) Host.read("step_week_data/10001");
        assertNotNull(week);
        return (Long) ((Map<?, ?>) week.get(week.size() - 1)).get("f");
    }
}
