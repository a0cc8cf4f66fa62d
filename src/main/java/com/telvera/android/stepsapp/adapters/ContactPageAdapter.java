/*
 * Fills the chat contact list: each row shows a friend's name and picture and a preview of the
 * latest message in the chat shared with the current Facebook user. The preview comes from a
 * Firebase listener on the last child of that chat under chat_message, which writes into the row's
 * ViewHolder through setPreviewText as messages are added. Because each position is its own view
 * type, a recycled row view is handed back only for the same position, so a holder and its
 * listener stay with one friend. Listeners are kept in a map so removeListeners can detach them
 * together.
 */
package com.telvera.android.stepsapp.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.Profile;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.Picasso;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.objects.chatFriendItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactPageAdapter extends BaseAdapter {

  private ArrayList<chatFriendItem> friendItems;
  private LayoutInflater l_Inflater;
  /**
   * Read once when the adapter is built, so the adapter must be created while a Facebook profile
   * is current.
   */
  private String myId = Profile.getCurrentProfile().getId();
  private String TAG = "Chat";
  /** Each row's preview listener and the chat it listens to, removed by removeListeners. */
  private final Map<ChildEventListener, DatabaseReference> listeners = new HashMap<>();

  public ContactPageAdapter(ArrayList<chatFriendItem> itemDetailsrrayList,
      Context context) {
    this.friendItems = itemDetailsrrayList;
    l_Inflater = LayoutInflater.from(context);
  }

  private class ViewHolder {
    private TextView userName;
    private TextView contactMessage;
    private CircleImageView profilePic;
    /**
     * Stays null until setPreviewText runs; getView attaches a listener to the row only while it
     * is null.
     */
    private String previewText = null;
  }

  @Override
  public int getCount() {
    return friendItems.size();
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getViewTypeCount() {
    return getCount();
  }

  @Override
  public int getItemViewType(int position) {
    // getViewTypeCount returns the row count, so every position gets its own type and a
    // convertView passed to getView was built for that same position.
    return position;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    final ViewHolder contactHolder;
    if (convertView == null) {
      convertView = l_Inflater.inflate(R.layout.chat_friend_adapter, null);
      contactHolder = new ViewHolder();
      contactHolder.userName = convertView.findViewById(R.id.contact_name);
      contactHolder.contactMessage = convertView.findViewById(R.id.contact_message);
      contactHolder.profilePic = convertView.findViewById(R.id.contact_pic);
      // The tag keeps the holder with the view, so a reused view skips the findViewById lookups.
      convertView.setTag(contactHolder);
    } else {
      contactHolder = (ViewHolder) convertView.getTag();
    }

    // set their profile pic
    Picasso.get().load(friendItems.get(position).getProfilePicUrl())
        .placeholder(R.drawable.ic_rank_profile_default).error(R.drawable.ic_rank_profile_default)
        .into(contactHolder.profilePic);

    // chat key is both ids joined in sorted order
    String friendId = friendItems.get(position).getId();

    // A missing id becomes an empty string so compareTo and the concatenation below have a string
    // to work with.
    if (friendId == null) {
      friendId = "";
    }

    String roomName = "";
    // The id that sorts first by String.compareTo goes first, so both users build the same key:
    // with ids "9" and "12", either side gets "12-9", since "12" sorts before "9" as text.
    roomName =
        (myId.compareTo(friendId)) > 0 ?
            friendId + "-" + myId :
            myId + "-" + friendId;

    // keeps listener for updating preview text
    if (contactHolder.previewText == null) {
      // A holder's previewText stays null until its first message arrives. Until then, each
      // getView for that row registers one more listener, and every one is tracked in the map.
      final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("chat_message")
          .child(roomName);
      // limitToLast(1) delivers the current last message as onChildAdded and then each newer
      // message the same way. addChildEventListener returns the listener, which becomes the map
      // key, with ref as its value.
      listeners.put(ref.limitToLast(1).addChildEventListener(new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {

          // If the sender equals myId, the "You" wording is chosen (who 0); any other sender gets
          // the friend's bold wording (who 1).
          if (dataSnapshot.child("sender").getValue().equals(myId)) {
            setPreviewText(0, contactHolder, dataSnapshot);
          } else {
            setPreviewText(1, contactHolder, dataSnapshot);
          }
        }

        // Edits, removals and cancellation leave the preview as it is.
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
      }), ref);

    }

    contactHolder.userName.setText((friendItems.get(position).getName()));

    return convertView;
  }

  /**
   * Stops the rows' live previews; the list screen calls it when it is destroyed.
   */
  public void removeListeners() {
    // Each listener is removed from the same reference it was added to; clearing the map then
    // drops the references to the listeners and to the holders they update.
    for (Map.Entry<ChildEventListener, DatabaseReference> listener : listeners.entrySet()) {
      listener.getValue().removeEventListener(listener.getKey());
    }
    listeners.clear();
  }

  /**
   * The preview wording depends on the message's type field, lowercased and matched by substring;
   * for example, type "Image/JPEG" from the user gives "You sent a photo".
   */
  public void setPreviewText(int who, ViewHolder holder, DataSnapshot dataSnapshot) {
    String text = "";

    if (who == 0) {
      // !!case: you sent a new message
      holder.contactMessage.setTypeface(null, Typeface.NORMAL);
      // If type is missing, text stays empty, which blanks the preview but still sets previewText
      // to a non-null value.
      if ((String) dataSnapshot.child("type").getValue() != null) {
        String type = ((String) dataSnapshot.child("type").getValue()).toLowerCase();

        // display history dependent on message type
        if (type.contains("image")) {
          text = "You sent a photo";
        } else if (type.contains("story")) {
          text = "You sent a story";
        } else {
          text = "You: " + (String) dataSnapshot.child("content").getValue();
        }
      }

    } else {
      // !!case: friend sent a new message
      holder.contactMessage.setTypeface(null, Typeface.BOLD);

      // Same type checks as above, without the "You" prefix, and the friend's plain content is
      // shown on its own.
      if ((String) dataSnapshot.child("type").getValue() != null) {
        String type = ((String) dataSnapshot.child("type").getValue()).toLowerCase();

        // display history dependent on message type
        if (type.contains("image")) {
          text = "Sent a photo";
        } else if (type.contains("story")) {
          text = "Sent a story";
        } else {
          text = (String) dataSnapshot.child("content").getValue();
        }
      }
    }
    holder.contactMessage.setText(text);
    // A non-null previewText tells getView that this row already has a listener that has delivered
    // a message, so no further listener is added for it.
    holder.previewText = text;
    Log.d(TAG, holder.userName.getText() + ": " + holder.contactMessage.getText());
  }
}
