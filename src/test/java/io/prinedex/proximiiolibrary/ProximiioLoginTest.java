/*
 * Tests ProximiioAPI's account life cycle under Robolectric. Each test builds a Host, creates
 * accounts and items on the shared SERVER, drives the API through a Recorder listener, and waits
 * for recorded callback strings. Items extends the Recorder so created objects can be looked up by
 * name. seed builds a full place hierarchy. restart destroys the service controller and starts a
 * new service, so each test can check what survives in storage and in the database. Callback order
 * is checked only where a test compares subLists; elsewhere the tests poll with await.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static io.prinedex.proximiiolibrary.Host.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in, registering, loading and keeping the account's data, leaving. */
@RunWith(RobolectricTestRunner.class)
public class ProximiioLoginTest {
    /** A Recorder that also keeps each added object by name. */
    static class Items extends Recorder {
        /**
         * Keyed by getName, so two added objects with the same name would leave only the later
         * one; the names seed uses are all distinct.
         */
        final Map<String, ProximiioNetworkObject> objects = new HashMap<>();
        /**
         * Filled alongside the Recorder's own record of each addedApplication callback.
         */
        final Map<String, ProximiioApplication> applications = new HashMap<>();

        /**
         * Each override calls super first, so the Recorder still records the callback string that
         * await and has look for.
         */
        @Override public void addedApplication(ProximiioApplication a) { super.addedApplication(a); applications.put(a.getName(), a); }
        @Override public void addedPlace(ProximiioPlace o) { super.addedPlace(o); objects.put(o.getName(), o); }
        @Override public void addedFloor(ProximiioFloor o) { super.addedFloor(o); objects.put(o.getName(), o); }
        @Override public void addedDepartment(ProximiioDepartment o) { super.addedDepartment(o); objects.put(o.getName(), o); }
        @Override public void addedInput(ProximiioInput o) { super.addedInput(o); objects.put(o.getName(), o); }
        @Override public void addedGeofence(ProximiioGeofence o) { super.addedGeofence(o); objects.put(o.getName(), o); }
    }

    /**
     * Turns a parse failure into an AssertionError, so helpers need no throws clause. The single
     * quotes and bare keys in the tests' JSON rely on org.json's lenient tokenizer.
     */
    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** An account holding App and a place Home > floor Ground > department Lobby with an input Door and a geofence Entrance. */
    static String seed() {
        // Every object is added under this one email and refers to its parent by the id SERVER.add
        // returned. That forces the order: place, floor, department, then input and geofence.
        String email = Host.account("{}");
        String place = SERVER.add(email, "places", json("{name: 'Home', location: {lat: 60.1, lng: 24.9}}"));
        String floor = SERVER.add(email, "floors", json("{name: 'Ground', place_id: '" + place + "', level: 0}"));
        String department = SERVER.add(email, "departments", json("{name: 'Lobby', floor_id: '" + floor + "'}"));
        SERVER.add(email, "inputs", json("{name: 'Door', type: 'Custom', department_id: '" + department + "', data: {marker: {lat: 60.1, lng: 24.9}}}"));
        SERVER.add(email, "geofences", json("{name: 'Entrance', department_id: '" + department + "', area: {lat: 60.1, lng: 24.9}, radius: 10}"));
        return email;
    }

    static ProximiioAPI client(Host host, Recorder listener) {
        // The client is tagged "test"; the destroy test makes a second client tagged "other" on
        // the same app.
        ProximiioAPI api = new ProximiioAPI("test", host.app);
        api.setListener(listener);
        return api;
    }

    static void await(final Recorder listener, final String call) {
        // Polls through Host.await until the recorder holds the exact callback string, such as
        // "loginFailed LOGIN_FAILED".
        Host.await(() -> listener.has(call));
    }

    /** The old service is destroyed as Android would once it stopped; a new one starts. */
    static void restart(Host host) {
        // Destroying first loses whatever the old service held only in memory, so the new service
        // must read it back from storage.
        host.controller.destroy();
        host.start(true);
    }

