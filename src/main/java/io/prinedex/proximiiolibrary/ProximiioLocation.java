/*
 * Feeds fused-location fixes into the service's positionUpdate. On construction it registers a
 * callback with ProximiioLocationPermissions, and updates start only once that helper reports a
 * passed settings check through locationRequestSuccess. One static LocationRequest is shared by
 * every instance and by the callback; its priority and interval come from the current
 * application's native accuracy setting. destroy() clears the service and stops updates, which
 * also unregisters the callback.
 */
package io.prinedex.proximiiolibrary;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

@SuppressWarnings("AnonymousInnerClassMayBeStatic")
class ProximiioLocation implements LocationListener {

    private final static long SHORT_INTERVAL = 10000L;
    private final static long LONG_INTERVAL = 60000L;
    /**
     * Starts at high accuracy with a 10 s interval and a 2 s fastest interval until
     * refreshLocationRequest adjusts it.
     */
    private static LocationRequest locationRequest = new LocationRequest()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(SHORT_INTERVAL)
            .setFastestInterval(2000L);

    @Nullable
    private GoogleApiClient apiClient;
    @SuppressWarnings("CanBeFinal")
    @Nullable
    private ProximiioService service;

    private ProximiioLocationPermissions.LocationCallback locationCallback;
    private ProximiioLocationPermissions locationPermissions;

    /**
     * Stops start and stop from requesting or removing updates twice against the same client.
     */
    private boolean tracking;

    static LocationRequest getLocationRequest() {
        return locationRequest;
    }

    ProximiioLocation(@NonNull ProximiioService service, ProximiioLocationPermissions locationPermissions) {
        this.service = service;
        this.locationPermissions = locationPermissions;

        refreshLocationRequest(service);

        locationCallback = new ProximiioLocationPermissions.LocationCallback() {
            @Override
            public void locationRequestSuccess(@NonNull GoogleApiClient client) {
                apiClient = client;

                // The settings check can finish after destroy(). service is then null, so updates
                // are stopped instead of started.
                if (ProximiioLocation.this.service != null) {
                    startLocationUpdate();
                } else {
                    stopLocationUpdates();
                }
            }

            @Override
            public LocationRequest getLocationRequest() {
                return locationRequest;
            }

            @Override
            public boolean needsBluetooth() {
                // Returning false means this callback never makes the settings check ask for BLE.
                return false;
            }

        };

        locationPermissions.addCallback(locationCallback);
    }

    void destroy() {
        service = null;
        stopLocationUpdates();
    }

    private void startLocationUpdate() {
        // Updates are requested only while connected and not already tracking. A SecurityException
        // means fine location is not granted; tracking stays false, so a later success callback
        // tries again once permission is resolved.
        if (!tracking && apiClient != null && apiClient.isConnected()) {
            try {
                //noinspection ResultOfMethodCallIgnored
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                tracking = true;
            } catch (SecurityException e) {
                locationPermissions.resolvePermissions();
            }
        }
    }

    static void appRefresh(ProximiioService service, @Nullable ProximiioLocation location, ProximiioLocationPermissions locationPermissions) {
        // Only the priority is compared. Switching from GPS_HIGH_POWER to WIFI_BALANCED_POWER
        // (high to balanced) restarts updates, but an interval change with an unchanged priority
        // does not.
        int oldPriority = locationRequest.getPriority();
        refreshLocationRequest(service);

        if (oldPriority != locationRequest.getPriority()) {
            if (location != null) {
                location.stopLocationUpdates();
                // Stopping also removed the callback; adding it again runs the settings check
                // with the new request.
                locationPermissions.addCallback(location.locationCallback);
            } else {
                // With no instance, only the settings check reruns for the callbacks already
                // registered.
                locationPermissions.handleLocationRequests();
            }
        }
    }

    /**
     * A null service or application leaves the request unchanged. Non-native positioning switches
     * to low power and keeps the current interval.
     */
    static void refreshLocationRequest(ProximiioService service) {
        if (service != null) {
            ProximiioApplication app = service.getCurrentApplication();
            if (app != null) {
                if (app.isNativePositioning()) {
                    switch (app.getNativeAccuracy()) {
                        case GPS_HIGH_POWER:
                            locationRequest = locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                    .setInterval(SHORT_INTERVAL);
                            break;
                        case WIFI_BALANCED_POWER:
                            locationRequest = locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                                    .setInterval(LONG_INTERVAL);
                            break;
                        case CELLULAR_LOW_POWER:
                            locationRequest = locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER)
                                    .setInterval(LONG_INTERVAL);
                            break;
                    }
                } else {
                    locationRequest = locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                }
            }
        }
    }

    private void stopLocationUpdates() {
        if (apiClient != null && apiClient.isConnected()) {
            if (tracking) {
                //noinspection ResultOfMethodCallIgnored
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        apiClient, this);
                tracking = false;
            }
        }
        // Runs even when not tracking, so this instance gets no more locationRequestSuccess calls
        // until its callback is added again.
        locationPermissions.removeCallback(locationCallback);
    }

    @Override
    public void onLocationChanged(Location location) {
        // After destroy() the service is null and late fixes are dropped. The float accuracy is
        // widened to double.
        if (service != null) {
            service.positionUpdate(location.getLatitude(), location.getLongitude(), location.getAccuracy(), ProximiioGeofence.EventType.NATIVE);
        }
    }
}
