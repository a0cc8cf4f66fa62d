/*
 * Shows a one-to-one chat between the current Facebook profile and a friend, using a Firebase
 * Realtime Database room, Firebase Storage for pictures and a callable function named sendMsg for
 * every outgoing message. initPage must run first: it builds the shared room name, points dataRef
 * and storageReference at that room, and registers the listeners. A child listener draws the
 * newest 20 messages and then each new one. Pull-to-refresh pages older messages, using historyKey
 * as the anchor. The createBubbleForMyMsg flag decides whether the listener draws the user's own
 * messages, because send and uploadPicToCloud draw those bubbles themselves.
 */
package com.telvera.android.stepsapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Profile;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.Utils;
import com.telvera.android.stepsapp.adapters.ChatMessageAdapter;
import com.telvera.android.stepsapp.objects.Messages;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Activity state is shared across the listeners registered in initPage. dataRef, storageReference
 * and adapter are only usable after initPage has run, and messageListener has to stay registered
 * until onDestroy removes it.
 */
public class ChatActivity extends Activity {

    /**
     * Tags stored in each message's type field and handed to sendMsg and the adapter; send and
     * uploadPicToCloud pick between them when building a message.
     */
    private String TEXT_MSG = "TEXT";
    private String IMAGE_MSG = "IMAGE";
    private String VIDEO_MSG = "VIDEO";
    private String STORY_MSG = "STORY";

    private EditText input;
    private String friendID;
    private ImageView back;
    private CircleImageView avater;
    private TextView friendName;
    private Button expand;
    private Button expandBackground;
    private TextView noMessages;
    private String myId;
    private Button stepCoinIcon;
    private Button picture;
    private Button sendStepCoin;
    private LinearLayout iconBox;
    private ConstraintLayout.LayoutParams inputLayout;
    /**
     * Static, so it holds the room of the most recently opened chat; initPage sets it before any
     * database or storage path is built from it.
     */
    static public String roomName;

    private FirebaseStorage storage;
    private StorageReference storageReference;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Key of the oldest message currently on screen. It is null until the first load finds a
     * message, and each history page moves it further back.
     */
    private String historyKey;

    private final FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
    private long count = 0;
    /**
     * Stays true until the first single-value load of the room finishes. Until then the child
     * listener draws the user's own stored messages too; after that it skips them, because send
     * and uploadPicToCloud have already drawn them.
     */
    private boolean createBubbleForMyMsg = true;


    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd HH:mm:ss.SSSS");

    private String TAG = "ChatActivity";

    private Animation slide_input_in, slide_input_out,slide_iconbox_in, slide_iconbox_out;
    /**
     * Holds one history page in ascending key order, so index 0 is the oldest message of that
     * page.
     */
    private Messages[] mymsgs;
    private ImageView sendNudes;

    private ChatMessageAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Last position passed to scrollListTo(int, boolean); -1 means nothing has been scrolled yet,
     * so ListPosition.Current falls back to the bottom.
     */
    protected int listPos = -1;

    protected enum ListPosition {
        Top, Current, Bottom
    }

    private FirebaseDatabase mFirebaseRef = FirebaseDatabase.getInstance();

    private ProgressBar loading;

    /**
     * Starts at the database root and is repointed to chat_message/roomName in initPage; onDestroy
     * removes messageListener through this reference.
     */
    private DatabaseReference dataRef= mFirebaseRef.getReference();

    private String origin = "contact";

    private ChildEventListener messageListener;


    /**
     * Heap limit in KiB. For a 256 MiB heap, maxMemory is 262144, cacheSize is 32768 KiB, and
     * onCreate passes 33554432 bytes to the LruCache.
     */
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    // use 1/8th of the available memory for this memory cache
    final int cacheSize = maxMemory / 8;

    //cache all thumbnails
    LruCache picassoCache;

    Picasso.Builder builder;

