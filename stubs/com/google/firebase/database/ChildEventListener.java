// Stand-in for Firebase Realtime Database's ChildEventListener (not served here).
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    /** Never called by the stand-in: children only move when an ordering child changes, which it reports as a change. */
    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    /** Never called by the stand-in: reads do not fail. */
    void onCancelled(DatabaseError databaseError);
}
