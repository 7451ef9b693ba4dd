// Stand-in for the IndoorAtlas SDK's com.indooratlas.android.sdk.IARegion.
package com.indooratlas.android.sdk;

public class IARegion {

    private final String id;

    private IARegion(String id) {
        this.id = id;
    }

    public static IARegion floorPlan(String id) {
        return new IARegion(id);
    }
}
