package com.telvera.android.stepsapp.objects;

/**
 * A Facebook friend (or the user) by numeric id and name, as the Graph friends list gives them.
 */
public class facebookFriend {

    private long id;
    private String name;

    public facebookFriend(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
