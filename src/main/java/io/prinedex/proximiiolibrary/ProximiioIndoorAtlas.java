/*
 * Wraps the IndoorAtlas location manager. It starts location updates on construction, limits how
 * fast the reported position may move between fixes, and forwards the result to the service as an
 * INDOORATLAS position update. setFloorPlanID tells the SDK which floor plan to use and restarts
 * smoothing. destroy releases the manager and stops forwarding.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.indooratlas.android.sdk.IALocation;
import com.indooratlas.android.sdk.IALocationListener;
import com.indooratlas.android.sdk.IALocationManager;
import com.indooratlas.android.sdk.IALocationRequest;
import com.indooratlas.android.sdk.IARegion;

class ProximiioIndoorAtlas {

    private static final String TAG = "ProximiioIndoorAtlas";
    /**
     * Largest allowed movement per fix: meters per second for fixes under CUTOFF_TIME seconds
     * apart, plain meters otherwise.
     */
    private static final float MAX_JUMP = 2f;
    private static final float CUTOFF_TIME = 1f;
    private static final float MIN_TIME = 0.25f;
    private String apiKey;
    private String apiSecret;

    String getApiKey() {
        return apiKey;
    }

    String getApiSecret() {
        return apiSecret;
    }

    private IALocationManager mIALocationManager;
    @Nullable
    private ProximiioService service;
    @Nullable
    private String floorPlanID;
    /**
     * Last position passed to the service; null until the first fix and after each floor-plan
     * change.
     */
    private Double lastLat;
    private Double lastLon;
    private long lastTimestamp;

    ProximiioIndoorAtlas(Context context, String apiKey, String apiSecret, @NonNull ProximiioService service) {
        Bundle b = new Bundle();
        b.putString("com.indooratlas.android.sdk.intent.extras.apiKey", apiKey);
        b.putString("com.indooratlas.android.sdk.intent.extras.apiSecret", apiSecret);
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;

        this.service = service;

        // The key and secret reach the SDK through the creation bundle.
        mIALocationManager = IALocationManager.create(context, b);

        mIALocationManager.requestLocationUpdates(IALocationRequest.create(), new IALocationListener() {
            @Override
            public void onLocationChanged(IALocation location) {
                // Fixes arriving after destroy are ignored.
                if (ProximiioIndoorAtlas.this.service != null) {
                    long timestamp = System.nanoTime();
                    if (lastLat != null && lastLon != null) {
                        float[] res = new float[1];
                        Location.distanceBetween(lastLat, lastLon, location.getLatitude(), location.getLongitude(), res);
                        // Seconds since the previous fix, from the monotonic nanosecond clock.
                        float timeDelta = timestamp - lastTimestamp;
                        timeDelta /= 1000000000;
                        // Under one second the distance becomes a speed, with the interval floored
                        // at 0.25 s so very close fixes are not inflated further; longer gaps
                        // compare the raw distance.
                        if (timeDelta < CUTOFF_TIME) {
                            if (timeDelta < MIN_TIME) timeDelta = MIN_TIME;
                            res[0] /= timeDelta;
                        }
                        // Moves only part of the way toward the new fix: 3 m in 0.5 s is 6 m/s, so
                        // adj is 1/3 and the position advances 1 m; 3 m after 2 s is not divided
                        // and advances 2 m.
                        if (res[0] > MAX_JUMP) {
                            float adj = MAX_JUMP / res[0];
                            lastLat = lastLat + (location.getLatitude() - lastLat) * adj;
                            lastLon = lastLon + (location.getLongitude() - lastLon) * adj;
                        } else {
                            lastLat = location.getLatitude();
                            lastLon = location.getLongitude();
                        }
                    } else {
                        lastLat = location.getLatitude();
                        lastLon = location.getLongitude();
                    }
                    lastTimestamp = timestamp;
                    // The reported accuracy is passed through unchanged, even when the position
                    // was held back.
                    ProximiioIndoorAtlas.this.service.positionUpdate(lastLat, lastLon, location.getAccuracy(), ProximiioGeofence.EventType.INDOORATLAS);
                }
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Every listed status is ignored; only values outside them are logged.
                switch (status) {
                    case 0:
                        // nop
                        break;
                    case 1:
                        // nop
                        break;
                    case 2:
                        // nop
                        break;
                    case 10:
                        // nop
                        break;
                    case 11:
                        switch (extras.getInt("quality")) {
                            default:
                                break;
                        }
                        break;
                    default:
                        Log.w(TAG, "Unknown status: " + status);
                }
            }
        });
    }

    /**
     * The manager is null afterwards, so setFloorPlanID must not be called after this.
     */
    void destroy() {
        mIALocationManager.destroy();
        mIALocationManager = null;
        this.service = null;
    }

    void setFloorPlanID(@NonNull String floorPlanID) {
        // Clearing the last position makes the next fix be taken as is, rather than limited
        // against a position from the previous floor.
        this.lastLat = null;
        this.lastLon = null;
        // The SDK is told only when the ID actually changes.
        if (!floorPlanID.equals(this.floorPlanID)) {
            this.floorPlanID = floorPlanID;
            mIALocationManager.setLocation(IALocation.from(IARegion.floorPlan(floorPlanID)));
        }
    }
}
