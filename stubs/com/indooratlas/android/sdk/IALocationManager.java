// Stand-in for the IndoorAtlas SDK's com.indooratlas.android.sdk.IALocationManager: hands on to Android's LocationManager.
package com.indooratlas.android.sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IALocationManager {

    private final LocationManager manager;
    // The extras it was created with (API key and secret).
    private final Bundle extras;
    // The last location set by the host, e.g. the floor plan region.
    private IALocation location;
    private final List<android.location.LocationListener> listeners = new ArrayList<>();

    private IALocationManager(Context context, Bundle extras) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.extras = extras;
    }

    public static IALocationManager create(Context context, Bundle extras) {
        return new IALocationManager(context, extras);
    }

    // Every provider but the passive one is listened to, on the main looper; each fix reaches the listener.
    public void requestLocationUpdates(IALocationRequest request, final IALocationListener listener) {
        // The request argument is ignored, and each platform fix arrives with a null region,
        // unlike the IndoorAtlas SDK's own positioning.
        android.location.LocationListener platform = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location fix) {
                listener.onLocationChanged(new IALocation(fix, null));
            }
        };
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, 0L, 0f, platform, Looper.getMainLooper());
            }
        }
        listeners.add(platform);
    }

    public void setLocation(IALocation location) {
        this.location = location;
    }

    public void destroy() {
        for (android.location.LocationListener platform : listeners) {
            manager.removeUpdates(platform);
        }
        listeners.clear();
    }
}
