// Stand-in for the IndoorAtlas SDK's com.indooratlas.android.sdk.IALocationRequest.
package com.indooratlas.android.sdk;

public class IALocationRequest {

    public static IALocationRequest create() {
        return new IALocationRequest();
    }
}
