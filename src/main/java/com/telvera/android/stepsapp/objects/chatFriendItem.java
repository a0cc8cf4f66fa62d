package com.telvera.android.stepsapp.objects;

/**
 * A friend in the chat contact list: Facebook id, name and the URL of the profile picture.
 */
public class chatFriendItem {

    private String id;
    private String name;
    private String profilePicUrl;

    public chatFriendItem(String id, String name, String profilePicUrl) {
        this.id = id;
        this.name = name;
        this.profilePicUrl = profilePicUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }
}
