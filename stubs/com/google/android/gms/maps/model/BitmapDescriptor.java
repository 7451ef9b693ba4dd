// Stands in for Google Maps' BitmapDescriptor (a renderer; nothing drawn): it keeps what it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    // For tests: the bitmap given to fromBitmap, else null.
    public Bitmap getBitmap() {
        return bitmap;
    }

    // For tests: the resource given to fromResource, else 0.
    public int getResourceId() {
        return resourceId;
    }

    // For tests: the hue given to defaultMarker, else NaN.
    public float getHue() {
        return hue;
    }
}
