/*
 * Shows a list of friends, one row per chatFriendItem, with the friend's name and a profile
 * picture that Picasso fetches from its URL. The list is held by reference. setItemDetailList only
 * swaps that reference, so rows change only when the list view next asks for them.
 */
package com.telvera.android.stepsapp.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.objects.chatFriendItem;

import java.util.ArrayList;

public class ChatFriendsAdapter extends BaseAdapter {

    ArrayList<chatFriendItem> friendItems;
    LayoutInflater l_Inflater;
    /**
     * getView overwrites friendName and friendPic on every call, so they hold the views of the
     * last row bound, not of any particular row.
     */
    private TextView friendName;
    private ImageView friendPic;
    private final String TAG = "Chat";
    Context mContext;

    public ChatFriendsAdapter(ArrayList<chatFriendItem> itemDetailsrrayList,
                              Context context) {
        this.friendItems = itemDetailsrrayList;
        mContext = context;
        l_Inflater = LayoutInflater.from(context);
    }

    /**
     * Inflates a row when the list has no recycled view to pass.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Log.d(TAG, "getView()");
        Log.d(TAG, "converView is null " + (convertView == null));
        if (convertView == null) {
            // attachToRoot is false because the list view adds the row itself; parent is passed
            // only so the layout's params are resolved against it.
            convertView = l_Inflater.inflate(R.layout.chat_friend_adapter, parent, false);
        }

        friendName = convertView.findViewById(R.id.chat_friend_name);
        friendName = convertView.findViewById(R.id.contact_name);
        friendPic = convertView.findViewById(R.id.contact_pic);
        // Picasso loads the picture off the main thread and sets it when done, resized to 80x80
        // pixels; calling into on a recycled ImageView replaces any request still pending for it.
        Picasso.get().load(friendItems.get(position).getProfilePicUrl()).resize(80, 80).into(friendPic);

        friendName.setText(friendItems.get(position).getName());
        // bringToFront moves the name to the top of its parent's drawing order, so it stays
        // visible if it overlaps the picture.
        friendName.bringToFront();

        return convertView;
    }

    @Override
    public int getCount() {
        Log.d(TAG, "getCount() called");
        return friendItems.size();
    }

    @Override
    public Object getItem(int position) {
        Log.d(TAG, "getItem()");
        return friendItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        Log.d(TAG, "getItemId()");
        // The position doubles as the id, so an id matches a friend only while the list order is
        // unchanged.
        return position;
    }

    public void setItemDetailList(
            ArrayList<chatFriendItem> itemDetailsrrayList) {
        this.friendItems = itemDetailsrrayList;
    }
}
