/*
 * Adapts a list of chat messages to a RecyclerView, using one of two bubble layouts depending on
 * whether the message is the user's own. Binding shows each message by type: plain text, an image
 * loaded from thumbnail and full-size Storage URLs, or a peer's story whose presence is checked in
 * the Realtime Database. Each holder remembers the message it was last bound to, and every
 * asynchronous callback compares against it so a recycled row ignores late results. Tapping a live
 * story downloads its files to external storage and opens the story viewer once all of them are
 * present. A long press deletes a message through a callable Cloud Function and removes it from
 * the list only after the call succeeds.
 */
package com.telvera.android.stepsapp.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.Profile;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.jivimberg.library.AutoResizeTextView;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Picasso;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.activities.StepStoryTestActivity;
import com.telvera.android.stepsapp.objects.Messages;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.chatSDKMsg> {
    private Activity activity;
    private StorageReference storageReference;
    private Context mContext;
    /**
     * View-type codes: getItemViewType returns one of these per message from isMine, and
     * onCreateViewHolder picks the bubble layout by it.
     */
    public static int msgMine = 1;
    public static int msgNotMine = 2;
    /**
     * Matched with equals against Messages.getType() in onBindViewHolder. A message of any other
     * type gets only the time, avatar and listeners set, with no change to the text, image or
     * story visibility.
     */
    private String TEXT_MSG = "TEXT", IMAGE_MSG = "IMAGE", VIDEO_MSG = "VIDEO", STORY_MSG = "STORY";
    private SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
    private SimpleDateFormat day = new SimpleDateFormat("E");
    private SimpleDateFormat month = new SimpleDateFormat("MMMM");
    private String TAG = "ChatMessageAdapter";
    /**
     * Adapter positions are indexes into this list. addMsgRow, addToFront and the delete callback
     * change it, and each one follows up with notifyDataSetChanged.
     */
    protected List<Messages> msgList = new ArrayList<>();
    public RecyclerView recyclerView;
    /**
     * Becomes true after the first thumbnail load scrolls the list to the bottom, so later
     * thumbnails do not scroll again. It is public, so outside code can clear it to allow one more
     * automatic scroll.
     */
    public Boolean scrolled = false;
    /**
     * Highest download percentage shown for the current story. It is reset on each story tap and
     * only moves up while files arrive.
     */
    private int percentDone = 0;
    boolean storyExists;
    private final FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
    /**
     * The activity provides resources, the inflater and dialogs. mContext is used for Glide,
     * animations, drawables and starting the story viewer. recyclerView is the list that gets
     * scrolled after the first thumbnail loads.
     */
    public ChatMessageAdapter(Activity activity, StorageReference storageReference, Context context, RecyclerView recyclerView) {
        this.activity = activity;
        this.storageReference = storageReference;
        this.mContext = context;
        activity.getResources().getDisplayMetrics();
        this.recyclerView = recyclerView;
    }

    @Override
    public chatSDKMsg onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder");
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        int chatSDKview = 0;
        View view = null;
        if (viewType == msgMine) {
            chatSDKview = R.layout.chatsdk_msg_mine;
            view = layoutInflater.inflate(chatSDKview, parent, false);
        } else if (viewType == msgNotMine) {
            chatSDKview = R.layout.chatsdk_msg_notmine;
            view = layoutInflater.inflate(chatSDKview, parent, false);
        }
        view.setPadding(5, 5, 5, 5);
        return new chatSDKMsg(view);
    }

    @Override
    public void onBindViewHolder(final chatSDKMsg msg, final int position) {
        // The holder keeps a reference to its bound message. Every asynchronous callback below
        // checks it by identity and returns if the row has since been bound to another message.
        final Messages message = msgList.get(position);
        msg.messageItem = message;

        // Render regular text message
        if (msg.messageItem.getType().equals(TEXT_MSG)) {
            // Hides the image, story and expired-story views. The extra GONE on the image view
            // matches what setImageHidden already does; setImageHidden also cancels any Glide load
            // still in flight.
            msg.setStoryHidden(true);
            msg.setImageHidden(true);
            msg.setExpiredStoryHidden(true);
            msg.messageImageView.setVisibility(View.GONE);

            msg.messageTextView.setText(message.getMessage());
            msg.setTextHidden(false);
        }
        // Render image message
        else if (msg.messageItem.getType().equals(IMAGE_MSG)) {
            Log.d(TAG, "image message, name is " + msg.messageItem.getMessage());
            msg.setImageHidden(false);
            msg.setStoryHidden(true);
            msg.setTextHidden(true);
            msg.setExpiredStoryHidden(true);
            //Get max width and height to show in bubble
            int width = activity.getResources().getDimensionPixelSize(R.dimen.chat_sdk_max_image_message_width);
            int height = activity.getResources().getDimensionPixelSize(R.dimen.chat_sdk_max_image_message_height);

            String filename;
            Log.d(TAG, "message: " +message.getMessage());
            // The message text is the Storage file name, used both for the thumbnail lookup and
            // for the full-size image.
            final String thumbName = message.getMessage();
            //thumbnail names carry the _256_thumb.png suffix
            if (!thumbName.contains("_256_thumb")) {
                // For example, "photo" becomes "photo_256_thumb.png", while "photo_256_thumb.png"
                // is used unchanged.
                filename = thumbName+"_256_thumb.png";
                Log.d(TAG, "file name is " +thumbName);
            } else {
                filename = thumbName;
            }
            // Resolves the URL of thumbs/<filename>. The Task is kept so that the full-image
            // success handler can attach a fallback in case the thumbnail fails.
            final Task<Uri> gettingThumbs = storageReference.child("thumbs").child(filename).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    // A holder rebound to another message before the URL arrived is left alone.
                    if (msg.messageItem != message) return;
                    Log.d(TAG, "after getting url, url is "+uri.getPath());
                    // CenterCrop runs before RoundedCorners(16), so the corners are cut on the
                    // cropped bitmap that actually fills the bubble.
                    RequestOptions rounded = new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(16));
                    Glide.with(mContext).load(uri).apply(rounded).into(msg.messageImageView);

                    Log.d(TAG, "after getting image");
                    msg.setImageHidden(false);
                    // Scrolls to the last index only once per adapter; the scrolled flag stops
                    // later thumbnails from moving the list.
                    if (!scrolled) {
                        Log.d(TAG, "scroll down");
                        recyclerView.smoothScrollToPosition(msgList.size()-1);
                        scrolled = true;
                    }
                }
            });


            final String imageName = message.getMessage();
            // Resolves the full-size image at the Storage root under its plain name. On success, a
            // tap on the bubble opens that image in a popup, and the thumbnail fallback is wired
            // up.
            storageReference.child(imageName).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(final Uri uri) {
                    if (msg.messageItem != message) return;
                    Log.d(TAG, "after getting url, url is "+uri.getPath());
                    msg.messageImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d(TAG, "clicked on image");
                            LayoutInflater inflater =  (LayoutInflater) activity
                                    .getSystemService(activity.LAYOUT_INFLATER_SERVICE);
                            // Inflated with no parent because the PopupWindow hosts the view. It
                            // is full screen in both directions.
                            View popupView = inflater.inflate(R.layout.chat_pic_popup, null);
                            final PopupWindow pw = new PopupWindow(popupView,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
                            ImageView closeButton = popupView.findViewById(R.id.close_chat_pic_popup);
                            // Raises the close button above the PhotoView in the same parent, so
                            // the zoomable image cannot cover it.
                            closeButton.bringToFront();

                            pw.setAnimationStyle(R.style.AnimTop2);

                            PhotoView fromStorage = popupView.findViewById(R.id.sdk_photo_view);
                            // Picasso loads the full-size URL into the zoomable PhotoView, showing
                            // a photo placeholder while loading and a broken-photo drawable on
                            // error. noFade shows the image without the fade-in.
                            Picasso.get()
                                    .load(uri)
                                    .placeholder(R.drawable.ic_photo)
                                    .error(R.drawable.ic_photo_broken)
                                    .noFade()
                                    .into(fromStorage);

                            closeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pw.dismiss();
                                }
                            });
                            // With outside touches and focus enabled, a tap outside or the back
                            // key also dismisses the popup, in addition to the close button.
                            pw.setOutsideTouchable(true);
                            pw.setFocusable(true);
                            pw.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                        }
                    });


                    // If the thumbnail lookup failed, the bubble shows the full-size image
                    // instead. A listener added to a Task that has already finished still runs, so
                    // it does not matter which of the two lookups completes first.
                    gettingThumbs.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if (msg.messageItem != message) return;
                            Log.d(TAG, "failed getting uri "+e.getMessage());
                            RequestOptions rounded = new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(16));
                            Glide.with(mContext).load(uri).apply(rounded).into(msg.messageImageView);
                        }
                    });

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    if (msg.messageItem != message) return;
                    Log.d(TAG, "failed getting uri "+e.getMessage());
                    // The full-size URL could not be resolved, so the bubble shows the grey
                    // broken-photo icon. Any thumbnail already drawn is replaced.
                    msg.messageImageView.setImageResource(R.drawable.ic_photo_broken_gray);
                }
            });

        } else if (msg.messageItem.getType().equals(STORY_MSG)) {
            // Story rows set their visibility asynchronously in doesStoryExist, based on the
            // sender id and the message date.
            doesStoryExist(msg.messageItem.getSender(), msg);
        }

        //Pretty print date, trimming timestamps longer than 13 digits
        try {
            // Timestamps longer than 13 digits keep only their first 13 digits. For example,
            // 1234567890123456 becomes 1234567890123 before formatting; shorter values are passed
            // as they are. Any exception here, such as one from a null date, leaves the time text
            // unchanged.
            String curr = Long.toString(message.getDate().getTime());
            if (curr.length() > 13) {
                String temp = curr.substring(0, 13);
                msg.timeTextView.setText(dateString(Long.parseLong(temp)));
            } else {
                msg.timeTextView.setText(dateString(message.getDate().getTime()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The time starts hidden on every bind, so a recycled row never opens with its time
        // showing. Each tap then slides it in or out with the push-top animations.
        msg.timeTextView.setVisibility(View.GONE);
        final Animation timeAnimationIn;
        timeAnimationIn = AnimationUtils.loadAnimation(mContext, R.anim.push_top_in);
        final Animation timeAnimationOut;
        timeAnimationOut = AnimationUtils.loadAnimation(mContext, R.anim.push_top_out);
        //Clicking on message toggles the time
        msg.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (msg.timeTextView.getVisibility() == View.VISIBLE) {
                    msg.timeTextView.startAnimation(timeAnimationOut);
                    msg.timeTextView.setVisibility(View.GONE);
                }
                else if (msg.timeTextView.getVisibility() != View.VISIBLE) {
                    msg.timeTextView.startAnimation(timeAnimationIn);
                    msg.timeTextView.setVisibility(View.VISIBLE);
                }
            }
        });

        // The text view gets the same toggle because a child with its own click listener takes the
        // tap before the root layout sees it.
        msg.messageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (msg.timeTextView.getVisibility() == View.VISIBLE) {
                    msg.timeTextView.startAnimation(timeAnimationOut);
                    msg.timeTextView.setVisibility(View.GONE);
                }
                else if (msg.timeTextView.getVisibility() != View.VISIBLE) {
                    msg.timeTextView.startAnimation(timeAnimationIn);
                    msg.timeTextView.setVisibility(View.VISIBLE);
                }
            }
        });


        //Display user image from social media
        String friendUrl = "https://graph.facebook.com/"+message.getSender()+"/picture?type=small";
        // The avatar URL is built from the sender id, so that id must be valid in the graph
        // picture endpoint. The drawee view fetches and shows the image itself.
        msg.avatarImageView.setImageURI(friendUrl);


        //delete a message
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Log.d(TAG, "deleting message");

                Context context = view.getContext();

                AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(context);


                // Setting Dialog Title
                alertDialog2.setTitle("Delete this message?");

                // Setting Positive "Yes" Btn
                alertDialog2.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // deleteMsg reads the sender, receiver, text, time and type from
                                // msgList at the position captured when this row was bound.
                                deleteMsg(position)
                                        .addOnCompleteListener(new OnCompleteListener<String>() {
                                            @Override
                                            public void onComplete(@NonNull Task<String> task) {
                                                Log.d(TAG, "msgDelete completed");
                                                // Removed here only once the callable has deleted
                                                // it on the server.
                                                if (task.isSuccessful()) {
                                                    // remove(Object) takes out the bound message by
                                                    // equals rather than by index. The whole list is
                                                    // then rebound.
                                                    msgList.remove(message);
                                                    notifyDataSetChanged();
                                                }
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.d(TAG, "msgDelete failed "+ e.getMessage());
                                    }
                                });
                            }
                        });
                // Setting Negative "NO" Btn
                alertDialog2.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                alertDialog2.show();


                // Returning false leaves the long press unconsumed.
                return false;
            }
        };

        msg.messageImageView.setOnLongClickListener(longClickListener);
        msg.messageTextView.setOnLongClickListener(longClickListener);
        msg.rootLayout.setOnLongClickListener(longClickListener);

    }


    /*****
     * Only verifies if peers have recently updated their stories and
     * displays the appropriate story icon, without checking if files
     * have been downloaded on the device.
     *****/
    private void doesStoryExist(String id, final chatSDKMsg msg) {
        final String localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Camera";

        final DatabaseReference storyCloudRef = FirebaseDatabase.getInstance().getReference()
                .child("step_story_metadata").child(id);

        final Messages item = msg.messageItem;
        // The story counts as live for 24 hours after the message date. For example, a message 30
        // hours old is 108,000,000 ms old, which is more than 86,400,000, so it shows as expired
        // without a database query.
        long lastUpload = msg.messageItem.getDate().getTime();
        //check if story still available on cloud
        if (System.currentTimeMillis() - lastUpload < TimeUnit.DAYS.toMillis(1)) {
            //query files from cloud using uid as filter
            storyCloudRef.keepSynced(true);
            // keepSynced keeps this metadata path cached and up to date locally. A single read
            // then counts its children: more than zero shows the story, and zero shows the
            // no-story state.
            storyCloudRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A holder rebound to another message before the answer came is left alone.
                    if (msg.messageItem != item) return;
                    //story available on cloud, show story on screen
                    long numCloudFiles = dataSnapshot.getChildrenCount();
                    if (numCloudFiles > 0) {
                        storyExists = true;
                        Log.d(TAG, "stories found");
                        showStory(msg);
                    } else {
                        storyExists = false;
                        Log.d(TAG, "stories not found");
                        showStoryNotExists(msg);

                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

        } else {
            // Past the 24-hour window, the row shows the expired view with no network call.
            showStoryExpired(msg);
        }
    }

    /**
     * Shows the story layout with the no_story text and the expired drawable. It also hides the
     * spinner, progress text and tint that a download may have left visible.
     */
    private void showStoryNotExists(chatSDKMsg msg) {
        // Set UI visibility
        msg.setTextHidden(true);
        msg.setImageHidden(true);
        msg.setStoryHidden(false);
        msg.setExpiredStoryHidden(true);
        msg.storyTextView.setText(R.string.no_story);
        msg.storyImageView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.my_story_expired));
        msg.spinnerView.setVisibility(View.GONE);
        msg.progressText.setVisibility(View.GONE);
        msg.downloadTint.setVisibility(View.GONE);
    }

    /**
     * Shows the story layout with the new-story dot. A tap passes this row's own overlay views to
     * downloadFromCloud, so download progress appears on this bubble.
     */
    private void showStory(final chatSDKMsg msg) {
        // Set UI visibility
        msg.setTextHidden(true);
        msg.setImageHidden(true);
        msg.setStoryHidden(false);
        // A recycled row may still show an expired or missing story.
        msg.setExpiredStoryHidden(true);
        msg.storyTextView.setText("Tap to watch the story");
        msg.storyImageView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.dot_story_new));

        //Download the story and open it once all files are present
        msg.storyImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sender is read from msg.messageItem at tap time, so the download always
                // follows the holder's current binding.
                downloadFromCloud(msg.messageItem.getSender(), msg.messageItem.getSender_name(), msg.progressText, msg.storyTextView, msg.spinnerView ,msg.downloadTint);
            }
        });
    }

    /**
     * Only the expired view is made visible; the text, image and story layouts are hidden.
     */
    private void showStoryExpired(chatSDKMsg msg) {
        // Set UI visibility
        msg.expiredStory.setVisibility(View.VISIBLE);
        msg.setTextHidden(true);
        msg.setImageHidden(true);
        msg.setStoryHidden(true);
    }


    /**
     * Shared across every story tap and every download callback. It counts files of the current
     * story that are present, whether already on disk or just downloaded. It goes back to 0 on
     * each tap and once it reaches the cloud file count.
     */
    private long count = 0;

    /**
     * Files come from StepStory/<id>/ in Storage and are saved to <external storage>/Camera/<id>/.
     * When all listed files are present, the story viewer opens with this id and name.
     */
    private void downloadFromCloud(final String id, final String name, final AutoResizeTextView progressText, final TextView msgstoryTextView, final SpinKitView spinner, final ImageView tint) {
        final String localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Camera";
        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
        StorageReference storyCloudRef = firebaseStorage.getReference();

        // One child under step_story_metadata/<id> per story file. Its value holds the file name
        // that is downloaded below.
        final DatabaseReference storyCloudMetadata = FirebaseDatabase.getInstance().getReference()
                .child("step_story_metadata").child(id);

        //count number of files on cloud
        storyCloudMetadata.keepSynced(true);
        storyCloudMetadata.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // This child count is the target that count must reach before the viewer opens.
                long numCloudFiles = dataSnapshot.getChildrenCount();

                if (numCloudFiles > 0) {
                    Log.d(TAG, numCloudFiles + " files available for download");
                    // The spinner, tint and progress text are shown and brought to the front over
                    // the story image until the last file arrives or a download fails.
                    spinner.setVisibility(View.VISIBLE);
                    tint.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                    spinner.bringToFront();
                    tint.bringToFront();
                    progressText.bringToFront();
                    msgstoryTextView.setVisibility(View.VISIBLE);
                    // Restarted on each tap, with the count of present files. They are fields, so
                    // two stories downloading at once share them.
                    percentDone = 0;
                    count = 0;

                    final long numFiles = numCloudFiles;
                    for (DataSnapshot ds: dataSnapshot.getChildren()){
                        if (ds != null) {

                            // The value's text is split at "=" and the second piece is taken. A
                            // single-entry map prints as {key=value}, so "{k=clip.mp4}" gives
                            // "clip.mp4}". Dropping the last character gives "clip.mp4", which
                            // splits into the name "clip" and the extension "mp4".
                            final String filename = (ds.getValue().toString().split("="))[1];

                            final String[] realName = filename.substring(0, filename.length() - 1).split("\\.");
                            // Only the first two dot-separated pieces are used, so the Storage
                            // path is StepStory/<id>/<name>.<ext>.
                            final StorageReference fileReference = FirebaseStorage.getInstance().getReference().child("StepStory/" + id + "/" + realName[0] + "." + realName[1]);

                            // creates a localfile to save downloaded data, then begin downloads
                            try {
                                String localDir = localPath + "/" + id;
                                Log.d(TAG, "local dir is " + localDir);
                                File localFile2 = new File(localDir);
                                final File localFile = new File(localDir + "/" + realName[0] + "." + realName[1]);
                                // The id folder must resolve inside Camera, and the file inside
                                // the id folder. A skipped file is never counted, so count cannot
                                // reach numFiles on that tap and the viewer stays closed.
                                if (!isInsideDir(new File(localPath), localFile2) || !isInsideDir(localFile2, localFile)) {
                                    Log.d(TAG, "skipping story file outside of " + localPath);
                                    continue;
                                }
                                // mkdir creates only the last folder level, so the Camera folder
                                // has to exist already.
                                if (!localFile2.exists()) {
                                    localFile2.mkdir();
                                }

                                //check if file already in local phone, exist, do not download
                                if (localFile.exists()) {
                                    //count files that are already on the device
                                    if (count < numFiles) {
                                        Log.d(TAG, realName[0] + "." + realName[1] + " already downloaded");
                                        ++count;
                                    }

                                    // When every file is already on disk, the viewer opens during
                                    // this loop. For example, with 3 files all present, count goes
                                    // 1, 2, 3 and the viewer opens on the third.
                                    if ((count == numFiles)) {
                                        Log.d(TAG, "reloading downloaded story");
                                        //set story reader to show recent downloads
                                        Intent storyIntent = new Intent(mContext, StepStoryTestActivity.class);
                                        storyIntent.putExtra("clickedId", id);
                                        storyIntent.putExtra("name", name);
                                        mContext.startActivity(storyIntent);
                                        count = 0;
                                        spinner.setVisibility(View.INVISIBLE);
                                        tint.setVisibility(View.INVISIBLE);
                                        progressText.setVisibility(View.INVISIBLE);
                                    }

                                    // A file that is already present is never downloaded again, so
                                    // an old local copy wins over any newer cloud file with the
                                    // same name.
                                    continue;
                                }


                                // Downloads run in parallel, and each success adds to the shared
                                // count. For example, with 2 files present and 1 downloaded, count
                                // is 2 after the loop and 3 on success, which opens the viewer.
                                fileReference.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {

                                    @Override
                                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                        Log.d(TAG, realName[0] + "." + realName[1] + " download successful");
                                        count++;
                                        //refresh story reader to show recent downloads
                                        if (count == numFiles) {
                                            Log.d(TAG, "downloaded " + count + " items");
                                            Intent storyIntent = new Intent(mContext, StepStoryTestActivity.class);
                                            storyIntent.putExtra("clickedId", id);
                                            storyIntent.putExtra("name", name);
                                            mContext.startActivity(storyIntent);
                                            count = 0;
                                            spinner.setVisibility(View.INVISIBLE);
                                            tint.setVisibility(View.INVISIBLE);
                                            progressText.setVisibility(View.INVISIBLE);
                                        }

                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.d(TAG, "downloading failed " + e.getMessage() + " http error code ");
                                        e.printStackTrace();
                                        // The story can't open without this file, so the overlay goes.
                                        spinner.setVisibility(View.INVISIBLE);
                                        tint.setVisibility(View.INVISIBLE);
                                        progressText.setVisibility(View.INVISIBLE);
                                    }
                                })
                                        .addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                                            @Override
                                            public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                                //update user with downloading status
                                                double percentPerFile = 100.0 / numFiles;
                                                // Progress is the share of finished files plus the
                                                // fraction of the current one. For example, with 4
                                                // files, count 1 and half of this file transferred,
                                                // the result is 25 × 0.5 + 25 × 1 = 37.5, which is
                                                // truncated to 37.
                                                int percentDoneNew =(int) (percentPerFile * ((double) taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount()) + percentPerFile * count);

                                                //prevent % from going backwards
                                                if (percentDoneNew > percentDone) {
                                                    // Parallel downloads report against a count that
                                                    // changes as files finish, so a new value can be
                                                    // lower than one already shown. Only a higher value
                                                    // is kept.
                                                    percentDone = percentDoneNew;
                                                }

                                                //cap % at 100
                                                if (percentDone > 100) {
                                                    percentDone = 100;
                                                }
                                                progressText.setText(Integer.toString(percentDone));

                                                Log.d(TAG, "Downloaded " + percentDone + "%");
                                                Log.d(TAG, taskSnapshot.getBytesTransferred() + " Bytes downloaded");
                                            }
                                        });
                            } catch (Exception ex) {
                                // Catches IOException from the canonical-path checks and any error
                                // while preparing this file. That file is then skipped and not
                                // counted.
                                Log.d(TAG, "creating temp file failed: " + ex.getMessage());
                            }
                        }
                    }

                } else {
                    Log.d(TAG, "no files uploaded");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.d(TAG, "file transfer cancelled "+ databaseError.getDetails());
            }
        });
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator added to the
     * base makes "/x/Camera2" fail against "/x/Camera" and makes the base itself fail against
     * itself.
     */
    private static boolean isInsideDir(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    private Task<String> deleteMsg(int position) {
        // The current profile's id is sent as uid, in addition to the message's own sender and
        // receiver.
        String uid = Profile.getCurrentProfile().getId();

        String sender = msgList.get(position).getSender();
        String receiver = msgList.get(position).getReceiver();

        String roomName = "";
        //Room name puts the lexically smaller id first
        if (sender.compareTo(receiver) > 0) {
            roomName = receiver+"-"+sender;
        } else {
            roomName = sender+"-"+receiver;
        }

        // Every value is a string; the time is the message date in milliseconds, written as
        // decimal text.
        Map<String, String> data = new HashMap<>();
        data.put("sender", sender);
        data.put("receiver", receiver);
        data.put("roomName", roomName);
        data.put("uid", uid);
        data.put("msg", msgList.get(position).getMessage());
        data.put("time", String.valueOf(msgList.get(position).getDate().getTime()));
        data.put("type", msgList.get(position).getType());

        // continueWith rethrows a failed call's exception, so the returned Task fails. The bind
        // code removes the row only when the Task succeeds, and it ignores the "success" or
        // "failed" string.
        return mFunctions
                .getHttpsCallable("deleteMsg")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // A failed call fails the returned task, so its failure listener runs.
                        if (!task.isSuccessful()) {
                            throw task.getException();
                        }
                        //reply message from firebase server
                        try {
                            Log.d(TAG, "result is "+ task.getResult().getData());
                            return "success";
                        } catch (Exception e) {
                            Log.d(TAG, "deleteMsg: return from firebase failed " + e.getMessage());
                            return "failed";
                        }

                    }
                });
    }

    @Override
    public int getItemCount() {
        return msgList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Decides the view type from isMine, so this must agree with the two codes that
        // onCreateViewHolder accepts.
        return this.msgList.get(position).isMine() ? msgMine : msgNotMine;
    }

    /**
     * Looks up every view by id once. The story views are searched inside chat_story_layout, so
     * both bubble layouts need that container with the spinner, text, progress and tint inside it.
     */
    public class chatSDKMsg extends RecyclerView.ViewHolder {
        public ImageView messageImageView;
        public TextView messageTextView;
        public View expiredStory, layoutmsg;
        public ImageView downloadTint;
        public ImageView storyImageView;
        public TextView storyTextView;
        public TextView timeTextView;
        public SimpleDraweeView avatarImageView;
        public Messages messageItem;
        public View rootLayout;
        public SpinKitView spinnerView;
        public AutoResizeTextView progressText;

        public chatSDKMsg(View view) {
            super(view);
            expiredStory = view.findViewById(R.id.expiredStory);
            layoutmsg = view.findViewById(R.id.chat_story_layout);
            timeTextView = view.findViewById(R.id.txt_time);
            avatarImageView = view.findViewById(R.id.img_user_image);
            messageTextView = view.findViewById(R.id.txt_content);
            messageImageView = view.findViewById(R.id.chat_sdk_imageView);
            storyImageView = layoutmsg.findViewById(R.id.chat_story_image);
            spinnerView = layoutmsg.findViewById(R.id.story_spin_kit);
            storyTextView = layoutmsg.findViewById(R.id.story_textView);
            progressText = layoutmsg.findViewById(R.id.progress_text);
            downloadTint = layoutmsg.findViewById(R.id.download_tint);
            // The tint image is loaded once when the holder is created, not on each bind.
            Picasso.get().load(R.drawable.dot_rank_adapter_tint).into(downloadTint);


            rootLayout = view.findViewById(R.id.message_root_layout);


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (messageItem.getType().equals(IMAGE_MSG)) {

                    }
                }
            });

        }

        /**
         * Hiding the image also cancels its Glide request, so a late load from an earlier binding
         * cannot draw into a recycled row.
         */
        public void setImageHidden(boolean b) {
            messageImageView.setVisibility(b ? View.GONE: View.VISIBLE);
            if (b) Glide.with(mContext).clear(messageImageView);
        }

        public void setTextHidden(boolean b) {
            messageTextView.setVisibility(b ? View.GONE: View.VISIBLE);
        }

        public void setStoryHidden(boolean b) {
            layoutmsg.setVisibility(b ? View.GONE: View.VISIBLE);
        }

        public void setExpiredStoryHidden(boolean b) {
            expiredStory.setVisibility(b ? View.GONE: View.VISIBLE);
        }
    }

    /**
     * Appends to the end, which is the bottom of the list, and rebinds every row.
     */
    public void addMsgRow(Messages message) {
        this.msgList.add(message);
        this.notifyDataSetChanged();
    }

    public void addToFront(Messages message) {
        // Inserting at index 0 moves every existing message down by one position, so the whole
        // list is rebound.
        this.msgList.add(0, message);
        Log.d(TAG, "msgList at index 0 " + msgList.get(0).getMessage());
        this.notifyDataSetChanged();
    }

    public int size() {
        return this.msgList.size();
    }

    /**
     * Formats by how recent the time is. Today gives "h:mm aa". Yesterday gives the weekday plus
     * "at" and the time. Earlier this year gives "MMMM d at" and the time. Any other year gives
     * "MMMM dd yyyy, h:mm aa".
     */
    public String dateString(long time){
        Calendar now = Calendar.getInstance();
        Calendar timeofmsg = Calendar.getInstance();
        timeofmsg.setTimeInMillis(time);

        boolean sameYear = now.get(Calendar.YEAR) == timeofmsg.get(Calendar.YEAR);
        if(sameYear && now.get(Calendar.DAY_OF_YEAR) == timeofmsg.get(Calendar.DAY_OF_YEAR)){
            Log.d(TAG, "now: "+now.get(Calendar.DATE) + " | time"+timeofmsg.get(Calendar.DATE));
            return DateFormat.format("h:mm aa", timeofmsg.getTimeInMillis()).toString();
        }
        // Yesterday is only detected within the same year; a message from the last day of the
        // previous year takes the full format with the year.
        if(sameYear && now.get(Calendar.DAY_OF_YEAR) - timeofmsg.get(Calendar.DAY_OF_YEAR) == 1){
            return day.format(timeofmsg.getTimeInMillis())+" at "+DateFormat.format("h:mm aa", timeofmsg.getTimeInMillis()).toString();
        }
        if(now.get(Calendar.YEAR) == timeofmsg.get(Calendar.YEAR)){

            return DateFormat.format("MMMM d", timeofmsg.getTimeInMillis())+" at "+DateFormat.format("h:mm aa",
                    timeofmsg.getTimeInMillis()).toString();
        }
        return DateFormat.format("MMMM dd yyyy, h:mm aa", timeofmsg.getTimeInMillis()).toString();
    }
}
