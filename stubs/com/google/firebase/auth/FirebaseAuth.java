// Stand-in for Firebase Auth's FirebaseAuth: a sign-in service that is not served here. Nobody is
// signed in until the sign-in screen stand-in (FirebaseUI's KickoffActivity) is confirmed.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** Called by the confirmed sign-in screen stand-in. */
    public void updateCurrentUser(FirebaseUser user) {
        currentUser = user;
    }
}
