/*
 * Robolectric tests of the deprecated client path. A Proximiio comes from ProximiioFactory for a
 * context, gets a Recorder listener, logs in to an account on Host's test server, and then adds,
 * edits and deletes items, feeds custom positions, receives pushes and is torn down. Each test
 * waits for recorded call strings before it asserts, either on the listener's calls or on what the
 * server received. The factory client survives between tests unless forget resets it, and a client
 * obtained before a destroy must not be reused.
 */
package io.prinedex.proximiiolibrary;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.firebase.client.Firebase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The deprecated client: Proximiio through ProximiioFactory, bound to ProximiioService through its Messenger. */
@RunWith(RobolectricTestRunner.class)
public class ProximiioDeprecatedTest {
    /** An AppCompat-themed activity, as the push display needs. */
    public static class AppActivity extends AppCompatActivity {
        /**
         * setTheme runs before super.onCreate so the AppCompat theme is in place when the activity
         * is first set up.
         */
        @Override protected void onCreate(Bundle state) {
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
            super.onCreate(state);
        }
    }

    /** Keeps the objects the listener is told of, by name. */
    static class Items extends Recorder {
        /**
         * Only the added callbacks write here, so an object stays under its creation name after an
         * edit renames it. Two items with the same name would overwrite each other, so names
         * within a test must differ.
         */
        final Map<String, Object> named = new HashMap<>();
        @Override public void addedPlace(ProximiioPlace o) { super.addedPlace(o); named.put(o.getName(), o); }
        @Override public void addedFloor(ProximiioFloor o) { super.addedFloor(o); named.put(o.getName(), o); }
        @Override public void addedDepartment(ProximiioDepartment o) { super.addedDepartment(o); named.put(o.getName(), o); }
        @Override public void addedInput(ProximiioInput o) { super.addedInput(o); named.put(o.getName(), o); }
        @Override public void addedGeofence(ProximiioGeofence o) { super.addedGeofence(o); named.put(o.getName(), o); }
        @Override public void addedApplication(ProximiioApplication o) { super.addedApplication(o); named.put(o.getName(), o); }

        /**
         * ProximiioApplication is cast on its own branch, and every other kind goes through
         * ProximiioNetworkObject. A name never added gives null, and the cast then ends in a
         * NullPointerException on getID.
         */
        String id(String name) {
            Object o = named.get(name);
            return o instanceof ProximiioApplication ? ((ProximiioApplication) o).getID() : ((ProximiioNetworkObject) o).getID();
        }
    }

    private Host host;

    /** The factory's client and ProximiioStorage's cache are static: they would outlive the test in the sandbox. */
    @After
    public void forget() {
        ProximiioFactory.destroy();
    }

    /**
     * The call string is a callback name followed by its object's name or value, such as
     * "itemsLoaded", "loggedIn true" or "addedPlace P".
     */
    private static void await(final Recorder listener, final String call) {
        Host.await(new Callable<Boolean>() {
            @Override public Boolean call() {
                return listener.has(call);
            }
        });
    }

    /** A service, and the app's client logged in to the account with the listener, once its items are loaded. */
    private Proximiio login(Recorder listener, String email) {
        host = new Host(false);
        Proximiio proximiio = ProximiioFactory.getProximiio(host.app);
        proximiio.addListener(listener);
        // The listener is added before setLogin so it sees the login itself. Waiting for
        // itemsLoaded means the returned client already knows its items.
        proximiio.setLogin(email, "secret");
        await(listener, "itemsLoaded");
        return proximiio;
    }

