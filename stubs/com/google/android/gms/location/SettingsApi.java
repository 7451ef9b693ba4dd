// Stand-in for Google Play services' com.google.android.gms.location.SettingsApi: answers from LocationManager and BluetoothAdapter.
package com.google.android.gms.location;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Answers at once from LocationManager and BluetoothAdapter instead of asking Play services, and
 * is a class where Play services declares an interface; the request's alwaysShow flag is never
 * read.
 */
public class SettingsApi {

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        LocationSettingsStates states = new LocationSettingsStates(
                manager.isProviderEnabled(LocationManager.GPS_PROVIDER),
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER),
                adapter != null && adapter.isEnabled());

        // Location is needed when any request is made, Bluetooth when the request asks for it.
        boolean ok = (request.requests.isEmpty() || states.isLocationUsable()) && (!request.needBle || states.isBleUsable());
        Status status = new Status(ok ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED);
        return new PendingResult<>(new LocationSettingsResult(status, states));
    }
}
