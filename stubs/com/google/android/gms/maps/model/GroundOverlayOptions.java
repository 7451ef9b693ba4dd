// Stands in for Google Maps' GroundOverlayOptions (a renderer; nothing drawn).
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {

    BitmapDescriptor image;
    LatLng position;
    float width;
    float height = -1f;
    float zIndex;

    public GroundOverlayOptions() {}

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    // width and height in meters.
    public GroundOverlayOptions position(LatLng location, float width, float height) {
        // Null location and negative sizes pass; the real class throws.
        this.position = location;
        this.width = width;
        this.height = height;
        return this;
    }

    // width in meters; the height follows the image's aspect ratio.
    public GroundOverlayOptions position(LatLng location, float width) {
        this.position = location;
        this.width = width;
        this.height = -1f;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
