// Stand-in for Firebase Realtime Database's ValueEventListener (not served here).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    /** Never called by the stand-in: reads do not fail. */
    void onCancelled(DatabaseError databaseError);
}
