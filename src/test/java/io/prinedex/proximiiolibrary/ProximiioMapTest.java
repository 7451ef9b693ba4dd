/*
 * Tests ProximiioGoogleMapHelper against a GoogleMap object whose markers, overlays, circles,
 * polygons and polylines are read back after each step. Before each test, venue seeds a two-floor
 * place on the SERVER and logs in with a Keeper listener that keeps items by name. builder and
 * open make a helper and register it as the map listeners the tests fire. position feeds custom
 * input positions through the API. titles, awaitTitles and tap read or click markers by title, so
 * most checks compare sorted marker titles. Work that arrives asynchronously is polled with
 * Host.await.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static io.prinedex.proximiiolibrary.ProximiioGoogleMapHelper.ClusterState.ALWAYS_CLUSTER;
import static io.prinedex.proximiiolibrary.ProximiioGoogleMapHelper.ClusterState.NEVER_CLUSTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map helper's jobs, each through its Builder, with the helper as the map's listeners, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProximiioMapTest {
    /**
     * Four anchors 0.0001° of latitude and 0.0002° of longitude either side of 60, 24, so each
     * plan is centred on the place's location; both floors share them.
     */
    private static final String CORNERS = "[{lat: 60.0001, lng: 23.9998}, {lat: 60.0001, lng: 24.0002}, {lat: 59.9999, lng: 23.9998}, {lat: 59.9999, lng: 24.0002}]";
    /**
     * Maps each key given to add to the id SERVER.add returned, so later JSON can name parents and
     * pathfinding nodes can name floors.
     */
    private final Map<String, String> ids = new HashMap<>();
    private final GoogleMap map = new GoogleMap();
    /**
     * The floor names passed to the builder's changedFloor callback, in order, with null for a
     * null floor.
     */
    private final List<String> floors = new ArrayList<>();
    private Host host;
    private ProximiioAPI api;
    /**
     * The Keeper from ProximiioEditTest; items are looked up through kept by name, as D0 is for
     * the edits.
     */
    private final ProximiioEditTest.Keeper items = new ProximiioEditTest.Keeper();
    private String email;
    private ProximiioGoogleMapHelper helper;

    /**
     * A place with floors Ground (level 0) and First (level 1), each with a plan and a department; on Ground the
     * custom inputs I0, I2, I3, the circle geofence G0 and the polygon geofence P0; on First the input I1 and the
     * geofence G1. The place's pathfinding nodes run n1-n2-n3 on Ground and n4-n5 on First, with stairs n2-n4.
     */
    @Before
    public void venue() throws JSONException {
        email = Host.account("{}");
        add("P", "places", "{name: 'Venue', location: {lat: 60, lng: 24}}");
        // Both floors use the same anchors but have different plan images served by the SERVER.
        add("Ground", "floors", "{name: 'Ground', level: 0, place_id: '" + ids.get("P") + "', anchors: " + CORNERS + ", floorplan_image_url: '" + Host.SERVER.url() + "images/plan.png'}");
        add("First", "floors", "{name: 'First', level: 1, place_id: '" + ids.get("P") + "', anchors: " + CORNERS + ", floorplan_image_url: '" + Host.SERVER.url() + "images/first.png'}");
        add("D0", "departments", "{name: 'D0', floor_id: '" + ids.get("Ground") + "'}");
        add("D1", "departments", "{name: 'D1', floor_id: '" + ids.get("First") + "'}");
        // All inputs sit at latitude 60, and only longitude differs: I0 at 23.9997, I2 at 23.9999,
        // I3 at 24.0001, I1 at 24.0003.
        input("I0", "D0", 23.9997);
        input("I2", "D0", 23.9999);
        input("I3", "D0", 24.0001);
        input("I1", "D1", 24.0003);
        add("G0", "geofences", "{name: 'G0', department_id: '" + ids.get("D0") + "', area: {lat: 60.00005, lng: 24}, radius: 5}");
        add("G1", "geofences", "{name: 'G1', department_id: '" + ids.get("D1") + "', area: {lat: 60, lng: 24.0003}, radius: 2}");
        // The three-point polygon is what makes P0's drawn area a polygon with 3 points rather
        // than a circle.
        add("P0", "geofences", "{name: 'P0', department_id: '" + ids.get("D0") + "', area: {lat: 59.99995, lng: 24}, radius: 3,"
                + " polygon: [[59.9999, 23.9999], [59.9999, 24.0001], [60, 24]]}");
        // The nodes name the floors, so they are set on the stored place once the floors have ids
        String nodes = node("n1", 23.9997, "Ground", "n2") + node("n2", 24, "Ground", "n1', 'n3', 'n4") + node("n3", 24.0003, "Ground", "n2")
                + node("n4", 24, "First", "n2', 'n5") + node("n5", 24.0003, "First", "n4");
        // node puts a comma before each entry, so substring(1) drops the leading one before the
        // list is wrapped in brackets. The array is put on the stored place object, not added as a
        // new item.
        Host.SERVER.get(email, "places", ids.get("P")).put("pathfinding", new JSONArray("[" + nodes.substring(1) + "]"));
        // The host and the login are made only after every item exists, so the first load brings
        // them all.
        host = new Host(true);
        api = host.login(items, email);
    }

    private void add(String key, String type, String json) throws JSONException {
        ids.put(key, Host.SERVER.add(email, type, new JSONObject(json)));
    }

    private void input(String name, String department, double lng) throws JSONException {
        add(name, "inputs", "{name: '" + name + "', type: 'Custom', department_id: '" + ids.get(department) + "', data: {marker: {lat: 60, lng: " + lng + "}}}");
    }

    private String node(String id, double lng, String floor, String neighbours) {
        // neighbours is spliced between quotes, so the string n1', 'n3', 'n4 expands to three
        // quoted ids.
        return ",{id: '" + id + "', lat: 60, lon: " + lng + ", floorID: '" + ids.get(floor) + "', neighbourIDs: ['" + neighbours + "']}";
    }

    private ProximiioGoogleMapHelper.Builder builder() {
        // Every helper built here appends its floor changes to floors.
        return new ProximiioGoogleMapHelper.Builder(host.app, map).listener(new ProximiioGoogleMapHelper.Listener() {
            @Override
            public void changedFloor(ProximiioFloor floor) {
                floors.add(floor == null ? null : floor.getName());
            }
        });
    }

    /** Builds the helper, sets it as the map's listeners, and lets its own client bind and take in the items. */
    private ProximiioGoogleMapHelper open(ProximiioGoogleMapHelper.Builder builder) {
        helper = builder.build();
        map.setOnCameraIdleListener(helper);
        map.setOnCameraMoveStartedListener(helper);
        map.setOnMapClickListener(helper);
        map.setOnMarkerClickListener(helper);
        map.setOnMyLocationButtonClickListener(helper);
        Host.later(0);
        return helper;
    }

    /** The device's position as a custom input gives it (its floor follows the input's). */
    private void position(String input, double lng, double accuracy) {
        // Latitude is fixed at 60 to match every item. Host.later(0) lets the position reach the
        // map before the test checks it.
        api.customInputPosition(ids.get(input), 60, lng, accuracy);
        Host.later(0);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // String.valueOf turns a cluster marker's null title into "null"; sorting makes the
            // list comparable with the sorted expected names.
            titles.add(String.valueOf(marker.getTitle()));
        }
        Collections.sort(titles);
        return titles;
    }

    private void awaitTitles(final String... expected) {
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return titles().equals(Arrays.asList(expected));
            }
        });
    }

    private void tap(String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                // Clicks every marker with that title, calling the helper directly as the map
                // would.
                helper.onMarkerClick(marker);
            }
        }
    }

    private static void near(double lat, double lng, LatLng point) {
        // A tolerance of 1e-7 degrees is far finer than the 0.0001° spacing between items.
        assertEquals(lat, point.latitude, 1e-7);
        assertEquals(lng, point.longitude, 1e-7);
    }

    @Test
    public void floorPlanIsTheServedImageAtTheAnchorsPivotAndSize() {
        open(builder().floorID(ids.get("Ground")));
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !map.getGroundOverlays().isEmpty();
            }
        });
        GroundOverlay plan = map.getGroundOverlays().get(0);
        near(60, 24, plan.getPosition());
        // 0.0004° of longitude and 0.0002° of latitude at 60° north
        assertEquals(22.32, plan.getWidth(), 0.02);
        assertEquals(22.28, plan.getHeight(), 0.02);
        // the served 64 px square, not scaled up
        assertEquals(64, plan.getImage().getBitmap().getWidth());

        // Turning the plan off removes the overlay at once, without any waiting.
        helper.setShowFloorPlan(false);
        assertTrue(map.getGroundOverlays().isEmpty());
    }

    @Test
    public void markersFollowTheFloorListsFlagsAndClusteringAndTapsShowAreas() {
        // I2 is excluded, which leaves four Ground items, one below the count at which they
        // cluster.
        open(builder().floorID(ids.get("Ground")).excludeMarkers(new String[]{ids.get("I2")}).clusterMarkers(ALWAYS_CLUSTER).showFloorPlan(false));
        awaitTitles("G0", "I0", "I3", "P0");
        // The first tap on G0 draws its circle with the stored centre and 5 m radius, and the tap
        // on P0 draws its 3-point polygon. The second tap on G0 removes only G0's circle.
        tap("G0");
        tap("P0");
        Circle area = map.getCircles().get(0);
        near(60.00005, 24, area.getCenter());
        assertEquals(5, area.getRadius(), 0);
        assertEquals(3, map.getPolygons().get(0).getPoints().size());
        tap("G0");
        assertTrue(map.getCircles().isEmpty());

        // four items are no cluster, five are, until the camera zooms in close
        helper.setExcludeMarkers(null);
        // Without the exclusion the five items cluster into one marker titled null, and P0's
        // polygon goes with its marker.
        awaitTitles("null");
        assertTrue(map.getPolygons().isEmpty());
        // Zooming to 21 and reporting the camera idle splits the cluster apart again.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(60, 24), 21));
        helper.onCameraIdle();
        awaitTitles("G0", "I0", "I2", "I3", "P0");
        helper.setShowGeofenceMarkers(false);
        // With geofence markers off only the inputs remain. The include list then leaves only I3,
        // because I1 is on First.
        awaitTitles("I0", "I2", "I3");
        helper.setIncludeMarkers(new String[]{ids.get("I3"), ids.get("I1")});
        awaitTitles("I3");
    }

    @Test
    public void markersTurnedOnAfterBuildTakeInItemsEditedOntoTheViewedFloor() {
        // Both marker kinds start off; turning them on after build must still load the Ground
        // items.
        open(builder().floorID(ids.get("Ground")).clusterMarkers(NEVER_CLUSTER).showFloorPlan(false).showInputMarkers(false).showGeofenceMarkers(false));
        helper.setShowInputMarkers(true);
        helper.setShowGeofenceMarkers(true);
        awaitTitles("G0", "I0", "I2", "I3", "P0");
        ProximiioDepartment ground = (ProximiioDepartment) items.kept.get("D0");
        // I1 and G1 are moved onto D0 on Ground. Each edit returns true, and both markers join the
        // Ground set.
        assertTrue(api.editInput("I1", ground, ProximiioInput.InputType.CUSTOM, 60, 24.0003, null, ids.get("I1")));
        assertTrue(api.editGeofence("G1", ground, 60, 24.0003, 2, null, null, ids.get("G1")));
        awaitTitles("G0", "G1", "I0", "I1", "I2", "I3", "P0");
    }

    @Test
    public void positionsReachTheMapMoveTheCameraAndFillTheHeatMap() {
        open(builder().heatMapEntries(2).showFloorPlan(false).showInputMarkers(false).showGeofenceMarkers(false));
        position("I0", 23.9997, 4);
        // The first fix moves both the my-location point and the camera, at zoom 19.5.
        near(60, 23.9997, new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude()));
        near(60, 23.9997, map.getCameraPosition().target);
        assertEquals(19.5f, map.getCameraPosition().zoom, 0);
        position("I0", 23.9998, 4);
        near(60, 23.9998, map.getCameraPosition().target);

        // A gesture stops the camera following: the next fix moves only the my-location point.
        // After onMyLocationButtonClick returns false, the next fix moves the camera again.
        helper.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        position("I0", 23.9999, 4);
        near(60, 23.9998, map.getCameraPosition().target);
        assertEquals(23.9999, map.getMyLocation().getLongitude(), 1e-7);
        assertFalse(helper.onMyLocationButtonClick());
        position("I0", 24, 4);
        near(60, 24, map.getCameraPosition().target);

        // Four fixes with heatMapEntries(2) leave circles for the second and third fixes, not the
        // first or the latest. Each circle's radius is the fix's 4 m accuracy.
        List<Circle> heat = map.getCircles();
        assertEquals(2, heat.size());
        near(60, 23.9998, heat.get(0).getCenter());
        near(60, 23.9999, heat.get(1).getCenter());
        assertEquals(4, heat.get(1).getRadius(), 0);
    }

    @Test
    public void floorsChangeByStepsAndPinAndTheIndicatorPointsToTheDevice() {
        // With markers and plan off, the only marker that can appear is the floor indicator.
        open(builder().showFloorPlan(false).showInputMarkers(false).showGeofenceMarkers(false));
        position("I0", 23.9997, 4);
        assertTrue(map.getMarkers().isEmpty());
        // floorUp shows First while the device is on Ground, so an arrow-down marker appears at
        // the device position. A second floorUp reports no change, since floors ends with four
        // entries. floorDown returns to Ground and removes the marker.
        helper.floorUp();
        Marker arrow = map.getMarkers().get(0);
        assertEquals(R.drawable.arrow_down_black, arrow.getIcon().getResourceId());
        near(60, 23.9997, arrow.getPosition());
        helper.floorUp();
        helper.floorDown();
        assertTrue(map.getMarkers().isEmpty());
        // setFloorID pins the view to First. A device move to First clears the indicator and a
        // move back to Ground restores it, without changing the viewed floor.
        helper.setFloorID(ids.get("First"));
        assertEquals(1, map.getMarkers().size());
        // With the view kept, the indicator follows each of the device's floor changes
        position("I1", 24.0003, 4);
        assertTrue(map.getMarkers().isEmpty());
        position("I0", 23.9997, 4);
        assertEquals(R.drawable.arrow_down_black, map.getMarkers().get(0).getIcon().getResourceId());
        near(60, 23.9997, map.getMarkers().get(0).getPosition());
        assertEquals(Arrays.asList("Ground", "First", "Ground", "First"), floors);
    }

    @Test
    public void routesAreDrawnPerFloorToggledByTapsAndClearedAtTheEnd() {
        open(builder().showFloorPlan(false));
        position("I0", 23.9997, 4);
        // The route from I0 on Ground to a point on First is drawn as one polyline per floor, and
        // only the viewed floor's line is visible. An arrow-up overlay marks where the route
        // leaves Ground.
        helper.pathfindingTo(60, 24.0003, ids.get("First"));
        List<Polyline> lines = map.getPolylines();
        assertEquals(2, lines.size());
        assertEquals(3, lines.get(0).getPoints().size());
        assertTrue(lines.get(0).isVisible());
        assertFalse(lines.get(1).isVisible());
        near(60, 24.0003, lines.get(1).getPoints().get(2));
        assertEquals(R.drawable.arrow_up_black, map.getGroundOverlays().get(0).getImage().getResourceId());

        // The first tap on the route hides its lines and arrow; the second draws a five-point
        // polyline.
        helper.onMapClick(new LatLng(60, 24.0003));
        assertTrue(map.getPolylines().isEmpty());
        assertTrue(map.getGroundOverlays().isEmpty());
        helper.onMapClick(new LatLng(60, 24.0003));
        assertEquals(5, map.getPolylines().get(0).getPoints().size());
        // A fix right next to the destination point ends the route and clears the lines.
        position("I0", 24.00028, 4);
        assertTrue(map.getPolylines().isEmpty());
    }

    @Test
    public void compassTurnsTheCameraToTheHeading() {
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        // The rotation vector sensor is registered before open so that the helper finds it.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        open(builder().autoRotateAndFollow(true).showFloorPlan(false));
        position("I0", 23.9997, 4);
        // a turn of -90° about the vertical axis: heading east
        float half = (float) Math.sin(Math.toRadians(-45));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0, 0, half, (float) Math.cos(Math.toRadians(-45))}).setTimestamp(1).build());
        // The expected bearing adds the magnetic declination at the device position for the
        // current time, so the check holds on any date.
        float declination = new GeomagneticField(60, 23.9997f, 0, System.currentTimeMillis()).getDeclination();
        assertEquals(90 + declination, map.getCameraPosition().bearing, 0.01);
        assertEquals(90 + declination, map.getMyLocation().getBearing(), 0.01);
        // A later fix moves the camera to the new point and keeps the heading.
        position("I0", 23.9998, 4);
        near(60, 23.9998, map.getCameraPosition().target);
        assertEquals(90 + declination, map.getCameraPosition().bearing, 0.01);
    }

    @Test
    public void destroyRemovesWhatTheHelperAdded() {
        // NEVER_CLUSTER keeps all five Ground markers separate. Two fixes, the tap on P0 and a
        // route give circles, a polygon and polylines, and the plan bitmap is awaited, so every
        // kind of shape exists before destroy.
        open(builder().clusterMarkers(NEVER_CLUSTER));
        position("I0", 23.9997, 4);
        position("I0", 23.9998, 4);
        awaitTitles("G0", "I0", "I2", "I3", "P0");
        tap("P0");
        helper.pathfindingTo(60, 24.0003, null);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !map.getGroundOverlays().isEmpty() && map.getGroundOverlays().get(0).getImage().getBitmap() != null;
            }
        });
        assertFalse(map.getCircles().isEmpty() || map.getPolygons().isEmpty() || map.getPolylines().isEmpty());

        // destroy must remove every shape and turn off my-location. A later fix then sets no
        // location and draws no heat circle.
        helper.destroy();
        awaitTitles();
        assertTrue(map.getCircles().isEmpty() && map.getPolygons().isEmpty() && map.getPolylines().isEmpty());
        assertTrue(map.getGroundOverlays().isEmpty());
        assertFalse(map.isMyLocationEnabled());
        position("I0", 23.9999, 4);
        assertNull(map.getMyLocation());
        assertTrue(map.getCircles().isEmpty());
    }
}
