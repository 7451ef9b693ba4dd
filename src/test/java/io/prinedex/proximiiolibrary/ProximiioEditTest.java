/*
 * Robolectric test of the ProximiioAPI client editing every kind of item end to end. Each add,
 * edit and delete goes to Host's test server and comes back to a Keeper listener. The result is
 * checked on the listener's objects, including their parent links and descriptions, and on the
 * service's SQLite tables. Keeper remembers objects by creation name so later steps can find their
 * ids. awaitAll accepts calls in any order, and stored reads a table straight from the database
 * file. Invalid requests must return false and send nothing, and a listener set at the end must be
 * replayed only what survived.
 */
package io.prinedex.proximiiolibrary;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static io.prinedex.proximiiolibrary.ProximiioInput.InputType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProximiioEditTest {
    /** A Recorder that also keeps the objects it was told about, by name. */
    static class Keeper extends Recorder {
        /**
         * Edits change these same objects in place: after the updates, "Circle" reports radius 80
         * and "C" reports the renamed parents.
         */
        final Map<String, ProximiioNetworkObject> kept = new HashMap<>();
        /**
         * Applications are kept only as name to id, since the edit and delete calls need just the
         * id.
         */
        final Map<String, String> apps = new HashMap<>();
        @Override public void addedPlace(ProximiioPlace o) { super.addedPlace(o); kept.put(o.getName(), o); }
        @Override public void addedFloor(ProximiioFloor o) { super.addedFloor(o); kept.put(o.getName(), o); }
        @Override public void addedDepartment(ProximiioDepartment o) { super.addedDepartment(o); kept.put(o.getName(), o); }
        @Override public void addedInput(ProximiioInput o) { super.addedInput(o); kept.put(o.getName(), o); }
        @Override public void addedGeofence(ProximiioGeofence o) { super.addedGeofence(o); kept.put(o.getName(), o); }
        @Override public void addedApplication(ProximiioApplication o) { super.addedApplication(o); apps.put(o.getName(), o.getID()); }
    }

    /**
     * The check succeeds once every listed call has been recorded, in any order and possibly among
     * other calls.
     */
    static void awaitAll(final Recorder recorder, final String... calls) {
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recorder.calls.containsAll(Arrays.asList(calls));
            }
        });
    }

    /** The names in a table of the service's database (the stand-in applies no password). */
    static List<String> stored(Host host, String table) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("ProximiioDatabase").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> names = new ArrayList<>();
        // ORDER BY name makes the lists alphabetical, so the expected lists are sorted. The table
        // name is spliced into the SQL and only constant names are passed in.
        Cursor cursor = db.rawQuery("SELECT name FROM " + table + " ORDER BY name", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return names;
    }

    static ProximiioBLEDeviceFilter filter(Keeper r, String input) {
        // A CUSTOM input has no device filter, so this gives null for "C".
        return ((ProximiioInput) r.kept.get(input)).getDeviceFilter();
    }

    @Test
    public void editsReachTheServerAndComeBackThroughTheFeed() {
        String email = Host.account("{}");
        Host host = new Host(true);
        Keeper r = new Keeper();
        ProximiioAPI api = host.login(r, email);
        double lat = 60.17, lon = 24.94;

        assertTrue(api.addPlace("Home", lat, lon, "Street 1", null, new String[]{" a ", ""}));
        awaitAll(r, "addedPlace Home");
        ProximiioPlace place = (ProximiioPlace) r.kept.get("Home");
        assertTrue(api.addFloor("F1", null, null, place, 1));
        awaitAll(r, "addedFloor F1");
        ProximiioFloor floor = (ProximiioFloor) r.kept.get("F1");
        assertTrue(api.addDepartment("D1", floor, null, null, null, null, null, null, null));
        awaitAll(r, "addedDepartment D1");
        ProximiioDepartment dept = (ProximiioDepartment) r.kept.get("D1");
        assertTrue(api.addInput("B", dept, IBEACON, lat, lon, new ProximiioBLEDeviceFilter("uuid-1", 1, 2)));
        assertTrue(api.addInput("E", dept, EDDYSTONE, lat, lon, new ProximiioBLEDeviceFilter("ns", "inst")));
        assertTrue(api.addInput("G", dept, GENERIC_BLE, lat, lon, new ProximiioBLEDeviceFilter("aa:bb", -59)));
        assertTrue(api.addInput("C", dept, CUSTOM, lat, lon, null));
        assertTrue(api.addGeofence("Circle", dept, lat, lon, 50, "Street 1", null));
        assertTrue(api.addGeofence("Poly", dept, new double[][]{{lat, lon}, {lat + .001, lon}, {lat, lon + .001}}, null, null));
        assertTrue(api.addApplication("App2", false, true, false, null, null, false, ProximiioApplication.NativeAccuracy.GPS_HIGH_POWER, null, null, null, null, null, null));
        awaitAll(r, "addedInput B", "addedInput E", "addedInput G", "addedInput C", "addedGeofence Circle", "addedGeofence Poly", "addedApplication App2");

        assertSame(place, floor.getParent());
        assertSame(dept, r.kept.get("C").getParent());
        assertEquals(6, dept.getChildren().size());
        // The description is the input type followed by the department, floor and place names,
        // walking up the parent chain.
        assertEquals("custom, D1, F1, Home", r.kept.get("C").getDescription());
        assertEquals(Arrays.asList("B", "C", "E", "G"), stored(host, "Inputs"));
        assertEquals(Arrays.asList("Circle", "Poly"), stored(host, "Geofences"));
        // The iBeacon UUID "uuid-1" is stored on the server as "UUID-1". The namespace and MAC are
        // uppercased in the same way below, while the custom input has no filter.
        assertEquals("UUID-1", Host.SERVER.get(email, "inputs", r.kept.get("B").getID()).optJSONObject("data").optString("uuid"));
        assertEquals("UUID-1 NS AA:BB null", filter(r, "B").getUUID() + " " + filter(r, "E").getNamespace() + " " + filter(r, "G").getMAC() + " " + filter(r, "C"));

        // One harmless mistake each: nothing goes out
        int sent = Host.SERVER.received(email, "places").size() + Host.SERVER.received(email, "geofences").size() + Host.SERVER.received(email, "inputs").size();
        // A blank name, a zero radius and an iBeacon given a namespace/instance filter (so no
        // UUID) are each rejected and return false.
        assertFalse(api.addPlace(" ", lat, lon, null, null, null));
        assertFalse(api.addGeofence("Zero", dept, lat, lon, 0, null, null));
        assertFalse(api.addInput("NoUUID", dept, IBEACON, lat, lon, new ProximiioBLEDeviceFilter("ns", "inst")));
        // Host.run(200) gives any request that did slip through a chance to reach the server
        // before the recount.
        Host.run(200);
        assertEquals(sent, Host.SERVER.received(email, "places").size() + Host.SERVER.received(email, "geofences").size() + Host.SERVER.received(email, "inputs").size());

        String app2 = r.apps.get("App2");
        assertTrue(api.editPlace("Home2", lat, lon, null, null, null, null, place.getID()));
        assertTrue(api.editFloor("F2", null, null, place, 2, floor.getID()));
        assertTrue(api.editDepartment("D2", floor, new String[]{"t"}, null, null, null, null, null, null, dept.getID()));
        assertTrue(api.editInput("B2", dept, IBEACON, lat, lon, new ProximiioBLEDeviceFilter("uuid-2", 1, 2), r.kept.get("B").getID()));
        assertTrue(api.editGeofence("Circle2", dept, lat, lon, 80, null, null, r.kept.get("Circle").getID()));
        assertTrue(api.editGeofence("Poly2", dept, new double[][]{{lat, lon}, {lat + .002, lon}, {lat, lon + .002}}, null, null, r.kept.get("Poly").getID()));
        assertTrue(api.editApplication("App3", true, true, false, null, null, false, ProximiioApplication.NativeAccuracy.GPS_HIGH_POWER, null, null, null, null, null, null, app2));
        awaitAll(r, "updatedPlace Home2", "updatedFloor F2", "updatedDepartment D2", "updatedInput B2", "updatedGeofence Circle2", "updatedGeofence Poly2", "updatedApplication App3");
        // The description follows the renamed department, floor and place, and reads "custom, D2,
        // F2, Home2".
        assertEquals("custom, D2, F2, Home2", r.kept.get("C").getDescription());
        assertEquals("UUID-2", filter(r, "B").getUUID());
        assertEquals(80, ((ProximiioGeofence) r.kept.get("Circle")).getRadius(), 0);
        assertEquals(Arrays.asList("B2", "C", "E", "G"), stored(host, "Inputs"));

        // Inputs B, E and G and geofence Circle are kept, while their department, floor and place
        // are deleted.
        api.deleteGeofence(r.kept.get("Poly").getID());
        api.deleteInput(r.kept.get("C").getID());
        api.deleteDepartment(dept.getID());
        api.deleteFloor(floor.getID());
        api.deletePlace(place.getID());
        api.deleteApplication(app2);
        awaitAll(r, "removedGeofence Poly2", "removedInput C", "removedDepartment D2", "removedFloor F2", "removedPlace Home2", "removedApplication App3");
        // Once its department is deleted, the surviving input's parent is cleared.
        assertEquals(null, r.kept.get("B").getParent());
        assertEquals(Arrays.asList("B2", "E", "G"), stored(host, "Inputs"));
        assertEquals(Arrays.asList(), stored(host, "Places"));
        // Only the account's original application "App" is left in the table once App3 is deleted.
        assertEquals(Arrays.asList("App"), stored(host, "Applications"));

        Recorder late = new Recorder();
        host.api.setListener("late", late);
        assertTrue(late.calls.containsAll(Arrays.asList("activatedApplication App", "addedInput B2", "addedInput E", "addedInput G", "addedGeofence Circle2", "itemsLoaded")));
        // The replay holds eight calls in all: the six listed above plus two more.
        assertEquals(8, late.calls.size());
    }
}
