package com.telvera.android.stepsapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.Profile;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.Utils;
import com.telvera.android.stepsapp.adapters.ContactPageAdapter;
import com.telvera.android.stepsapp.objects.chatFriendItem;

import java.util.ArrayList;

/**
 * The friends to chat with: the user's entries in ranking/like_status, each with the latest
 * message of the shared chat (ContactPageAdapter). A tap opens ChatActivity.
 */
public class ContactPageActivity extends Activity {

    private static final String TAG = "ContactPageActivity";

    private ListView contactList;
    private final ArrayList<chatFriendItem> friends = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.contact_page_activity);

        contactList = findViewById(R.id.contact_list);
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openChat(friends.get(position));
            }
        });

        findViewById(R.id.contact_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.finish(ContactPageActivity.this);
            }
        });

        loadFriends();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The rows' previews listen to their chats until the screen is gone.
        if (contactList.getAdapter() != null) {
            ((ContactPageAdapter) contactList.getAdapter()).removeListeners();
        }
    }

    /**
     * Reads the friends once from ranking/like_status/<me>; the key of each entry is the friend's
     * id, and the user's own entry is left out.
     */
    private void loadFriends() {
        final String myId = Profile.getCurrentProfile().getId();
        FirebaseDatabase.getInstance().getReference("ranking").child("like_status").child(myId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        friends.clear();
                        for (DataSnapshot friend : dataSnapshot.getChildren()) {
                            String friendId = friend.getKey();
                            if (friendId.equals(myId)) {
                                continue;
                            }
                            String name = friend.child("n").getValue(String.class);
                            friends.add(new chatFriendItem(friendId, name,
                                    "https://graph.facebook.com/" + friendId + "/picture?type=small"));
                        }
                        Log.d(TAG, "friends: " + friends.size());
                        // ContactPageAdapter has one view type per row, and a list can't take an
                        // adapter with none, so the adapter is set only once there are friends.
                        if (!friends.isEmpty()) {
                            contactList.setAdapter(new ContactPageAdapter(friends, ContactPageActivity.this));
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Log.d(TAG, "Read failed in loadFriends");
                    }
                });
    }

    /**
     * ChatActivity returns to a new contact page (origin "contact"), so this one finishes.
     */
    private void openChat(chatFriendItem friend) {
        Intent intent = new Intent(this, ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("id", friend.getId());
        bundle.putString("name", friend.getName());
        bundle.putString("origin", "contact");
        intent.putExtra("info", bundle);
        startActivity(intent);
        finish();
    }
}
