/*
 * Backs a ranking list in which row 0 is a header showing the user's own points, steps and rank.
 * Every later row shows one ranked friend with a picture, name, steps, like count, a like button
 * and a story status dot. Binding a friend row attaches a database listener on that friend's story
 * metadata, which shows and colours the dot. Tapping the picture reads the same metadata,
 * downloads each listed file from Firebase Storage into a local folder, and opens the story screen
 * once every file is counted. Liking or unliking first checks the stored like status under the
 * current user's id, then writes notification sender fields and calls the modifyLikes cloud
 * function, whose reply becomes the shown count.
 */
package com.telvera.android.stepsapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Profile;
import com.github.ybq.android.spinkit.SpinKitView;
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
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.squareup.picasso.Picasso;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.Utils;
import com.telvera.android.stepsapp.activities.MainActivity;
import com.telvera.android.stepsapp.activities.StepStoryTestActivity;
import com.telvera.android.stepsapp.objects.stepsFriend;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RankingPageAdapter extends BaseAdapter {

    /**
     * Static, so every adapter instance reads the same list, and each constructor call replaces it
     * for all of them. Positions index it directly, so entry 0 stands behind the header row and is
     * never read as a friend.
     */
    private static ArrayList<stepsFriend> itemDetailList;
    public String userName;
    public String userId;
    /**
     * Overwritten with the like count of whichever friend row was bound most recently.
     */
    public long localLikeValue = 0;
    public LikeButton likeButton;
    public Bitmap userImage;
    public Context mContext;
    private final FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
    private DateFormat dateFormat = DateFormat.getDateInstance();
    private String TAG = "RankingPageAdapter";
    private FirebaseStorage storage;
    private StorageReference ref;
    private LayoutInflater l_Inflater;
    private ArrayList<Boolean> refresh_enabled;
    /**
     * Number of story files counted so far for the story being opened, either found on disk or
     * downloaded. It is one field for all rows, so the callbacks of every pending download add to
     * the same value.
     */
    private long count = 0;
    /**
     * Highest overall download percentage shown so far; it is set back to 0 when a story's
     * metadata arrives, and progress callbacks only raise it.
     */
    private int percentDone = 0;
    private long[] timeLastPressed;
    private boolean[] likeEnabled;
    /**
     * One toast is kept so showToast can cancel the toast on screen before showing the next, and a
     * finished download can cancel it too.
     */
    private Toast statusToast;
    /**
     * The story listener of each user's row, by user id. A row bound again, by this adapter or a
     * rebuilt one, replaces the listener of its earlier binding, so only one stays attached.
     */
    private static final Map<String, ChildEventListener> metaListeners = new HashMap<>();
    /**
     * Header values for row 0; -1 means none was given, and the matching header text is then left
     * as it was.
     */
    private int points = -1;
    private int steps = -1;
    private int rank = -1;

    /**
     * Keeps the list statically and everything else per instance. timeLastPressed and likeEnabled
     * get one slot per list entry, filled with the construction time and true. The toast starts
     * with empty text, so showToast always has an existing toast to cancel.
     */
    public RankingPageAdapter(ArrayList<stepsFriend> results, String userId, String userName, Context baseContext, ArrayList<Boolean> refresh_enabled, int points, int steps, int rank) {
        itemDetailList = results;
        storage = FirebaseStorage.getInstance();
        ref = storage.getReference();

        l_Inflater = LayoutInflater.from(baseContext);

        this.userId = userId;
        this.userName = userName;
        mContext = baseContext;

        this.refresh_enabled = refresh_enabled;
        this.timeLastPressed = new long[itemDetailList.size()];
        Arrays.fill(timeLastPressed, Calendar.getInstance().getTimeInMillis());
        this.likeEnabled = new boolean[itemDetailList.size()];
        Arrays.fill(likeEnabled, true);

        statusToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);

        this.points = points;
        this.steps = steps;
        this.rank = rank;
    }

    public void downloadListener() {
        Log.d(TAG, "downloadListener()");
    }

    /**
     * Builds or reuses one row. Because getItemViewType gives each position its own type, ListView
     * only hands back a convertView that was built for this same position. A layout hidden below
     * for a header or friend row therefore never needs to be made visible again.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // First binding for this position: inflate the row and cache every child view in a
        // ViewHolder stored as the view's tag, so later bindings skip the findViewById lookups.
        if (convertView == null) {

            convertView = l_Inflater.inflate(R.layout.ranking_page_adapter, null);
            holder = new ViewHolder();
            holder.Image = convertView.findViewById(R.id.adminpic1);
            holder.status = convertView.findViewById(R.id.story_status);
            holder.userPos = convertView.findViewById(R.id.userpos);
            holder.userName = convertView.findViewById(R.id.username);
            holder.userFitSteps = convertView.findViewById(R.id.userfitsteps);
            holder.userLikes = convertView.findViewById(R.id.userLikeCounter);
            holder.likeButton = convertView.findViewById(R.id.star_button);

            holder.picBox = convertView.findViewById(R.id.user_pic_box);
            holder.spinner = convertView.findViewById(R.id.spinner);
            holder.progressText = convertView.findViewById(R.id.progress_text);
            holder.tint = convertView.findViewById(R.id.download_tint);

            holder.points = convertView.findViewById(R.id.header_bar_points);
            holder.steps = convertView.findViewById(R.id.header_bar_steps);
            holder.rank = convertView.findViewById(R.id.header_bar_pos);
            holder.pointsTitle = convertView.findViewById(R.id.header_bar_title_points);
            holder.stepsTitle = convertView.findViewById(R.id.header_bar_title_steps);
            holder.rankTitle = convertView.findViewById(R.id.header_bar_title_pos);

            holder.regular = convertView.findViewById(R.id.regular_ranking);
            holder.top = convertView.findViewById(R.id.top_ranking);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Header row: it only shows the constructor's points, steps and rank, formatted by
        // Utils.formatter, and hides the friend layout.
        if (position == 0) {
            if (this.points != -1) {
                holder.points.setText(Utils.formatter.format(this.points));
            }

            if (steps != -1) {
                holder.steps.setText(Utils.formatter.format(this.steps));
            }

            if (rank != -1) {
                holder.rank.setText(Utils.formatter.format(this.rank));
            }

            holder.regular.setVisibility(View.GONE);
        } else {
            // Friend row: hide the header layout, then wire the picture tap, the story dot and the
            // like button for the list entry at this position.
            holder.top.setVisibility(View.GONE);
            //load dot tint
            Picasso.get().load(R.drawable.dot_rank_adapter_tint).into(holder.tint);
            // set click listeners here
            convertView.findViewById(R.id.user_pic_box).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on a row whose story is known turns the dot to the old-story image and
                    // sets storyWatched, so later metadata events keep it old. The box is then
                    // disabled so repeated taps cannot start a second download while this one
                    // runs.
                    if (holder.storyExists) {
                        holder.status.setImageDrawable(ContextCompat.getDrawable(MainActivity.parentActivity, R.drawable.dot_story_old));
                        holder.storyWatched = true;
                    }
                    //disables download until finished
                    holder.picBox.setEnabled(false);
                    //start download
                    getStoryAndStartStory(position, holder.picBox, holder.spinner, holder.status, holder.progressText, holder.tint);
                }
            });

            // The progress views stay hidden until downloadFromCloud finds files. The dot stays
            // hidden until the metadata listener reports a child.
            holder.spinner.setVisibility(View.INVISIBLE);
            holder.status.setVisibility(View.INVISIBLE);
            holder.progressText.setVisibility(View.INVISIBLE);
            holder.tint.setVisibility(View.INVISIBLE);

            //uses these for storage and statuses
            DatabaseReference metaRef = FirebaseDatabase.getInstance().getReference().child("step_story_metadata").child(String.valueOf((itemDetailList.get(position).geti())));
            metaRef.keepSynced(true);
            // Detach the listener left by an earlier binding of this friend before adding the new
            // one. addChildEventListener returns the listener it attached, and that listener is
            // stored for the next binding to remove.
            if (metaListeners.containsKey(metaRef.getKey())) {
                metaRef.removeEventListener(metaListeners.get(metaRef.getKey()));
            }
            metaListeners.put(metaRef.getKey(), metaRef.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    // Firebase calls this once for each existing child and again for each child
                    // added later, so any story file makes the dot visible. storyWatched picks the
                    // image: old-story once the picture was tapped, new-story otherwise. When
                    // MainActivity.parentActivity is null, the image is left as it was, but the
                    // dot is still shown and storyExists is still set.
                    if (dataSnapshot != null) {
                        try {
                            if (holder.storyWatched) {
                                //read story
                                if (MainActivity.parentActivity != null) {
                                    holder.status.setImageDrawable(ContextCompat.getDrawable(MainActivity.parentActivity, R.drawable.dot_story_old));
                                } else {
                                    Log.e(TAG, "MainActivity.parentActivity == null");
                                }

                            } else {
                                //new story
                                if (MainActivity.parentActivity != null) {
                                    holder.status.setImageDrawable(ContextCompat.getDrawable(MainActivity.parentActivity, R.drawable.dot_story_new));
                                } else {
                                    Log.e(TAG, "MainActivity.parentActivity == null");
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        holder.storyExists = true;
                        holder.status.setVisibility(View.VISIBLE);
                    } else {
                        holder.status.setVisibility(View.INVISIBLE);
                    }

                }

                // Changes, removals, moves and cancellation do nothing, so a deleted story leaves
                // the dot as it was.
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
            }));

            // Picasso shows the default profile image while loading and also when the picture URL
            // fails.
            Picasso.get().load(itemDetailList.get(position).getImageUrl()).placeholder(R.drawable.ic_rank_profile_default).error(R.drawable.ic_rank_profile_default).into(holder.Image);
            // The shown rank is the list index itself; index 0 is the header, so the first friend
            // shows 1.
            holder.userPos.setText(Integer.toString(position));
            holder.userName.setText(itemDetailList.get(position).getn());
            holder.userFitSteps.setText(Long.toString(itemDetailList.get(position).gets()));
            holder.userLikes.setText(Long.toString(itemDetailList.get(position).getl()));
            this.localLikeValue = itemDetailList.get(position).getl();
            // The like state comes from the entry's ls flag, which the like handlers below also
            // set locally before the server answers.
            if (itemDetailList.get(position).getls()) {
                holder.likeButton.setLiked(true);
            } else {
                holder.likeButton.setLiked(false);
            }

            holder.likeButton.setOnLikeListener(new OnLikeListener() {
                @Override
                public void liked(final LikeButton likeButton) {
                    // The button stays disabled until the server call succeeds or the stored status
                    // shows the like already made. The list entry is updated locally first so a
                    // rebind shows the new count and state.
                    likeButton.setEnabled(false);
                    itemDetailList.get(position).setl(itemDetailList.get(position).getl() + 1);
                    itemDetailList.get(position).setls(true);

                    // Stored like record for this pair, at ranking/like_status/<current user
                    // id>/<friend id>, read once per press.
                    DatabaseReference fitLikeRef = FirebaseDatabase.getInstance().getReference("ranking").child("like_status").child(userId).child(String.valueOf(itemDetailList.get(position).geti()));
                    fitLikeRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Calendar c = Calendar.getInstance();
                            c.setTime(new Date());
                            long currentTime = c.getTimeInMillis();
                            String realTime = dateFormat.format(currentTime);
                            // The stored like status under this user's id decides the outcome; a
                            // missing one counts as not liked. If it is already true, the local
                            // count goes back, the button is enabled again and only a toast is
                            // shown; the server is not called.
                            if (Boolean.TRUE.equals(dataSnapshot.child("ls").getValue(Boolean.class))) {
                                //already liked, mark as warning
                                Log.d(TAG, "Already liked!");
                                itemDetailList.get(position).setl(itemDetailList.get(position).getl() - 1);
                                likeButton.setEnabled(true);
                                Toast.makeText(mContext, "You already liked this user today!", Toast.LENGTH_SHORT).show();
                            } else {
                                //update database and display
                                //set notification
                                DatabaseReference liked_user_ref = FirebaseDatabase.getInstance().getReference("notifications").child("users").child(itemDetailList.get(position).geti());
                                liked_user_ref.child("tx_name").setValue(userName);
                                liked_user_ref.child("tx_id").setValue(userId);
                                // modifyLikes resolves to the new count as text, or to a fixed
                                // error text when the reply can't be read. Either one is written
                                // into the like counter.
                                modifyLikes(String.valueOf(itemDetailList.get(position).geti()), true, position).addOnSuccessListener(new OnSuccessListener<String>() {
                                    @Override
                                    public void onSuccess(String result) {
                                        likeButton.setEnabled(true);
                                        holder.userLikes.setText(result);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.d(TAG, "Something went wrong when updating likes");
                        }
                    });
                }

                @Override
                public void unLiked(final LikeButton likeButton) {
                    likeButton.setEnabled(false);
                    // The count before this press is kept so it can be restored if the stored
                    // status shows nothing to unlike. The decrease stops at 0: a count of 4
                    // becomes 3, and 0 stays 0.
                    final long likesBefore = itemDetailList.get(position).getl();
                    if (itemDetailList.get(position).getl() > 0) {
                        itemDetailList.get(position).setl(itemDetailList.get(position).getl() - 1);
                    } else {
                        itemDetailList.get(position).setl(0);
                    }
                    itemDetailList.get(position).setls(false);
                    //Access previous database values to check for notification sending
                    DatabaseReference fitLikeRef = FirebaseDatabase.getInstance().getReference("ranking").child("like_status").child(userId).child(String.valueOf(itemDetailList.get(position).geti()));
                    fitLikeRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Calendar c = Calendar.getInstance();
                            c.setTime(new Date());
                            long currentTime = c.getTimeInMillis();
                            String realTime = dateFormat.format(currentTime);
                            // Either value may be missing, which makes the getValue result null;
                            // the null checks below treat that as nothing to unlike.
                            Boolean like_status = dataSnapshot.child("ls").getValue(Boolean.class);
                            Long initialLikes = dataSnapshot.child("l").getValue(Long.class);
                            // The server is asked to unlike only when the stored status is liked
                            // and the stored count is present and nonzero. Otherwise the local
                            // count goes back, the button is enabled again and a toast is shown.
                            if (Boolean.TRUE.equals(like_status) && initialLikes != null && (initialLikes != 0)) {
                                //update firebase with unlike
                                //set notification
                                DatabaseReference liked_user_ref = FirebaseDatabase.getInstance().getReference("notifications").child("users").child(itemDetailList.get(position).geti());
                                liked_user_ref.child("tx_name").setValue(userName);
                                liked_user_ref.child("tx_id").setValue(userId);
                                modifyLikes(itemDetailList.get(position).geti(), false, position).addOnSuccessListener(new OnSuccessListener<String>() {
                                    @Override
                                    public void onSuccess(String result) {
                                        likeButton.setEnabled(true);
                                        holder.userLikes.setText(result);
                                    }
                                });
                            } else {
                                //warning dislike warning for immediate user feedback
                                Log.d(TAG, "Already disliked!");
                                // Only the count is restored here; the ls flag set to false above
                                // stays false.
                                itemDetailList.get(position).setl(likesBefore);
                                likeButton.setEnabled(true);
                                Toast.makeText(mContext, "You already unliked this user today!", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.d(TAG, "Something went wrong when updating likes");
                        }


                    });

                }
            });
        }

        return convertView;
    }


    /**
     * Reads the friend's id and name for this position and passes them, with the row's progress
     * views, to downloadFromCloud.
     */
    private void getStoryAndStartStory(final int position, ConstraintLayout constraintLayout, SpinKitView spinner, ImageView statusImage, TextView progress, ImageView tint) {
        //download story and go into it
        downloadFromCloud(itemDetailList.get(position).geti(), itemDetailList.get(position).getn(), constraintLayout, spinner, statusImage, progress, tint);
    }

    private void downloadFromCloud(final String clickedId, final String name, final ConstraintLayout constraintLayout, final SpinKitView statusSpinner, final ImageView status, final TextView progressText, final ImageView tint) {
        final String localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Camera";
        Log.d(TAG, "local path: " + localPath);
        Log.d(TAG, "testing storage reference: " + ref.child("StepStory/" + clickedId).getPath());
        //database listener in here to get filenames
        final DatabaseReference clouddatabaseref = FirebaseDatabase.getInstance().getReference().child("step_story_metadata").child(clickedId);
        clouddatabaseref.keepSynced(true);
        clouddatabaseref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // With no children there is no story, so the user only sees a toast and the
                // progress views stay hidden.
                if (dataSnapshot.getChildrenCount() > 0) {
                    Log.d(TAG, dataSnapshot.getChildrenCount() + " files available for download");
                    // Swap the status dot for the spinner, tint and percentage text, brought to
                    // the front so they draw over the picture.
                    status.setVisibility(View.INVISIBLE);
                    statusSpinner.setVisibility(View.VISIBLE);
                    tint.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                    statusSpinner.bringToFront();
                    tint.bringToFront();
                    progressText.bringToFront();
                    percentDone = 0;
                    // One child per uploaded file (its name stem), holding the file name under a
                    // pushed key. The story opens only when count reaches this number.
                    final long numFiles = dataSnapshot.getChildrenCount();

                    for (DataSnapshot item : dataSnapshot.getChildren()) {
                        // Only the first value under each child is used as the file name; a child
                        // with no values is skipped.
                        if (item != null && item.getChildren().iterator().hasNext()) {
                            final String fileName = "StepStory/" + clickedId + "/" + item.getChildren().iterator().next().getValue();
                            Log.d(TAG, "StepStory file name: " + fileName);
                            // The last path segment is the bare file name, used for the local file
                            // and in logs; for example, StepStory/abc/clip.mp4 gives clip.mp4.
                            final String[] realName = fileName.split("/");
                            final StorageReference fileRef = ref.child(fileName); //goes to child path

                            try {

                                final String dir = localPath + "/" + clickedId;
                                Log.d(TAG, "local dir is " + dir);
                                final File root = new File(dir);
                                // Creates the friend's folder on first use; mkdir makes only this
                                // last folder level.
                                if (!root.exists()) {
                                    root.mkdir();
                                }
                                final File localFile = new File(dir + "/" + realName[realName.length - 1]); //just use default camera directory

                                // A file already on disk counts without a download. This check
                                // runs inside the loop, so a story that is fully on disk opens on
                                // its last file: with 3 files present, count goes 1, 2, 3 and the
                                // third opens the story.
                                if (localFile.exists()) {
                                    // The guard keeps a file found on disk from pushing count past
                                    // numFiles.
                                    if (count < numFiles) {
                                        Log.d(TAG, realName[realName.length - 1] + " already downloaded");
                                        count++;
                                    }
                                    if (count == numFiles) {
                                        Log.d(TAG, "reloading downloaded story");
                                        Intent intent = new Intent(mContext, StepStoryTestActivity.class);
                                        intent.putExtra("clickedId", clickedId);
                                        intent.putExtra("name", name);
                                        mContext.startActivity(intent);
                                        constraintLayout.setEnabled(true);
                                        count = 0;
                                        status.setVisibility(View.VISIBLE);
                                        statusSpinner.setVisibility(View.INVISIBLE);
                                        tint.setVisibility(View.INVISIBLE);
                                        progressText.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    // Downloads straight into the local file. As with Firebase
                                    // task listeners by default, the three listeners below run on
                                    // the main thread when the task succeeds, fails or reports
                                    // progress.
                                    fileRef.getFile(localFile)
                                            .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                                @Override
                                                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                                    // Local file has been downloaded
                                                    Log.d(TAG, realName[realName.length - 1] + " download successful");
                                                    // count is a single field shared by every file in
                                                    // this story. It is reset to 0 when the story is
                                                    // opened or a download fails.
                                                    count++;

                                                    if (count == numFiles) {
                                                        Log.d(TAG, "downloaded " + count + " items");
                                                        statusToast.cancel();
                                                        Intent intent = new Intent(mContext, StepStoryTestActivity.class);
                                                        intent.putExtra("clickedId", clickedId);
                                                        intent.putExtra("name", name);
                                                        mContext.startActivity(intent);
                                                        // The picture box was disabled on click and is
                                                        // re-enabled here or in the already-downloaded
                                                        // branch, once every file is counted, or when a
                                                        // download fails.
                                                        constraintLayout.setEnabled(true);
                                                        count = 0;
                                                        status.setVisibility(View.VISIBLE);
                                                        statusSpinner.setVisibility(View.INVISIBLE);
                                                        tint.setVisibility(View.INVISIBLE);
                                                        progressText.setVisibility(View.INVISIBLE);
                                                    }
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            // Handle failed download
                                            Log.d(TAG, "downloading failed " + e.getMessage() + " http error code ");
                                            e.printStackTrace();
                                            // The click is undone, so a later click starts counting
                                            // again and the picture box can be tapped to retry.
                                            count = 0;
                                            constraintLayout.setEnabled(true);
                                            status.setVisibility(View.VISIBLE);
                                            statusSpinner.setVisibility(View.INVISIBLE);
                                            tint.setVisibility(View.INVISIBLE);
                                            progressText.setVisibility(View.INVISIBLE);
                                        }
                                    }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                                        @Override
                                        public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {

                                            // 100L / numFiles is integer division done before the
                                            // value becomes a double, so with 3 files each file is
                                            // worth 33. For example, with count 1 and the second
                                            // file half done, (int) 16.5 + (int) 33.0 gives 49.
                                            double percentPerFile = 100L / numFiles;
                                            //get current progress on this file
                                            double currentFileProgress = ((double) taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount()) * percentPerFile;
                                            int currentTotal = (int) currentFileProgress + (int) (count * percentPerFile);
                                            // percentDone only rises and is capped at 100, so a
                                            // file reporting a lower total can't move the shown
                                            // number back.
                                            if (currentTotal > percentDone) {
                                                percentDone = currentTotal;
                                            }
                                            if (percentDone > 100) {
                                                percentDone = 100;
                                            }
                                            progressText.setText(Integer.toString(percentDone));
                                            Log.d(TAG, "Downloaded " + percentDone + "%");
                                            Log.d(TAG, taskSnapshot.getBytesTransferred() + " Bytes downloaded");
                                        }
                                    });
                                }

                            } catch (Exception e) {
                                // An error while preparing the folder or file is only logged; that
                                // file is neither downloaded nor counted.
                                Log.d(TAG, "creating temp file failed: " + e.getMessage());
                            }
                        }
                    }
                } else {
                    showToast("No Stories available from this user!");
                    Log.d(TAG, "no files uploaded");

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled metadata read is only logged, and the row's views are left
                // unchanged.
                Log.d(TAG, "file transfer cancelled " + databaseError.getDetails());
            }
        });
    }

    /**
     * Calls the modifyLikes callable function with the target id and the like direction. The
     * user's id and name come from the current Facebook profile, not from the userId and userName
     * fields.
     */
    private Task<String> modifyLikes(String targetId, boolean like, int position) {
        // Create the arguments to the callable function.
        String id = Profile.getCurrentProfile().getId();
        Map<String, Object> data = new HashMap<>();
        data.put("target_id", targetId);
        data.put("user_id", id);
        data.put("like", like);
        data.put("name", Profile.getCurrentProfile().getName());
        return mFunctions.getHttpsCallable("modifyLikes")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) {
                        try {
                            // The reply's string form loses its first seven characters and its
                            // last one; a 12-character reply keeps characters 7 to 10. Any
                            // failure, including a failed call or a null result, returns the fixed
                            // error text instead. The returned task therefore still succeeds, and
                            // that text reaches the like counter.
                            String result = task.getResult().getData().toString();
                            String likes = result.substring(7, result.length() - 1);
                            Log.d(TAG, "testing likes hash " + result.substring(7, result.length() - 1));
                            return likes;
                        } catch (Exception e) {
                            Log.d(TAG, "return from firebase failed " + e.getMessage());
                            return "failed in firebase return";
                        }
                    }
                });
    }

    /**
     * Counts the header too, because entry 0 of the list backs row 0.
     */
    public int getCount() {
        return itemDetailList.size();
    }

    public Object getItem(int position) {
        return itemDetailList.get(position);
    }

    /**
     * Row ids are simply the positions.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Cancels the toast on screen so messages replace each other instead of queueing, then shows
     * the new one using MainActivity.parentActivity as its context.
     */
    public void showToast(String message) {
        if (statusToast != null) {
            statusToast.cancel();
        }
        statusToast = Toast.makeText(MainActivity.parentActivity, message, Toast.LENGTH_SHORT);
        statusToast.show();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a row view is reused only for the same position.
        // For that to work, getViewTypeCount must equal getCount.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return getCount();
    }

    /**
     * Child views of one row plus two flags that choose the dot image: storyExists, set when the
     * metadata listener sees a file, and storyWatched, set by a picture tap. With one view type
     * per position, each holder stays tied to one row.
     */
    static class ViewHolder {
        ImageView Image, status;
        TextView userPos, userName, userFitSteps, userLikes, progressText;
        LikeButton likeButton;
        ConstraintLayout picBox, regular, top;
        SpinKitView spinner;
        ImageView tint;

        TextView points, steps, rank;
        TextView pointsTitle, stepsTitle, rankTitle;

        Boolean storyWatched = false;
        Boolean storyExists = false;
    }
}
