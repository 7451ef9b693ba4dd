// Stands in for Google Maps' Projection (a renderer; nothing drawn): web mercator over a fixed screen, taken from the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    // The screen the stand-in map shows, in pixels, and the size of one map tile.
    static final int SCREEN_WIDTH = 1080;
    static final int SCREEN_HEIGHT = 1920;
    private static final double TILE_SIZE = 256.0;

    private final VisibleRegion visibleRegion;

    // The camera's target is the screen's centre; bearing and tilt are not taken into account.
    Projection(CameraPosition camera) {
        double worldSize = TILE_SIZE * Math.pow(2, camera.zoom);
        double centreX = (camera.target.longitude + 180.0) / 360.0 * worldSize;
        double sinLat = Math.sin(Math.toRadians(camera.target.latitude));
        double centreY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;

        double north = latitude(centreY - SCREEN_HEIGHT / 2.0, worldSize);
        double south = latitude(centreY + SCREEN_HEIGHT / 2.0, worldSize);
        double west;
        double east;
        if (SCREEN_WIDTH >= worldSize) {
            // The whole world fits across the screen.
            west = -180.0;
            east = Math.nextDown(180.0);
        } else {
            west = (centreX - SCREEN_WIDTH / 2.0) / worldSize * 360.0 - 180.0;
            east = (centreX + SCREEN_WIDTH / 2.0) / worldSize * 360.0 - 180.0;
        }
        LatLng nearLeft = new LatLng(south, west);
        LatLng nearRight = new LatLng(south, east);
        LatLng farLeft = new LatLng(north, west);
        LatLng farRight = new LatLng(north, east);
        visibleRegion = new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    private static double latitude(double y, double worldSize) {
        double clamped = Math.max(0, Math.min(worldSize, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clamped / worldSize))));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
