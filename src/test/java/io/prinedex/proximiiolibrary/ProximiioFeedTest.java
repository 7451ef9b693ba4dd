/*
 * Robolectric tests of how the ProximiioAPI client follows the account's event feed on Host's test
 * Firebase server. They cover which backlog events are applied after a restart, the feed timestamp
 * kept in ProximiioStorage, the checks that stop bad requests before sending, outputs delivered to
 * listeners and relayed to a bound Messenger, and when a network interval keeps the feed
 * connected. Helpers write events under global in the server's shape (id, kind, UTC createdAt,
 * data), read a node once, and read the saved timestamp. Tests move the clock with Host.later and
 * wait on recorded listener calls.
 */
package io.prinedex.proximiiolibrary;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

import static io.prinedex.proximiiolibrary.ProximiioEditTest.awaitAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProximiioFeedTest {
    static JSONObject place(String name) throws Exception {
        // The name is spliced into lenient JSON text with single quotes, so it must not itself
        // contain a single quote.
        return new JSONObject("{name: '" + name + "', location: {lat: 60.17, lng: 24.94}}");
    }

    /** Writes a config-change event on the account's feed, as the server does; answers its createdAt. */
    static String event(String email, String type, String operation, String target, long time) {
        Map<String, Object> data = new HashMap<>();
        data.put("operation", operation);
        data.put("type", type);
        data.put("target", target);
        event(email, "config-change", date(time), data);
        // The createdAt string is returned so tests can compare it with the saved feed timestamp.
        return date(time);
    }

    static String date(long time) {
        // This fixed-width UTC format makes string order match time order, which the compareTo
        // checks rely on. For example, date(0) is "1970-01-01T00:00:00.000Z".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** Writes an event of the kind, with its data if any, on the account's feed. */
    static void event(String email, String kind, String createdAt, Map<String, Object> data) {
        Map<String, Object> event = new HashMap<>();
        event.put("id", UUID.randomUUID().toString());
        event.put("event", kind);
        event.put("createdAt", createdAt);
        event.put("data", data);
        // push() stores the event under a new generated child key, so events never overwrite each
        // other.
        new Firebase(Host.SERVER.bus(email)).child("global").push().setValue(event);
    }

    /** The value now at a node of the Firebase tree. */
    static Object read(Firebase node) {
        // A one-element array lets the callback store its result. It starts at 0, so 0 means no
        // callback ran and null means the node is empty.
        final Object[] value = {0};
        node.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            @Override public void onCancelled(FirebaseError error) { }
        });
        Host.later(0);
        return value[0];
    }

    static String saved(Host host) {
        return ProximiioStorage.getDatabaseEventTimestamp(host.app);
    }

    @Test
    public void feedBacklogAppliesOnlyNewerEventsAndTheNewestPerTarget() throws Exception {
        String email = Host.account("{}");
        Host.SERVER.add(email, "places", place("Old"));
        final Host host = new Host(true);
        host.login(new Recorder(), email);
        String before = saved(host);
        assertNotNull(before);

        // The app stops; meanwhile A is created, and B created and then updated
        host.controller.destroy();
        Host.SERVER.add(email, "places", place("A"));
        String b = Host.SERVER.add(email, "places", place("B"));
        final String newest = event(email, "place", "update", b, System.currentTimeMillis() + 1000);
        // and an event of another kind, with no data, between them
        event(email, "visit", date(System.currentTimeMillis() + 500), null);
        host.start(true);
        ProximiioAPI api = new ProximiioAPI("test", host.app);
        final Recorder r = new Recorder();
        api.setListener(r);
        assertTrue(api.trySavedLogin());
        // The test waits until the saved timestamp has reached the update event's time and A has
        // been added.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return newest.equals(saved(host)) && r.has("addedPlace A");
            }
        });
        // Moving 31 s on and running lets any later pass over the feed show up before the count.
        Host.later(31000);
        Host.run(300);
        // B has both a create and an update in the backlog, but it must reach the listener exactly
        // once, as either addedPlace or updatedPlace.
        int bCalls = 0;
        for (String call : r.calls) {
            bCalls += call.endsWith("Place B") ? 1 : 0;
        }
        assertEquals(1, bCalls);
        assertFalse(r.has("updatedPlace Old"));
        // Comparing the strings is valid here because both use the fixed-width date format.
        assertTrue(before.compareTo(newest) < 0);
    }

    @Test
    public void firstStartOnlyKeepsTheNewestTimeAndLiveEventsNeverMoveItBack() throws Exception {
        String email = Host.account("{}");
        String old = Host.SERVER.add(email, "places", place("Old"));
        Host host = new Host(true);
        Recorder r = new Recorder();
        host.login(r, email);
        String newest = "";
        // The newest createdAt in the feed is found by string comparison. Starting from "" means
        // the first event always wins the first comparison.
        for (Object event : ((Map<String, Object>) read(new Firebase(Host.SERVER.bus(email)).child("global"))).values()) {
            String createdAt = (String) ((Map<String, Object>) event).get("createdAt");
            newest = createdAt.compareTo(newest) > 0 ? createdAt : newest;
        }
        assertEquals(newest, saved(host));

        // A delete dated 1970 is still applied to the live client, but the saved time stays at the
        // newest value and is not moved back.
        event(email, "place", "delete", old, 0);
        awaitAll(r, "removedPlace Old");
        assertEquals(newest, saved(host));
        // A newer event of another type does move the saved time forward, to exactly its
        // createdAt.
        String later = event(email, "telemetry", "update", "t", System.currentTimeMillis() + 1000);
        Host.later(0);
        assertEquals(later, saved(host));
        Host.later(31000);
        Host.run(300);
        assertFalse(r.has("updatedApplication App"));
    }

    @Test
    public void aFirstStartWhoseBacklogHasNoReadableDateStillFollowsTheFeed() throws Exception {
        String email = Host.account("{}");
        String old = Host.SERVER.add(email, "places", place("Old"));
        // The feed is cleared and holds only an event whose createdAt ("yesterday") cannot be read
        // as a date, so nothing is saved.
        new Firebase(Host.SERVER.bus(email)).child("global").removeValue();
        event(email, "visit", "yesterday", null);
        Host host = new Host(true);
        Recorder r = new Recorder();
        host.login(r, email);
        assertNull(saved(host));

        // With no saved time, a live delete is still applied.
        event(email, "place", "delete", old, System.currentTimeMillis());
        awaitAll(r, "removedPlace Old");
    }

    @Test
    public void checksThatFailSendNothing() {
        String email = Host.account("{}");
        Host host = new Host(true);
        ProximiioAPI api = host.login(new Recorder(), email);
        // The cases are: a floor without a place, a department without a floor, an edit with a
        // blank id, an Eddystone filter with a blank instance, a generic BLE input without a
        // filter, a custom input given a filter, a polygon of two points, a point with three
        // values, an empty application name, and any add made after destroy.
        assertFalse(api.addFloor("F", null, null, null, 1));
        assertFalse(api.addDepartment("D", null, null, null, null, null, null, null, null));
        assertFalse(api.editPlace("P", 1, 2, null, null, null, null, " "));
        assertFalse(api.addInput("E", null, ProximiioInput.InputType.EDDYSTONE, 1, 2, new ProximiioBLEDeviceFilter("ns", " ")));
        assertFalse(api.addInput("G", null, ProximiioInput.InputType.GENERIC_BLE, 1, 2, null));
        assertFalse(api.addInput("C", null, ProximiioInput.InputType.CUSTOM, 1, 2, new ProximiioBLEDeviceFilter("aa:bb", -59)));
        assertFalse(api.addGeofence("Two", null, new double[][]{{1, 2}, {1, 3}}, null, null));
        assertFalse(api.addGeofence("Odd", null, new double[][]{{1, 2}, {1, 3}, {2, 2, 5}}, null, null));
        assertFalse(api.addApplication("", false, false, false, null, null, false, ProximiioApplication.NativeAccuracy.GPS_HIGH_POWER, null, null, null, null, null, null));
        api.destroy(false);
        assertFalse(api.addPlace("P", 1, 2, null, null, null));
        Host.run(200);
        for (String type : new String[]{"places", "floors", "departments", "inputs", "geofences", "applications"}) {
            assertEquals(type, 0, Host.SERVER.received(email, type).size());
        }
    }

    @Test
    public void outputsReachTheListenersAndArePushedToTheService() throws Exception {
        String email = Host.account("{}");
        Host host = new Host(true);
        Recorder r = new Recorder();
        ProximiioAPI api = host.login(r, email);
        final List<String> messages = new ArrayList<>();
        // REGISTER_PROXIMIIO with replyTo set registers this Handler as a receiver of the
        // service's messages.
        Message register = Message.obtain(null, ProximiioService.REGISTER_PROXIMIIO);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what + " " + msg.obj);
            }
        });
        // onBind is called directly, and its binder wrapped as a Messenger sends the registration
        // without binding a real connection.
        new Messenger(host.service.onBind(new Intent(host.app, ProximiioService.class))).send(register);

        Firebase node = new Firebase(Host.SERVER.bus(email)).child("output").child(api.getVisitorID());
        Map<String, Object> output = new HashMap<>();
        output.put("type", "push");
        output.put("title", "Hi");
        node.push().setValue(output);
        awaitAll(r, "output {\"title\":\"Hi\",\"type\":\"push\"}", "outputString {\"title\":\"Hi\",\"type\":\"push\"}");
        // The service relays the push to the registered Messenger as a message with what 21 and
        // the title "Hi" as its obj.
        assertTrue(messages.contains("21 Hi"));
        // Once delivered, the output node is emptied, so a single read of it gives null.
        assertNull(read(node));
    }

    /**
     * Each probe carries a fresh number, so an earlier probe delivered late cannot satisfy a later
     * check.
     */
    int probes;

    /** Whether an output written now, after the clock moved on by ms, is delivered (that is, whether the feed is connected). */
    boolean connectedAfter(long ms, Recorder r, Firebase node) {
        Host.later(ms);
        Map<String, Object> output = new HashMap<>();
        output.put("n", ++probes);
        node.push().setValue(output);
        Host.later(100);
        return r.has("outputString {\"n\":" + probes + "}");
    }

    @Test
    public void networkIntervalKeepsTheFeedConnectedBrieflyAndAfterEdits() throws Exception {
        String email = Host.account("{isNetworkInterval: true, networkInterval: 60000}");
        Host host = new Host(true);
        Recorder r = new Recorder();
        ProximiioAPI api = host.login(r, email);
        Firebase node = new Firebase(Host.SERVER.bus(email)).child("output").child(api.getVisitorID());
        assertFalse(connectedAfter(0, r, node));

        // An edit at t=0 keeps it for 30 s; then every 300 s interval (the least allowed) from t=320 s holds 20 s
        assertTrue(api.addPlace("P", 60.17, 24.94, null, null, null));
        assertTrue(connectedAfter(0, r, node));
        assertTrue(connectedAfter(29300, r, node));
        assertFalse(connectedAfter(1000, r, node));
        assertFalse(connectedAfter(289000, r, node));
        assertTrue(connectedAfter(1000, r, node));
        assertTrue(connectedAfter(18800, r, node));
        assertFalse(connectedAfter(1000, r, node));
        assertTrue(connectedAfter(280000, r, node));
    }
}
