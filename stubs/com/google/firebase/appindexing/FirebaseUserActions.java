// Stand-in for Firebase App Indexing's FirebaseUserActions: user actions are not logged here.
package com.google.firebase.appindexing;

import android.content.Context;

public class FirebaseUserActions {

    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();

    public static FirebaseUserActions getInstance(Context context) {
        return INSTANCE;
    }

    public void start(Action action) {
    }

    public void end(Action action) {
    }
}
