// Stand-in for the Firebase realtime database client's com.firebase.client.FirebaseError.
package com.firebase.client;

public class FirebaseError {
    public static final int INVALID_TOKEN = -7;

    private final int code;
    private final String message;

    public FirebaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "FirebaseError: " + message + " (" + code + ")";
    }
}