    @Test
    public void loginWithPasswordLogsInAndAWrongPasswordFails() {
        Host host = new Host(true);
        String email = Host.account("{}");
        Recorder listener = new Recorder();
        ProximiioAPI api = client(host, listener);
        api.setLogin(email, "wrong");
        // The failure is awaited before asserting there was no success, so the negative check
        // covers everything recorded up to the failure.
        await(listener, "loginFailed LOGIN_FAILED");
        assertFalse(listener.has("loggedIn true"));

        api.setLogin(email, "secret");
        await(listener, "loggedIn true");
    }

    @Test
    public void authWithATokenFromALoginLogsInAndAnUnknownTokenFails() throws Exception {
        Host host = new Host(true);
        String email = Host.account("{}");
        // A token is fetched straight from the core_auth/login endpoint, so setAuth is tested
        // apart from setLogin. setDoOutput makes HttpURLConnection send the form-encoded body as a
        // POST.
        HttpURLConnection login = (HttpURLConnection) new URL(SERVER.url() + "core_auth/login").openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write(("email=" + email + "&password=secret").getBytes("UTF-8"));
        String token = new JSONObject(new String(login.getInputStream().readAllBytes(), "UTF-8")).getString("token");

        Recorder listener = new Recorder();
        ProximiioAPI api = client(host, listener);
        // An unknown token is reported as UNKNOWN_ERROR, not as LOGIN_FAILED the way a wrong
        // password is.
        api.setAuth("unknown");
        await(listener, "loginFailed UNKNOWN_ERROR");
        api.setAuth(token);
        await(listener, "loggedIn true");
    }

    @Test
    public void registerRegistersOnceAndRejectsAMalformedEmail() {
        Host host = new Host(true);
        Recorder listener = new Recorder();
        ProximiioAPI api = client(host, listener);
        api.register("newcomer@example.com", "pw", "New", "Comer", "Co", "FI", "dev");
        await(listener, "registered");
        // The second call uses the same address and is rejected; the third address has no @ and
        // fails as INVALID_EMAIL.
        api.register("newcomer@example.com", "pw", "New", "Comer", "Co", "FI", "dev");
        await(listener, "registrationFailed EMAIL_ALREADY_REGISTERED");
        api.register("newcomer.example.com", "pw", "New", "Comer", "Co", "FI", "dev");
        await(listener, "registrationFailed INVALID_EMAIL");
    }

    @Test
    public void loginLoadsTheItemsJoinedAndKeepsThemForTheSavedLogin() {
        Host host = new Host(true);
        String email = seed();
        Items listener = new Items();
        ProximiioAPI api = client(host, listener);
        // Nothing has been saved yet on a fresh app, so trySavedLogin returns false.
        assertFalse(api.trySavedLogin());
        api.setLogin(email, "secret");
        await(listener, "itemsLoaded");
        List<String> items = Arrays.asList("addedApplication App", "activatedApplication App", "addedPlace Home", "addedFloor Ground",
                "addedDepartment Lobby", "addedInput Door", "addedGeofence Entrance", "itemsLoaded");
        // containsAll checks membership only, not order, for this first login; the order is
        // checked after the restart.
        assertTrue(listener.calls.toString(), listener.calls.containsAll(items));
        ProximiioNetworkObject geofence = listener.objects.get("Entrance");
        // Parent links resolve through the ids seed wired. getDescription lists the ancestors from
        // nearest up. getParents(3)[2] is Door's third ancestor, the place Home.
        assertEquals(listener.objects.get("Lobby"), geofence.getParent());
        assertEquals("Lobby, Ground, Home", geofence.getDescription());
        assertEquals(listener.objects.get("Home"), listener.objects.get("Door").getParents(3)[2]);

        restart(host);
        Items saved = new Items();
        api = client(host, saved);
        assertTrue(api.trySavedLogin());
        await(saved, "loggedIn true");
        // Offline at once, the items from the database, then online
        assertEquals("loggedIn false", saved.calls.get(0));
        // Between the offline "loggedIn false" and the online "loggedIn true", the saved items are
        // replayed in exactly the order of the first login.
        assertEquals(items, saved.calls.subList(1, saved.calls.indexOf("loggedIn true")));
        // The hierarchy itself is rebuilt from the database, not only the names, since the
        // description still walks up to Home.
        assertEquals("Lobby, Ground, Home", saved.objects.get("Entrance").getDescription());
    }

