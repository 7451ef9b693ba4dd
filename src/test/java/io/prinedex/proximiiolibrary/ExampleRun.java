/*
 * Runs the library end to end as an app would: the activity builds the client and a map helper
 * wired into all five map listeners, then the test registers, logs in, creates a place, floor,
 * department, input and geofence in turn, and reports a custom position inside the geofence. Each
 * step waits for its listener callback, because the next step uses the object that callback
 * delivered. Finally it prints what ended up on the map.
 */
package io.prinedex.proximiiolibrary;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/**
 * The example: how an app starts the library. Robolectric is the host and the server stand-in the REST
 * server. Run it with: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * One point is used for the place, the input and the geofence centre, so a position near it
     * lands inside the geofence.
     */
    private static final double LAT = 60.1699;
    private static final double LON = 24.9384;

    /** The app's activity: the library's client and a map helper on a map. */
    public static class ExampleActivity extends Activity {
        final GoogleMap map = new GoogleMap();
        final ExampleListener listener = new ExampleListener();
        ProximiioAPI api;
        ProximiioGoogleMapHelper helper;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Creating the client starts and binds the service; the listener set here is the same
            // object the test later waits on.
            api = new ProximiioAPI("example", this);
            api.setListener(listener);
            api.setActivity(this);
            helper = new ProximiioGoogleMapHelper.Builder(this, map).build();
            map.setOnCameraIdleListener(helper);
            map.setOnCameraMoveStartedListener(helper);
            map.setOnMapClickListener(helper);
            map.setOnMarkerClickListener(helper);
            map.setOnMyLocationButtonClickListener(helper);
        }

        @Override
        protected void onDestroy() {
            helper.destroy();
            api.destroy(false);
            super.onDestroy();
        }
    }

    /** Prints each callback as it comes and keeps the objects the app goes on with. */
    static class ExampleListener extends Recorder {
        ProximiioPlace place;
        ProximiioFloor floor;
        ProximiioDepartment department;
        ProximiioInput input;

        @Override public void addedPlace(ProximiioPlace place) { super.addedPlace(place); this.place = place; }
        @Override public void addedFloor(ProximiioFloor floor) { super.addedFloor(floor); this.floor = floor; }
        @Override public void addedDepartment(ProximiioDepartment department) { super.addedDepartment(department); this.department = department; }
        @Override public void addedInput(ProximiioInput input) { super.addedInput(input); this.input = input; }

        /**
         * Index of the first recorded call not yet printed; until searches only from here on, so a
         * match already consumed by an earlier wait cannot end a new one.
         */
        private int printed;

        /** Waits for the callback, then prints those not printed yet. */
        void until(final String call) {
            Host.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    for (int i = printed; i < calls.size(); i++) {
                        // A prefix match, so a bare callback name matches a recorded call that
                        // carries more text after it, such as the geofence name after
                        // geofenceEnter.
                        if (calls.get(i).startsWith(call)) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            // Everything recorded by now is printed and marked seen, including calls that came
            // after the match.
            for (; printed < calls.size(); printed++) {
                System.out.println("listener: " + calls.get(printed));
            }
        }
    }

    @Test
    public void run() throws Exception {
        // Built before the activity so the service and its binding are ready when the client's
        // constructor asks for them.
        new Host(true);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        ProximiioAPI api = activity.api;
        ExampleListener listener = activity.listener;

        api.register("ann@example.com", "secret", "Ann", "Example", "Example Ltd", "Finland", "Developer");
        // The account exists only after this callback, so the application can then be added to it
        // on the server.
        listener.until("registered");
        // The account's mobile application, made on the server as a developer would in its portal
        Host.SERVER.add("ann@example.com", "applications", new JSONObject("{name: 'Example app', type: 'mobile', settings: {}}"));
        api.setLogin("ann@example.com", "secret");
        listener.until("itemsLoaded");

        api.addPlace("Office", LAT, LON, "Main street 1", null, null);
        listener.until("addedPlace");
        // Each add passes the object kept from the previous callback; without the wait before it,
        // listener.place would still be null.
        api.addFloor("Ground floor", null, null, listener.place, 0);
        listener.until("addedFloor");
        api.addDepartment("Lobby", listener.floor, new String[0], null, null, null, null, null, null);
        listener.until("addedDepartment");
        api.addInput("Front desk", listener.department, ProximiioInput.InputType.CUSTOM, LAT, LON, null);
        listener.until("addedInput");
        api.addGeofence("Entrance", listener.department, LAT, LON, 20, "Main street 1", null);
        listener.until("addedGeofence");

        // 0.00005 degrees of latitude is about 5.6 m (0.00005 × 111320), inside the 20 m geofence
        // around the same point, so geofenceEnter follows.
        api.customInputPosition(listener.input.getID(), LAT + 0.00005, LON, 3);
        listener.until("geofenceEnter");
        assertTrue(listener.has("geofenceEnter Entrance"));

        // 200 ms of real time on the main looper lets queued work run before the map is read.
        Host.run(200);
        GoogleMap map = activity.map;
        System.out.println("map: camera " + map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom);
        System.out.println("map: my location " + map.getMyLocation());
        for (Marker marker : map.getMarkers()) {
            System.out.println("map: marker " + marker.getTitle() + " at " + marker.getPosition());
        }
        for (Circle circle : map.getCircles()) {
            System.out.println("map: circle at " + circle.getCenter() + " radius " + circle.getRadius());
        }
        System.out.println("map: " + map.getPolygons().size() + " polygons, " + map.getPolylines().size() + " polylines, "
                + map.getGroundOverlays().size() + " ground overlays");
    }
}
