/*
 * Holds a computed route as an ordered list of nodes, and tells whether a position has reached its
 * final part, within a distance in metres and optionally on a floor.
 */
package io.prinedex.proximiiolibrary;

import android.location.Location;
import android.support.annotation.Nullable;

import java.util.ArrayList;

public class ProximiioPathfindingResult {

    private ArrayList<ProximiioPathfindingNode> path;

    public ArrayList<ProximiioPathfindingNode> getPath() { return new ArrayList<>(path); }

    ProximiioPathfindingResult(ArrayList<ProximiioPathfindingNode> path) {
        this.path = path;
    }

    public boolean isFinished(double lat, double lon, double limit, @Nullable String floorID) {
        // Checks the last two points, the raw destination and the point before it; `getPath()`
        // always builds paths of at least two points.
        ProximiioPathfindingNode node1 = path.get(path.size() - 1);
        ProximiioPathfindingNode node2 = path.get(path.size() - 2);
        return (floorID == null || node1.getFloorID().equals(floorID) || node2.getFloorID().equals(floorID)) && (
                isNear(lat, lon, node1.getLat(), node1.getLon(), limit) || isNear(lat, lon, node2.getLat(), node2.getLon(), limit));
    }

    private boolean isNear(double lat1, double lon1, double lat2, double lon2, double limit) {
        float[] distanceArray = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, distanceArray);
        return distanceArray[0] <= limit;
    }

}
