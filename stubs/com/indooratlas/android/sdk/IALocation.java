// Stand-in for the IndoorAtlas SDK's com.indooratlas.android.sdk.IALocation: wraps an android.location.Location.
package com.indooratlas.android.sdk;

import android.location.Location;

public class IALocation {

    private final Location location;
    private final IARegion region;

    IALocation(Location location, IARegion region) {
        this.location = location;
        this.region = region;
    }

    // A location that only names the region the device is in.
    public static IALocation from(IARegion region) {
        return new IALocation(new Location("IndoorAtlas"), region);
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public float getAccuracy() {
        return location.getAccuracy();
    }
}
