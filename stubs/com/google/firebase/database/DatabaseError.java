// Stand-in for Firebase Realtime Database's DatabaseError. The in-memory stand-in never fails, so
// nothing creates one.
package com.google.firebase.database;

public class DatabaseError {
}