    /**
     * Fresco is initialized before setContentView so that the layout inflates after it. A custom
     * Picasso singleton is then installed with the memory cache sized above.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fresco.initialize(this);
        setContentView(R.layout.activity_chat_sdktest);
        try {
            builder = new Picasso.Builder(this);

            picassoCache = new LruCache(cacheSize * 1024);
            builder.memoryCache(picassoCache);
            // Picasso accepts only one singleton instance, so a second install throws. The catch
            // then leaves the earlier singleton in place, and the local picassoCache is not the
            // one Picasso uses.
            Picasso.setSingletonInstance(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        initPage();

    }
    @Override
    protected void onStart()
    {
        super.onStart();
        Utils.resetChatShareVariable(this);

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(TAG, "onStop chatSDK");
        Utils.resetChatShareVariable(this);

    }
    /**
     * Clears the thumbnail cache and detaches the live message listener, so no callback touches
     * this activity's views after it is gone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
            Log.d(TAG, "onDestroy chatSDK");
            picassoCache.clear();
            dataRef.removeEventListener(messageListener);
            Utils.resetChatShareVariable(this);

    }


    /**
     * Reads the "info" bundle from the launching intent, with origin, id and name; a launch
     * without that bundle throws at the first getString. Steps run in a set order: roomName is
     * built from both IDs before dataRef and storageReference use it, and the adapter exists
     * before either listener can call createChatBubble.
     */
    public void initPage() {
        Bundle extras = getIntent().getBundleExtra("info");
        origin = extras.getString("origin");
        friendID = extras.getString("id");
        String name = extras.getString("name"); //friend's name

        //setting friend's name when loaded page
        friendName = findViewById(R.id.chat_friend_name);
        friendName.setText(name);
        loading = findViewById(R.id.loading);
        loading.bringToFront();
        iconBox = findViewById(R.id.below_footer);
        swipeRefreshLayout = findViewById(R.id.ptr_layout);
        // Pull-to-refresh loads up to 20 messages older than the oldest one shown and prepends
        // them.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is cleared at once; the query below finishes in the
                        // background and its results appear when they arrive.
                        swipeRefreshLayout.setRefreshing(false);
                        // With no message loaded when the room opened, there is nothing older.
                        if (historyKey == null) {
                            return;
                        }
                        // endAt is inclusive, so the page ends with the message at historyKey,
                        // which is already on screen, plus up to 19 older ones, in ascending key
                        // order.
                        dataRef.orderByKey().limitToLast(20).endAt(historyKey).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                //check if there are more data to load
                                if(dataSnapshot.getChildrenCount()!=0) {
                                    Log.d(TAG, "refreshing, child count is " + Integer.parseInt("" + dataSnapshot.getChildrenCount()));

                                    mymsgs = new Messages[Integer.parseInt("" + dataSnapshot.getChildrenCount())];
                                    //loop through the data retrieved
                                    int i = 0;
                                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                                        Log.d(TAG, "value is " + child.getValue());

                                        //updating key to be the oldest chat from server
                                        if (i == 0)
                                            historyKey = child.getKey();
                                        // A message counts as the user's own when its sender field
                                        // equals the current profile ID.
                                        boolean me = (Profile.getCurrentProfile().getId()).equals(child.child("sender").getValue());
                                        //convert time to data
                                        Date netDate = messageDate((String) child.child("date").getValue());


                                        mymsgs[i] = new Messages((String) child.child("content").getValue(),
                                                netDate,
                                                (String) child.child("receiver").getValue(),
                                                (String) child.child("sender").getValue(),
                                                me,
                                                (String) child.child("type").getValue(),
                                                (String) child.child("sender_name").getValue(),
                                                (String) child.child("receiver_name").getValue()
                                        );

                                        i++;
                                    }
                                    Log.d(TAG, "COUNT IS" + 1);

                                    // Walks the page from newest to oldest and prepends each
                                    // message, so the oldest ends up at the top. The last index is
                                    // skipped because it is the anchor message already shown. For
                                    // example, with 20 children, index 19 is skipped and indices
                                    // 18 down to 0 are added. With only 1 child, nothing is added
                                    // and historyKey stays the same.
                                    for (int k = Integer.parseInt("" + dataSnapshot.getChildrenCount()) - 1; k >= 0; k--) {
                                        if (k != 19 && k != dataSnapshot.getChildrenCount() - 1) {

                                            if (mymsgs[k] != null) {
                               
                                                createChatBubble(mymsgs[k].getMessage(), mymsgs[k].getDate(), mymsgs[k].getReceiver(), mymsgs[k].getSender(), mymsgs[k].isMine(), mymsgs[k].getType(), mymsgs[k].getSender_name(), mymsgs[k].getReceiver_name(), true);

                                            }
                                        }
                                    }

                                }

                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });

                    }
                });
        // The list area stays hidden behind the loading spinner until the first single-value load
        // below reveals it.
        swipeRefreshLayout.setVisibility(View.INVISIBLE);
        //load profile picture into circle image view
        final String ImageUrl = "https://graph.facebook.com/" + friendID + "/picture?type=small";
        avater = findViewById(R.id.friend_pic);
        // Tries the 80x80 avatar from Picasso's cache only, offline. On a cache miss, the error
        // callback repeats the load over the network with the default profile drawable as
        // placeholder and error image.
        Picasso.get()
                .load(ImageUrl)
                .networkPolicy(NetworkPolicy.OFFLINE).resize(80, 80)
                .into(avater, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        //Try again online if cache failed
                        Picasso.get()
                                .load(ImageUrl)
                                .resize(80, 80)
                                .error(R.drawable.ic_rank_profile_default)
                                .placeholder(R.drawable.ic_rank_profile_default)
                                .into(avater, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        Log.d(TAG, "Picasso cannot get image");
                                    }
                                });
                    }
                });

        //get current user info
        myId = Profile.getCurrentProfile().getId();

        Log.d(TAG, "friend id " + friendID);
        //generate room name
        if (myId.compareTo(friendID) > 0) {
            roomName = friendID + "-" + myId;
        } else {
            roomName = myId + "-" + friendID;
        }

        //create recycler view from XML
        recyclerView = findViewById(R.id.SDKlist_chat);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The placeholder text is filled in but kept invisible; the first load shows it only if no
        // bubble was drawn.
        noMessages = findViewById(R.id.no_messages);
        noMessages.setVisibility(View.VISIBLE);
        noMessages.setText("Start a conversation with " + friendName.getText() + "!");
        noMessages.setVisibility(View.INVISIBLE);


        //initialize firebase database
        dataRef = mFirebaseRef.getReference().child("chat_message").child(roomName);
        // Keeps this room's messages synced in the local cache while the app runs.
        dataRef.keepSynced(true);

        // get the storage folder of this chat room
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference().child("chat").child(roomName);

        // The adapter gets the room's storage folder so image messages, which carry only a file
        // name, can be resolved there.
        if (adapter == null) {
            // create new ChatMessageAdapter and add it to the recyclerView
            adapter = new ChatMessageAdapter(this, storageReference,this, recyclerView);
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.INVISIBLE);


        //load animations
        slide_input_out = AnimationUtils.loadAnimation(this, R.anim.slide_input_left);
        slide_iconbox_out = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_left);
        slide_iconbox_in = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left);

        //find the layout's components
        input = findViewById(R.id.sdkMsgInput);
        expand = findViewById(R.id.expand);
        expandBackground = findViewById(R.id.expand_background);
        expand.setVisibility(View.GONE);
        expandBackground.setVisibility(View.GONE);


        //onfocus of input editText, hide the icons box at left
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    expand.setVisibility(View.VISIBLE);
                    expandBackground.setVisibility(View.VISIBLE);
                    expandBackground.bringToFront();
                    expand.bringToFront();
                    iconBox.setAnimation(slide_iconbox_out);
                    iconBox.setVisibility(View.GONE);
                    Log.d(TAG, "focus on input");
                } else {
                    iconBox.setVisibility(View.VISIBLE);
                    ChatActivity.hideKeyboard(ChatActivity.this);

                }
            }
        });
        //onClick of input editText, hide the icons box at left
        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iconBox.getVisibility() == View.VISIBLE) {
                    expand.setVisibility(View.VISIBLE);
                    expandBackground.setVisibility(View.VISIBLE);

                    sendNudes.bringToFront();
                    expandBackground.bringToFront();
                    expand.bringToFront();
                    sendNudes.bringToFront();
                    iconBox.setVisibility(View.GONE);
                    iconBox.startAnimation(slide_iconbox_out);
                    input.startAnimation(slide_input_out);
                }
            }

        });

        //the arrow next to the input
        expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iconBox.getVisibility() != View.VISIBLE) {
                    iconBox.startAnimation(slide_iconbox_in);
                    input.startAnimation(slide_iconbox_in);
                    expandBackground.bringToFront();
                    expand.bringToFront();
                    iconBox.setVisibility(View.VISIBLE);
                    expand.setVisibility(View.GONE);
                    expandBackground.setVisibility(View.GONE);

                }


            }
        });

        // Fires once for each of the up to 20 newest stored messages, then once for each message
        // added to the room later, in key order.
        messageListener = dataRef.limitToLast(20).addChildEventListener(
                new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        //skip if snapshot is null
                        if (dataSnapshot != null) {
                            boolean me = (Profile.getCurrentProfile().getId()).equals(dataSnapshot.child("sender").getValue());

                            try {
                                // A null or malformed date throws inside the try, so that message
                                // is logged and skipped instead of stopping the listener.
                                Date netDate = messageDate((String) dataSnapshot.child("date").getValue());

                                // Other people's messages are always drawn. Own messages are drawn
                                // only during the first load; later ones were already drawn
                                // locally when sent, and drawing them again would duplicate the
                                // bubble.
                                if (!me || createBubbleForMyMsg) {
                                    //if the msg is created by other people, or is a new msg created by me


                                    createChatBubble(
                                            (String) dataSnapshot.child("content").getValue(),
                                            netDate,
                                            (String) dataSnapshot.child("receiver").getValue(),
                                            (String) dataSnapshot.child("sender").getValue(),
                                            me,
                                            (String) dataSnapshot.child("type").getValue(),
                                            (String) dataSnapshot.child("sender_name").getValue(),
                                            (String) dataSnapshot.child("receiver_name").getValue(),
                                            false

                                    );

                                } else {
                                    Log.d(TAG, "chat("+dataSnapshot.child("type").getValue() +"): " + dataSnapshot.child("content").getValue());
                                }

                                adapter.size();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }



                        }
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                }
        );

        //after the first load, remember the oldest loaded key for history paging
        dataRef.limitToLast(20).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "data loaded");
                createBubbleForMyMsg = false;
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                loading.setVisibility(View.INVISIBLE);
                // If the child listener has drawn nothing by now, the room is treated as empty and
                // the placeholder is shown.
                if(adapter.size() ==0)
                noMessages.setVisibility(View.VISIBLE);
                // Children come in ascending key order, so the first child is the oldest of the
                // 20; the loop reads only that one.
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    Log.d(TAG, "key for last loaded chat is "+child.getKey());
                    historyKey = child.getKey();
                    break;

                }

                dataRef.removeEventListener(this);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        //send button for chat
        sendNudes = findViewById(R.id.chatSDK_send);

        // Ignores an empty input and refuses text over 2000 characters with a toast; otherwise it
        // sends the text.
        sendNudes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!TextUtils.isEmpty(input.getText().toString())) {
                    if(input.getText().toString().length()>2000){
                        Toast.makeText(ChatActivity.this,"You cannot send a text longer than 2000 characters!",Toast.LENGTH_SHORT).show();
                    }else{
                        // send must run before the input is cleared, because send checks the input
                        // box again before sending a text message.
                        send(input.getText().toString(), TEXT_MSG);
                        input.setText("");
                    }

                }
            }

        });

        // The on-screen back arrow always returns to the contact page, whatever origin was passed
        // in.
        back = findViewById(R.id.chat_back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //send back to contact page
                Intent in = new Intent(ChatActivity.this, ContactPageActivity.class);
                startActivity(in);
                finish();

            }
        });

        // Opens the gallery picker; the chosen image comes back through onActivityResult.
        picture = findViewById(R.id.picture2);
        picture.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoPickerIntent, 0);
            }
        });
    }
    /**
     * Draws the user's bubble right away with the local send time, then uploads the message
     * through sendMsg. Upload success and failure are only logged, so a bubble stays on screen
     * even if the upload fails.
     */
    private void send(String chatInput, String actionType) {
        //dont display the chat until date has been -sorted

        recyclerView.setVisibility(View.INVISIBLE);

        //get date and time of sending
        Date date = new Date();
        long milliSeconds = date.getTime();
        Log.d(TAG, "sending msg");

        // A text message is sent only while the input box is not empty; a story message skips that
        // check.
        if ((actionType.equals(TEXT_MSG) && (input.getText().toString()).compareTo("") != 0) || actionType.equals(STORY_MSG)) {
            Log.d(TAG, "send nude date: "+date);

            //show the bubble, then call the sendMsg backend function to upload msg onto firebase database
            createChatBubble(chatInput,date,friendID,Profile.getCurrentProfile().getId(),true,actionType,Profile.getCurrentProfile().getName(),(String)friendName.getText(),false);
            // Any type other than story is sent as text. The same millisecond time goes to the
            // server as the message's time.
            sendMsg(chatInput, friendID, roomName, (actionType.equals(STORY_MSG)) ? STORY_MSG : TEXT_MSG, milliSeconds).addOnSuccessListener(new OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(String s) {
                            //show message sent successfully
                            Log.d(TAG, "sending success");

                        }
                    }

            ).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d(TAG, "sending failed " + e.getMessage());
                }
            });

        }
    }


    /**
     * Packs the message fields into a map and calls the sendMsg function. The time is sent as a
     * decimal string of milliseconds, and receiver_name is the CharSequence shown in the title
     * view. The returned task yields the function's reply as text.
     */
    private Task<String> sendMsg(String msg, String receiver, String roomName, String type, long time) {
        Log.d(TAG, "sending a message ");
        // Create the arguments to the callable function.
        String sender = Profile.getCurrentProfile().getId();
        Map<String, Object> data = new HashMap<>();
        data.put("msg", msg);
        data.put("time", Long.toString(time));
        Log.e(TAG, "time is " + Long.toString(time));
        data.put("receiver", receiver);
        data.put("sender", sender);
        data.put("roomName", roomName);
        data.put("type", type);
        data.put("sender_name", Profile.getCurrentProfile().getFirstName() +" "+ Profile.getCurrentProfile().getLastName());
        data.put("receiver_name", friendName.getText());
        // Call the function and extract the operation from the result.
        return mFunctions.getHttpsCallable("sendMsg")
                .call(data).continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                            // A failed call fails the returned task, so its failure listeners run.
                            if (!task.isSuccessful()) {
                                throw task.getException();
                            }

                            try {
                                // If the reply has no data, toString throws; the catch logs it and
                                // the fallback text below is returned, so success listeners still
                                // run.
                                return task.getResult().getData().toString();
                            } catch(Exception e) {
                                Log.d(TAG, "return from firebase failed " + e.getMessage());
                            }

                        return  "failed in firebase return";

                    }
                });
    }


    /**
     * Calls the redeemStepCoin function with the code under "text". There is no success check, so
     * when the call fails, getResult throws inside the try and the returned task completes with
     * the fallback text instead of failing.
     */
    private Task<String> redeemStepCoin(String code) {
        // Create the arguments to the callable function.
        Map<String, Object> data = new HashMap<>();
        data.put("text", code);

        return mFunctions
                .getHttpsCallable("redeemStepCoin")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) {

                        try {
                            String result = (String) task.getResult().getData().toString();
                            Log.d(TAG,"successfully called redeemStepCoin");
                            return result;
                        } catch(Exception e) {
                            Log.d(TAG, "return from firebase failed " + e.getMessage());
                            return "failed in firebase return";
                        }
                    }
                });
    }



    /**
     * A message's stored date is a millisecond time. One written with a decimal point loses the
     * point and its last character and is cut to 13 digits; one that is not a number throws.
     */
    private static Date messageDate(String msgDate) {
        //parsing the date into a fixed length string if needed
        if (msgDate.indexOf('.') >= 0) {
            String firstPart, secondPart;
            //first part of the date
            firstPart = msgDate.substring(0, msgDate.indexOf('.'));
            secondPart = msgDate.substring(msgDate.indexOf('.') + 1, msgDate.length() - 1);
            msgDate = firstPart + secondPart;
            if (msgDate.length() > 13)
                msgDate = msgDate.substring(0, 13);
        }

        //convert the millisecond timestamp to a date
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(Long.parseLong(msgDate));
        // Changing the zone after setting the time does not move the instant that getTime returns.
        mCalendar.setTimeZone(TimeZone.getDefault());
        return mCalendar.getTime();
    }

    /**
     * Wraps the fields in a Messages object. Appended messages scroll the list to the last row,
     * and prepended history scrolls it to the top. Either way the list becomes visible again,
     * undoing send's hiding, and the empty-room placeholder is hidden.
     */
    private void createChatBubble(String msg, Date date, String receiver, String from, boolean userIsSender, String type, String senderName, String receiverName, boolean addToTop) {
    //create chat bubble with message

        Messages message = new Messages(msg, date, receiver, from, userIsSender, type, senderName, receiverName);

        if (!addToTop) {
            adapter.addMsgRow(message);
            scrollListTo(adapter.size() - 1, true);
        } else{
            Log.d(TAG,"addToFront");
            adapter.addToFront(message);
            scrollListTo(0, true);

        }


        //show the list again, without the placeholder, once a bubble has been added
        recyclerView.setVisibility(View.VISIBLE);
        noMessages.setVisibility(View.INVISIBLE);

    }

    /**
     * When nothing has focus, a new unattached View stands in so there is still something to ask
     * for a window token.
     */
    public static void hideKeyboard(Activity activity) {
        // Check if no view has focus:
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus == null) {
            currentFocus = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }


    /**
     * Turns a ListPosition into an index. Current reuses the last scrolled position, or the bottom
     * when none has been set; Bottom is -1 for an empty adapter. The local listPos shadows the
     * field, which the overload below sets.
     */
    public void scrollListTo(ListPosition position, boolean smooth) {
        /**
         * Scroll to a particular position. Please use only the ListPosition enum values of
         * current, bottom and top.
         *
         * @param position The ListPosition to be scrolled to
         */
        int listPos = 0;

        switch (position) {
            case Current:
                listPos = (this.listPos == -1) ? adapter.size() - 1 : this.listPos;
                break;

            case Bottom:
                listPos = adapter.size() - 1;
                break;

            case Top:
                listPos = 0;
                break;
        }

        scrollListTo(listPos, smooth);
    }

    /**
     * Stores the position in the field so a later ListPosition.Current scroll returns to it.
     */
    public void scrollListTo(int listPos, boolean smooth) {
        /**
         * Scroll to a particular position. Note that the smooth scroll option should NOT be used for
         * scrolling long distances. Use it for responding to gestures, e.g. for scrolling to the top
         * et cetera.
         *
         * @param listPos List position to be scrolled to
         * @param smooth  Use smooth scrolling
         */
        this.listPos = listPos;

        if (smooth) {
            recyclerView.smoothScrollToPosition(this.listPos);
        } else {
            recyclerView.getLayoutManager().scrollToPosition(this.listPos);
        }
    }

    /**
     * Replaces the default back behaviour: origin "rank" returns to MainActivity, and any other
     * origin, including none, returns to the contact page; the activity finishes in both cases.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG,"origin: "+origin);
        if (origin != null) {
            if (origin.equals("rank")) {
                //send back to landing page
                Intent in = new Intent(ChatActivity.this, MainActivity.class);
                startActivity(in);
                finish();
            } else {
                //send back to contact page
                Intent in = new Intent(ChatActivity.this, ContactPageActivity.class);
                startActivity(in);
                finish();
            }
        } else {

            Intent in = new Intent(ChatActivity.this, ContactPageActivity.class);
            startActivity(in);
            finish();

        }
    }


    /**
     * Handles a successful picker result for any request code; a cancelled pick does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Log.d(TAG,"back from choosing picture");
        if(resultCode == RESULT_OK){
            try {
                Uri selectedImage = imageReturnedIntent.getData();

                Log.d(TAG,"targetUri.getPath() "+selectedImage.getPath());

                // Decodes the whole picked image into memory before it is compressed and uploaded;
                // a file that does not decode is not sent.
                try (InputStream stream = getContentResolver().openInputStream(selectedImage)) {
                    Bitmap pic = BitmapFactory.decodeStream(stream);
                    if (pic != null) {
                        uploadPicToCloud(pic);
                    }
                }

            } catch (IOException e) {
                Log.d(TAG,"file not found");

                e.printStackTrace();
            }
        }
    }


    /**
     * Divides by the density scale relative to 160 dpi and truncates. For example, 90 px at 480
     * dpi is 90 / 3.0 = 30 dp.
     */
    public static int convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int dp = (int) (px / (metrics.densityDpi / 160f));
        return dp;
    }

    /**
     * Compresses the picture as JPEG at quality 80 and stores it in the room's storage folder,
     * named after the current time in milliseconds, such as "1234.png". After the upload succeeds,
     * the file name is sent through sendMsg as an image message with that same time.
     */
    private void uploadPicToCloud(Bitmap pic)
    {

        final Date date = new Date();
        final Long time = date.getTime();
        final String StorageFileName = String.valueOf(date.getTime()) + ".png";
        final String thumbnailName = StorageFileName.replace(".png", "_256_thumb.png");

        Log.d(TAG, "uploading to cloud");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StorageReference picref = storageReference.child(StorageFileName);
        pic.compress(Bitmap.CompressFormat.JPEG, 80, baos);

        // The bytes are uploaded from memory; sendMsg is called only after the upload succeeds, so
        // the message never names a missing file.
        UploadTask bigPicToCloud = picref.putBytes(baos.toByteArray());
        bigPicToCloud.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.d(TAG, "uploading picture failed " + exception.getMessage());
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
             @Override
             public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                 Log.d(TAG, "before calling sendMsg content is " +StorageFileName);
                 sendMsg(StorageFileName, friendID, roomName, IMAGE_MSG, time).addOnSuccessListener(new OnSuccessListener<String>() {
                     @Override
                     public void onSuccess(String s) {

                         Log.d(TAG, "sending img successful downloading thumbnail");
                         //push msg into recycler view
                         createChatBubble(StorageFileName, date, friendID, Profile.getCurrentProfile().getId(), true, IMAGE_MSG, Profile.getCurrentProfile().getName(), (String) friendName.getText(), false);

                         }
                     }).addOnFailureListener(new OnFailureListener() {

                     @Override
                     public void onFailure(@NonNull Exception e) {

                         Log.d(TAG,"failed sending msg "+e.getMessage());

                     }
                 });

             }
         });
    }

    }
