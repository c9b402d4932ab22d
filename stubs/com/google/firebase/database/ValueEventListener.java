// Stand-in for Firebase Realtime Database (not served here): the listener interface for node values.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
