// Stand-in for the Firebase realtime database client's com.firebase.client.ValueEventListener.
package com.firebase.client;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(FirebaseError firebaseError);
}
