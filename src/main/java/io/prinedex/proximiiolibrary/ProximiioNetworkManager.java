/*
 * Queues HTTP operations and sends each one only while the network is up and the client is logged
 * in, or when the operation is marked auth. It also collects positions, events and telemetries
 * into batches that are uploaded on a timer. A connectivity receiver and setLoggedIn switch the
 * networkAvailable and loggedIn flags, then tell the queued operations to send or to pause. Each
 * batch lives in memory and is saved to the database on every add. setDatabase restores the
 * batches and any saved operations, so it must run before the add methods that write to the
 * database. setApplication starts the Handler timer, and destroy tears everything down once,
 * possibly leaving the database open until the final uploads answer.
 */
package io.prinedex.proximiiolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class ProximiioNetworkManager {

    private static final String TAG = "ProximiioNetworkManager";

    /**
     * Keys under which each pending batch is saved to and loaded from the database.
     */
    private static final String EVENTS = "Events";
    private static final String POSITIONS = "Positions";
    private static final String TELEMETRIES = "Telemetries";

    /**
     * onSuccess does nothing unless overridden, while onFailure must be written and its boolean
     * goes back to the operation. The batch callbacks below return false, except the events
     * callback when no network interval is active.
     */
    abstract static class Callback {
        void onSuccess(int statusCode, Header[] headers, byte[] response) {}
        abstract boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable t, int triesLeft);
    }


    /**
     * Each index equals the constant's position, so fromInt(op.toInt()) gives back op. fromInt
     * throws for any value outside 0 to 3.
     */
    enum Operation {
        GET(0),
        POST(1),
        PUT(2),
        DELETE(3);

        private int index;
        Operation(int i) { index = i; }
        final int toInt() { return index; }
        static Operation fromInt(int i) { return values()[i]; }
    }

    /**
     * Null until setDatabase runs; addEvent, addTelemetry and addPosition dereference it.
     */
    @Nullable
    private ProximiioDatabase proximiioDatabase;

    /**
     * Set from construction until destroy, which nulls it. A null value is the destroyed marker
     * throughout this class.
     */
    @Nullable
    private ProximiioNetwork proximiioNetwork;

    @Nullable
    private ProximiioApplication application;

    private Context context;
    private AsyncHttpClient client;
    /**
     * Operations waiting to be sent; new ones are added only while the manager is not destroyed.
     */
    private ArrayList<ProximiioNetworkOperation> operations;
    private BroadcastReceiver networkReceiver;
    /**
     * Starts false, so nothing is sent until the receiver sees a connection.
     */
    private boolean networkAvailable;
    private boolean loggedIn;

    /**
     * Pending batch. It is replaced by a new empty array each time it is handed to an upload.
     */
    private JSONArray events;

    private JSONArray positions;

    private JSONArray telemetries;


    void setDatabase(@NonNull ProximiioDatabase database) {
        // Only the first database is accepted; later calls do nothing.
        if (proximiioDatabase == null) {
            proximiioDatabase = database;

            // Add waiting operations
            for (ProximiioNetworkOperation op : operations) {
                // Operations queued before a database existed are told that it can now be used.
                op.databaseAvailable();
            }


            // Restore events
            JSONArray tmpArray = proximiioDatabase.loadBatch(EVENTS);
            // A null result keeps the current in-memory array.
            if (tmpArray != null) {
                events = tmpArray;
            }

            // Restore positions
            tmpArray = proximiioDatabase.loadBatch(POSITIONS);
            if (tmpArray != null) {
                positions = tmpArray;
            }

            // Restore telemetries
            tmpArray = proximiioDatabase.loadBatch(TELEMETRIES);
            if (tmpArray != null) {
                telemetries = tmpArray;
            }

            // Recovered operations go through add, so they are queued and sent at once if the
            // network and login allow it.
            ArrayList<ProximiioNetworkOperation> recoveredOperations = proximiioDatabase.loadOperations(this, client, context);
            for (ProximiioNetworkOperation op : recoveredOperations) {
                add(op);
            }
        }
    }

    ProximiioDatabase getDatabase() {
        return proximiioDatabase;
    }

    ProximiioNetworkManager(Context context, @NonNull ProximiioNetwork proximiioNetwork) {
        this.context = context;
        this.proximiioNetwork = proximiioNetwork;

        operations = new ArrayList<>();

        client = new AsyncHttpClient();

        // A Handler made this way is bound to the calling thread's Looper, so the constructor must
        // run on a thread that has one.
        handler = new Handler();

        // Create events
        events = new JSONArray();

        // Create positions
        positions = new JSONArray();

        // Create telemetries
        telemetries = new JSONArray();

        // Periodic upload tick. It runs only after setApplication posts it for the first time.
        networkIntervalRunnable = new Runnable() {
           @Override
           public void run() {
               // The runnable reschedules itself before it uploads, with the same delay as
               // setApplication. The fallback is 5 * 60 * 1000 = 300000 ms, which is five minutes.
               handler.postDelayed(this, ((application != null && application.isNetworkInterval()) ? application.getNetworkInterval() : 5 * 60 * 1000));
               networkInterval(false, false);
           }
        };


        // Acts only when the connection state changes. Going offline pauses every queued
        // operation, and coming back online sends those allowed: all of them when logged in,
        // otherwise only auth operations.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                boolean isConnected =
                        activeNetworkInfo != null &&
                                activeNetworkInfo.isConnectedOrConnecting();

                if (networkAvailable && !isConnected) {
                    for (ProximiioNetworkOperation op : operations) {
                        op.lostNetworkOrLogin();
                    }
                } else if (!networkAvailable && isConnected) {
                    for (ProximiioNetworkOperation op : operations) {
                        if (loggedIn || op.isAuth()) {
                            op.send();
                        }
                    }
                }
                // Updated last so the checks above compare against the previous state. Repeated
                // broadcasts with no change do nothing.
                networkAvailable = isConnected;
            }
        };
        // Unregistered in destroy, which must run to release this registration.
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * These overloads all forward to the private add, defaulting callback and saved data to null
     * and isAuth to false.
     */
    void add(Operation operation, String url, String tag, @Nullable Callback callback) {
        add(operation, url, null, null, tag, callback, false, null);
    }

    void add(Operation operation, String url, StringEntity entity, String contentType, String tag) {
        add(operation, url, entity, contentType, tag, null, false, null);
    }

    void add(Operation operation, String url, StringEntity entity, String contentType, String tag, Callback callback) {
        add(operation, url, entity, contentType, tag, callback, false, null);
    }

    void add(Operation operation, String url, StringEntity entity, String contentType, String tag, Callback callback, boolean isAuth) {
        add(operation, url, entity, contentType, tag, callback, isAuth, null);
    }

    void add(Operation operation, String url, StringEntity entity, String contentType, String tag, String savedData) {
        add(operation, url, entity, contentType, tag, null, false, savedData);
    }

    private Handler handler;
    private Runnable networkIntervalRunnable;


    private void add(Operation operation, String url, StringEntity entity, String contentType, String tag, @Nullable Callback callback, boolean isAuth, @Nullable String saveData) {
        // An operation created after destroy gets no manager.
        ProximiioNetworkOperation op = new ProximiioNetworkOperation((proximiioNetwork != null) ? this : null, // No manager once destroyed
                client,
                context,
                url,
                tag,
                callback,
                operation,
                entity,
                contentType,
                isAuth,
                saveData,
                null);


        add(op);
    }

    private void add(ProximiioNetworkOperation op) {
        // After destroy the operation is not queued, but it is still sent below if the network and
        // login allow. This is how callbacks that arrive after destroy can still make requests.
        if (proximiioNetwork != null) { // If not destroyed
            operations.add(op);
        }

        // Otherwise it waits in the queue until the receiver or setLoggedIn sends it.
        if (networkAvailable && (loggedIn || op.isAuth())) {
            op.send();
        }
    }

    void remove(ProximiioNetworkOperation operation) {
        operations.remove(operation);
    }

    /**
     * The whole batch is saved on each add, so it survives until upload; setDatabase must have run
     * first.
     */
    void addEvent(JSONObject event) {
        events.put(event);
        proximiioDatabase.saveBatch(EVENTS, events);
    }

    void addTelemetry(JSONObject telemetry) {
        telemetries.put(telemetry);
        proximiioDatabase.saveBatch(TELEMETRIES, telemetries);
    }

    void addPosition(JSONObject position) {
        positions.put(position);
        proximiioDatabase.saveBatch(POSITIONS, positions);
    }

    /**
     * Replaces every header on the shared client, so all later requests carry this bearer token
     * and client name.
     */
    void setHeaders(String token) {
        client.removeAllHeaders();
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Client", "proximiio-android-client 2.5.6");
    }

    void removeHeaders() {
        client.removeAllHeaders();
    }

    /**
     * The order of steps matters. Queued operations are destroyed and cleared before the final
     * upload, so the new batch posts are the only ones queued. proximiioNetwork is nulled last so
     * that networkInterval can still read its ID.
     */
    void destroy(boolean clearLocalStorage) {
        if (proximiioNetwork != null) { // Destroys only once
            for (ProximiioNetworkOperation op : operations) {
                op.destroy();
            }
            operations.clear();

            // Only a logged in client uploads at the end. A pending final upload returns true; in
            // that case the database is closed later by requiredResponse, once the last required
            // callback arrives, instead of here.
            if (!proximiioNetwork.isLoggedIn() || !networkInterval(clearLocalStorage, true)) {
                if (proximiioDatabase != null) {
                    proximiioDatabase.destroy(clearLocalStorage);
                }
            }

            context.unregisterReceiver(networkReceiver);
            handler.removeCallbacksAndMessages(null);

            proximiioNetwork = null;
        }
    }

    /**
     * Logging in sends every queued operation if online; logging out pauses all of them, auth ones
     * included.
     */
    void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;

        if (loggedIn) {
            if (networkAvailable) {
                for (ProximiioNetworkOperation op : operations) {
                    op.send();
                }
            }
        } else {
            for (ProximiioNetworkOperation op : operations) {
                op.lostNetworkOrLogin();
            }
        }
    }

    /**
     * Restarts the timer: cancels any pending tick, uploads at once, then schedules the next tick.
     * With no application or no interval the delay is 300000 ms.
     */
    void setApplication(@Nullable ProximiioApplication application) {
        this.application = application;

        handler.removeCallbacks(networkIntervalRunnable);

        networkInterval(false, false);

        handler.postDelayed(networkIntervalRunnable, (application != null && application.isNetworkInterval()) ? application.getNetworkInterval() : 5 * 60 * 1000);
    }

    boolean isNetworkAvailable() {
        return networkAvailable;
    }

    boolean isLoggedIn() {
        return loggedIn;
    }


    /**
     * Number of final-upload batches still awaiting a response after destroy. It is counted only
     * when required is set and local storage is kept.
     */
    private int requiredCallbacks;


    /**
     * Posts each non-empty batch as one request and swaps in a new array, so items added while the
     * request is in flight collect separately. While offline it does nothing and the batches keep
     * growing. It returns whether final-upload responses are still pending.
     */
    private boolean networkInterval(boolean clearLocalStorage, boolean required) {
        if (networkAvailable) {

            // Position to delete after the upload when local data is erased
            String positionID = null;

            // This ID is deleted on the server after the positions upload succeeds, but only when
            // local data is being erased.
            if (clearLocalStorage && proximiioNetwork != null) {
                positionID = proximiioNetwork.getID();
            }

            if (positions.length() > 0) {
                if (required && !clearLocalStorage) {
                    requiredCallbacks++;
                }

                // Keeps the posted items so that a failure can merge them with whatever has
                // collected since.
                final JSONArray backup = positions;
                final String finalPositionID = positionID;
                add(Operation.POST, ProximiioNetwork.URL + "positions/batch", ProximiioNetwork.getStringEntity(positions.toString()), "application/json; charset=utf-8", "post positions",
                        new Callback() {
                            @Override
                            void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                if (proximiioDatabase != null) {
                                    // This saves the current, post-swap array, so the uploaded
                                    // items drop out of storage. The save is skipped after destroy
                                    // when storage is being erased.
                                    if (proximiioNetwork != null || !clearLocalStorage) {
                                        proximiioDatabase.saveBatch(POSITIONS, positions);
                                    }
                                    // operational is false only after destroy, which is the only
                                    // time requiredResponse counts down.
                                    requiredResponse(proximiioNetwork != null, clearLocalStorage);
                                }

                                if (finalPositionID != null) {
                                    add(Operation.DELETE, ProximiioNetwork.URL + "positions/" + finalPositionID, "delete position", null);
                                }
                            }

                            @Override
                            boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable t, int triesLeft) {
                                requiredResponse(proximiioNetwork != null, clearLocalStorage);
                                // Restore onto array if not destroyed
                                if (proximiioNetwork != null) {
                                    ProximiioJSONHelper.concatJSONArrays(backup, positions);
                                }
                                // The positions callback never returns true, whatever the failure.
                                return false;
                            }
                        });

                // Swapped after add, since the request body was already built from the old array.
                positions = new JSONArray();
            }

            if (events.length() > 0) {
                if (required && !clearLocalStorage) {
                    requiredCallbacks++;
                }

                final JSONArray backup = events;
                add(Operation.POST, ProximiioNetwork.URL + "events/batch", ProximiioNetwork.getStringEntity(events.toString()), "application/json; charset=utf-8", "post events",
                        new Callback() {
                            @Override
                            void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                if (proximiioDatabase != null) {
                                    if (proximiioNetwork != null || !clearLocalStorage) {
                                        proximiioDatabase.saveBatch(EVENTS, events);
                                    }

                                    requiredResponse(proximiioNetwork != null, clearLocalStorage);
                                }
                            }

                            @Override
                            boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable t, int triesLeft) {
                                requiredResponse(proximiioNetwork != null, clearLocalStorage);
                                if (proximiioNetwork != null) {
                                    // Without an active network interval the failed events are not
                                    // merged back, and true goes to the operation instead.
                                    if (application != null && application.isNetworkInterval()) {
                                        ProximiioJSONHelper.concatJSONArrays(backup, events);
                                    } else {
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });
                events = new JSONArray();
            }


            if (telemetries.length() > 0) {
                if (required && !clearLocalStorage) {
                    requiredCallbacks++;
                }

                final JSONArray backup = telemetries;
                add(Operation.POST, ProximiioNetwork.URL + "telemetries/batch", ProximiioNetwork.getStringEntity(telemetries.toString()), "application/json; charset=utf-8", "post telemetries",
                        new Callback() {
                            @Override
                            void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                if (proximiioDatabase != null) {
                                    if (proximiioNetwork != null || !clearLocalStorage) {
                                        proximiioDatabase.saveBatch(TELEMETRIES, telemetries);
                                    }
                                    requiredResponse(proximiioNetwork != null, clearLocalStorage);
                                }
                            }

                            @Override
                            boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable t, int triesLeft) {
                                requiredResponse(proximiioNetwork != null, clearLocalStorage);
                                if (proximiioNetwork != null) {
                                    ProximiioJSONHelper.concatJSONArrays(backup, telemetries);
                                }
                                return false;
                            }
                        });
                telemetries = new JSONArray();
            }
        }
        // Outside a destroy call this is false unless earlier final uploads are still pending.
        return requiredCallbacks != 0;
    }

    /**
     * Counts down only after destroy and only when local storage is kept. For example, two pending
     * batches set the count to 2; the first answer drops it to 1 and the second to 0, which closes
     * the database without clearing it.
     */
    private void requiredResponse(boolean operational, boolean clearLocalStorage) {
        if (!operational && !clearLocalStorage && proximiioDatabase != null) {
            requiredCallbacks--;
            if (requiredCallbacks == 0) {
                proximiioDatabase.destroy(false);
            }
        }
    }
}
