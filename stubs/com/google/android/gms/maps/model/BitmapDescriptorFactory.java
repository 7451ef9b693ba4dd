// Stands in for Google Maps' BitmapDescriptorFactory (a renderer; nothing drawn).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Descriptors only record the bitmap, resource id or hue they were made from, and nothing is
 * loaded; just two hue constants are defined.
 */
public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0f;
    public static final float HUE_BLUE = 240f;

    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, 0, Float.NaN);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId, Float.NaN);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(null, 0, hue);
    }
}
