/*
 * Works through three stages in order: a Google Play Services connection, the fine-location
 * permission, and then a location-settings check. It tells registered LocationCallbacks when
 * settings allow them to start. setAPI starts the connection, and onConnected clears stored
 * connection problems and checks permission. Once both the permission and applicationLoaded() are
 * in, init is set and every callback's request is checked together. A failure at any stage asks
 * for UI through service.sendMessage and api.apiUI, guarded by counters that reset after
 * UI_TIMEOUT; answers come back through permissionResult, playServiceResult and locationResult.
 */
package io.prinedex.proximiiolibrary;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("AnonymousInnerClassMayBeStatic")
class ProximiioLocationPermissions implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "ProximiioLocationPerms";

    /**
     * RETRY_TIME (30 s) delays reconnecting while Play Services updates. UI_TIMEOUT (60 s) is how
     * long a shown resolution blocks another.
     */
    private static final int RETRY_TIME = 30000;
    private static final int UI_TIMEOUT = 60000;

    /**
     * Each pending failure is kept so requestedProximiio can show its resolution again.
     */
    @Nullable
    private ConnectionResult serviceResolve;
    @Nullable
    private ConnectionResult errorResolve;
    @Nullable
    private LocationSettingsResult locationResolve;

    private Context context;
    /**
     * Stays true while fine location still needs granting. Only a granted result clears it.
     */
    private boolean permissionResolve;
    @Nullable
    private ProximiioService service;

    private Handler handler;
    private boolean permissions;
    /**
     * A value above zero means a resolution UI is shown and awaiting its result; zero or below
     * allows a new one.
     */
    private int permissionResolveInProgress;
    private int serviceResolveInProgress;
    private int locationResolveInProgress;
    private ArrayList<LocationCallback> locationCallbacks;
    private GoogleApiClient apiClient;
    private BroadcastReceiver providerReceiver;
    /**
     * Until this is set, handleLocationRequests does nothing, so no check runs before both
     * permission and application load.
     */
    private boolean init;
    private boolean applicationLoaded;

    private ProximiioServiceAPI api;

    /**
     * Connecting waits until here because every resolution path calls api.apiUI. The connect call
     * is skipped if already connected or connecting.
     */
    void setAPI(ProximiioServiceAPI api) {
        this.api = api;
        if (!apiClient.isConnected() && !apiClient.isConnecting()) {
            apiClient.connect();
        }
    }

    private Runnable locationResolveCheck;
    private Runnable permissionResolveCheck;
    private Runnable serviceResolveCheck;

    ProximiioLocationPermissions(Context context, ProximiioService service) {
        this.context = context;
        this.service = service;

        locationCallbacks = new ArrayList<>();

        // Handler() binds to the Looper of the creating thread, so timeouts and the retry run
        // there.
        handler = new Handler();
        // If no result arrives within UI_TIMEOUT, each runnable resets its counter to 0 so a later
        // failure can show UI again.
        locationResolveCheck = new Runnable() {
            @Override
            public void run() {
                locationResolveInProgress = 0;
            }
        };
        permissionResolveCheck = new Runnable() {
            @Override
            public void run() {
                permissionResolveInProgress = 0;
            }
        };
        serviceResolveCheck = new Runnable() {
            @Override
            public void run() {
                serviceResolveInProgress = 0;
            }
        };

        providerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                //noinspection ConstantConditions
                boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // A provider being switched on triggers a new settings check once checks run at
                // all; the counter rise is balanced when that check returns.
                if (init && (gpsEnabled || networkEnabled)) {
                    locationResolveInProgress++;
                    handleLocationRequests(true);
                }
            }
        };
        // Registered here and unregistered in destroy().
        context.registerReceiver(providerReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));

        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    void addCallback(LocationCallback callback) {
        locationCallbacks.add(callback);
        // With permission already held, a new callback triggers a check at once, which still does
        // nothing before init. Otherwise it waits for initLocationRequests.
        if (permissions) {
            handleLocationRequests();
        }
    }

    void removeCallback(LocationCallback callback) {
        locationCallbacks.remove(callback);
    }

    void requestedProximiio() {
        // The check reruns only when nothing is pending. Each pending resolution is reissued, and
        // the counter guards keep an already shown dialog from appearing twice.
        if (permissions && !permissionResolve && serviceResolve == null && errorResolve == null) {
            handleLocationRequests();
        }

        if (permissionResolve) {
            resolvePermissions();
        }

        if (serviceResolve != null) {
            resolveServices(serviceResolve);
        }

        if (errorResolve != null) {
            resolveError(errorResolve);
        }
    }

    void handleLocationRequests() {
        handleLocationRequests(false);
    }

    private void handleLocationRequests(final boolean addToLocationResolve) {
        if (init) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .setAlwaysShow(true);

            // BLE can only be requested from API 18. One callback needing it is enough, hence the
            // break.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                for (LocationCallback c : locationCallbacks) {
                    if (c.needsBluetooth()) {
                        builder.setNeedBle(true);
                        break;
                    }
                }
            }

            // Every non-null request is merged into one check; a callback returning null adds
            // nothing.
            for (LocationCallback c : locationCallbacks) {
                LocationRequest r = c.getLocationRequest();
                if (r != null) {
                    builder.addLocationRequest(r);
                }
            }

            LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                    final Status status = locationSettingsResult.getStatus();
                    //noinspection SwitchStatementWithoutDefaultBranch
                    switch (status.getStatusCode()) {
                        // SUCCESS notifies all callbacks and RESOLUTION_REQUIRED asks for UI.
                        // Other codes reach only the partial check below.
                        case LocationSettingsStatusCodes.SUCCESS:
                            locationResultOK();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            resolveLocation(locationSettingsResult);
                            break;
                    }
                    // Runs after RESOLUTION_REQUIRED too, so callbacks whose needs are already met
                    // start without waiting for the dialog.
                    if (!status.isSuccess()) {
                        checkPartialLocationing(locationSettingsResult);
                    }

                    // Balances the increment made by the provider receiver before this check.
                    if (addToLocationResolve) {
                        locationResolveInProgress--;
                    }
                }
            });

        }
    }

    private void locationResultOK() {
        for (LocationCallback c : locationCallbacks) {
            c.locationRequestSuccess(apiClient);
        }
    }

    private void checkPartialLocationing(LocationSettingsResult locationSettingsResult) {
        LocationSettingsStates states = locationSettingsResult.getLocationSettingsStates();
        if (states != null) {
            for (@SuppressWarnings("ForLoopReplaceableByForEach") LocationCallback c : locationCallbacks) {
                LocationRequest r = c.getLocationRequest();
                // && binds tighter than ||, so a callback is notified unless it needs BLE that is
                // unusable, or has a request while location is unusable. For example,
                // ProximiioLocation (no BLE, has a request) is notified only if location is
                // usable; a callback with no BLE and a null request is always notified.
                if (!(c.needsBluetooth() && !states.isBleUsable() || r != null && !states.isLocationUsable())) {
                    c.locationRequestSuccess(apiClient);
                }
            }
        }
    }

    void applicationLoaded() {
        applicationLoaded = true;
        initLocationRequests();
    }

    private void initLocationRequests() {
        // Needs both permission and application load, whichever comes last. init makes this path
        // run once; later checks come through addCallback, requestedProximiio or the provider
        // receiver.
        if (permissions && applicationLoaded && !init) {
            init = true;
            handleLocationRequests();
        }
    }

    private void checkPermissions() {
        int grant = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (grant != PackageManager.PERMISSION_GRANTED) {
            resolvePermissions();
        } else {
            permissions = true;
            initLocationRequests();
        }
    }

    void permissionResult(HashMap<String, Integer> results) {
        // The result ends the pending request, so the counter drops and its timeout is cancelled.
        permissionResolveInProgress--;
        handler.removeCallbacks(permissionResolveCheck);
        // Only a granted fine-location result clears permissionResolve. A denial leaves it true,
        // so requestedProximiio asks again.
        if (!results.isEmpty() && results.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            permissionResolve = false;
            permissions = true;
            initLocationRequests();
        } else {
            Log.w(TAG, "Permission was denied!");
        }
    }

    void resolvePermissions() {
        // Only one request is shown at a time. permissionResolve is still set when skipped, so a
        // replay can happen later.
        if (permissionResolveInProgress <= 0) {
            permissionResolveInProgress = 1;
            handler.postDelayed(permissionResolveCheck, UI_TIMEOUT);

            String permission = Manifest.permission.ACCESS_FINE_LOCATION;

            //noinspection ConstantConditions
            service.sendMessage(Proximiio.REQUEST_LOCATION_PERMISSIONS, new String[]{permission});

            api.apiUI(ProximiioServiceAPI.API_UI.REQUEST_PERMISSIONS, (Object) new String[]{permission});
        }
        permissionResolve = true;
    }

    void playServiceResult(int resultCode) {
        serviceResolveInProgress--;
        handler.removeCallbacks(serviceResolveCheck);

        // On RESULT_OK, reconnecting leads to onConnected, which clears the stored failures.
        // Otherwise they stay stored for replay.
        if (resultCode == Activity.RESULT_OK) {
            apiClient.connect();
        } else {
            Log.e(TAG, "Google Play Services were not resolved!");
        }
    }

    private void resolveServices(ConnectionResult connectionResult) {
        if (serviceResolveInProgress <= 0) {
            serviceResolveInProgress = 1;
            handler.postDelayed(serviceResolveCheck, UI_TIMEOUT);

            //noinspection ConstantConditions
            service.sendMessage(Proximiio.RESOLVE_PLAY_SERVICES, connectionResult);

            api.apiUI(ProximiioServiceAPI.API_UI.REQUEST_PLAY_SERVICES, connectionResult);
        }
        // Stored even when the UI was skipped because one is already shown.
        serviceResolve = connectionResult;
    }

    private void resolveError(ConnectionResult connectionResult) {
        // Shares serviceResolveInProgress with resolveServices, so only one Play Services dialog
        // of either kind is shown at a time.
        if (serviceResolveInProgress <= 0) {
            serviceResolveInProgress = 1;
            handler.postDelayed(serviceResolveCheck, UI_TIMEOUT);

            //noinspection ConstantConditions
            service.sendMessage(Proximiio.ERROR_DIALOG, connectionResult.getErrorCode());

            api.apiUI(ProximiioServiceAPI.API_UI.REQUEST_PLAY_SERVICES_BY_ERROR, connectionResult.getErrorCode());
        }
        errorResolve = connectionResult;
    }

    void locationResult(int resultCode) {
        locationResolveInProgress--;
        handler.removeCallbacks(locationResolveCheck);

        // On refusal, the partial check with the last stored settings result still starts
        // callbacks whose needs are met.
        if (resultCode != Activity.RESULT_OK) {
            checkPartialLocationing(locationResolve);
            Log.w(TAG, "Locationing and/or Bluetooth denied!");
        }
    }

    private void resolveLocation(LocationSettingsResult locationSettingsResult) {
        if (locationResolveInProgress <= 0) {
            locationResolveInProgress = 1;
            handler.postDelayed(locationResolveCheck, UI_TIMEOUT);

            //noinspection ConstantConditions
            service.sendMessage(Proximiio.REQUEST_LOCATION, locationSettingsResult.getStatus());

            Status status = locationSettingsResult.getStatus();
            if (status != null) {
                api.apiUI(ProximiioServiceAPI.API_UI.REQUEST_LOCATION, status);
            }
        }
        locationResolve = locationSettingsResult;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // A successful connection means earlier connection failures no longer need resolving.
        serviceResolve = null;
        errorResolve = null;

        checkPermissions();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.w(TAG, "Connection to Google Play Services suspended! (" + cause + ")");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.w(TAG, "Connection to Google Play Services failed with error: " + connectionResult.getErrorMessage() + " (" + connectionResult.getErrorCode() + ")");
        if (service != null) {
            // Resolvable failures get the resolution flow. The three listed codes get the error
            // dialog, SERVICE_UPDATING retries after RETRY_TIME, and other codes are only logged.
            if (connectionResult.hasResolution()) {
                resolveServices(connectionResult);
            } else {
                //noinspection SwitchStatementWithoutDefaultBranch
                switch (connectionResult.getErrorCode()) {
                    case ConnectionResult.SERVICE_MISSING:
                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    case ConnectionResult.SERVICE_DISABLED:
                        resolveError(connectionResult);
                        break;
                    case ConnectionResult.SERVICE_UPDATING:
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (service != null) {
                                    apiClient.connect();
                                }
                            }
                        }, RETRY_TIME);
                        break;
                }
            }
        }
    }

    void destroy() {
        context.unregisterReceiver(providerReceiver);

        // A null token removes every pending runnable, including the timeouts and any retry.
        handler.removeCallbacksAndMessages(null);

        apiClient.disconnect();

        // With service null, a queued retry cannot reconnect and later connection failures ask for
        // no UI.
        service = null;
    }


    /**
     * Callers supply their request and BLE need, and are told when settings allow them to start.
     */
    interface LocationCallback {

        @SuppressWarnings("unused")
        void locationRequestSuccess(@NonNull GoogleApiClient apiClient);

        boolean needsBluetooth();

        @Nullable
        @SuppressWarnings("unused")
        LocationRequest getLocationRequest();
    }
}
