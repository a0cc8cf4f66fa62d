/*
 * Robolectric tests of the contact list and the chat room. Messages are put in place through the
 * sendMsg callable, the way a sender's app calls it, and are read back from chat_message/<room> or
 * from the rows of the message RecyclerView. Chat screens are built from an Intent whose "info"
 * bundle holds the friend's id, name and origin, as the contact list and the ranking send it. Each
 * test signs in or logs in through Host first, so sends from the screen carry ME's id and name.
 * Room names join the two ids, the smaller one first, so both directions share one room. Each step
 * that changes the database or storage is followed by Host.idle() before anything is asserted.
 */
package com.telvera.android.stepsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.storage.FirebaseStorage;
import com.telvera.android.stepsapp.activities.ChatActivity;
import com.telvera.android.stepsapp.activities.ContactPageActivity;
import com.telvera.android.stepsapp.activities.MainActivity;
import com.telvera.android.stepsapp.activities.StepStoryTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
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

/** Jobs 34 to 40: the contact list, a chat room, sending texts and photos, deleting, stories, leaving. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * ME is the signed-in user, as the sender of a message typed on the screen shows; SAM and JO
     * are friends.
     */
    private static final String ME = "10001", SAM = "10002", JO = "10003";
    /**
     * send puts the smaller id first: "10001".compareTo("10002") < 0, so ME and SAM share
     * "10001-10002".
     */
    private static final String ROOM = "10001-10002";
    /**
     * The names that send stores as sender_name and receiver_name, and that the screens are
     * expected to show.
     */
    private static final Map<String, String> NAMES = new HashMap<>();
    static {
        NAMES.put(ME, "Alex Walker");
        NAMES.put(SAM, "Sam Rivera");
        NAMES.put(JO, "Jo Chen");
    }
    /**
     * MINUTE is 60,000 ms, and DAY is 24 * 60 * 60,000 = 86,400,000 ms.
     */
    private static final long MINUTE = 60000L, DAY = 24 * 60 * MINUTE;

    /** Job 34: the contact list shows each friend's last message; a tap opens the chat with that friend. */
    @Test
    public void contactListShowsLastMessagesAndOpensChat() {
        MainActivity main = Host.signIn().get();
        long now = System.currentTimeMillis();
        send(ME, SAM, "TEXT", "Hi Sam", now - 2 * MINUTE);
        send(SAM, ME, "TEXT", "Hi Alex", now - MINUTE);
        // An IMAGE that the user sent; the contact list previews it as "You sent a photo" rather
        // than by its file name.
        send(ME, JO, "IMAGE", "1500000000000.png", now - MINUTE);

        ContactPageActivity contacts = Robolectric.buildActivity(ContactPageActivity.class,
                new Intent(main, ContactPageActivity.class)).setup().get();
        Host.idle();
        ListView list = contacts.findViewById(R.id.contact_list);
        // Kim Patel, a friend with no messages, still gets a row, with an empty preview.
        assertEquals(Arrays.asList("Sam Rivera: Hi Alex", "Jo Chen: You sent a photo", "Kim Patel: "), contactRows(list));
        TextView samPreview = list.getChildAt(0).findViewById(R.id.contact_message);
        assertEquals(Typeface.BOLD, samPreview.getTypeface().getStyle());

        // the preview follows new messages
        send(SAM, ME, "STORY", "story", now);
        Host.idle();
        assertEquals("Sent a story", samPreview.getText().toString());

        // A tap starts the chat with origin "contact" and finishes the contact list.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        Bundle info = open.getBundleExtra("info");
        assertEquals(SAM, info.getString("id"));
        assertEquals("Sam Rivera", info.getString("name"));
        assertEquals("contact", info.getString("origin"));
        assertTrue(contacts.isFinishing());

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        Host.idle();
        assertEquals("Sam Rivera", ((TextView) chat.findViewById(R.id.chat_friend_name)).getText().toString());
        // Three messages are in the room: Hi Sam, Hi Alex and the story, in time order, so row 1
        // is Sam's reply.
        assertEquals(3, list(chat).getAdapter().getItemCount());
        assertEquals("Hi Alex", text(row(chat, 1)));
    }

    /** Job 35: an empty room invites to start; a room shows its last 20 messages, live, and a pull adds older ones. */
    @Test
    public void roomShowsLastTwentyLiveAndPullLoadsOlder() throws Exception {
        Host.login();
        // Jo's room has no messages, which brings up the invitation text and leaves the list
        // empty.
        ChatActivity empty = openChat(JO, "Jo Chen", "contact");
        TextView none = empty.findViewById(R.id.no_messages);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals("Start a conversation with Jo Chen!", none.getText().toString());
        assertEquals(0, list(empty).getAdapter().getItemCount());
        // The first message hides the invitation; with nothing older, a pull loads nothing.
        ((EditText) empty.findViewById(R.id.sdkMsgInput)).setText("Hi Jo");
        empty.findViewById(R.id.chatSDK_send).performClick();
        Host.idle();
        assertEquals(View.INVISIBLE, none.getVisibility());
        pull(empty);
        assertEquals(1, list(empty).getAdapter().getItemCount());

        long now = System.currentTimeMillis();
        // 25 messages m1 to m25 with m_i at now - (30 - i) minutes, so m1 is the oldest at now -
        // 29 min and m25 is at now - 5 min; even i are sent by ME.
        for (int i = 1; i <= 25; i++) {
            boolean mine = i % 2 == 0;
            send(mine ? ME : SAM, mine ? SAM : ME, "TEXT", "m" + i, now - (30 - i) * MINUTE);
        }
        ChatActivity chat = openChat(SAM, "Sam Rivera", "contact");
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.no_messages).getVisibility());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.loading).getVisibility());
        // Only the newest 20 load: 25 - 20 = 5 are held back, so the rows run from m6 to m25.
        assertEquals(20, list(chat).getAdapter().getItemCount());
        assertEquals("m6", text(row(chat, 0)));
        assertEquals("m25", text(row(chat, 19)));

        // m26 at now arrives while the room is open and is appended as the 21st row.
        send(SAM, ME, "TEXT", "m26", now);
        Host.idle();
        assertEquals(21, list(chat).getAdapter().getItemCount());
        assertEquals("m26", text(row(chat, 20)));

        // One pull adds the 5 older messages in front; checking rows 4 and 5 (m5 and m6) covers
        // the seam between the old and the new messages.
        pull(chat);
        assertEquals(26, list(chat).getAdapter().getItemCount());
        for (int i : new int[]{0, 4, 5, 25}) {
            assertEquals("m" + (i + 1), text(row(chat, i)));
        }
        // A second pull finds nothing older and leaves the count at 26.
        pull(chat);
        assertEquals(26, list(chat).getAdapter().getItemCount());
    }

    /** Job 36: a typed text is shown once, sent with sendMsg and stored in the room. */
    @Test
    public void sendTextStoresMessage() {
        Host.login();
        ChatActivity chat = openChat(SAM, "Sam Rivera", "contact");
        EditText input = chat.findViewById(R.id.sdkMsgInput);
        input.setText("Hello Sam");
        chat.findViewById(R.id.chatSDK_send).performClick();
        Host.idle();

        // Exactly one stored message: sending writes the room once.
        List<Map<String, Object>> stored = messages(ROOM);
        assertEquals(1, stored.size());
        Map<String, Object> m = stored.get(0);
        assertEquals("Hello Sam", m.get("content"));
        assertEquals(ME, m.get("sender"));
        assertEquals(SAM, m.get("receiver"));
        assertEquals("TEXT", m.get("type"));
        assertEquals("Alex Walker", m.get("sender_name"));
        assertEquals("Sam Rivera", m.get("receiver_name"));
        // date is stored as a String of milliseconds and must lie within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong((String) m.get("date"))) < MINUTE);
        assertEquals("", input.getText().toString());
        // One row: the sent text shows once, not once from the local send and again from the room.
        assertEquals(1, list(chat).getAdapter().getItemCount());
        assertEquals("Hello Sam", text(row(chat, 0)));
    }

    /** Job 36's rules: nothing is sent for an empty input or for more than 2000 characters; 2000 are sent. */
    @Test
    public void textLengthRules() {
        Host.login();
        ChatActivity chat = openChat(SAM, "Sam Rivera", "contact");
        EditText input = chat.findViewById(R.id.sdkMsgInput);
        View send = chat.findViewById(R.id.chatSDK_send);

        // A click with an empty input sends nothing and raises no toast that the next checks would
        // catch.
        send.performClick();
        // 2001 characters, one over the limit: nothing is stored, a toast explains, and the input
        // keeps the text.
        char[] longText = new char[2001];
        Arrays.fill(longText, 'a');
        input.setText(new String(longText));
        send.performClick();
        Host.idle();
        assertEquals(0, messages(ROOM).size());
        assertEquals("You cannot send a text longer than 2000 characters!", ShadowToast.getTextOfLatestToast());
        assertEquals(2001, input.getText().length());

        // Exactly 2000 characters is sent, so the limit is inclusive.
        input.setText(new String(longText, 0, 2000));
        send.performClick();
        Host.idle();
        assertEquals(1, messages(ROOM).size());
        assertEquals(2000, ((String) messages(ROOM).get(0).get("content")).length());
    }

    /** Job 37: a picked picture is uploaded to chat/<room>/<ms>.png, sent as IMAGE and opens full screen. */
    @Test
    public void sendPhotoAndViewItFullScreen() throws Exception {
        Host.login();
        ChatActivity chat = openChat(SAM, "Sam Rivera", "contact");
        chat.findViewById(R.id.picture2).performClick();
        // The picture button asks the gallery for an image from external media.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        // a cancelled pick sends nothing
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        Host.idle();
        assertEquals(0, messages(ROOM).size());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver gives the file named by the stubs.camera.picture property for the
        // picked URI, so the screen can read real bytes.
        shadowOf(chat.getContentResolver()).registerInputStream(picked,
                new FileInputStream(System.getProperty("stubs.camera.picture")));
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Host.idle();

        List<Map<String, Object>> stored = messages(ROOM);
        assertEquals(1, stored.size());
        String name = (String) stored.get(0).get("content");
        // The content is the send time in milliseconds plus ".png"; the date field repeats those
        // digits.
        assertTrue(name, name.matches("\\d{13}\\.png"));
        assertEquals("IMAGE", stored.get(0).get("type"));
        assertEquals(name.substring(0, 13), stored.get(0).get("date"));
        // The upload lands under chat/<room>/<name> in the directory named by the
        // stubs.firebase.storage property and is not empty.
        File uploaded = new File(System.getProperty("stubs.firebase.storage"), "chat/" + ROOM + "/" + name);
        assertTrue(uploaded.length() > 0);

        assertEquals(1, list(chat).getAdapter().getItemCount());
        View bubble = row(chat, 0);
        View image = bubble.findViewById(R.id.chat_sdk_imageView);
        assertEquals(View.VISIBLE, image.getVisibility());
        // An IMAGE row shows the image view and hides the text view.
        assertEquals(View.GONE, bubble.findViewById(R.id.txt_content).getVisibility());
        image.performClick();
        // Tapping the picture opens a popup with a zoomable PhotoView; its close button dismisses
        // it.
        PopupWindow full = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(full.isShowing());
        assertTrue(full.getContentView().findViewById(R.id.sdk_photo_view) instanceof PhotoView);
        full.getContentView().findViewById(R.id.close_chat_pic_popup).performClick();
        assertFalse(full.isShowing());
    }

    /** Job 38: a long press asks before deleting; "Yes" removes the message from the screen and the room. */
    @Test
    public void longPressDeletesMessage() {
        Host.login();
        long now = System.currentTimeMillis();
        // "keep me" is older, so it is row 0, and "delete me" is row 1.
        send(SAM, ME, "TEXT", "keep me", now - 2 * MINUTE);
        send(ME, SAM, "TEXT", "delete me", now - MINUTE);
        ChatActivity chat = openChat(SAM, "Sam Rivera", "contact");

        row(chat, 0).findViewById(R.id.txt_content).performLongClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this message?", shadowOf(ask).getTitle().toString());
        // "No" in the dialog keeps both messages.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(2, messages(ROOM).size());

        row(chat, 1).findViewById(R.id.txt_content).performLongClick();
        ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // "Yes" removes the message from the room and from the list.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        List<Map<String, Object>> stored = messages(ROOM);
        assertEquals(1, stored.size());
        assertEquals("keep me", stored.get(0).get("content"));
        assertEquals(1, list(chat).getAdapter().getItemCount());
        assertEquals("keep me", text(row(chat, 0)));
    }

    /**
     * Job 39: a story message opens the sender's story once it is downloaded; an old one shows as
     * expired, one of a sender without a story says so; a tap on a message toggles its time.
     */
    @Test
    public void storyMessageOpensStoryAndTapTogglesTime() throws Exception {
        Host.login();
        long now = System.currentTimeMillis();
        // The story's file is named "<ms>_3000_.jpg"; its metadata goes under
        // step_story_metadata/SAM/<ms>_3000_ as a pushed entry holding the file name.
        String story = now + "_3000_.jpg";
        FirebaseStorage.getInstance().getReference().child("StepStory/" + SAM + "/" + story)
                .putBytes(Files.readAllBytes(Paths.get(System.getProperty("stubs.camera.picture"))));
        FirebaseDatabase.getInstance().getReference("step_story_metadata").child(SAM).child(now + "_3000_")
                .push().setValue(story);
        // Row 0 is Sam's story from two days ago (expired), row 1 the user's own story, row 2
        // Sam's fresh story and row 3 a text.
        send(SAM, ME, "STORY", "story", now - 2 * DAY);
        send(ME, SAM, "STORY", "story", now - 2 * MINUTE);
        send(SAM, ME, "STORY", "story", now - MINUTE);
        send(SAM, ME, "TEXT", "what time?", now);
        ChatActivity chat = openChat(SAM, "Sam Rivera", "contact");

        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.expiredStory).getVisibility());
        assertEquals(View.GONE, row(chat, 0).findViewById(R.id.chat_story_layout).getVisibility());
        View mine = row(chat, 1);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.chat_story_layout).getVisibility());
        // The user has no story stored, so the user's story row shows the no_story text.
        assertEquals(chat.getString(R.string.no_story),
                ((TextView) mine.findViewById(R.id.story_textView)).getText().toString());

        View sams = row(chat, 2);
        assertEquals(View.VISIBLE, sams.findViewById(R.id.chat_story_layout).getVisibility());
        sams.findViewById(R.id.chat_story_image).performClick();
        Host.idle();
        File downloaded = new File(Environment.getExternalStorageDirectory(), "Camera/" + SAM + "/" + story);
        assertTrue(downloaded.isFile());
        Intent watch = shadowOf(chat).getNextStartedActivity();
        assertEquals(StepStoryTestActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals(SAM, watch.getStringExtra("clickedId"));
        assertEquals("Sam Rivera", watch.getStringExtra("name"));

        View text = row(chat, 3);
        TextView time = text.findViewById(R.id.txt_time);
        // A text row hides its time until its content is tapped; a tap on the row's root hides it
        // again.
        assertEquals(View.GONE, time.getVisibility());
        text.findViewById(R.id.txt_content).performClick();
        assertEquals(View.VISIBLE, time.getVisibility());
        // The time is shown as "h:mm aa" in the device's locale.
        assertEquals(DateFormat.format("h:mm aa", now).toString(), time.getText().toString());
        text.findViewById(R.id.message_root_layout).performClick();
        assertEquals(View.GONE, time.getVisibility());

        // Once the expired one is deleted, the rows are laid out again: Sam's story shows no expiry.
        row(chat, 0).findViewById(R.id.message_root_layout).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // After the delete, Sam's fresh story moves from row 2 to row 1.
        sams = row(chat, 1);
        assertEquals(View.VISIBLE, sams.findViewById(R.id.chat_story_layout).getVisibility());
        assertEquals(View.GONE, sams.findViewById(R.id.expiredStory).getVisibility());
    }

    /**
     * Job 39: while a story file can't be downloaded, a tap takes the spinner away again and the
     * story does not open; it opens once every file is there.
     */
    @Test
    public void storyOpensOnlyWithEveryFile() throws Exception {
        Host.login();
        long now = System.currentTimeMillis();
        byte[] picture = Files.readAllBytes(Paths.get(System.getProperty("stubs.camera.picture")));
        // Two metadata entries, but only the newer file is uploaded, so the older one, 2 s
        // earlier, can't be downloaded.
        String missing = (now - 2000) + "_3000_.jpg", stored = now + "_3000_.jpg";
        for (String story : new String[]{missing, stored}) {
            FirebaseDatabase.getInstance().getReference("step_story_metadata").child(SAM)
                    .child(story.replace(".jpg", "")).push().setValue(story);
        }
        FirebaseStorage.getInstance().getReference().child("StepStory/" + SAM + "/" + stored).putBytes(picture);
        send(SAM, ME, "STORY", "story", now);
        ChatActivity chat = openChat(SAM, "Sam Rivera", "contact");
        View story = row(chat, 0);
        // Twice, to show that a failed download neither opens the story nor leaves the spinner up,
        // and that the next tap tries again.
        for (int tap = 0; tap < 2; tap++) {
            story.findViewById(R.id.chat_story_image).performClick();
            Host.idle();
            assertNull(shadowOf(chat).getNextStartedActivity());
            assertEquals(View.INVISIBLE, story.findViewById(R.id.story_spin_kit).getVisibility());
        }
        // Once the missing file is uploaded, the next tap downloads every file and opens the story
        // screen.
        FirebaseStorage.getInstance().getReference().child("StepStory/" + SAM + "/" + missing).putBytes(picture);
        story.findViewById(R.id.chat_story_image).performClick();
        Host.idle();
        assertEquals(StepStoryTestActivity.class.getName(),
                shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 37: a picture's row taken for a text before the picture's address came stays a text. */
    @Test
    public void pictureRowReboundToTextStaysText() throws Exception {
        Host.login();
        long now = System.currentTimeMillis();
        // A thumbnail for the picture is stored under chat/<room>/thumbs/<name>_256_thumb.png, so
        // the picture row has an image to load.
        FirebaseStorage.getInstance().getReference().child("chat/" + ROOM + "/thumbs/" + now + ".png_256_thumb.png")
                .putBytes(Files.readAllBytes(Paths.get(System.getProperty("stubs.camera.picture"))));
        send(SAM, ME, "IMAGE", now + ".png", now - MINUTE);
        send(SAM, ME, "TEXT", "after the picture", now);
        ChatActivity chat = openChat(SAM, "Sam Rivera", "contact");
        View text = row(chat, 1);
        // as the list does when it recycles a row: bound to the picture, then at once to the text
        RecyclerView.ViewHolder holder = list(chat).getChildViewHolder(text);
        list(chat).getAdapter().bindViewHolder(holder, 0);
        list(chat).getAdapter().bindViewHolder(holder, 1);
        Host.idle();
        // The late picture load must not turn the row back into a picture row: the image stays
        // hidden and the text stays.
        assertEquals(View.GONE, text.findViewById(R.id.chat_sdk_imageView).getVisibility());
        assertEquals("after the picture", text(text));
    }

    /** Jobs 34 and 35: a closed contact list or chat room no longer follows the room. */
    @Test
    public void closedScreensStopFollowingTheRoom() {
        MainActivity main = Host.signIn().get();
        long now = System.currentTimeMillis();
        send(SAM, ME, "TEXT", "Hi Alex", now - MINUTE);
        ActivityController<ContactPageActivity> contacts = Robolectric.buildActivity(ContactPageActivity.class,
                new Intent(main, ContactPageActivity.class)).setup();
        ActivityController<ChatActivity> chat = chat(SAM, "Sam Rivera", "contact");
        Host.idle();
        TextView preview = ((ListView) contacts.get().findViewById(R.id.contact_list)).getChildAt(0)
                .findViewById(R.id.contact_message);
        assertEquals("Hi Alex", preview.getText().toString());

        // Both screens are destroyed before the new message arrives, so neither may react to it.
        contacts.pause().stop().destroy();
        chat.pause().stop().destroy();
        send(SAM, ME, "TEXT", "Still there?", now);
        Host.idle();
        // The preview and the message count stay as they were, so destroyed screens no longer
        // follow the room.
        assertEquals("Hi Alex", preview.getText().toString());
        assertEquals(1, list(chat.get()).getAdapter().getItemCount());
    }

    /** Job 40: leaving returns to the contact list, or to the main screen when the chat came from the ranking. */
    @Test
    public void leavingReturnsToOrigin() {
        Host.login();
        ChatActivity fromContacts = openChat(SAM, "Sam Rivera", "contact");
        // With origin "contact", back returns to the contact list and finishes the chat.
        fromContacts.onBackPressed();
        assertEquals(ContactPageActivity.class.getName(),
                shadowOf(fromContacts).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fromContacts.isFinishing());

        ChatActivity fromRanking = openChat(SAM, "Sam Rivera", "rank");
        // With origin "rank", back goes to the main screen instead.
        fromRanking.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(fromRanking).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fromRanking.isFinishing());

        ChatActivity arrow = openChat(SAM, "Sam Rivera", "contact");
        // The back arrow does the same as the back button.
        arrow.findViewById(R.id.chat_back).performClick();
        assertEquals(ContactPageActivity.class.getName(),
                shadowOf(arrow).getNextStartedActivity().getComponent().getClassName());
        assertTrue(arrow.isFinishing());
    }

    // --- helpers ---

    /** Calls sendMsg as the sender's app does (CA.sendMsg's arguments). */
    private static void send(String from, String to, String type, String content, long time) {
        // The keys and formats sendMsg takes: the time is a String of milliseconds, and the room
        // name is built from the two ids.
        Map<String, Object> data = new HashMap<>();
        data.put("msg", content);
        data.put("time", Long.toString(time));
        data.put("receiver", to);
        data.put("sender", from);
        // The ids are compared as strings and the smaller one goes first, e.g. from "10002" to
        // "10001" gives "10001-10002", the same room as the other way round.
        data.put("roomName", from.compareTo(to) > 0 ? to + "-" + from : from + "-" + to);
        data.put("type", type);
        data.put("sender_name", NAMES.get(from));
        data.put("receiver_name", NAMES.get(to));
        // The returned task is not awaited; callers run Host.idle() before they look at the
        // result.
        FirebaseFunctions.getInstance().getHttpsCallable("sendMsg").call(data);
    }

    /** Opens the chat with the Intent ContactPageActivity and the ranking send. */
    private static ChatActivity openChat(String id, String name, String origin) {
        // Idles after setup so the room's messages have loaded before the test reads rows.
        ChatActivity chat = chat(id, name, origin).get();
        Host.idle();
        return chat;
    }

    /**
     * Returns the controller without idling, so a test can drive the screen's lifecycle, as
     * closedScreensStopFollowingTheRoom does.
     */
    private static ActivityController<ChatActivity> chat(String id, String name, String origin) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        Bundle info = new Bundle();
        info.putString("id", id);
        info.putString("name", name);
        info.putString("origin", origin);
        intent.putExtra("info", info);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    private static List<Map<String, Object>> messages(String room) {
        // An absent room, or any node that is not a Map, gives an empty list.
        Object node = FirebaseDatabase.read("chat_message/" + room);
        List<Map<String, Object>> list = new ArrayList<>();
        if (node instanceof Map) {
            // The order is that of the map's values, so callers index into the list only when one
            // message is left.
            for (Object m : ((Map<?, ?>) node).values()) list.add((Map<String, Object>) m);
        }
        return list;
    }

    private static RecyclerView list(ChatActivity chat) {
        return chat.findViewById(R.id.SDKlist_chat);
    }

    /** Scrolls the message list to a position and returns its row as laid out. */
    private static View row(ChatActivity chat, int position) {
        RecyclerView list = list(chat);
        // The list lays out only rows in view, so it is scrolled first; otherwise a row out of
        // view would have no holder.
        list.scrollToPosition(position);
        Host.idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // The message names the position when the row was not laid out.
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String text(View row) {
        TextView content = row.findViewById(R.id.txt_content);
        // null when the text view is hidden, as in a picture row.
        return content.getVisibility() == View.VISIBLE ? content.getText().toString() : null;
    }

    /** The user's pull on the message list: runs the list's refresh listener. */
    private static void pull(ChatActivity chat) throws Exception {
        // Reads SwipeRefreshLayout's private mListener, the listener the screen set, and calls
        // onRefresh, as a pull would, without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(chat.findViewById(R.id.ptr_layout))).onRefresh();
        Host.idle();
    }

    private static List<String> contactRows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Only rows laid out as children are read, each as "name: preview".
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.contact_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.contact_message)).getText());
        }
        return rows;
    }
}
