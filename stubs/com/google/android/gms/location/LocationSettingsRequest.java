// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsRequest.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the location requests and two flags that SettingsApi reads straight from these fields;
 * build copies the list, so later builder calls leave a built request unchanged.
 */
public final class LocationSettingsRequest {

    final List<LocationRequest> requests;
    final boolean alwaysShow;
    final boolean needBle;

    private LocationSettingsRequest(List<LocationRequest> requests, boolean alwaysShow, boolean needBle) {
        this.requests = requests;
        this.alwaysShow = alwaysShow;
        this.needBle = needBle;
    }

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();
        private boolean alwaysShow;
        private boolean needBle;

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            alwaysShow = show;
            return this;
        }

        public Builder setNeedBle(boolean needBle) {
            this.needBle = needBle;
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<>(requests), alwaysShow, needBle);
        }
    }
}