    @Test
    public void logsInAndReplaysTheSnapshotToListeners() {
        // Host.account makes an account with an empty settings object and gives back the email
        // used to log in.
        String email = Host.account("{}");
        host = new Host(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Proximiio proximiio = ProximiioFactory.getProximiio(activity);
        // The factory keeps a single client, so the activity and the application context get the
        // same object.
        assertSame(proximiio, ProximiioFactory.getProximiio(host.app));
        proximiio.setActivity(activity);
        Recorder first = new Recorder();
        proximiio.addListener(first);
        proximiio.setLogin(email, "secret");
        await(first, "itemsLoaded");
        assertTrue(first.calls.toString(), first.has("loggedIn true") && first.has("addedApplication App"));

        Recorder late = new Recorder();
        proximiio.addListener(late);
        await(late, "itemsLoaded");
        // A listener added after login has the current state replayed to it in exactly this order
        // and nothing else: login, application, activation, then itemsLoaded.
        assertEquals("[loggedIn true, addedApplication App, activatedApplication App, itemsLoaded]", late.calls.toString());

        // setAuth with the saved token, then trySavedLogin, each on a new service
        String token = ProximiioStorage.getToken(host.app);
        // Pass 0 restores the session from the token with setAuth, and pass 1 uses trySavedLogin.
        // Each pass runs against a freshly started service.
        for (int i = 0; i < 2; i++) {
            // destroy(false) leaves the saved token in storage, unlike destroy(true) in a later
            // test, which is why both restores can work.
            proximiio.destroy(false);
            host.controller.destroy();
            host.start(false);
            // The client is fetched again after destroy instead of reusing the old reference.
            proximiio = ProximiioFactory.getProximiio(host.app);
            Recorder again = new Recorder();
            proximiio.addListener(again);
            if (i == 0) {
                proximiio.setAuth(token);
            } else {
                assertTrue(proximiio.trySavedLogin());
            }
            await(again, "loggedIn true");
        }
    }

    @Test
    public void editsReachTheServerAndComeBack() throws Exception {
        String email = Host.account("{}");
        Items items = new Items();
        Proximiio p = login(items, email);
        ProximiioApplication.NativeAccuracy gps = ProximiioApplication.NativeAccuracy.GPS_HIGH_POWER;
        assertTrue(p.addApplication("A", false, true, false, null, null, true, gps, null, null, null, null, null, null));
        await(items, "addedApplication A");
        // Edits locate the object by the id of the one the listener was told about, and
        // items.id("A") still resolves after the rename because the map keys on the creation name.
        assertTrue(p.editApplication("A2", false, true, false, null, null, true, gps, null, null, null, null, null, null, items.id("A")));
        // The tags " a " and " " reach the server as ["a"]: each tag is trimmed and the blank one
        // is dropped, as checked further on.
        assertTrue(p.addPlace("P", 60.1, 24.9, "Street 1", null, new String[]{" a ", " "}));
        await(items, "addedPlace P");
        ProximiioPlace place = (ProximiioPlace) items.named.get("P");
        assertTrue(p.editPlace("P2", 60.1, 24.9, null, null, null, null, place.getID()));
        assertTrue(p.addFloor("F", null, null, place, 1));
        await(items, "addedFloor F");
        ProximiioFloor floor = (ProximiioFloor) items.named.get("F");
        assertTrue(p.editFloor("F2", null, null, place, 2, floor.getID()));
        assertTrue(p.addDepartment("D", floor, null, null));
        await(items, "addedDepartment D");
        ProximiioDepartment department = (ProximiioDepartment) items.named.get("D");
        assertTrue(p.editDepartment("D2", floor, new String[0], true, department.getID()));
        assertTrue(p.addInput("I", department, ProximiioInput.InputType.IBEACON, 60.1, 24.9, new ProximiioBLEDeviceFilter("uuid", 1, 2)));
        assertTrue(p.addGeofence("G", department, 60.1, 24.9, 5, null, null));
        // This polygon geofence has no department and is never awaited. It is only checked on the
        // server at the end.
        assertTrue(p.addGeofence("Poly", null, new double[][]{{24.9, 60.1}, {24.91, 60.1}, {24.91, 60.11}}, null, null));
        await(items, "addedInput I");
        await(items, "addedGeofence G");
        assertTrue(p.editInput("I2", department, ProximiioInput.InputType.CUSTOM, 60.2, 24.9, null, items.id("I")));
        assertTrue(p.editGeofence("G2", department, 60.1, 24.9, 7, null, null, items.id("G")));
        // Updates can arrive in any order, so each one is awaited on its own.
        for (String call : new String[]{"updatedApplication A2", "updatedPlace P2", "updatedFloor F2", "updatedDepartment D2", "updatedInput I2", "updatedGeofence G2"}) {
            await(items, call);
        }
        assertEquals("[\"a\"]", Host.SERVER.received(email, "places").get(0).getJSONArray("tags").toString());
        // Deletion goes from children to parents, and the test waits for each level's removal
        // before it deletes the next one up.
        p.deleteGeofence(items.id("G"));
        p.deleteInput(items.id("I"));
        await(items, "removedInput I2");
        p.deleteDepartment(department.getID());
        await(items, "removedDepartment D2");
        p.deleteFloor(floor.getID());
        await(items, "removedFloor F2");
        p.deletePlace(place.getID());
        p.deleteApplication(items.id("A"));
        for (String call : new String[]{"removedGeofence G2", "removedPlace P2", "removedApplication A2"}) {
            await(items, call);
        }
        assertNull(Host.SERVER.get(email, "places", place.getID()));
        assertTrue(Host.SERVER.received(email, "geofences").toString().contains("\"name\":\"Poly\""));
    }

    @Test
    public void customInputPositionsAndGeofenceEventsCarryListenerMetadata() throws Exception {
        final String email = Host.account("{}");
        // A custom input and a circular geofence of radius 20 share the centre 60.0, 24.0.
        String input = Host.SERVER.add(email, "inputs", new JSONObject("{name: 'C', type: 'Custom', data: {marker: {lat: 60.0, lng: 24.0}}}"));
        Host.SERVER.add(email, "geofences", new JSONObject("{name: 'G', area: {lat: 60.0, lng: 24.0}, radius: 20}"));
        // The enter and exit events posted to the server carry this object under data.metadata,
        // for example {"asked": "G ENTER"}.
        Recorder listener = new Recorder() {
            @Override public JSONObject geofenceEventMetadata(double lat, double lon, Double accuracy, ProximiioGeofence geofence, Long dwellTime,
                                                              ProximiioInput input, ProximiioGeofence.Event event, ProximiioGeofence.EventType type) {
                try {
                    return new JSONObject().put("asked", geofence.getName() + " " + event);
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
            }
        };
        Proximiio proximiio = login(listener, email);
        // The point 60.00001, 24.00001 lies about 1.1 m north and 0.6 m east of the centre, well
        // inside the 20 m radius, so it is expected to give geofenceEnter.
        proximiio.customInputPosition(input, 60.00001, 24.00001, 3);
        await(listener, "position 60.00001,24.00001");
        assertTrue(listener.has("geofenceEnter G"));
        // a listener added now gets the entered geofence and the position after the items
        Recorder late = new Recorder();
        proximiio.addListener(late);
        await(late, "position 60.00001,24.00001");
        // For a late listener, the entered geofence and the last position are replayed after
        // itemsLoaded, behind the snapshot's items.
        assertEquals("[loggedIn true, addedApplication App, activatedApplication App, addedInput C, addedGeofence G, itemsLoaded, "
                + "geofenceEnter G, position 60.00001,24.00001]", late.calls.toString());

        // A latitude of 60.01 is about 1.1 km from the centre, which lies outside the radius and
        // should trigger an exit.
        proximiio.customInputPosition(input, 60.01, 24.0, 3);
        await(listener, "geofenceExit G");
        // The test waits until both the enter and the exit event have reached the server before it
        // reads their metadata.
        Host.await(new Callable<Boolean>() {
            @Override public Boolean call() {
                return Host.SERVER.received(email, "events").size() == 2;
            }
        });
        // The map is keyed by the event's name ("enter" or "exit") and holds the metadata value
        // the listener returned for it.
        Map<String, String> asked = new HashMap<>();
        for (JSONObject event : Host.SERVER.received(email, "events")) {
            asked.put(event.getString("event"), event.getJSONObject("data").getJSONObject("metadata").getString("asked"));
        }
        assertEquals("G ENTER", asked.get("enter"));
        assertEquals("G EXIT", asked.get("exit"));
    }

    @Test
    public void anUntakenPushShowsASnackbarAndANotification() throws Exception {
        String email = Host.account("{}");
        Recorder listener = new Recorder();
        Proximiio proximiio = login(listener, email);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        proximiio.setActivity(activity);
        Host.later(100);
        Map<String, Object> push = new HashMap<>();
        push.put("type", "push");
        push.put("title", "Hello");
        // The push is written under output/<visitor id> on the account's bus, the same place the
        // server writes it.
        new Firebase(Host.SERVER.bus(email)).child("output").child(proximiio.getVisitorID()).push().setValue(push);
        await(listener, "outputString {\"title\":\"Hello\",\"type\":\"push\"}");
        Host.later(0);

        // The search starts from the root view rather than the content view, so the snackbar is
        // found wherever it is attached in the window.
        View snackbarText = activity.findViewById(android.R.id.content).getRootView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Hello", ((TextView) snackbarText).getText().toString());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<android.app.Notification> notifications = shadowOf(manager).getAllNotifications();
        // Exactly one notification is expected, using the push title and the library's
        // notification icon.
        assertEquals(1, notifications.size());
        assertEquals("Hello", shadowOf(notifications.get(0)).getContentTitle().toString());
        assertEquals(R.drawable.notification, notifications.get(0).getSmallIcon().getResId());
    }

    @Test
    public void destroyStopsTheServiceAndTheFactoryMakesANewClient() {
        String email = Host.account("{}");
        Proximiio proximiio = login(new Recorder(), email);
        // destroy(true) goes further than destroy(false): the service stops itself and the saved
        // token is cleared.
        proximiio.destroy(true);
        Host.later(0);
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        host.controller.destroy();
        assertNull(ProximiioStorage.getToken(host.app));
        // After this destroy the factory builds a new client, and that client has no saved login
        // to restore.
        assertNotSame(proximiio, ProximiioFactory.getProximiio(host.app));
        assertFalse(ProximiioFactory.getProximiio(host.app).trySavedLogin());
    }

    // The rules the jobs rest on

    @Test
    public void callsWaitForTheConnectionInOrderAndDestroyDropsThoseNotSent() {
        host = new Host(false);
        Proximiio proximiio = ProximiioFactory.getProximiio(host.app);
        // Both calls are made before the client is connected, so neither has reached storage yet.
        // Once connected they run in order and the last one wins, leaving "y".
        proximiio.setApplication("x");
        proximiio.setApplication("y");
        proximiio.setForceBluetooth(true);
        assertNull(ProximiioStorage.getApp(host.app));
        assertFalse(host.service.isForceBluetooth());
        Host.later(0);
        assertEquals("y", ProximiioStorage.getApp(host.app));
        assertTrue(host.service.isForceBluetooth());

        proximiio.destroy(false);
        proximiio = ProximiioFactory.getProximiio(host.app);
        // This call is made on a fresh client that is destroyed before it connects, so it is
        // dropped and the service keeps force-Bluetooth on.
        proximiio.setForceBluetooth(false);
        proximiio.destroy(false);
        Host.later(0);
        assertTrue(host.service.isForceBluetooth());
    }
}
