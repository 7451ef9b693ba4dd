/*
 * Models a geofence as a circle around a center or, when a polygon is given, as that polygon, and
 * decides from each position fix whether it has been entered or left. checkEntered tests
 * containment, then applies an accuracy tolerance that depends on the current state. The caller
 * acts on the returned EnterState and records it with setEntered, which persists the change.
 * update refreshes the shape from another copy while keeping the local enter state.
 */
package io.prinedex.proximiiolibrary;

import android.location.Location;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

public class ProximiioGeofence extends ProximiioNetworkObject {

    public enum EventType {
        BEACON, INDOORATLAS, DISCONNECT, NATIVE, DELETED, TRILATERATED, CUSTOM
    }

    public enum Event {
        ENTER, EXIT
    }

    enum EnterState {
        ENTER, EXIT, NO_CHANGE
    }

    /**
     * Fraction of the radius used as slack: entry needs accuracy minus distance of at most 0.8
     * radius, exit happens above 1.2 radius.
     */
    private static final double ACCURACY_TOLERANCE_MULTIPLIER = 0.2;

    private double lat;
    private double lon;
    private double radius;
    @Nullable
    private double[][] polygon;
    @Nullable
    private String address;
    @Nullable
    private JSONObject metadata;
    /**
     * Non-null exactly while the geofence counts as entered; each visit gets a new random ID.
     */
    @Nullable
    private String enterID;
    @Nullable
    private Long enterTime;

    public boolean isEntered() {
        return enterID != null;
    }

    @Nullable
    String getEnterID() {
        return enterID;
    }

    @Nullable
    Long getEnterTime() {
        return enterTime;
    }

    /**
     * Acts only on a change of state, so repeated calls with the same value neither renew the ID
     * and time nor write to the database; a null database skips persistence.
     */
    void setEntered(boolean entered, ProximiioDatabase database) {
        if (entered && enterID == null) {
            enterTime = System.currentTimeMillis();
            enterID = UUID.randomUUID().toString();
            if (database != null) database.updateGeofenceEntered(this);
        } else if (!entered && enterID != null)  {
            enterTime = null;
            enterID = null;
            if (database != null) database.updateGeofenceEntered(this);
        }
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double getRadius() {
        return radius;
    }

    @Nullable
    public double[][] getPolygon() {
        // Copies only the outer array; the points themselves are shared.
        return polygon != null ? Arrays.copyOf(polygon, polygon.length) : null;
    }

    @Nullable
    public String getAddress() {
        return address;
    }

    @Nullable
    public JSONObject getMetadata() {
        return metadata;
    }

    ProximiioGeofence(String geofenceName, String geofenceID, @Nullable String department_id, double lat, double lon, double radius, @Nullable double[][] polygon, @Nullable String address, @Nullable String enterID, @Nullable Long enterTime, @Nullable JSONObject metadata) {
        super(geofenceID, department_id, ObjectType.GEOFENCES, geofenceName);
        init(lat, lon, radius, polygon, address, enterID, enterTime, metadata);
    }

    EnterState checkEntered(double lat, double lon, @Nullable Double accuracy) {
        // Distance to the center is computed even for polygons, where it only feeds the accuracy
        // test.
        float distance = getDistance(lat, lon);
        boolean inside;
        if (polygon == null) {
            inside = distance <= this.radius;
        } else {
            int n = polygon.length;
            // Winding-number test with points as [latitude, longitude]: an edge crossing the fix's
            // latitude upward with the fix to its west adds one, one crossing downward with the
            // fix to its east subtracts one; a nonzero total means inside.
            int wn = 0;
            for (int i = 0; i < n; ++i) {
                double[] a = polygon[i];
                double[] b = polygon[i != n - 1 ? i + 1 : 0];
                if (a[0] <= lat) {
                    if (b[0] > lat && isWest(a, b, lat, lon) > 0) ++wn;
                } else {
                    if (b[0]  <= lat && isWest(a, b, lat, lon) < 0) --wn;
                }
            }
            inside = wn != 0;
        }

        return checkEntered(lat, lon, accuracy, inside, distance);
    }

    private EnterState checkEntered(double lat, double lon, @Nullable Double accuracy, boolean inside, float distance) {
        if (!isEntered()) {
            // Example with radius 100 m and distance 10 m: accuracy 85 gives 75, within 80, so
            // ENTER; accuracy 95 gives 85, so NO_CHANGE.
            if (inside && (accuracy == null || (accuracy - distance <= this.radius - this.radius * ACCURACY_TOLERANCE_MULTIPLIER))) {
                return EnterState.ENTER;
            }
        } else {
            // With the same radius and distance, an accuracy of 135 gives 125, over 120, so EXIT
            // even while still inside.
            if (!inside || (accuracy != null && accuracy - distance > this.radius + this.radius * ACCURACY_TOLERANCE_MULTIPLIER)) {
                return EnterState.EXIT;
            }
        }
        return EnterState.NO_CHANGE;
    }

    /**
     * Cross product with longitude as x and latitude as y; positive when the point lies left of
     * the edge from a to b, i.e. west of a northward edge.
     */
    private double isWest(double[] a, double[] b, double lat, double lon) {
        return (b[1] - a[1]) * (lat - a[0]) - (lon - a[1]) * (b[0] - a[0]);
    }

    private float getDistance(double lat, double lon) {
        float[] res = new float[1];
        Location.distanceBetween(lat, lon, this.lat, this.lon, res);
        return res[0];
    }

    boolean atFloor(@Nullable ProximiioFloor floor) {
        // True when the second parent is the given floor, compared by reference, or when there is
        // none.
        ProximiioNetworkObject parent = getParents(2)[1];
        return floor == parent || parent == null;
    }

    @Override
    boolean update(ProximiioNetworkObject object) {
        if (object instanceof ProximiioGeofence) {
            ProximiioGeofence geofence = (ProximiioGeofence) object;
            // Passes its own enter ID and time so a refresh does not end an ongoing visit.
            init(geofence.lat, geofence.lon, geofence.radius, geofence.polygon, geofence.address, enterID, enterTime, geofence.metadata);
        }
        return super.update(object);
    }

    private void init(double lat, double lon, double radius, @Nullable double[][] polygon, @Nullable String address, @Nullable String enterID, @Nullable Long enterTime, @Nullable JSONObject metadata) {
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
        this.polygon = polygon;
        this.address = address;
        this.enterID = enterID;
        this.enterTime = enterTime;
        this.metadata = metadata;
        // The address doubles as the description.
        setDescription(address);
    }
}
