// Stand-in for Firebase (a sign-in service that can't be had here): the members this app calls.
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
