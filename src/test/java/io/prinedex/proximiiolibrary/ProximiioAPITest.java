/*
 * Checks that a new ProximiioAPI starts ProximiioService, queues calls made before the binding is
 * delivered and replays them in order once the main looper runs, and that after destroy nothing
 * reaches the service.
 */
package io.prinedex.proximiiolibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProximiioAPITest {
    @Test
    public void bindsTheServiceAndReplaysQueuedCallsInOrder() {
        Host host = new Host(true);
        ProximiioAPI api = new ProximiioAPI("id", host.app);
        assertEquals(ProximiioService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        api.setApplication("x");
        api.setForceBluetooth(true);
        // The looper has not run yet, so the connection has not arrived and the call is still
        // queued.
        assertFalse(host.service.isForceBluetooth());

        Recorder listener = new Recorder();
        api.setListener(listener);
        // later(0) runs only what is already due, which here is the connection and the replay of
        // the queued calls.
        Host.later(0);

        assertTrue(host.service.isForceBluetooth());
        assertNotNull(host.service.getProximiioBLEScan());
        assertEquals("x", ProximiioStorage.getApp(host.app));
        assertTrue(host.api.getListeners().contains(listener));
    }

    @Test
    public void callsAfterDestroyDoNotReachTheService() {
        Host host = new Host(true);
        ProximiioAPI api = new ProximiioAPI("id", host.app);
        api.setForceBluetooth(true);
        // Destroyed before the connection: neither the queued call nor the one made after destroy
        // reaches the service, and no listener is added.
        api.destroy(false);
        api.setApplication("y");
        Host.later(0);

        assertFalse(host.service.isForceBluetooth());
        assertEquals(null, ProximiioStorage.getApp(host.app));
        assertTrue(host.api.getListeners().isEmpty());
    }
}
