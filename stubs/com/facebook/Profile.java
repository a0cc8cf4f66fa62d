// Stand-in for the Facebook SDK's Profile (Facebook's servers are not here): the signed-in user's
// name and id, kept in SharedPreferences next to the AccessToken so that it survives restarts.
package com.facebook;

import android.content.SharedPreferences;
import android.net.Uri;

public class Profile {

    private final String id;
    private final String firstName;
    private final String lastName;
    private final String name;

    public Profile(String id, String firstName, String lastName, String name) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /** The Graph API picture address of this user, as the SDK builds it (it needs Facebook's servers). */
    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + id + "/picture?width=" + width + "&height=" + height);
    }

    public static Profile getCurrentProfile() {
        SharedPreferences prefs = AccessToken.prefs();
        String id = prefs.getString("id", null);
        if (id == null) return null;
        return new Profile(id, prefs.getString("first_name", null), prefs.getString("last_name", null),
                prefs.getString("name", null));
    }

    /** Keeps the profile across restarts, or clears it when null. Called by LoginManager. */
    public static void setCurrentProfile(Profile profile) {
        SharedPreferences.Editor editor = AccessToken.prefs().edit();
        if (profile == null) {
            editor.remove("id").remove("first_name").remove("last_name").remove("name");
        } else {
            editor.putString("id", profile.id).putString("first_name", profile.firstName)
                    .putString("last_name", profile.lastName).putString("name", profile.name);
        }
        editor.apply();
    }
}
