package com.telvera.android.stepsapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.storage.FirebaseStorage;
import com.like.LikeButton;
import com.telvera.android.stepsapp.activities.ChatActivity;
import com.telvera.android.stepsapp.activities.MainActivity;
import com.telvera.android.stepsapp.activities.StepStoryTestActivity;
import com.telvera.android.stepsapp.fragments.Fragment_Rank;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17 to 24: the ranking tab (Fragment_Rank, RankingPageAdapter). */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {

    private MainActivity main;

    /** Jobs 18 and 17: the first start sets the user up and shows the ranking; a pull reloads it. */
    @Test
    public void firstStartSetsUpFriendsAndShowsRanking() {
        start();

        Map<?, ?> me = (Map<?, ?>) Host.read("ranking/users/10001");
        assertEquals("Alex Walker", me.get("n"));
        assertTrue((Long) me.get("d") > System.currentTimeMillis() - 60000);
        Map<?, ?> friends = (Map<?, ?>) Host.read("ranking/like_status/10001");
        assertEquals(4, friends.size());
        assertTrue(friends.keySet().containsAll(Arrays.asList("10001", "10002", "10003", "10004")));

        View header = list().getChildAt(0);
        assertEquals("2,500", text(header, R.id.header_bar_points));
        assertEquals(Utils.formatter.format((Long) Host.read("ranking/like_status/10001/10001/s")), text(header, R.id.header_bar_steps));
        assertEquals("4", text(header, R.id.header_bar_pos));
        assertEquals(Arrays.asList("Jo Chen", "Sam Rivera", "Kim Patel", "Alex Walker"), names());
        View sam = row("Sam Rivera");
        assertEquals("2", text(sam, R.id.userpos));
        assertEquals("8421", text(sam, R.id.userfitsteps));
        assertEquals("3", text(sam, R.id.userLikeCounter));
        assertEquals(View.INVISIBLE, sam.findViewById(R.id.story_status).getVisibility());

        // Kim walks on another phone (its step job writes ranking/users), and Alex's own steps are
        // written; a pull shows the new order, and the header Alex's new steps and rank.
        set("ranking/users/10004/s", 20000L);
        set("ranking/users/10001/s", 9000L);
        pullToRefresh();
        assertEquals(Arrays.asList("Kim Patel", "Jo Chen", "Alex Walker", "Sam Rivera"), names());
        assertEquals("20000", text(row("Kim Patel"), R.id.userfitsteps));
        header = list().getChildAt(0);
        assertEquals("9,000", text(header, R.id.header_bar_steps));
        assertEquals("3", text(header, R.id.header_bar_pos));

        // A redemption elsewhere changes the balance; the app reloads it into every tab.
        set("point_total/10001", 2250L);
        main.updateAllPointBalances();
        Host.idle();
        assertEquals("2,250", text(list().getChildAt(0), R.id.header_bar_points));
    }

    /** Job 19: a later start adds a new Facebook friend (aF) and drops one no longer there (rDF). */
    @Test
    public void laterStartKeepsFriendsInStepWithFacebook() {
        // An earlier session: Alex, Sam and Pat (a former Facebook friend) are in the ranking.
        set("ranking/users/10001", user("10001", "Alex Walker", 0));
        set("ranking/users/10005", user("10005", "Pat Lee", 6000));
        for (String f : new String[]{"10001", "10002", "10005"}) {
            Map<String, Object> args = new HashMap<>();
            args.put("u", "10001");
            args.put("aBQ", false);
            args.put("f", Long.valueOf(f));
            FirebaseFunctions.getInstance().getHttpsCallable("aF").call(args);
        }

        start();

        Map<?, ?> friends = (Map<?, ?>) Host.read("ranking/like_status/10001");
        assertNotNull(friends.get("10003"));
        assertNotNull(friends.get("10004"));
        assertNull(friends.get("10005"));
        // The scan forces the list to be rebuilt: the change shows without a pull.
        assertEquals(Arrays.asList("Jo Chen", "Sam Rivera", "Kim Patel", "Alex Walker"), names());
        // The list has grown: each reload must still lay it out.
        pullToRefresh();
        pullToRefresh();
        assertEquals(Arrays.asList("Jo Chen", "Sam Rivera", "Kim Patel", "Alex Walker"), names());
    }

    /** Jobs 17 and 19: an incomplete stored ranking shows at once; the scan's new friends follow 3 s later. */
    @Test
    public void laterStartShowsIncompleteRankingAtOnceAndNewFriendsAfterScan() {
        // An earlier session: Alex's own entry has no step value yet, and Sam's has lost its id.
        Map<String, Object> me = user("10001", "Alex Walker", 0);
        me.remove("s");
        set("ranking/users/10001", me);
        for (String f : new String[]{"10001", "10002"}) {
            Map<String, Object> args = new HashMap<>();
            args.put("u", "10001");
            args.put("aBQ", false);
            args.put("f", Long.valueOf(f));
            FirebaseFunctions.getInstance().getHttpsCallable("aF").call(args);
        }
        set("ranking/like_status/10001/10002/i", null);

        start();

        assertEquals(Arrays.asList("Sam Rivera", "Alex Walker"), names());
        assertEquals("2", text(list().getChildAt(0), R.id.header_bar_pos));
        // The scan gives the server 3 s to add Jo and Kim; the screen answers meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("Jo Chen", "Sam Rivera", "Kim Patel", "Alex Walker"), names());
    }

    /** Job 20: the star likes a friend (count, state, notification), and a second tap unlikes. */
    @Test
    public void starLikesAndUnlikesFriend() {
        start();
        View sam = row("Sam Rivera");
        LikeButton star = sam.findViewById(R.id.star_button);

        star.performClick();
        Host.idle();
        assertEquals("4", text(sam, R.id.userLikeCounter));
        assertEquals(Boolean.TRUE, Host.read("ranking/like_status/10001/10002/ls"));
        assertEquals(4L, Host.read("ranking/users/10002/l"));
        assertEquals("Alex Walker", Host.read("notifications/users/10002/tx_name"));
        assertEquals("10001", Host.read("notifications/users/10002/tx_id"));
        assertTrue(star.isEnabled());

        star.performClick();
        Host.idle();
        assertEquals("3", text(sam, R.id.userLikeCounter));
        assertEquals(Boolean.FALSE, Host.read("ranking/like_status/10001/10002/ls"));
        assertEquals(3L, Host.read("ranking/users/10002/l"));
    }

    /** Job 20: the star answers whatever like state is stored: none at all, or a like from another phone. */
    @Test
    public void starAnswersWhateverLikeStateIsStored() {
        start();
        set("ranking/like_status/10001/10003/ls", null);
        LikeButton jo = row("Jo Chen").findViewById(R.id.star_button);
        jo.performClick();
        Host.idle();
        assertEquals("6", text(row("Jo Chen"), R.id.userLikeCounter));
        // The stored state is gone again: the unlike only warns, and the star stays usable.
        set("ranking/like_status/10001/10003/ls", null);
        set("ranking/like_status/10001/10003/l", null);
        jo.performClick();
        Host.idle();
        assertTrue(jo.isEnabled());

        // Alex liked Sam from another phone: the star warns and stays usable.
        likeFromAnotherPhone("10002", "10001", "Alex Walker");
        Host.idle();
        LikeButton sam = row("Sam Rivera").findViewById(R.id.star_button);
        sam.performClick();
        Host.idle();
        assertTrue(sam.isEnabled());
        sam.performClick();
        Host.idle();
        assertEquals("3", text(row("Sam Rivera"), R.id.userLikeCounter));
    }

    /** Job 21: the Likes button lists who liked you today, not an older like. */
    @Test
    public void likesButtonShowsWhoLikedYouToday() {
        start();
        // Sam likes Alex from Sam's phone; Jo's like is from the day before.
        likeFromAnotherPhone("10001", "10002", "Sam Rivera");
        Map<String, Object> old = new HashMap<>();
        old.put("name", "Jo Chen");
        old.put("date", DateFormat.getDateInstance().format(System.currentTimeMillis() - 86400000L));
        set("whoLikedYou/users/10001/10003", old);
        Host.idle();

        button(rank().getView(), "Likes").performClick();
        Host.idle();

        ListView liked = popup().getContentView().findViewById(R.id.who_liked_list);
        ListAdapter adapter = liked.getAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals("Sam Rivera", adapter.getItem(0));
    }

    /** Job 22: tapping a friend's row offers a chat and opens ChatActivity with the friend. */
    @Test
    public void rowOpensChatWithFriend() {
        start();
        ListView list = list();
        View jo = row("Jo Chen");
        list.performItemClick(jo, list.getPositionForView(jo), 0);
        Host.idle();

        PopupWindow pw = popup();
        assertEquals("Chat with Jo", ((TextView) pw.getContentView().findViewById(R.id.open_chat_title)).getText().toString());
        drainStarted();
        pw.getContentView().findViewById(R.id.open_chat_confirm).performClick();
        Host.idle();

        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        Bundle info = chat.getBundleExtra("info");
        assertEquals("10003", info.getString("id"));
        assertEquals("Jo Chen", info.getString("name"));
        assertEquals("rank", info.getString("origin"));
    }

    /** Job 23: tapping your own picture downloads your story and opens the story player. */
    @Test
    public void ownPictureOpensOwnStory() throws Exception {
        String file = postStory("10001");
        start();
        drainStarted();

        // The network drops: the download fails, and its progress is taken down.
        tapWhileOffline("10001", file, rank().mHeaderBar.findViewById(R.id.user_pic_box));
        assertEquals(View.INVISIBLE, rank().mHeaderBar.findViewById(R.id.spinner).getVisibility());
        rank().mHeaderBar.findViewById(R.id.user_pic_box).performClick();
        Host.idle();

        assertStoryOpened("10001", "Alex Walker", file);
    }

    /** Job 24: a friend's story dot shows, and tapping the friend's picture opens the story. */
    @Test
    public void friendPictureOpensFriendStory() throws Exception {
        String file = postStory("10002");
        start();
        View sam = row("Sam Rivera");
        assertEquals(View.VISIBLE, sam.findViewById(R.id.story_status).getVisibility());
        // A reload binds the rows anew: each row keeps one story listener.
        pullToRefresh();
        assertEquals(1, listeners("step_story_metadata/10002"));
        sam = row("Sam Rivera");
        drainStarted();
        tapWhileOffline("10002", file, sam.findViewById(R.id.user_pic_box));
        assertTrue(sam.findViewById(R.id.user_pic_box).isEnabled());
        assertEquals(View.INVISIBLE, sam.findViewById(R.id.spinner).getVisibility());

        sam.findViewById(R.id.user_pic_box).performClick();
        Host.idle();

        assertStoryOpened("10002", "Sam Rivera", file);
    }

    // --- shared steps ---

    private void start() {
        main = Host.signIn().get();
    }

    private Fragment_Rank rank() {
        return main.adapterViewPager.fragRank;
    }

    private ListView list() {
        ListView list = rank().getView().findViewById(R.id.ranking_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // A row that is bound again hides its story dot until its metadata listener answers.
        Host.idle();
        return list;
    }

    /** The names of the rows below the header, top to bottom. */
    private List<String> names() {
        ListView list = list();
        List<String> names = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.username));
        }
        return names;
    }

    private View row(String name) {
        ListView list = list();
        for (int i = 1; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.username))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no ranking row for " + name + " in " + names());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Button button(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = button(((ViewGroup) view).getChildAt(i), label);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private static PopupWindow popup() {
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup shown", pw);
        assertTrue(pw.isShowing());
        return pw;
    }

    /** The user's pull on the list: SwipeRefreshLayout hands the pull to its refresh listener. */
    private void pullToRefresh() {
        SwipeRefreshLayout refresh = rank().getView().findViewById(R.id.ranking_refresh);
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Host.idle();
    }

    private void drainStarted() {
        while (shadowOf(main).getNextStartedActivity() != null) {
            // earlier starts are not what the test looks at
        }
    }

    /**
     * A picture story as StoryCaptureActivity.uploadPicToCloud and updateFileField post it: the JPEG
     * at StepStory/<id>/<ms>_<len>_.jpg and step_story_metadata/<id>/<stem>/<push> = the file name.
     * Also the phone's external "Camera" folder, where the app keeps downloaded stories.
     */
    private static String postStory(String id) throws Exception {
        new File(Environment.getExternalStorageDirectory(), "Camera").mkdirs();
        String name = System.currentTimeMillis() + "_5_.jpg";
        byte[] jpeg = Files.readAllBytes(Paths.get(System.getProperty("stubs.camera.picture")));
        FirebaseStorage.getInstance().getReference().child("StepStory/" + id + "/" + name).putBytes(jpeg);
        FirebaseDatabase.getInstance().getReference().child("step_story_metadata").child(id)
                .child(name.split("\\.")[0]).push().setValue(name);
        Host.idle();
        return name;
    }

    /** Taps the picture while the story's stored file can't be reached, then makes it reachable again. */
    private static void tapWhileOffline(String id, String file, View picture) {
        File stored = new File(System.getProperty("stubs.firebase.storage"), "StepStory/" + id + "/" + file);
        File aside = new File(stored.getPath() + ".kept");
        assertTrue(stored.renameTo(aside));
        picture.performClick();
        Host.idle();
        assertTrue(aside.renameTo(stored));
    }

    /** How many listeners the database keeps at the path. */
    private static int listeners(String path) throws Exception {
        Field all = FirebaseDatabase.class.getDeclaredField("registrations");
        Field query = Class.forName(Query.class.getName() + "$Registration").getDeclaredField("query");
        Field at = Query.class.getDeclaredField("path");
        all.setAccessible(true);
        query.setAccessible(true);
        at.setAccessible(true);
        int n = 0;
        for (Object r : (List<?>) all.get(null)) {
            if (path.equals(at.get(query.get(r)))) {
                n++;
            }
        }
        return n;
    }

    private void assertStoryOpened(String id, String name, String file) throws Exception {
        Intent story = shadowOf(main).getNextStartedActivity();
        assertNotNull("the story did not open", story);
        assertEquals(StepStoryTestActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(id, story.getStringExtra("clickedId"));
        assertEquals(name, story.getStringExtra("name"));
        File local = new File(Environment.getExternalStorageDirectory(), "Camera/" + id + "/" + file);
        assertEquals(Files.size(Paths.get(System.getProperty("stubs.camera.picture"))), local.length());
    }

    private static Map<String, Object> user(String id, String name, long steps) {
        Map<String, Object> u = new HashMap<>();
        u.put("i", id);
        u.put("n", name);
        u.put("s", steps);
        u.put("l", 0L);
        u.put("d", System.currentTimeMillis());
        return u;
    }

    /** A like that the user with userId and name gives from their own phone, through the backend. */
    private static void likeFromAnotherPhone(String targetId, String userId, String name) {
        Map<String, Object> args = new HashMap<>();
        args.put("target_id", targetId);
        args.put("user_id", userId);
        args.put("like", true);
        args.put("name", name);
        FirebaseFunctions.getInstance().getHttpsCallable("modifyLikes").call(args);
    }

    private static void set(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        Host.idle();
    }
}
