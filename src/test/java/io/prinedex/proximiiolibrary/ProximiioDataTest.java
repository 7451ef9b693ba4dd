/*
 * The first test fills one account with an application using every setting and an object of each
 * kind, logs in, restarts the service, loads again from the saved login, and compares every object
 * field by field through reflection. The second test takes a freshly created database back to
 * schema version 6 with the platform SQLite API, reopens it through the helper so it is upgraded,
 * and checks that writing the same application and floor twice still leaves one row each.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import static io.prinedex.proximiiolibrary.Host.SERVER;
import static io.prinedex.proximiiolibrary.ProximiioLoginTest.json;
import static org.junit.Assert.assertEquals;

/** What the database keeps of each object type. */
@RunWith(RobolectricTestRunner.class)
public class ProximiioDataTest {
    /**
     * Fields with these names are skipped: following references to related objects could loop back
     * and would compare other objects' state.
     */
    private static final List<String> LINKS = Arrays.asList("parent", "children", "pathfinding", "target", "distances");

    /** Every field of the object, walking into arrays, lists and owned objects, but not along its links. */
    static String state(Object object) throws IllegalAccessException {
        // Leaves print through String.valueOf, so null prints as null and a JSONObject as its JSON
        // text.
        if (object == null || object instanceof String || object instanceof Number || object instanceof Boolean
                || object instanceof Enum || object instanceof JSONObject) {
            return String.valueOf(object);
        }
        StringBuilder builder = new StringBuilder("{");
        if (object.getClass().isArray() || object instanceof Iterable) {
            // An Iterable is read through List.toArray, so element order is part of the
            // comparison.
            Object array = object instanceof Iterable ? ((List<?>) object).toArray() : object;
            for (int i = 0; i < Array.getLength(array); i++) {
                builder.append(state(Array.get(array, i))).append(' ');
            }
        } else {
            // Fields of every class up to Object are included, so inherited state is compared too;
            // statics are left out because they belong to no single object.
            for (Class<?> type = object.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !LINKS.contains(field.getName())) {
                        field.setAccessible(true);
                        // Each field prints as name=value, with nested objects and arrays in
                        // braces.
                        builder.append(field.getName()).append('=').append(state(field.get(object))).append(' ');
                    }
                }
            }
        }
        return builder.append('}').toString();
    }

    @Test
    public void eachObjectTypeComesBackFromTheDatabaseAsItCameFromTheServer() throws Exception {
        Host host = new Host(true);
        // account() already adds one application with empty settings, so with the rich one below
        // the account holds two.
        String email = Host.account("{}");
        // Every settings option is filled so each stored application value is exercised.
        SERVER.add(email, "applications", json("{name: 'Rich', type: 'mobile', settings: {gpsgeofences: true, nativeAccuracy: 1,"
                + " eddystone: true, ibeacons: true, indooratlas: true, indooratlasapikey: 'key', indooratlasapikeysecret: 'secret',"
                + " bleTrilateration: true, remoteMode: true, isNetworkInterval: true, networkInterval: 120000,"
                + " geofencePositioning: true, nativeActivation: 30000}}"));
        String place = SERVER.add(email, "places", json("{name: 'Home', location: {lat: 60.1, lng: 24.9}, address: 'Street 1',"
                + " indooratlasvenueid: 'venue', tags: ['a', 'b'], pathfinding: [{lat: 60.1, lon: 24.9, id: 'n1', neighbourIDs: ['n2'],"
                + " floorID: 'f'}, {lat: 60.2, lon: 24.8, id: 'n2', neighbourIDs: ['n1'], floorID: 'f'}]}"));
        String floor = SERVER.add(email, "floors", json("{name: 'Ground', place_id: '" + place + "', level: 2,"
                + " indooratlas_floorplan_id: 'plan', floorplan_image_url: '" + SERVER.url() + "images/ground.png',"
                + " anchors: [{lat: 60.1, lng: 24.9}, {lat: 60.1, lng: 24.91}, {lat: 60.11, lng: 24.91}, {lat: 60.11, lng: 24.9}]}"));
        String department = SERVER.add(email, "departments", json("{name: 'Lobby', floor_id: '" + floor + "', tags: ['t'],"
                + " exclusiveTrilateration: true, modifyPositioning: true, eddystones: false, iBeacons: true, indoorAtlas: false,"
                + " nativePositioning: true}"));
        String marker = "marker: {lat: 60.1, lng: 24.9}";
        SERVER.add(email, "inputs", json("{name: 'iBeacon', type: 'iBeacon', department_id: '" + department + "', data: {" + marker
                + ", uuid: 'f7826da6-4fa2-4e98-8024-bc5b71e0893e', major: 1, minor: 2}}"));
        SERVER.add(email, "inputs", json("{name: 'Eddystone', type: 'Eddystone Beacon', department_id: '" + department + "', data: {"
                + marker + ", namespaceid: 'edd1ebeac04e5defa017', instanceid: '0123456789ab'}}"));
        // An input and a geofence without a department, the geofence with a polygon, cover the
        // optional fields.
        SERVER.add(email, "inputs", json("{name: 'BLE', type: 'Generic_BLE', data: {" + marker + ", mac: 'AA:BB:CC:DD:EE:FF', txPower: -59}}"));
        SERVER.add(email, "inputs", json("{name: 'Custom', type: 'Custom', department_id: '" + department + "', data: {" + marker + "}}"));
        SERVER.add(email, "geofences", json("{name: 'Circle', department_id: '" + department + "', area: {lat: 60.1, lng: 24.9},"
                + " radius: 25, address: 'Gate', metadata: {k: 'v'}}"));
        SERVER.add(email, "geofences", json("{name: 'Shape', area: {lat: 60.1, lng: 24.9}, radius: 5,"
                + " polygon: [[60.1, 24.9], [60.1, 24.91], [60.11, 24.9]]}"));

        // loaded records what came from the server at login; saved is filled after a restart from
        // the saved login.
        ProximiioLoginTest.Items loaded = new ProximiioLoginTest.Items();
        host.login(loaded, email);
        ProximiioLoginTest.restart(host);
        ProximiioLoginTest.Items saved = new ProximiioLoginTest.Items();
        ProximiioLoginTest.client(host, saved).trySavedLogin();
        ProximiioLoginTest.await(saved, "itemsLoaded");

        // 2 applications and 9 objects (place, floor, department, 4 inputs, 2 geofences) make 11,
        // so nothing went missing before the comparison.
        assertEquals(11, loaded.objects.size() + loaded.applications.size());
        for (String name : loaded.applications.keySet()) {
            // The name is the assertion message, so a mismatch says which object differs.
            assertEquals(name, state(loaded.applications.get(name)), state(saved.applications.get(name)));
        }
        for (String name : loaded.objects.keySet()) {
            assertEquals(name, state(loaded.objects.get(name)), state(saved.objects.get(name)));
        }
    }

    @Test
    public void aDatabaseFromVersion6KeepsOneRowPerApplicationAndFloorAsTheyAreUpdated() {
        Context context = RuntimeEnvironment.getApplication();
        ProximiioDatabaseHelper helper = new ProximiioDatabaseHelper(context);
        // The first open with the current helper creates the database at the newest version.
        helper.getWritableDatabase("key");
        helper.close();
        // Back to version 6: what the later versions add is taken away
        String path = context.getDatabasePath(ProximiioDatabaseHelper.DATABASE_NAME).getPath();
        // The plain platform SQLite API reshapes the file outside the helper.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(path, null, 0);
        for (String sql : new String[]{"ALTER TABLE Applications DROP COLUMN nativeActivationTime", "ALTER TABLE Geofences DROP COLUMN offlineOutput",
                "DROP TABLE Batches", "DROP TABLE Operations", "ALTER TABLE Departments DROP COLUMN modifyPositioning", "ALTER TABLE Departments DROP COLUMN eddyStones",
                "ALTER TABLE Departments DROP COLUMN iBeacons", "ALTER TABLE Departments DROP COLUMN indoorAtlas", "ALTER TABLE Departments DROP COLUMN nativePositioning"}) {
            old.execSQL(sql);
        }
        // A stored version of 6 makes the next open through the helper run its upgrade steps from
        // 6.
        old.setVersion(6);
        old.close();

        helper = new ProximiioDatabaseHelper(context);
        net.sqlcipher.database.SQLiteDatabase database = helper.getWritableDatabase("key");
        ProximiioApplication application = new ProximiioApplication("a", "App", false, false, false, null, null, true,
                ProximiioApplication.NativeAccuracy.GPS_HIGH_POWER, null, null, null, null, null, null);
        ProximiioFloor floor = new ProximiioFloor("Ground", null, null, "p", "f", null, 0, false);
        // The same application and floor are written twice through the update statements; after
        // the upgrade each table must still hold 1 row.
        for (int i = 0; i < 2; i++) {
            SQLiteStatement statement = database.compileStatement(helper.getUpdateApplication());
            ProximiioDatabaseHelper.addApplication(statement, application);
            statement.execute();
            statement = database.compileStatement(helper.getUpdateFloor());
            ProximiioDatabaseHelper.addFloor(statement, floor);
            statement.execute();
        }
        helper.close();
        // The tables are read back with the plain API after the helper is closed.
        old = SQLiteDatabase.openDatabase(path, null, 0);
        assertEquals(1, DatabaseUtils.queryNumEntries(old, "Applications"));
        assertEquals(1, DatabaseUtils.queryNumEntries(old, "Floors"));
    }
}
