// Stands in for Google Maps' GroundOverlay (a renderer; nothing drawn): a live overlay on a GoogleMap stand-in.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.Collection;

public final class GroundOverlay {

    private final Collection<GroundOverlay> owner;
    private final BitmapDescriptor image;
    private final LatLng position;
    private final float width;
    private final float height;
    private final float zIndex;
    private boolean visible = true;

    // Made by GoogleMap.addGroundOverlay; owner is the map's list of ground overlays.
    public GroundOverlay(GroundOverlayOptions options, Collection<GroundOverlay> owner) {
        this.owner = owner;
        image = options.image;
        position = options.position;
        width = options.width;
        if (options.height >= 0) {
            height = options.height;
        } else {
            // Height from the image's aspect ratio when the bitmap is known; a resource image
            // cannot be measured here and is taken as square.
            Bitmap bitmap = image != null ? image.getBitmap() : null;
            height = bitmap != null && bitmap.getWidth() > 0 ? width * bitmap.getHeight() / bitmap.getWidth() : width;
        }
        zIndex = options.zIndex;
    }

    public void remove() {
        owner.remove(this);
    }

    // For tests: the image the overlay shows.
    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
