// Stands in for Google Maps' Circle (a renderer; nothing drawn): a live circle on a GoogleMap stand-in.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Copies its options on creation, and remove takes it out of the map's list. Setters change only
 * the stored values, and there are no setters for stroke width or z-index.
 */
public final class Circle {

    private final Collection<Circle> owner;
    private LatLng center;
    private double radius;
    private int fillColor;
    private int strokeColor;
    private final float strokeWidth;
    private final float zIndex;
    private boolean visible;

    // Made by GoogleMap.addCircle; owner is the map's list of circles.
    public Circle(CircleOptions options, Collection<Circle> owner) {
        this.owner = owner;
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
        zIndex = options.zIndex;
        visible = options.visible;
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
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
