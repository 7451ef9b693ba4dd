// Stand-in for the Firebase realtime database client's com.firebase.client.AuthData (the result of a sign-in).
package com.firebase.client;

public class AuthData {
    private final String token;

    AuthData(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
