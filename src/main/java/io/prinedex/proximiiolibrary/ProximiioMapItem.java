/*
 * Wraps an input or geofence as a ClusterItem so it can be clustered on a map. The constructor
 * used fixes the type: a plain point is INPUTS, while the radius and polygon forms are GEOFENCES.
 * getSnippet labels the item from that type.
 */
package io.prinedex.proximiiolibrary;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;

class ProximiioMapItem implements ClusterItem {

    private ProximiioNetworkObject.ObjectType type;

    /**
     * Stays 0 unless the radius constructor or setRadius sets it.
     */
    private double radius;
    private LatLng position;
    /**
     * Allocated only by the polygon constructor; inputs and circular geofences return null from
     * getPolygon.
     */
    private ArrayList<LatLng> polygon;
    private String title;

    ProximiioNetworkObject.ObjectType getType() {
        return type;
    }

    double getRadius() {
        return radius;
    }

    ArrayList<LatLng> getPolygon() {
        return polygon;
    }

    void setPosition(LatLng position) {
        this.position = position;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    void setRadius(double radius) {
        this.radius = radius;
    }

    void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Replaces all vertices, reading each inner array as latitude then longitude. For example,
     * {{60.1, 24.9}} becomes one LatLng(60.1, 24.9).
     */
    void setPolygon(double[][] polygon) {
        this.polygon.clear();
        for (double[] point : polygon) {
            this.polygon.add(new LatLng(point[0], point[1]));
        }
    }

    @Override
    public String getSnippet() {
        // Every type other than INPUTS is labelled "Geofence".
        return type == ProximiioNetworkObject.ObjectType.INPUTS ? "Input" : "Geofence";
    }

    ProximiioMapItem(double lat, double lon, String title) {
        this.position = new LatLng(lat, lon);
        this.title = title;
        this.type = ProximiioNetworkObject.ObjectType.INPUTS;
    }

    ProximiioMapItem(double lat, double lon, double radius, String title) {
        this.position = new LatLng(lat, lon);
        this.radius = radius;
        this.title = title;
        this.type = ProximiioNetworkObject.ObjectType.GEOFENCES;
    }

    ProximiioMapItem(double lat, double lon, double[][] polygon, String title) {
        this.position = new LatLng(lat, lon);
        // Capacity is set to the vertex count before setPolygon clears and fills the list.
        this.polygon = new ArrayList<>(polygon.length);
        setPolygon(polygon);
        this.title = title;
        this.type = ProximiioNetworkObject.ObjectType.GEOFENCES;
    }

}
