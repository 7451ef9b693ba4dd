// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsStates.
package com.google.android.gms.location;

/**
 * Keeps only the usable flags; location counts as usable when either the GPS or the network
 * provider is.
 */
public final class LocationSettingsStates {

    private final boolean gpsUsable;
    private final boolean networkLocationUsable;
    private final boolean bleUsable;

    public LocationSettingsStates(boolean gpsUsable, boolean networkLocationUsable, boolean bleUsable) {
        this.gpsUsable = gpsUsable;
        this.networkLocationUsable = networkLocationUsable;
        this.bleUsable = bleUsable;
    }

    public boolean isLocationUsable() {
        return gpsUsable || networkLocationUsable;
    }

    public boolean isBleUsable() {
        return bleUsable;
    }
}
