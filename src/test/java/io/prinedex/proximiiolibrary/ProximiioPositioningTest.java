/*
 * Seeds places, floors, departments, inputs and geofences on Host.SERVER through the static
 * helpers, logs a Recorder in through Host, then feeds positions either by customInputPosition or
 * by GPS fixes given to the shadowed LocationManager. Each test then checks the recorded listener
 * callbacks and the events the server received. The helpers chain ids: building stores a place,
 * then a floor pointing at it, then a department pointing at the floor, and customInput hangs a
 * Custom input off that department. The last three tests call ProximiioGeofence.checkEntered and
 * ProximiioMath directly to pin down circle hysteresis, polygon containment and segment projection
 * with worked coordinates.
 */
package io.prinedex.proximiiolibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProximiioPositioningTest {

    /** Stores an object of the type on the server for the account; answers its id. */
    static String seed(String email, String type, String json) {
        // org.json parses the lenient text these tests write, with unquoted keys and single-quoted
        // strings. A JSONException becomes an AssertionError so that a malformed seed fails the
        // test without every caller declaring the checked exception.
        try {
            return Host.SERVER.add(email, type, new JSONObject(json));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** A place at lat/lon with one floor and one department; answers the department's id. */
    static String building(String email, String name, double lat, double lon) {
        // Each seed answers the new object's id, which the next object carries as place_id or
        // floor_id, so the three must be stored in this order.
        String place = seed(email, "places", "{name: '" + name + "', location: {lat: " + lat + ", lng: " + lon + "}}");
        String floor = seed(email, "floors", "{name: '" + name + " floor', place_id: '" + place + "'}");
        return seed(email, "departments", "{name: '" + name + " lobby', floor_id: '" + floor + "'}");
    }

    static String customInput(String email, String department, double lat, double lon) {
        // The marker gives the input a location; callers pass the building's own coordinates.
        return seed(email, "inputs", "{name: 'Desk', type: 'Custom', department_id: '" + department + "', data: {marker: {lat: " + lat + ", lng: " + lon + "}}}");
    }

    /** A fix of Android's GPS provider, as the device would report it. */
    static void fix(double lat, double lon) {
        // An accuracy of 5 m makes a precise fix; it is handed to the shadowed LocationManager as
        // a GPS provider update.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @Test
    public void customInputPositionMovesToTheInputsFloorAndDepartment() {
        Host host = new Host(true);
        String email = Host.account("{}");
        String lobby = building(email, "Home", 60.0, 24.0);
        String desk = customInput(email, lobby, 60.0, 24.0);
        String beacon = seed(email, "inputs", "{name: 'Tag', type: 'iBeacon', department_id: '" + lobby
                + "', data: {marker: {lat: 60.0, lng: 24.0}, uuid: 'u', major: 1, minor: 2}}");
        Recorder r = new Recorder();
        ProximiioAPI api = host.login(r, email);
        // Clearing after login drops the loading callbacks, so the comparison below sees only what
        // the positions cause.
        r.calls.clear();

        // Neither an unknown id nor an input of another type, here the iBeacon, may move the
        // position: both calls must leave no callback at all.
        api.customInputPosition("unknown", 60.1, 24.1, 3);
        api.customInputPosition(beacon, 60.1, 24.1, 3);
        assertTrue(r.calls.isEmpty());

        api.customInputPosition(desk, 60.0001, 24.0001, 3);
        // The expected order is department first, then floor, then the position itself.
        assertEquals(Arrays.asList("changedDepartment Home lobby", "changedFloor Home floor", "position 60.0001,24.0001"), r.calls);
    }

    @Test
    @Config(qualifiers = "tr") // a locale whose case rules turn I and i into other letters
    public void geofencesFireEnterAndExitAndPostTheirEventsWithMetadata() throws JSONException {
        Host host = new Host(true);
        String email = Host.account("{}");
        String lobby = building(email, "Home", 60.0, 24.0);
        String desk = customInput(email, lobby, 60.0, 24.0);
        seed(email, "inputs", "{name: 'Tag', type: 'iBeacon', department_id: '" + lobby + "', data: {marker: {lat: 60.0, lng: 24.0}, uuid: 'u', major: 1, minor: 2}}");
        // The circle of radius 10 m sits on the desk; the square's polygon surrounds 60.001, 24.0,
        // about 111 m north, so the second position leaves the circle and enters only the square.
        String circle = seed(email, "geofences", "{name: 'Circle', department_id: '" + lobby + "', area: {lat: 60.0, lng: 24.0}, radius: 10}");
        String square = seed(email, "geofences", "{name: 'Square', department_id: '" + lobby + "', area: {lat: 60.001, lng: 24.0}, radius: 20,"
                + " polygon: [[60.0009, 23.9998], [60.0011, 23.9998], [60.0011, 24.0002], [60.0009, 24.0002]]}");
        // The overrides add the dwell time to the exit record and return metadata naming geofence,
        // event and type, which the posted events must carry back.
        Recorder r = new Recorder() {
            @Override
            public void geofenceExit(ProximiioGeofence geofence, @Nullable Long dwellTime) {
                calls.add("geofenceExit " + geofence.getName() + " " + dwellTime);
            }

            @Override
            public JSONObject geofenceEventMetadata(double lat, double lon, @Nullable Double accuracy, ProximiioGeofence geofence, @Nullable Long dwellTime,
                                                    @Nullable ProximiioInput input, ProximiioGeofence.Event event, ProximiioGeofence.EventType type) {
                try {
                    return new JSONObject().put("seen", geofence.getName() + " " + event + " " + type);
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        };
        ProximiioAPI api = host.login(r, email);
        // Login has already reported the seeded beacon, so the objects are loaded before any
        // position arrives.
        assertTrue(r.has("addedInput Tag"));

        api.customInputPosition(desk, 60.0, 24.0, 3);
        Host.run(1000); // dwell times are whole seconds of the device's clock
        api.customInputPosition(desk, 60.001, 24.0, 3);

        // Three events are expected: enter Circle, exit Circle, enter Square, read below in that
        // order.
        Host.await(() -> Host.SERVER.received(email, "events").size() == 3);
        List<JSONObject> events = Host.SERVER.received(email, "events");
        JSONObject enter = events.get(0), exit = events.get(1), square2 = events.get(2);
        assertEquals("enter", enter.getString("event"));
        assertEquals(circle, enter.getJSONObject("data").getString("geofence_id"));
        assertEquals("Circle ENTER CUSTOM", enter.getJSONObject("data").getJSONObject("metadata").getString("seen"));
        assertEquals(desk, enter.getJSONObject("data").getString("input_id"));
        assertEquals(lobby, enter.getJSONObject("data").getString("department_id"));
        assertEquals("exit", exit.getString("event"));
        // The exit points back at the id of its enter event.
        assertEquals(enter.getString("id"), exit.getString("enter_event_id"));
        // The dwell time given to the listener must equal the one posted with the exit.
        assertTrue(r.calls.toString(), r.calls.containsAll(Arrays.asList("geofenceEnter Circle", "geofenceExit Circle " + exit.getLong("dwellTime"), "geofenceEnter Square")));
        // At least one whole second passed between the two positions.
        assertTrue(exit.getLong("dwellTime") >= 1);
        assertEquals("Circle EXIT CUSTOM", exit.getJSONObject("data").getJSONObject("metadata").getString("seen"));
        assertEquals(square, square2.getJSONObject("data").getString("geofence_id"));
    }

    @Test
    public void nativePositioningAsksForPermissionSettingsAndPlayServicesThenFollowsFixes() {
        // Play services installed but disabled on the device
        PackageInfo gms = new PackageInfo();
        // The package is installed with enabled false, the state the error dialog below must
        // report.
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = false;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        Host host = new Host(true);
        // Permission denied and both providers off make every step of the chain needed: Play
        // services, then permission, then location settings.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The two buildings lie about 111 m apart along the meridian, so the fix later in this
        // test lies near only one of them.
        String email = Host.account("{gpsgeofences: true}");
        building(email, "Home", 60.0, 24.0);
        building(email, "Office", 60.001, 24.0);
        Recorder r = new Recorder();
        ProximiioAPI api = host.login(r, email);
        // Play services failed before any activity was set; its prompt shows again once the UI timeout has passed
        Host.later(60000);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        api.setActivity(activity);
        Host.later(0);
        // Once an activity is set, the pending prompt appears as a dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Google Play services error 3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Re-installing with enabled true and then returning result 112 moves the chain on to the
        // permission request, made with request code 111.
        gms.applicationInfo.enabled = true;
        shadowOf(host.app.getPackageManager()).installPackage(gms);
        api.onActivityResult(112, Activity.RESULT_OK, null);
        Host.later(0);
        ShadowActivity shadowActivity = shadowOf(activity);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowActivity.getLastRequestedPermission().requestedPermissions);
        assertEquals(111, shadowActivity.getLastRequestedPermission().requestCode);
        // A provider switched on and off again before the answer asks for nothing yet
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        Host.later(0);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granting with code 111, while both providers are still off, leads to the location
        // settings screen, opened for a result with code 113.
        api.onRequestPermissionsResult(111, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.later(0);
        ShadowActivity.IntentForResult settings = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(113, settings.requestCode);

        // With GPS back on and result 113 returned, fixes are followed.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        api.onActivityResult(113, Activity.RESULT_OK, null);
        Host.later(0);
        r.calls.clear();
        // 60.0009 lies about 11 m from Office and about 100 m from Home, and the position is
        // placed on Office's floor.
        fix(60.0009, 24.0);
        Host.later(0);
        assertEquals(Arrays.asList("changedFloor Office floor", "position 60.0009,24.0"), r.calls);

        // The application's native accuracy changes: fixes go on coming with the new request
        ProximiioApplication app = host.service.getCurrentApplication();
        // The edit must succeed, and the condition passed to Host.await requires both the
        // listener's update and the new accuracy on the application object before the next fix is
        // given.
        assertTrue(api.editApplication(app.getName(), false, false, false, null, null, true, ProximiioApplication.NativeAccuracy.CELLULAR_LOW_POWER,
                null, null, null, null, true, null, app.getID()));
        Host.await(() -> r.has("updatedApplication App") && app.getNativeAccuracy() == ProximiioApplication.NativeAccuracy.CELLULAR_LOW_POWER);
        Host.later(0);
        fix(60.0, 24.0);
        Host.later(0);
        assertTrue(r.calls.toString(), r.has("position 60.0,24.0"));
    }

    @Test
    public void remoteModeLoadsTheObjectsAroundTheFirstFix() {
        Host host = new Host(true);
        // With remoteMode on the account, objects are loaded around the first fix rather than at
        // login.
        String email = Host.account("{remoteMode: true}");
        building(email, "Home", 60.0, 24.0);
        building(email, "Far", -40.0, 170.0);
        Recorder r = new Recorder();
        // Logged in by hand; only activatedApplication is awaited, and after a short later step no
        // itemsLoaded may have arrived yet.
        ProximiioAPI api = new ProximiioAPI("test", host.app);
        api.setListener(r);
        api.setLogin(email, "secret");
        Host.await(() -> r.has("activatedApplication App"));
        Host.later(100);
        assertFalse(r.has("itemsLoaded"));

        // A fix at Home loads Home and its floor and places the position; Far, at -40, 170, stays
        // unloaded.
        fix(60.0, 24.0);
        Host.await(() -> r.has("itemsLoaded"));
        assertTrue(r.calls.toString(), r.calls.containsAll(Arrays.asList("addedPlace Home", "addedFloor Home floor", "changedFloor Home floor", "position 60.0,24.0")));
        assertFalse(r.has("addedPlace Far"));
    }

    @Test
    public void circleGeofencesHoldTheirRadiusWithAccuracyHysteresis() {
        ProximiioGeofence fence = new ProximiioGeofence("C", "c", null, 60.0, 24.0, 100, null, null, null, null, null);
        double metre = 1 / 111412.0; // degrees of latitude per metre at 60 degrees
        // 99 m north is inside the 100 m radius and 101 m is not; with no accuracy the plain
        // distance decides.
        assertEquals(ProximiioGeofence.EnterState.ENTER, fence.checkEntered(60.0 + 99 * metre, 24.0, null));
        // NO_CHANGE here rather than EXIT shows checkEntered does not record the entry itself: the
        // fence stays not entered until setEntered is called.
        assertEquals(ProximiioGeofence.EnterState.NO_CHANGE, fence.checkEntered(60.0 + 101 * metre, 24.0, null));
        // Entering with an accuracy needs accuracy - distance <= 80 % of the radius, leaving > 120 %
        assertEquals(ProximiioGeofence.EnterState.ENTER, fence.checkEntered(60.0, 24.0, 80.0));
        // At distance 0, accuracy 80 gives 80 - 0 <= 80 and enters; 81 is over 80 and does not.
        assertEquals(ProximiioGeofence.EnterState.NO_CHANGE, fence.checkEntered(60.0, 24.0, 81.0));
        // Marked entered, so the next checks test leaving: 120 is not over 120 and stays, 121 is
        // and exits, as does a point 101 m away without accuracy.
        fence.setEntered(true, null);
        assertEquals(ProximiioGeofence.EnterState.NO_CHANGE, fence.checkEntered(60.0, 24.0, 120.0));
        assertEquals(ProximiioGeofence.EnterState.EXIT, fence.checkEntered(60.0, 24.0, 121.0));
        assertEquals(ProximiioGeofence.EnterState.EXIT, fence.checkEntered(60.0 + 101 * metre, 24.0, null));
    }

    @Test
    public void polygonGeofencesContainTheirConcaveShapeOnly() {
        // A C shape open to the east in 0.001 degree steps from (60, 24), its centre in the notch
        double[][] c = {{0, 0}, {3, 0}, {3, 3}, {2, 3}, {2, 1}, {1, 1}, {1, 3}, {0, 3}};
        for (double[] point : c) {
            point[0] = 60 + point[0] / 1000;
            point[1] = 24 + point[1] / 1000;
        }
        // The centre 60.0015, 24.002 is point (1.5, 2), inside the notch, with a radius of 10 m.
        ProximiioGeofence fence = new ProximiioGeofence("P", "p", null, 60.0015, 24.002, 10, c, null, null, null, null);
        // Inside points are the western bar, both arms, and two points on rows lat 1 and lat 2,
        // the rows of the notch's corners, which the containment test must still count correctly.
        double[][] inside = {{1.5, 0.5}, {0.5, 2}, {2.5, 2}, {1, 0.5}, {2, 0.5}};
        // Outside points are the notch centre, although it is the fence's own centre, two points
        // east of the shape, one of them on corner row lat 2, one west on row lat 1, and one
        // north.
        double[][] outside = {{1.5, 2}, {1.5, 3.5}, {2, 3.5}, {1, -0.5}, {3.5, 1}};
        for (double[] point : inside) {
            assertEquals(Arrays.toString(point), ProximiioGeofence.EnterState.ENTER, fence.checkEntered(60 + point[0] / 1000, 24 + point[1] / 1000, null));
        }
        for (double[] point : outside) {
            assertEquals(Arrays.toString(point), ProximiioGeofence.EnterState.NO_CHANGE, fence.checkEntered(60 + point[0] / 1000, 24 + point[1] / 1000, null));
        }
    }

    @Test
    public void closestPointOnLineProjectsOntoTheSegmentAndClampsToItsEnds() {
        // The segment runs north along lon 24 from 60.0 to 60.001; the point east of its middle
        // drops to 60.0005, 24.0.
        double[] foot = ProximiioMath.closestPointOnLine(60.0005, 24.001, 60.0, 24.0, 60.001, 24.0);
        assertArrayEquals(new double[]{60.0005, 24.0}, foot, 1e-7);
        // Points past either end clamp to that end, and a zero-length segment answers its single
        // point.
        assertArrayEquals(new double[]{60.0, 24.0}, ProximiioMath.closestPointOnLine(59.999, 24.0001, 60.0, 24.0, 60.001, 24.0), 1e-9);
        assertArrayEquals(new double[]{60.001, 24.0}, ProximiioMath.closestPointOnLine(60.002, 23.9999, 60.0, 24.0, 60.001, 24.0), 1e-9);
        assertArrayEquals(new double[]{60.0, 24.0}, ProximiioMath.closestPointOnLine(60.5, 24.5, 60.0, 24.0, 60.0, 24.0), 1e-9);
        float[] across = new float[1];
        // distanceToLine must agree within 1 cm with Android's distance from the point to that
        // foot.
        Location.distanceBetween(60.0005, 24.001, 60.0005, 24.0, across);
        assertEquals(across[0], ProximiioMath.distanceToLine(60.0005, 24.001, 60.0, 24.0, 60.001, 24.0), 0.01);
    }
}
