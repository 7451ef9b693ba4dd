/*
 * Checks how uploads are batched: positions and geofence events are held back until the
 * application's network interval, a toast appears when there is no connection, and a batch that
 * failed under a bad header is kept and posted with the next round. The first two tests go through
 * ProximiioAPI and Host. The last builds ProximiioNetwork, ProximiioDatabase and
 * ProximiioNetworkManager by hand and counts finished operations through an override of remove.
 */
package io.prinedex.proximiiolibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static io.prinedex.proximiiolibrary.ProximiioPositioningTest.building;
import static io.prinedex.proximiiolibrary.ProximiioPositioningTest.customInput;
import static io.prinedex.proximiiolibrary.ProximiioPositioningTest.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProximiioUploadTest {

    @Test
    public void positionsAndEventsAreKeptAndPostedAtTheUploadInterval() throws JSONException {
        Host host = new Host(true);
        // With isNetworkInterval switched on, networkInterval 600000 ms makes the interval ten
        // minutes.
        String email = Host.account("{isNetworkInterval: true, networkInterval: 600000}");
        String lobby = building(email, "Home", 60.0, 24.0);
        String desk = customInput(email, lobby, 60.0, 24.0);
        String fence = seed(email, "geofences", "{name: 'Circle', department_id: '" + lobby + "', area: {lat: 60.0, lng: 24.0}, radius: 10}");
        ProximiioAPI api = host.login(new Recorder(), email);

        api.customInputPosition(desk, 60.0, 24.0, 3);
        // Not at the five-minute default: the application's own interval holds from the start
        Host.later(400000);
        Host.run(300);
        // After 400000 ms nothing is on the server; after 200000 more, 600000 in all, both batches
        // arrive.
        assertTrue(Host.SERVER.received(email, "positions/batch").isEmpty());
        assertTrue(Host.SERVER.received(email, "events/batch").isEmpty());

        Host.later(200000);
        Host.await(() -> !Host.SERVER.received(email, "positions/batch").isEmpty() && !Host.SERVER.received(email, "events/batch").isEmpty());
        JSONObject position = Host.SERVER.received(email, "positions/batch").get(0);
        assertEquals("custom", position.getString("type"));
        assertEquals(60.0, position.getJSONObject("location").getDouble("lat"), 0);
        JSONObject event = Host.SERVER.received(email, "events/batch").get(0);
        assertEquals("enter", event.getString("event"));
        assertEquals(fence, event.getJSONObject("data").getString("geofence_id"));
        // With batching on, the enter event goes only to events/batch, never to the plain events
        // endpoint.
        assertTrue(Host.SERVER.received(email, "events").isEmpty());
    }

    @Test
    public void withoutNetworkTheActivityIsAskedToConnect() {
        Host host = new Host(true);
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network, broadcast as a connectivity change, leaves the device
        // offline before the API is created.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ProximiioAPI api = new ProximiioAPI("test", host.app);
        api.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        Host.later(0);
        assertEquals("Connect to internet please!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedBatchIsKeptAndSentWithTheNextOne() throws JSONException {
        Host host = new Host(true);
        String email = Host.account("{}");
        host.login(new Recorder(), email);
        String token = ProximiioStorage.getToken(host.app);
        ProximiioNetwork network = new ProximiioNetwork(host.service, host.app);
        // An array lets the anonymous subclass count; remove runs once for each finished
        // operation, whether its post failed or succeeded.
        final int[] finished = {0};
        ProximiioNetworkManager manager = new ProximiioNetworkManager(host.app, network) {
            @Override
            void remove(ProximiioNetworkOperation operation) {
                super.remove(operation);
                finished[0]++;
            }
        };
        manager.setDatabase(new ProximiioDatabase(host.app, token, host.service, network));
        Host.later(0);
        manager.setLoggedIn(true);
        ProximiioApplication app = ProximiioApplication.fromJSON("{id: 'a', name: 'A', type: 'mobile', settings: {isNetworkInterval: true}}");

        // Under an expired header the three posts fail, yet all three operations finish, bringing
        // the count to 3.
        manager.setHeaders("expired");
        manager.addPosition(new JSONObject("{n: 1}"));
        manager.addEvent(new JSONObject("{n: 2}"));
        manager.addTelemetry(new JSONObject("{n: 3}"));
        manager.setApplication(app);
        Host.await(() -> finished[0] == 3);

        // With the real token one new position is added; the second round finishes three more
        // operations, and the server gets position 1 before position 4, plus the kept event and
        // telemetry.
        manager.setHeaders(token);
        manager.addPosition(new JSONObject("{n: 4}"));
        manager.setApplication(app);
        Host.await(() -> finished[0] == 6);
        List<JSONObject> positions = Host.SERVER.received(email, "positions/batch");
        assertEquals(2, positions.size());
        assertEquals(1, positions.get(0).getInt("n"));
        assertEquals(4, positions.get(1).getInt("n"));
        assertEquals(2, Host.SERVER.received(email, "events/batch").get(0).getInt("n"));
        assertEquals(3, Host.SERVER.received(email, "telemetries/batch").get(0).getInt("n"));
    }
}
