/*
 * Wraps one HTTP request and acts as its own response handler, so each outcome returns to the same
 * object that sent it. The constructor may persist the request to the manager's database, and
 * `send()` dispatches it on the chosen verb. On success, or on a failure that won't be retried,
 * the request is dropped from both the manager and the database. On a failure with status 0 the
 * retry goes through the handler, with a delay that grows with each attempt, and the retries run
 * only while the manager reports network and login.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

class ProximiioNetworkOperation extends AsyncHttpResponseHandler {

    private static final String TAG = "ProximiioNetworkOp";

    private AsyncHttpClient client;
    private Context context;
    private String url;
    private String description;
    private ProximiioNetworkManager.Operation operation;
    private StringEntity data;
    private String contentType;
    private boolean auth;
    /**
     * True from `send()` until a success or failure callback arrives; it blocks a second
     * concurrent send and stops `databaseAvailable()` from saving a request that is still in
     * flight.
     */
    private boolean inProgress;
    private String saveData;
    /**
     * Database row id, null until `save()` stores the request; a non-null id prevents a second row
     * and tells `delete()` which row to remove.
     */
    private Long id;
    /**
     * Number of retries scheduled since the last reset; it scales the retry delay and is passed to
     * the callback's failure handler.
     */
    private int count;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * this operation, and retries run on that thread.
     */
    private Handler handler;

    @Nullable
    private ProximiioNetworkManager networkManager;

    @Nullable
    private ProximiioNetworkManager.Callback callback;

    boolean isAuth() {
        return auth;
    }

    ProximiioNetworkManager.Operation getOperation() {
        return operation;
    }

    String getURL() {
        return url;
    }

    @Nullable
    String getSaveData() {
        return saveData;
    }

    @Nullable
    String getContentType() {
        return contentType;
    }

    String getDescription() {
        return description;
    }

    ProximiioNetworkOperation(@Nullable ProximiioNetworkManager networkManager, AsyncHttpClient client, Context context, String url, String description, @Nullable ProximiioNetworkManager.Callback callback, ProximiioNetworkManager.Operation operation, @Nullable StringEntity data, @Nullable String contentType, boolean auth, @Nullable String saveData, @Nullable Long id) {
        this.networkManager = networkManager;
        this.client = client;
        this.context = context;
        this.url = url;
        this.description = description;
        this.callback = callback;
        this.operation = operation;
        this.data = data;
        this.contentType = contentType;
        this.auth = auth;
        this.saveData = saveData;
        this.id = id;
        this.handler = new Handler();
        // Persists at once when a database is already available; otherwise `databaseAvailable()`
        // can do it later.
        save();
    }

    @Override
    public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
        inProgress = false;
        // Removal happens before the callback runs, so the callback sees the manager without this
        // request.
        delete();
        if (callback != null) {
            callback.onSuccess(statusCode, headers, responseBody);
        }
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, Throwable error) {
        inProgress = false;
        errorMessage(description, statusCode, responseBody);

        // A callback that returns false from `onFailure` stops the retry; with no callback, a
        // failure with status 0 is always eligible for retry.
        boolean cancel = false;
        if (callback != null) {
            cancel = !callback.onFailure(statusCode, headers, responseBody, error, count);
        }

        if (networkManager != null) {
            // Status 0 means no HTTP response arrived, so only such failures are retried; any real
            // status code, or a cancel, removes the request.
            if (statusCode == 0 && !cancel) {
                if (networkManager.isNetworkAvailable() && networkManager.isLoggedIn()) {
                    // The delay is `count * RETRY_TIME`, so the first retry waits one
                    // `RETRY_TIME`, the second two, and the third three.
                    count++;
                    // Retry later, waiting longer after each failed attempt
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (networkManager.isNetworkAvailable() && networkManager.isLoggedIn()) {
                                send();
                            } else {
                                // Network or login was lost while waiting, so the attempt is
                                // skipped and the backoff restarts from the beginning.
                                count = 0;
                            }
                        }
                    }, count * ProximiioNetwork.RETRY_TIME);
                } else {
                    count = 0;
                }
                // Keeps the pending request stored across retries; a no-op when it already has an
                // id.
                save();
            } else {
                delete();
            }
        }
    }

    void send() {
        // Ignores calls while a request is running, so a retry and an external `send()` can't
        // overlap.
        if (!inProgress) {
            inProgress = true;

            switch (operation) {
                case GET:
                    client.get(context, url, data, contentType, this);
                    break;
                case POST:
                    client.post(context, url, data, contentType, this);
                    break;
                case PUT:
                    client.put(context, url, data, contentType, this);
                    break;
                case DELETE:
                    client.delete(context, url, data, contentType, this);
                    break;
            }
        }
    }

    /**
     * Lets requests created before the database opened be stored now, unless a response is still
     * pending.
     */
    void databaseAvailable() {
        if (!inProgress) {
            save();
        }
    }

    void lostNetworkOrLogin() {
        // Cancels a scheduled retry and resets the backoff so the next failure starts again at one
        // `RETRY_TIME`.
        handler.removeCallbacksAndMessages(null);
        count = 0;
    }

    void destroy() {
        // With the manager cleared, later responses neither retry nor touch the manager or
        // database, and save/delete become no-ops.
        networkManager = null;
        handler.removeCallbacksAndMessages(null);
    }

    private void save() {
        // Only requests carrying `saveData` are persisted, and only once.
        if (saveData != null && id == null && networkManager != null && networkManager.getDatabase() != null) {
            id = networkManager.getDatabase().saveOperation(this);
        }
    }

    private void delete() {
        if (networkManager != null) {
            networkManager.remove(this);

            // The row is deleted only if `save()` stored one.
            if (saveData != null && id != null) {
                networkManager.getDatabase().deleteOperation(id);
            }
        }
    }

    private void errorMessage(final String action, final int statusCode, final byte[] responseBody) {
        try {
            // Decodes the body as UTF-8 for the log, or notes an empty body when there is none.
            Log.e(TAG, "Failed to " + action + "! (" + statusCode + ", " + (responseBody != null ? new String(responseBody, "UTF-8") : "empty body") + ")");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Failed to " + action + " + UnsupportedEncodingException! (" + statusCode + ")");
            e.printStackTrace();
        }
    }
}