    @Test
    public void setApplicationActivatesItAndTheNextServiceKeepsIt() {
        Host host = new Host(true);
        String email = Host.account("{}");
        // A second application on the same account. host.login returns with App, the account's own
        // application, already active.
        String other = SERVER.add(email, "applications", json("{name: 'Other', type: 'mobile', settings: {}}"));
        Recorder listener = new Recorder();
        ProximiioAPI api = host.login(listener, email);
        assertTrue(listener.has("activatedApplication App"));
        api.setApplication(other);
        // Checked without waiting, so setApplication must report the activation before it returns.
        assertTrue(listener.has("activatedApplication Other"));

        restart(host);
        Recorder next = new Recorder();
        // The saved choice must survive the restart: Other is activated and App never is.
        client(host, next).trySavedLogin();
        await(next, "itemsLoaded");
        assertTrue(next.has("activatedApplication Other"));
        assertFalse(next.has("activatedApplication App"));
    }

    @Test
    public void visitorIdStaysTheSameAndIsPostedOnceLoggedIn() throws Exception {
        Host host = new Host(true);
        String email = Host.account("{}");
        ProximiioAPI api = host.login(new Recorder(), email);
        String id = api.getVisitorID();
        // Called twice to show the ID is kept rather than made anew on each call.
        assertEquals(id, api.getVisitorID());
        Host.await(() -> !SERVER.received(email, "visitors").isEmpty());
        // Once the first visitor post has arrived, Host.run(200) allows time for any repeat before
        // the test counts exactly one.
        Host.run(200);
        assertEquals(1, SERVER.received(email, "visitors").size());
        assertEquals(id, SERVER.received(email, "visitors").get(0).getString("id"));
    }

    @Test
    public void destroyServiceErasesTheLoginAndDataWhileDestroyLeavesTheServiceToOthers() {
        Host host = new Host(true);
        Recorder listener = new Recorder();
        ProximiioAPI api = host.login(listener, seed());
        // A second client shares the same service. destroy(false) on it must remove only its
        // listener and leave the service running.
        ProximiioAPI other = new ProximiioAPI("other", host.app);
        other.setListener(new Recorder());
        Host.later(0);
        other.destroy(false);
        assertFalse(shadowOf(host.service).isStoppedBySelf());
        // Only the first client's listener remains on the service's API.
        assertEquals(Arrays.asList(listener), new java.util.ArrayList<>(host.api.getListeners()));

        // destroyService(true) makes the service stop itself. controller.destroy then ends it,
        // after which the token, the ProximiioDatabase file and the saved login must all be gone.
        api.destroyService(true);
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        host.controller.destroy();
        assertNull(ProximiioStorage.getToken(host.app));
        assertFalse(host.app.getDatabasePath("ProximiioDatabase").exists());
        assertFalse(new ProximiioAPI("test", host.app).trySavedLogin());
    }

    // Rules the jobs rest on

    @Test
    public void withoutNetworkLoginAndRegisterFailAndTheSavedLoginGoesOnlineWhenItReturns() {
        // A login first saves the token and items. The network is then removed and the
        // connectivity broadcast is sent sticky, so the restarted service sees no network from the
        // start.
        Host host = new Host(true);
        String email = seed();
        host.login(new Recorder(), email);
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored at the end.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        restart(host);

        Recorder listener = new Recorder();
        ProximiioAPI api = client(host, listener);
        // With no network, login and registration both fail with NETWORK_ERROR. The saved login
        // still returns true and loads its items from the database.
        api.setLogin(email, "secret");
        api.register("offline@example.com", "pw", "A", "B", "C", "FI", "dev");
        await(listener, "registrationFailed NETWORK_ERROR");
        assertTrue(listener.has("loginFailed NETWORK_ERROR"));
        assertTrue(api.trySavedLogin());
        await(listener, "itemsLoaded");
        // Host.run(300) gives the offline client time to act; it must stay logged out until the
        // network returns.
        Host.run(300);
        assertFalse(listener.has("loggedIn true"));

        // Restoring the network and broadcasting again lets the saved login go online.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        host.app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(listener, "loggedIn true");
    }

