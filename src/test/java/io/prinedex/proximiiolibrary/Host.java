package io.prinedex.proximiiolibrary;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import io.prinedex.server.ProximiioServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part (GUIDE section 5): Android would create ProximiioService and bind it; here it is built,
 * bound, given the network and the location permission, and the main looper runs while answers arrive.
 */
class Host {
    /**
     * One server for the whole JVM, started when the class loads. Its URL is in the system
     * property before any test builds a client.
     */
    static final ProximiioServer SERVER = startServer();

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<ProximiioService> controller;
    ProximiioService service;
    ProximiioServiceAPI api;

    private static ProximiioServer startServer() {
        ProximiioServer server = ProximiioServer.start();
        System.setProperty("prinedex.api", server.url());
        return server;
    }

    /**
     * Order matters: storage is emptied, permission and network are granted, then the service is
     * created, so it starts with them in place. The broadcast is sticky, so receivers registered
     * later still get it.
     */
    Host(boolean newAPI) {
        resetStorage();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        start(newAPI);
    }

    /** A new device: ProximiioStorage's static caches, which the JVM keeps from test to test, are emptied. */
    private static void resetStorage() {
        // Only static, non-final fields are set to null; constants stay. These fields must be
        // reference types, because setting a primitive to null throws IllegalArgumentException.
        for (java.lang.reflect.Field field : ProximiioStorage.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                try {
                    field.setAccessible(true);
                    field.set(null, null);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * The server outlives each test, so every account needs its own address. The counter supplies
     * it: the first call gives user1.
     */
    private static int accounts;

    /** A new account on the server, holding one mobile application with these settings (JSON). */
    static String account(String settings) {
        String email = "user" + (++accounts) + "@example.com";
        SERVER.register(email, "secret");
        try {
            // settings is spliced in as JSON text and must be an object literal. Malformed text
            // fails the test.
            SERVER.add(email, "applications", new JSONObject("{name: 'App', type: 'mobile', settings: " + settings + "}"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return email;
    }

    /** An app's client, logged in to the account, once its items are loaded. */
    ProximiioAPI login(final Recorder listener, String email) {
        ProximiioAPI api = new ProximiioAPI("test", app);
        api.setListener(listener);
        api.setLogin(email, "secret");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listener.has("itemsLoaded");
            }
        });
        return api;
    }

    /** A new service, as after the old one stopped; new clients bind to it. */
    ProximiioService start(boolean newAPI) {
        Intent intent = new Intent(app, ProximiioService.class);
        // Only with newAPI is the binder cast to ProximiioService.Binder and api filled. Otherwise
        // api keeps its old value.
        if (newAPI) {
            intent.putExtra("newAPI", 0);
        }
        // Created, not started. onBind is called here directly.
        controller = Robolectric.buildService(ProximiioService.class, intent).create();
        service = controller.get();
        android.os.IBinder binder = service.onBind(intent);
        if (newAPI) {
            api = ((ProximiioService.Binder) binder).getServiceAPI();
        }
        // bindService from any later client gets this binder. Calling start again swaps in the new
        // service for later binds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProximiioService.class), binder);
        return service;
    }

    /**
     * Runs the main looper until the condition holds, as answers from the server arrive; its clock moves on
     * 50 ms each round, so delayed work (such as ProximiioNetwork's random fetch delay) runs too.
     */
    static void await(Callable<Boolean> condition) {
        // The wait is limited to 10 s of real time. Each round moves the looper clock 50 ms and
        // sleeps 5 ms, so server threads can answer. The timeout's AssertionError is an Error, not
        // an Exception, so it passes the catch unchanged.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                Assert.assertTrue("timed out", System.currentTimeMillis() < end);
                later(50);
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for some real time, moving its clock on by the same amount at the end. */
    static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // idle() runs only what is already due; the looper clock is not moved here.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Moves the main looper's clock on, running what falls due. */
    static void later(long millis) {
        // With 0 it runs only what is due now, such as a pending service connection.
        shadowOf(Looper.getMainLooper()).idleFor(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
