// Stand-in for Firebase Realtime Database (not served here): a path into the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String childPath) {
        // Any characters are accepted here, while Firebase rejects paths containing '.', '#', '$',
        // '[' or ']'.
        String[] more = FirebaseDatabase.split(childPath);
        String[] joined = java.util.Arrays.copyOf(path, path.length + more.length);
        System.arraycopy(more, 0, joined, path.length, more.length);
        return new DatabaseReference(database, joined);
    }

    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    /** Stores value here (null removes the node); listeners whose node changed are answered. */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    /** Nothing to do: the data is local. */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
        return listener;
    }

    /** Answered once with the node's current value, then removed. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        database.listen(path, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                database.unlisten(path, this);
                listener.onDataChange(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onCancelled(error);
            }
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }
}