    @Test
    public void destroyServiceWhileTheSavedLoginIsOfflineErasesTheDataToo() {
        Host host = new Host(true);
        host.login(new Recorder(), seed());
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        restart(host);
        Recorder listener = new Recorder();
        ProximiioAPI api = client(host, listener);
        assertTrue(api.trySavedLogin());
        await(listener, "itemsLoaded");

        // Even when the saved login never reached the server, destroyService must delete the
        // database.
        api.destroyService(true);
        host.controller.destroy();
        assertFalse(host.app.getDatabasePath("ProximiioDatabase").exists());
    }

    @Test
    public void aServiceLeftWithoutClientsLogsInWithTheSavedTokenOrElseStops() {
        Host host = new Host(true);
        // A fresh service with no client and no saved token stops itself after Host.later(5000).
        Host.later(5000);
        assertTrue(shadowOf(host.service).isStoppedBySelf());

        restart(host);
        // Once a login has saved a token, a restarted service with no clients logs in by itself
        // and keeps running.
        host.login(new Recorder(), Host.account("{}"));
        restart(host);
        Host.later(5000);
        Host.await(() -> host.service.isLoggedIn());
        assertFalse(shadowOf(host.service).isStoppedBySelf());
    }

    @Test
    public void theSameLoginKeepsTheSavedItemsApplicationAndVisitorWhileAnotherAccountDropsThem() throws Exception {
        Host host = new Host(true);
        String email = seed();
        String other = SERVER.add(email, "applications", json("{name: 'Other', type: 'mobile', settings: {}}"));
        ProximiioAPI api = host.login(new Recorder(), email);
        // The visitor ID and the switch to Other are both made before the restart, so both must
        // come back from storage.
        String visitor = api.getVisitorID();
        api.setApplication(other);
        restart(host);

        Recorder same = new Recorder();
        api = client(host, same);
        Host.later(0);
        api.setLogin(email, "secret");
        // The saved items come at once, before the server answers
        assertTrue(same.calls.toString(), same.has("activatedApplication Other") && same.has("itemsLoaded"));
        await(same, "loggedIn true");
        Host.run(300);
        // The saved replay already added App once; the server's answer must not add it a second
        // time.
        assertEquals(same.calls.toString(), 1, java.util.Collections.frequency(same.calls, "addedApplication App"));
        assertEquals(visitor, api.getVisitorID());
        restart(host);

        // A different account gets none of the first account's items, activates its own App, and
        // gets a new visitor ID posted to its own visitors record.
        String another = Host.account("{}");
        Recorder listener = new Recorder();
        api = host.login(listener, another);
        assertFalse(listener.calls.toString(), listener.has("addedPlace Home"));
        assertTrue(listener.has("activatedApplication App"));
        Host.await(() -> !SERVER.received(another, "visitors").isEmpty());
        assertFalse(visitor.equals(api.getVisitorID()));
        assertEquals(api.getVisitorID(), SERVER.received(another, "visitors").get(0).getString("id"));
    }

    @Test
    public void anUnknownSavedApplicationFallsBackToTheFirstWhoseItemsLoad() {
        Host host = new Host(true);
        String email = seed();
        Recorder listener = new Recorder();
        ProximiioAPI api = client(host, listener);
        // Set before login to an id the account lacks. The first application whose items load,
        // App, is activated instead, and its geofence still arrives.
        api.setApplication("missing");
        api.setLogin(email, "secret");
        await(listener, "itemsLoaded");
        assertTrue(listener.has("activatedApplication App"));
        assertTrue(listener.has("addedGeofence Entrance"));
    }
}
