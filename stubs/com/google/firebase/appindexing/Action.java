// Stand-in for Firebase App Indexing's Action: a user action on a named URL.
package com.google.firebase.appindexing;

public interface Action {
}
