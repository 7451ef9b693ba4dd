// Stands in for Google Maps' PolygonOptions (a renderer; nothing drawn).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * addAll appends points, and stroke width and geodesic are stored here, but Polygon copies
 * neither.
 */
public final class PolygonOptions {

    final List<LatLng> points = new ArrayList<>();
    int fillColor;
    int strokeColor = 0xff000000;
    float strokeWidth = 10f;
    float zIndex;
    boolean geodesic;

    public PolygonOptions() {}

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolygonOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }
}
