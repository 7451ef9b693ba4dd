// Stands in for Google Maps' Polyline (a renderer; nothing drawn): a live polyline on a GoogleMap stand-in.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final Collection<Polyline> owner;
    private final List<LatLng> points;
    private int color;
    private float width;
    private final float zIndex;
    private boolean visible = true;

    // Made by GoogleMap.addPolyline; owner is the map's list of polylines.
    public Polyline(PolylineOptions options, Collection<Polyline> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        // options.clickable is not carried over; a Maps Polyline keeps it and reports it through
        // isClickable.
        zIndex = options.zIndex;
    }

    public void remove() {
        owner.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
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
