/*
 * Talks to the remote REST API for login, registration, bulk and single-object downloads, edits,
 * deletes, events, telemetry and positions, and turns each JSON response into model objects stored
 * in ProximiioDatabase. Requests are queued on ProximiioNetworkManager with anonymous Callbacks;
 * their onSuccess parses the body and reports progress to ProximiioService, and their onFailure's
 * boolean return is handed back to the manager. The service reference is the shared "still alive"
 * flag: destroy() clears it, and every callback and parse method checks it before touching the
 * service or the database. setDatabase must run before load, and a successful login marks the
 * instance as logged in, which unlocks visitor creation.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProximiioNetwork {

    static final String CONTENT_JSON = "application/json; charset=utf-8";
    /**
     * API base comes from the prinedex.api system property when set, otherwise the built-in
     * default, with core/ appended; every data endpoint below is built on this prefix.
     */
    static final String URL = System.getProperty("prinedex.api", "https://api.prinedex.fi/") + "core/";
    static final int RETRY_TIME = 30000;
    /**
     * Sent as search_radius on the geo package request and reused as the cache radius handed to
     * endTransaction when no returned object yields a distance.
     */
    private static final double RADIUS = 1000000.0;

    private static final String TAG = "ProximiioNetwork";
    /**
     * Login and registration use a separate core_auth/ path on the same configurable base as URL.
     */
    private static final String AUTH_URL = System.getProperty("prinedex.api", "https://api.prinedex.fi/") + "core_auth/";
    private static final String CONTENT_FORM = "application/x-www-form-urlencoded; charset=utf-8";
    /**
     * The search parameters begin with '&' because LIMIT already opens the query string with '?',
     * so they must always be appended after LIMIT.
     */
    private static final String SEARCH_RADIUS = "&search_radius=" + RADIUS;
    private static final String SEARCH_LAT = "&search_latitude=";
    private static final String SEARCH_LON = "&search_longitude=";
    private static final String LIMIT = "?limit=1000";

    /**
     * Upper bound, exclusive, in milliseconds for the per-instance delay applied to single-object
     * fetches.
     */
    private static final int MAX_RANDOM_DELAY = 30000;

    /* Shared references */
    @Nullable
    private ProximiioService service;
    /**
     * Created in the constructor and owned by this object; it receives the auth headers, the
     * logged-in flag, the database and the current application so queued requests can use them.
     */
    private ProximiioNetworkManager networkManager;
    /**
     * Stays null until setDatabase is called; load() and every parse method write through it.
     */
    private ProximiioDatabase proximiioDatabase;
    private Context context;
    private Handler handler;
    @Nullable
    private ProximiioApplication application;

    /**
     * Mirrors the flag pushed to networkManager; createUser sends nothing while it is false.
     */
    private boolean loggedIn;
    /**
     * ID of the object most recently edited through editItem; a matching getSingle or
     * getApplication runs at once and clears it, and a later edit overwrites it.
     */
    private String expectedID;
    /**
     * Chosen once per instance in [0, MAX_RANDOM_DELAY), so every delayed fetch from the same
     * instance waits the same time, e.g. 12345 ms.
     */
    private int randomDelay;

    /**
     * Forwards the database to the manager too, so both sides write to the same instance.
     */
    void setDatabase(ProximiioDatabase proximiioDatabase) {
        this.proximiioDatabase = proximiioDatabase;
        networkManager.setDatabase(proximiioDatabase);
    }

    /**
     * The Handler is created on the constructing thread and later runs the delayed single-object
     * fetches there, so that thread needs an Android Looper.
     */
    ProximiioNetwork(@NonNull ProximiioService service, Context context) {
        this.service = service;
        this.context = context;
        this.handler = new Handler();
        this.networkManager = new ProximiioNetworkManager(context, this);
        randomDelay = new Random().nextInt(MAX_RANDOM_DELAY);
    }

    /**
     * Validates a stored token by setting it as the request header and fetching current_user; on
     * success the bus ref and bus token parsed from the reply go to the service with the token,
     * otherwise login fails with a code.
     */
    void auth(final String token, final boolean loggedInOffline) {
        // Requests are still queued without a network when the caller says the user was logged in
        // offline; otherwise failure is reported at once with code 0, the same value a no-response
        // failure carries.
        if (networkManager.isNetworkAvailable() || loggedInOffline) {
            networkManager.setHeaders(token);
            networkManager.add(ProximiioNetworkManager.Operation.GET,URL + "current_user", null, null, "auth", new ProximiioNetworkManager.Callback() {
                @Override
                void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    if (service != null) {
                        // Passing null for tempToken means the reply's token field is neither read
                        // nor required here; only the organization bus fields must exist.
                        String[] tokens = parseTokens(response, null);
                        if (tokens != null) {
                            setLoggedIn(true);
                            service.loginSucceeded(token, tokens[0], tokens[1]);
                        } else {
                            // A reply without the expected organization fields is treated like a
                            // rejected token: headers are dropped and -1 marks the unparsable
                            // reply.
                            networkManager.removeHeaders();
                            setLoggedIn(false);
                            service.loginFailed(-1);
                        }
                    }
                }

                @Override
                boolean onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable, int retryCount) {
                    // Only an offline-cached session with a status of 0 keeps its headers and
                    // returns true; any HTTP status ends the attempt and is passed to loginFailed
                    // unchanged.
                    boolean retry = statusCode == 0 && loggedInOffline;
                    // Clears the token headers unless the request is retried, which needs them.
                    if (!retry) {
                        networkManager.removeHeaders();
                    }
                    setLoggedIn(false);
                    if (retry) {
                        return true;
                    } else if (service != null) {
                        service.loginFailed(statusCode);
                    }
                    return false;
                }
            }, true);
        } else if (service != null) {
            service.loginFailed(0);
        }
    }

    /**
     * Posts email and password as a URL-encoded form; on success the reply's token becomes the
     * request header through parseTokens, and the service receives that token, the credentials and
     * the bus ref and bus token.
     */
    void login(final String email, final String password, final boolean loggedInOffline) {
        if (networkManager.isNetworkAvailable() || loggedInOffline) {
            networkManager.add(ProximiioNetworkManager.Operation.POST, AUTH_URL + "login", getStringEntityCredentials(email, password), CONTENT_FORM, "login", new ProximiioNetworkManager.Callback() {
                @Override
                void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    if (service != null) {
                        String[] tempToken = new String[1];
                        // One-element array used as an out parameter so parseTokens can return the
                        // session token alongside the two bus values.
                        String[] tokens = parseTokens(response, tempToken);
                        if (tokens != null) {
                            setLoggedIn(true);
                            service.loginSucceeded(tempToken[0], email, password, tokens[0], tokens[1]);
                        } else {
                            setLoggedIn(false);
                            service.loginFailed(-1);
                        }
                    }
                }

                @Override
                boolean onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable, int retryCount) {
                    // Unlike auth, no headers are removed here because login sets them only after
                    // a parsed success.
                    setLoggedIn(false);
                    if (statusCode == 0 && loggedInOffline) {
                        return true;
                    } else if (service != null) {
                        service.loginFailed(statusCode);
                    }
                    return false;
                }
            }, true);
        } else if (service != null) {
            service.loginFailed(0);
        }
    }

    /**
     * loggedIn is assigned before getID runs, so a first-time ID that triggers createUser already
     * sees the logged-in state and sends the visitor record.
     */
    private void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        networkManager.setLoggedIn(loggedIn);
        if (loggedIn) {
            getID();
        }
    }

    /**
     * Registration requires a live network (there is no offline path); the server's numeric error
     * code in the failure body is mapped to a RegistrationError.
     */
    void register(final String email, final String password, final String firstName, final String lastName, final String company, final String country, final String background) {
        if (networkManager.isNetworkAvailable()) {
            networkManager.add(ProximiioNetworkManager.Operation.POST,AUTH_URL + "registration" ,
                    getStringEntityCredentials(email, password, firstName, lastName, company, country, background), CONTENT_FORM,
                    "register", new ProximiioNetworkManager.Callback() {
                        @Override
                        void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            if (service != null) {
                                service.registrationSucceeded();
                            }
                        }

                        @Override
                        boolean onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable, int retryCount) {
                            // Always returns false, so the registration outcome reaches the
                            // service once per failure callback.
                            if (service != null) {
                                try {
                                    // A null response body makes the String constructor throw
                                    // NullPointerException, which the catch below turns into
                                    // UNKNOWN_ERROR.
                                    JSONObject jsonObject = new JSONObject(new String(response, "UTF-8"));
                                    // Only the codes 0, 1011 and 1012 get specific errors; any
                                    // other code, or a body without an integer code field, becomes
                                    // UNKNOWN_ERROR.
                                    switch (jsonObject.getInt("code")) {
                                        case 0:
                                            service.registrationFailed(ProximiioListener.RegistrationError.NETWORK_ERROR);
                                            break;
                                        case 1011:
                                            service.registrationFailed(ProximiioListener.RegistrationError.INVALID_EMAIL);
                                            break;
                                        case 1012:
                                            service.registrationFailed(ProximiioListener.RegistrationError.EMAIL_ALREADY_REGISTERED);
                                            break;
                                        default:
                                            service.registrationFailed(ProximiioListener.RegistrationError.UNKNOWN_ERROR);
                                            break;
                                    }
                                } catch (JSONException | NullPointerException e) {
                                    service.registrationFailed(ProximiioListener.RegistrationError.UNKNOWN_ERROR);
                                    e.printStackTrace();
                                } catch (UnsupportedEncodingException e) {
                                    service.registrationFailed(ProximiioListener.RegistrationError.UNKNOWN_ERROR);
                                    Log.e(TAG, "UnsupportedEncodingException in register fail!");
                                    e.printStackTrace();
                                }
                            }
                            return false;
                        }
                    }, true);
        } else if (service != null) {
            service.registrationFailed(ProximiioListener.RegistrationError.NETWORK_ERROR);
        }
    }

    /**
     * Returns {proximiioBusRef, proximiioBusToken} from the organization object, or null if the
     * service is gone or any required field is missing; when tempToken is given, the top-level
     * token field is also required and is installed as the request header before returning.
     */
    @Nullable
    private String[] parseTokens(byte[] response, @Nullable String[] tempToken) {
        if (service != null) {
            try {
                String res = new String(response, "UTF-8");
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    JSONObject organization = jsonObject.getJSONObject("organization");
                    String proximiioBusToken = organization.getString("proximiioBusToken");
                    String proximiioBusRef = organization.getString("proximiioBusRef");

                    // getString("token") throws before setHeaders if the field is absent, so
                    // headers are only changed for a complete reply.
                    if (tempToken != null) {
                        tempToken[0] = jsonObject.getString("token");
                        networkManager.setHeaders(tempToken[0]);
                    }
                    // Order matters to callers: index 0 is the bus ref, index 1 the bus token.
                    return new String[] {proximiioBusRef, proximiioBusToken};
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException!");
                    e.printStackTrace();
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException!");
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Opens a database transaction that stays open across the whole PLACES to GEOFENCES request
     * chain and is closed only by the final GEOFENCES success.
     */
    void load() {
        proximiioDatabase.beginTransaction();
        getAll(ProximiioNetworkObject.ObjectType.PLACES);
    }

    /**
     * Same transaction pattern as load(), but all object types arrive in one package request
     * around the given point.
     */
    void load(double lat, double lon) {
        proximiioDatabase.beginTransaction();
        getAll(lat, lon);
    }

    /**
     * Downloads up to 1000 applications and stores each as a CREATE; a 403 reply logs the user out
     * and tells the service it is unauthorized.
     */
    void getApplications() {
        networkManager.add(ProximiioNetworkManager.Operation.GET, URL + "applications" + LIMIT, "get applications", new ProximiioNetworkManager.Callback() {
            @Override
            void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (service != null) {
                    try {
                        String res = new String(response, "UTF-8");
                        try {
                            JSONArray jsonArray = new JSONArray(res);
                            parseApplicationsArray(jsonArray);
                            service.applicationsLoaded();
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException! (" + res + ")");
                            e.printStackTrace();
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "UnsupportedEncodingException!");
                        e.printStackTrace();
                    }
                }
            }

            @Override
            boolean onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable, int retryCount) {
                if (service != null && statusCode == 403) {
                    setLoggedIn(false);
                    service.unAuthorized();
                }
                // Every failure, including 403, returns true to the manager; only 403 additionally
                // changes login state.
                return true;
            }
        });
    }

    /**
     * Fetches one application after a remote change notice, stores it with the given CREATE or
     * UPDATE request, then records the event timestamp in firebase so the same change is not
     * handled twice.
     */
    void getApplication(final String id, final ProximiioFirebase.Request request, final Map<String, Object> timestamp, final ProximiioFirebase firebase) {
        Runnable queuedGet = new Runnable() {
            @Override
            public void run() {
                networkManager.add(ProximiioNetworkManager.Operation.GET,URL + "applications/" + id, "get application", new ProximiioNetworkManager.Callback() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        if (service != null) {
                            try {
                                String res = new String(response, "UTF-8");
                                try {
                                    JSONObject jsonObject = new JSONObject(res);
                                    parseApplication(jsonObject, request);
                                } catch (JSONException e) {
                                    Log.e(TAG, "JSONException! (" + res + ")");
                                    e.printStackTrace();
                                }
                            } catch (UnsupportedEncodingException e) {
                                Log.e(TAG, "UnsupportedEncodingException!");
                                e.printStackTrace();
                            }
                            // Runs even when parsing failed, so a malformed object still advances
                            // the last processed event date.
                            firebase.updateLastEventDate(timestamp);
                        }
                    }

                    @Override
                    public boolean onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable, int retryCount) {
                        return true;
                    }
                });
            }
        };

        // A change notice for the object this client just edited is fetched immediately; any other
        // notice waits randomDelay, so notices about the same change from different instances do
        // not all hit the server together.
        if (id.equals(expectedID)) {
            expectedID = null;
            queuedGet.run();
        } else {
            handler.postDelayed(queuedGet, randomDelay);
        }
    }

    /**
     * Pulls every object type within RADIUS of (lat, lon) in one package reply, stores them, and
     * closes the transaction with the farthest object distance as the cached area radius.
     */
    private void getAll(final double lat, final double lon) {
        networkManager.add(ProximiioNetworkManager.Operation.GET,URL + "package" + LIMIT + SEARCH_LAT + lat + SEARCH_LON + lon + SEARCH_RADIUS, "get all (geo)", new ProximiioNetworkManager.Callback() {
            @Override
            void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (service != null) {
                    try {
                        String res = new String(response, "UTF-8");
                        try {
                            JSONObject jsonObject = new JSONObject(res);
                            // Stays -1 when no place, input or geofence parsed, because floors and
                            // departments always report -1.
                            double maxDistance = -1;
                            for (ProximiioNetworkObject.ObjectType arrayKey : ProximiioNetworkObject.ObjectType.values()) {
                                // Each enum value's lowercase name must be a key of the reply; a
                                // missing array throws JSONException, which skips endTransaction
                                // for this reply.
                                double distance = parseArrayResponse(jsonObject.getJSONArray(arrayKey.toString().toLowerCase(Locale.ENGLISH)), arrayKey, lat, lon, true);
                                if (distance > maxDistance) {
                                    maxDistance = distance;
                                }
                            }
                            // Example: places at 120 m and 450 m and an input at 300 m give 450;
                            // with no distances at all RADIUS is used instead.
                            proximiioDatabase.endTransaction(lat, lon, maxDistance != -1 ? maxDistance : RADIUS, context);
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException! (" + res + ")");
                            e.printStackTrace();
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "UnsupportedEncodingException!");
                        e.printStackTrace();
                    }
                }
            }

            @Override
            boolean onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable, int retryCount) {
                if (service != null && statusCode == 403) {
                    setLoggedIn(false);
                    service.unAuthorized();
                }
                return true;
            }
        });
    }

    /**
     * One step of the non-geo download chain: fetches up to 1000 objects of one type, stores them
     * as CREATE, tells the service that type is loaded and only then requests the next type.
     */
    private void getAll(final ProximiioNetworkObject.ObjectType arrayKey) {
        networkManager.add(ProximiioNetworkManager.Operation.GET,URL + arrayKey.toString().toLowerCase(Locale.ENGLISH) + LIMIT, "get all (" + arrayKey.toString().toLowerCase(Locale.ENGLISH) + ")", new ProximiioNetworkManager.Callback() {
            @Override
            void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (service != null) {
                    try {
                        String res = new String(response, "UTF-8");
                        try {
                            JSONArray jsonArray = new JSONArray(res);
                            parseArrayResponse(jsonArray, arrayKey, 0, 0, false);
                            // The fixed order is PLACES, FLOORS, DEPARTMENTS, INPUTS, GEOFENCES; a
                            // parse failure at any step stops the chain there because the next
                            // request is issued only from this switch.
                            switch (arrayKey) {
                                case PLACES:
                                    service.placesLoaded();
                                    getAll(ProximiioNetworkObject.ObjectType.FLOORS);
                                    break;
                                case FLOORS:
                                    service.floorsLoaded();
                                    getAll(ProximiioNetworkObject.ObjectType.DEPARTMENTS);
                                    break;
                                case DEPARTMENTS:
                                    service.departmentsLoaded();
                                    getAll(ProximiioNetworkObject.ObjectType.INPUTS);
                                    break;
                                case INPUTS:
                                    service.inputsLoaded();
                                    getAll(ProximiioNetworkObject.ObjectType.GEOFENCES);
                                    break;
                                case GEOFENCES:
                                    service.geofencesLoaded();
                                    // Closes the transaction opened by load(); this is the only
                                    // place the non-geo path ends it.
                                    proximiioDatabase.endTransaction(context);
                                    break;
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException! (" + res + ")");
                            e.printStackTrace();
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "UnsupportedEncodingException!");
                        e.printStackTrace();
                    }
                }
            }

            @Override
            boolean onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable, int retryCount) {
                if (service != null && statusCode == 403) {
                    setLoggedIn(false);
                    service.unAuthorized();
                }
                return true;
            }
        });
    }

    /**
     * Fetches one place, floor, department, input or geofence by type and ID after a change notice
     * and stores it with the given CREATE or UPDATE request, then records the event timestamp; the
     * same immediate-versus-delayed rule as getApplication applies.
     */
    void getSingle(final String id, final ProximiioNetworkObject.ObjectType request, final ProximiioFirebase.Request proximiioFirebaseRequest, final Map<String, Object> timestamp, final ProximiioFirebase firebase) {
        Runnable queuedGet = new Runnable() {
            @Override
            public void run() {
                networkManager.add(ProximiioNetworkManager.Operation.GET,URL + request.toString().toLowerCase(Locale.ENGLISH) + "/" + id, "get single (" + request.toString().toLowerCase(Locale.ENGLISH) + ")",
                        new ProximiioNetworkManager.Callback() {
                            @Override
                            void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                if (service != null) {
                                    try {
                                        String res = new String(response, "UTF-8");
                                        try {
                                            JSONObject jsonObject = new JSONObject(res);
                                            parseObjectResponse(jsonObject, request, proximiioFirebaseRequest, 0, 0, false);
                                        } catch (JSONException e) {
                                            Log.e(TAG, "JSONException! (" + res + ")");
                                            e.printStackTrace();
                                        }
                                    } catch (UnsupportedEncodingException e) {
                                        Log.e(TAG, "UnsupportedEncodingException!");
                                        e.printStackTrace();
                                    }
                                    firebase.updateLastEventDate(timestamp);
                                }
                            }

                            @Override
                            boolean onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable, int retryCount) {
                                return true;
                            }
                        });
            }
        };

        // Clearing expectedID before running means only the first notice for an edited object
        // skips the delay.
        if (id.equals(expectedID)) {
            expectedID = null;
            queuedGet.run();
        } else {
            handler.postDelayed(queuedGet, randomDelay);
        }
    }

    /**
     * Removing every pending Handler callback drops delayed single-object fetches; clearing
     * service makes callbacks that still arrive skip service calls and database writes.
     */
    void destroy(boolean eraseData) {
        networkManager.destroy(eraseData);
        handler.removeCallbacksAndMessages(null);
        this.service = null;
    }

    /**
     * True when no network is available.
     */
    boolean getNeedsNetwork() {
        return !networkManager.isNetworkAvailable();
    }

    boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Dispatches a parsed object to the matching type handler and returns its distance from (lat,
     * lon) in meters, or -1 for floors, departments, non-geo requests and invalid objects.
     */
    private double parseObjectResponse(JSONObject jsonObject, ProximiioNetworkObject.ObjectType request, ProximiioFirebase.Request proximiioFirebaseRequest, double lat, double lon, boolean isGeoRequest) {
        switch (request) {
            case PLACES:
                return parsePlace(jsonObject, proximiioFirebaseRequest, lat, lon, isGeoRequest);
            case FLOORS:
                parseFloor(jsonObject, proximiioFirebaseRequest);
                break;
            case DEPARTMENTS:
                parseDepartment(jsonObject, proximiioFirebaseRequest);
                break;
            case INPUTS:
                return parseInput(jsonObject, proximiioFirebaseRequest, lat, lon, isGeoRequest);
            case GEOFENCES:
                return parseGeofence(jsonObject, proximiioFirebaseRequest, lat, lon, isGeoRequest);
        }
        // Also reached by FLOORS and DEPARTMENTS after their break, which keeps them out of any
        // maximum distance.
        return -1;
    }

    /**
     * Bad entries are logged and skipped so one malformed application does not stop the rest of
     * the array.
     */
    private void parseApplicationsArray(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject application = jsonArray.getJSONObject(i);
                if (application != null) {
                    parseApplication(application, ProximiioFirebase.Request.CREATE);
                } else {
                    Log.e(TAG, "Null reference in application array!");
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException in application array! (" + jsonArray.toString() + ")");
            }
        }
    }

    /**
     * Stores every object in the array as CREATE and returns the largest distance seen, -1 if
     * none; a malformed element is logged and skipped.
     */
    private double parseArrayResponse(JSONArray jsonArray, ProximiioNetworkObject.ObjectType request, double lat, double lon, boolean isGeoRequest) {
        double maxDistance = -1;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject object = jsonArray.getJSONObject(i);
                if (object != null) {
                    // Example: distances -1, 80 and 35 leave maxDistance at 80.
                    double distance = parseObjectResponse(object, request, ProximiioFirebase.Request.CREATE, lat, lon, isGeoRequest);
                    if (distance > maxDistance) {
                        maxDistance = distance;
                    }
                } else {
                    Log.e(TAG, "Null reference in database!");
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException with " + request.toString() + " (" + jsonArray.toString() + ")");
            }
        }
        return maxDistance;
    }

    /**
     * ProximiioJSONHelper returns null for an unusable object, which is only logged; writes are
     * skipped once the service is cleared.
     */
    private void parseApplication(JSONObject application, ProximiioFirebase.Request request) {
        ProximiioApplication object = ProximiioJSONHelper.getApplication(application);
        if (object != null) {
            if (service != null) {
                switch (request) {
                    case CREATE:
                        proximiioDatabase.addApplication(object);
                        break;
                    case UPDATE:
                        proximiioDatabase.updateApplication(object);
                        break;
                }
            }
        } else {
            Log.e(TAG, "Invalid application! (" + application.toString() + ")");
        }
    }

    /**
     * The distance is computed even when the service is gone, since only the database write
     * depends on it.
     */
    private double parsePlace(JSONObject place, ProximiioFirebase.Request request, double lat, double lon, boolean isGeoRequest) {
        ProximiioPlace object = ProximiioJSONHelper.getPlace(place);
        if (object != null) {
            if (service != null) {
                switch (request) {
                    case UPDATE:
                        proximiioDatabase.updatePlace(object);
                        break;
                    case CREATE:
                        proximiioDatabase.addPlace(object);
                        break;
                }
            }
            // Distance uses the stored place's coordinates, so the result is the object's distance
            // in meters from the search point.
            return isGeoRequest ? getDistance(lat, lon, object.getLat(), object.getLon()) : -1;
        } else {
            Log.e(TAG, "Not a valid place! (" + place.toString() + ")");
        }
        return -1;
    }

    /**
     * Floors carry no distance, so this returns nothing and the caller reports -1.
     */
    private void parseFloor(JSONObject floor, ProximiioFirebase.Request request) {
        ProximiioFloor object = ProximiioJSONHelper.getFloor(floor);
        if (object != null) {
            if (service != null) {
                switch (request) {
                    case UPDATE:
                        proximiioDatabase.updateFloor(object);
                        break;
                    case CREATE:
                        proximiioDatabase.addFloor(object);
                        break;
                }
            }
        } else {
            Log.e(TAG, "Not a valid floor! (" + floor.toString() + ")");
        }
    }

    /**
     * Departments, like floors, only store or update and never contribute a distance.
     */
    private void parseDepartment(JSONObject department, ProximiioFirebase.Request request) {
        ProximiioDepartment object = ProximiioJSONHelper.getDepartment(department);
        if (object != null) {
            if (service != null) {
                switch (request) {
                    case UPDATE:
                        proximiioDatabase.updateDepartment(object);
                        break;
                    case CREATE:
                        proximiioDatabase.addDepartment(object);
                        break;
                }
            }
        } else {
            Log.e(TAG, "Not a valid department! (" + department.toString() + ")");
        }
    }

    /**
     * Same pattern as parsePlace, using the input's own coordinates for the distance.
     */
    private double parseInput(JSONObject input, ProximiioFirebase.Request request, double lat, double lon, boolean isGeoRequest) {
        ProximiioInput object = ProximiioJSONHelper.getInput(input);
        if (object != null) {
            if (service != null) {
                switch (request) {
                    case UPDATE:
                        proximiioDatabase.updateInput(object);
                        break;
                    case CREATE:
                        proximiioDatabase.addInput(object);
                        break;
                }
            }
            return isGeoRequest ? getDistance(lat, lon, object.getLat(), object.getLon()) : -1;
        } else {
            Log.e(TAG, "Not a valid input! (" + input.toString() + ")");
        }
        return -1;
    }

    /**
     * Same pattern as parsePlace, using the geofence's coordinates returned by getLat and getLon.
     */
    private double parseGeofence(JSONObject geofence, ProximiioFirebase.Request request, double lat, double lon, boolean isGeoRequest) {
        ProximiioGeofence object = ProximiioJSONHelper.getGeofence(geofence);
        if (object != null) {
            if (service != null) {
                switch (request) {
                    case UPDATE:
                        proximiioDatabase.updateGeofence(object);
                        break;
                    case CREATE:
                        proximiioDatabase.addGeofence(object);
                        break;
                }
            }
            return isGeoRequest ? getDistance(lat, lon, object.getLat(), object.getLon()) : -1;
        } else {
            Log.e(TAG, "Not a valid geofence! (" + geofence.toString() + ")");
        }
        return -1;
    }

    /**
     * Location.distanceBetween writes the distance in meters into results[0] as a float, which is
     * widened to double here.
     */
    private double getDistance(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    /**
     * Builds the IDs of up to three ancestor levels for a geofence event, preferring the
     * geofence's own parent chain and switching to the input's chain where the geofence's chain
     * breaks. The array length equals geofence.getParents(3).length; where neither chain can go
     * on, the last known parentID is written and the remaining entries stay null.
     */
    static String[] getParentIDs(ProximiioGeofence geofence, @Nullable ProximiioInput input) {
        ProximiioNetworkObject[] geofenceParents = geofence.getParents(3);
        ProximiioNetworkObject[] inputParents = null;
        if (input != null) {
            inputParents = input.getParents(3);
        }

        // mainObject and parents track which chain (geofence or input) is currently trusted, for
        // the fallback lookup below.
        String[] parentIDs = new String[geofenceParents.length];
        boolean usingInputParents = false;
        ProximiioNetworkObject mainObject = geofence;
        ProximiioNetworkObject[] parents = geofenceParents;

        // Example: geofence parents [dept, null, null] and input parents [dept2, floor2, place2];
        // level 0 takes dept's ID, and level 1 switches to the input chain only if floor2's ID
        // equals dept.getParentID(), giving [dept, floor2, place2]; otherwise the result is [dept,
        // dept.getParentID(), null].
        for (int i = 0; i < geofenceParents.length; i++) {
            String inputID = null;
            if (inputParents != null) {
                inputID = tryGetID(inputParents[i]);
            }
            String geofenceID = tryGetID(geofenceParents[i]);
            // A level the geofence resolves is always taken from the geofence, even after
            // switching to the input chain.
            if (geofenceID == null) {
                if (inputID != null) {
                    // Switching is allowed at level 0, or once at a deeper level when the input's
                    // ancestor is the very object the previous geofence level names as its parent;
                    // a deeper switch is logged as an inconsistency.
                    if (i == 0 || (!usingInputParents && inputID.equals(getLastKnownParentID(i, geofenceParents, geofence)))) {
                        usingInputParents = true;
                        if (i != 0) {
                            Log.w(TAG, "Event detected inconsistent missing references!");
                        }
                        mainObject = input;
                        parents = inputParents;
                    }
                    // Once on the input chain, each missing geofence level is filled from the
                    // input chain and the loop continues.
                    if (usingInputParents) {
                        parentIDs[i] = inputID;
                        continue;
                    }
                }
                // With no usable ID at this level, the parentID recorded one level down in the
                // current chain is the best remaining answer, and the loop stops.
                parentIDs[i] = getLastKnownParentID(i, parents, mainObject);
                break;
            }
            parentIDs[i] = geofenceID;
        }
        return parentIDs;
    }

    /**
     * Null-tolerant getID for the sparse parent arrays, whose entries may be null.
     */
    @Nullable
    private static String tryGetID(ProximiioNetworkObject object) {
        String result = null;
        if (object != null) {
            result = object.getID();
        }
        return result;
    }

    /**
     * Returns the parentID held by the entry one level below index, or by mainObject at level 0;
     * the entry at index - 1 must be non-null, which getParentIDs ensures because it calls this
     * only after that level was filled.
     */
    @Nullable
    private static String getLastKnownParentID(int index, ProximiioNetworkObject[] objects, ProximiioNetworkObject mainObject) {
        String result;
        if (index > 0) {
            result = objects[index - 1].getParentID();
        } else {
            result = mainObject.getParentID();
        }
        return result;
    }

    /**
     * Sends the visitor record only while logged in; when not logged in, nothing is queued.
     */
    void createUser(String prinedexUUID) {
        if (loggedIn) {
            JSONObject jsonObject = ProximiioJSONHelper.getUserJSON(prinedexUUID, context);
            if (jsonObject != null) {
                networkManager.add(ProximiioNetworkManager.Operation.POST,URL + "visitors", getStringEntity(jsonObject.toString()), CONTENT_JSON, "create user", jsonObject.toString());
            }
        }
    }

    /**
     * The object type's lowercase name is the REST collection path, as in the download requests.
     */
    void deleteNetworkObject(String id, ProximiioNetworkObject.ObjectType request) {
        deleteItem(id, request.toString().toLowerCase(Locale.ENGLISH));
    }

    void deleteApplication(String id) {
        deleteItem(id, "applications");
    }

    /**
     * Fire-and-forget DELETE with no callback.
     */
    private void deleteItem(String id, String requestURL) {
        networkManager.add(ProximiioNetworkManager.Operation.DELETE,URL + requestURL + "/" + id, "delete to " + requestURL, null);
    }

    /**
     * Serializes the object by its type and PUTs or POSTs it through editItem; the cast in each
     * case requires getType to match the object's class, and an unhandled type sends nothing.
     */
    void editNetworkObject(ProximiioNetworkObject object) {
        JSONObject content;
        String requestURL = object.getType().toString().toLowerCase(Locale.ENGLISH);
        switch (object.getType()) {
            case PLACES:
                content = ProximiioJSONHelper.getPlaceJSON((ProximiioPlace) object);
                break;
            case FLOORS:
                content = ProximiioJSONHelper.getFloorJSON((ProximiioFloor) object);
                break;
            case DEPARTMENTS:
                content = ProximiioJSONHelper.getDepartmentJSON((ProximiioDepartment) object);
                break;
            case INPUTS:
                content = ProximiioJSONHelper.getInputJSON((ProximiioInput) object);
                break;
            case GEOFENCES:
                content = ProximiioJSONHelper.getGeofenceJSON((ProximiioGeofence) object);
                break;
            default:
                return;
        }
        editItem(content, requestURL, object.getID());
    }

    void editApplication(ProximiioApplication object) {
        editItem(ProximiioJSONHelper.getApplicationJSON(object), "applications", object.getID());
    }

    /**
     * A known ID is updated with PUT and recorded at once as expectedID; a new object (null ID) is
     * POSTed and expectedID is taken from the ID in the reply, so the change notice for this
     * client's own edit is fetched without the random delay.
     */
    private void editItem(@Nullable JSONObject content, String requestURL, String requestID) {
        if (content != null) {
            if (requestID != null) {
                expectedID = requestID;
                networkManager.add(ProximiioNetworkManager.Operation.PUT, URL + requestURL + "/" + requestID, getStringEntity(content.toString()), CONTENT_JSON, "put to " + requestURL);
            } else {
                networkManager.add(ProximiioNetworkManager.Operation.POST, URL + requestURL, getStringEntity(content.toString()), CONTENT_JSON, "post to " + requestURL, new ProximiioNetworkManager.Callback() {
                    @Override
                    void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        try {
                            JSONObject jsonObject = new JSONObject(new String(response, "UTF-8"));
                            // A reply without an id leaves expectedID unchanged.
                            if (!jsonObject.isNull("id")) {
                                expectedID = jsonObject.getString("id");
                            }
                        } catch (UnsupportedEncodingException | JSONException ignored) {
                            // Do nothing if there is no identifier
                        }
                    }

                    @Override
                    boolean onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable, int retryCount) {
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Events are handed to the manager's batch when the current application has a network interval
     * set; with no application, or without that flag, each event is POSTed right away.
     */
    void geofenceEvent(JSONObject jsonContent) {
        if (application != null && application.isNetworkInterval()) {
            networkManager.addEvent(jsonContent);
        } else {
            networkManager.add(ProximiioNetworkManager.Operation.POST, URL + "events", getStringEntity(jsonContent.toString()), CONTENT_JSON, "post event", jsonContent.toString());
        }
    }

    /**
     * Needs the eddystone's registered input to build the record; getID may register the visitor
     * first on a new install.
     */
    void telemetry(ProximiioEddystone eddystone) {
        ProximiioInput input = eddystone.getInput();
        if (input != null) {
            JSONObject telemetry = ProximiioJSONHelper.getTelemetryJSON(eddystone, input, getID());
            if (telemetry != null) {
                networkManager.addTelemetry(telemetry);
            }
        } else {
            Log.e(TAG, "Registered Eddystone got deleted before telemetry???");
        }
    }

    /**
     * A null JSON from the helper means nothing is queued.
     */
    void setPosition(double lat, double lon, double accuracy, ProximiioGeofence.EventType eventType, @Nullable ProximiioFloor floor) {
        JSONObject position = ProximiioJSONHelper.getPositionJSON(lat, lon, accuracy, eventType, floor, getID());
        if (position != null) {
            networkManager.addPosition(position);
        }
    }

    /**
     * Kept here for the event batching choice in geofenceEvent and forwarded to the manager.
     */
    void setApplication(@Nullable ProximiioApplication application) {
        this.application = application;
        networkManager.setApplication(application);
    }

    /**
     * Encodes the body as UTF-8 to match the charset declared in CONTENT_JSON.
     */
    static StringEntity getStringEntity(String content) {
        return new StringEntity(content, "UTF-8");
    }

    // Form values are URL-encoded so that characters like '&' or '=' can't break the body
    private static String encodeFormValue(String value) {
        // Example: "a&b=c" becomes "a%26b%3Dc" and a space becomes "+"; a null value is first
        // turned into the text "null" by String.valueOf.
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this raw fallback only keeps the checked exception out
            // of callers.
            return String.valueOf(value);
        }
    }

    /**
     * Field names email and password form the login body, in the CONTENT_FORM format.
     */
    private static StringEntity getStringEntityCredentials(String username, String password) {
        return new StringEntity("email=" + encodeFormValue(username) + "&password=" + encodeFormValue(password),"UTF-8");
    }

    /**
     * Registration body in the same form encoding, every value passed through encodeFormValue.
     */
    private static StringEntity getStringEntityCredentials(String username,
                                                           String password,
                                                           String firstName,
                                                           String lastName,
                                                           String company,
                                                           String country,
                                                           String background) {
        return new StringEntity("email=" + encodeFormValue(username) + "&password=" + encodeFormValue(password) + "&first_name=" + encodeFormValue(firstName) + "&last_name=" + encodeFormValue(lastName) + "&company=" + encodeFormValue(company) + "&country=" + encodeFormValue(country) + "&background=" + encodeFormValue(background),"UTF-8");
    }

    /**
     * ProximiioStorage fills isNew[0] when it had to create the ID; that first creation registers
     * the visitor, which only happens if already logged in.
     */
    String getID() {
        boolean[] isNew = new boolean[1];
        String uuid = ProximiioStorage.getID(context, isNew);
        if (isNew[0]) {
            createUser(uuid);
        }
        return uuid;
    }
}
