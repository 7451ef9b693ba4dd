/*
 * Runs the positioning engine as a long-lived Android service that keeps a hierarchy of places,
 * floors, departments, inputs and geofences plus applications, and turns native location fixes,
 * Bluetooth beacon scans, IndoorAtlas fixes and custom inputs into one published position. Clients
 * reach it in one of two ways: binding with a "newAPI" extra returns a Binder that exposes
 * ProximiioServiceAPI, and any other bind returns a Messenger whose MessageHandler decodes
 * numbered request codes. Login, object edits and application choices arrive as requests;
 * ProximiioNetwork, ProximiioDatabase and ProximiioFirebase call back into the add, update, delete
 * and loaded methods. positionUpdate then filters each fix, switches floor and department, raises
 * geofence enter and exit events and syncs the position to the network. Almost every event goes
 * out twice: once through sendMessage to the bound client, where it is queued when no client can
 * take it, and once through api.api to local listeners.
 */
package io.prinedex.proximiiolibrary;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are read and written from the thread that created the service, because MessageHandler
 * and handler are both built there. The positioning components are created and destroyed as the
 * current application, department and floor change, so they are never assumed to exist.
 */
public class ProximiioService extends Service {
    private static final String TAG = "ProximiioService";

    /**
     * Result of comparing requested credentials with the stored login. NEW_KEY means no token is
     * stored, SAME means the stored credentials match, and DIFFERENT means a token exists for
     * other credentials.
     */
    enum LoginKeyStatus {
        NEW_KEY, SAME, DIFFERENT
    }

    /**
     * Loading stages in the order the data arrives. Each *Loaded callback moves initStatus to its
     * stage, positionUpdate holds positions back until DONE, and ADDED_LISTENER compares toInt()
     * with each stage number to decide which collections it may hand out.
     */
    enum InitStatus {
        NONE    (0), LOGIN      (1), APPLICATIONS(2),
        PLACES  (3), FLOORS     (4), DEPARTMENTS (5),
        INPUTS  (6), GEOFENCES  (7), DONE        (8);

        /**
         * The order number equals the declaration position, so the comparisons in loginSucceeded
         * and ADDED_LISTENER follow the listed sequence.
         */
        InitStatus(int order) {
            this.order = order;
        }

        final int toInt() {
            return order;
        }

        int order;
    }

    /**
     * A position is synced to the network only after it moves at least this fraction of an
     * accuracy radius. With accuracy 10 m the threshold is max(0.5 × 10, 1) = 5 m.
     */
    private static final float ACCURACY_MULTIPLIER_CLOUD_UPDATE_TRIGGER = 0.5f;
    /**
     * The accuracy published for a trilaterated position is the nearest device's distance times
     * this factor, for example 3 m becomes 3.3 m.
     */
    private static final float TRILATERATION_ACCURACY_MULTIPLIER = 1.1f;
    // New challenger has to be inside the accuracy multiplier to be allowed to take over
    private static final float NEAREST_DEVICE_CHALLENGER_ACCURACY_MULTIPLIER = 1.4f;

    // Minimum cloud update distance in meters
    private static final float MIN_CLOUD_UPDATE_TRIGGER = 1.0f;
    // Search radius in meters for nearby places and Bluetooth inputs
    private static final float POWER_SAVE_TRIGGER_DISTANCE = 250.0f;
    // IndoorAtlas update trigger distance in meters
    private static final float INDOORATLAS_CLOUD_UPDATE_TRIGGER = 1.0f;

    // Minimum seconds between native position syncs
    private static final int NATIVE_POSITION_UPDATE_TIME = 30;
    // Seconds to ignore native positions with bad accuracy
    private static final int NATIVE_BAD_ACCURACY_IGNORE_TIME = 90;
    // 50 meters or greater -> bad accuracy
    private static final float NATIVE_BAD_ACCURACY = 50.0f;
    private static final float DEFAULT_INDOORATLAS_ACCURACY = 2.0f;

    // Use custom inputs for 10 seconds after they have been used last
    private static final int CUSTOM_POSITION_DURATION = 10;

    static final String VERSION = "2.5.6";

    /**
     * Request codes that MessageHandler.handleMessage switches on. They arrive in Message.what
     * from the client's messenger, and the argument in Message.obj has the type cast in the
     * matching case.
     */
    final static int REGISTER_PROXIMIIO         = 0;
    final static int UNREGISTER_PROXIMIIO       = 1;
    final static int KILL_SERVICE               = 2;
    final static int CHECK_PERMISSIONS          = 3;
    final static int LOCATION_PERMISSION_RESULT = 4;
    final static int PLAY_SERVICE_RESULT        = 5;
    final static int LOGIN                      = 6;
    final static int AUTH                       = 7;
    final static int LOGIN_WITH_EXISTING        = 8;
    final static int ADD_PLACE                  = 9;
    final static int ADD_FLOOR                  = 10;
    final static int ADD_DEPARTMENT             = 11;
    final static int ADD_INPUT                  = 12;
    final static int ADD_GEOFENCE               = 13;
    final static int EDIT_PLACE                 = 14;
    final static int EDIT_FLOOR                 = 15;
    final static int EDIT_DEPARTMENT            = 16;
    final static int EDIT_INPUT                 = 17;
    final static int EDIT_GEOFENCE              = 18;
    final static int DELETE_PLACE               = 19;
    final static int DELETE_FLOOR               = 20;
    final static int DELETE_DEPARTMENT          = 21;
    final static int DELETE_INPUT               = 22;
    final static int DELETE_GEOFENCE            = 23;
    final static int SET_APP                    = 24;
    final static int ADD_APPLICATION            = 25;
    final static int EDIT_APPLICATION           = 26;
    final static int DELETE_APPLICATION         = 27;
    final static int REGISTER_ACCOUNT           = 28;
    final static int LOCATION_RESULT            = 29;
    /**
     * Asks for a snapshot of everything loaded so far. The reply is an ADD_LISTENER_RESPONSE
     * carrying a 13-slot array.
     */
    final static int ADDED_LISTENER             = 33;
    final static int SET_BLE_FORCED             = 35;
    final static int BLUETOOTH_REQUEST_RESULT   = 36;
    /**
     * Message.obj is an Object[] of input ID, latitude, longitude and accuracy. Only inputs of
     * type CUSTOM are matched.
     */
    final static int CUSTOM_INPUT               = 37;
    final static int CREATE_USER                = 38;
    final static int GEOFENCE_EVENT_REPLY       = 39;

    /**
     * Application context taken in onCreate and handed to storage and to every helper component.
     */
    private Context context;

    /**
     * Incoming channel for clients that bind without "newAPI". MessageHandler holds the service
     * only through a WeakReference, so a pending message does not pin a destroyed service.
     */
    private final Messenger messenger = new Messenger(new MessageHandler(this));
    /**
     * Returned by onBind when the intent carries "newAPI". It gives in-process callers the
     * ProximiioServiceAPI instance directly.
     */
    private final Binder binder = new Binder();
    /**
     * Outgoing messages that could not be delivered. sendMessage fills it, and REGISTER_PROXIMIIO
     * replays it once a client messenger is known.
     */
    private ArrayList<Message> messageList;
    /**
     * The client's reply messenger from REGISTER_PROXIMIIO, null when no client is registered.
     * Whether it is null decides if messages are queued, if the daemon check stops the service,
     * and if geofence metadata is gathered remotely or locally.
     */
    @Nullable
    private Messenger proximiio;

    private ProximiioNetwork proximiioNetwork;
    private ProximiioLocationPermissions proximiioLocationPermissions;
    @Nullable
    private ProximiioLocation proximiioLocation;
    /**
     * Location callback installed while native positioning is paused by setNativeIgnore. When
     * nativeIgnoreRunnable rebuilds ProximiioLocation it removes the callback and sets this field
     * back to null. setCurrentApplication reads its presence to tell whether a hybrid pause was
     * already running.
     */
    private ProximiioLocationPermissions.LocationCallback tempNativePermissions;
    @Nullable
    private ProximiioIndoorAtlas proximiioIndoorAtlas;
    @Nullable
    private ProximiioBLEScan proximiioBLEScan;
    private ProximiioDatabase proximiioDatabase;
    @Nullable
    private ProximiioFirebase proximiioFirebase;
    /**
     * True while an edit has asked for the live connection. During that time syncNetworkInterval
     * leaves the interval cycle alone and gives the network no application. firebaseThirdRunnable
     * clears it again after PREFERRED_UPTIME.
     */
    private boolean firebaseNeeded;

    /**
     * Handler created on the service's thread. It runs the daemon check, the firebase cycle, the
     * native-ignore timeout and the deferred error notices, and onDestroy drops everything queued
     * on it.
     */
    private Handler handler;
    /**
     * Periodic reconnect for applications with a network interval. It opens the connection, closes
     * it again after MIN_UPTIME through firebaseSecondaryRunnable, and reposts itself every
     * interval.
     */
    private Runnable firebasePrimaryRunnable;
    private Runnable firebaseSecondaryRunnable;
    private Runnable firebaseThirdRunnable;
    /**
     * Ends a native-ignore window by rebuilding ProximiioLocation.
     */
    private Runnable nativeIgnoreRunnable;
    /**
     * One-shot check five seconds after creation. It lets an unused service end itself.
     */
    private Runnable daemonRunnable;

    /**
     * loggingIn blocks a second concurrent login or auth. loggedIn is set once the network
     * confirms. loggedInOffline means a stored token is being used before, or without,
     * confirmation.
     */
    private boolean loggingIn;
    private boolean loggedIn;
    private boolean loggedInOffline;
    private boolean registering;
    /**
     * Current loading stage. It starts at NONE and reaches DONE only through itemsLoaded.
     */
    private InitStatus initStatus;

    private String firebaseURL;
    private String firebaseToken;

    /**
     * Set by KILL_SERVICE. onDestroy passes it to ProximiioNetwork.destroy and, when true, clears
     * the stored login and account.
     */
    private boolean eraseData;

    /**
     * True for a remote-mode application until the first native fix. That fix is used to load the
     * network around it instead of being published.
     */
    private boolean tempLocationing;
    /**
     * Guards the one-time initial load in setCurrentApplication. initDatabase sets it when data
     * comes from local storage, so no network load is started then.
     */
    private boolean firstApplication;
    /**
     * Set when a position arrives before loading finishes. itemsLoaded replays the stored last
     * position once.
     */
    private boolean updatePositionWhenLoaded;
    /**
     * These timers hold System.nanoTime() readings and are compared in whole seconds after
     * dividing by 1000000000.
     */
    private long nativePositionUpdateTimer;
    private long nativeBadAccuracyTimer;
    private long customPositionTimer;
    /**
     * Last position sent to the network. The distance thresholds in positionUpdate are measured
     * from it.
     */
    private double lastSyncedLat;
    private double lastSyncedLon;
    private double lastSyncedAccuracy;
    /**
     * Last position published to clients. It is reused when floors change, objects are deleted,
     * listeners attach or loading finishes.
     */
    private double lastLat;
    private double lastLon;
    private double lastAccuracy;
    private ProximiioGeofence.EventType lastType;
    /**
     * Last IndoorAtlas fix. The pair 0,0 means none, which destroyIndoorAtlas restores, and
     * trilateration uses a non-zero pair as an extra weighted point.
     */
    private double lastIndoorAtlasLat;
    private double lastIndoorAtlasLon;
    /**
     * True when the last non-halfway position was native. It turns off the duplicate-position
     * shortcut for beacon and IndoorAtlas fixes, and it gates the Bluetooth-need checks when
     * inputs change.
     */
    private boolean nativeUpdated;
    /**
     * Set when geofences are added or updated so the next beacon or IndoorAtlas fix is processed
     * even if its coordinates repeat. positionUpdate clears it after its geofence pass.
     */
    private boolean geofencesUpdated;

    // Bluetooth temps
    private double lastDeviceLat;
    /**
     * lastDeviceLat and lastDeviceLon hold the last beacon, trilaterated or custom coordinates,
     * used to detect repeats. lastDevices is the device count of the last full scan, and half-time
     * scans with fewer devices are ignored.
     */
    private double lastDeviceLon;
    private int lastDevices;
    /**
     * Nearest tracked beacon, kept across scans until a challenger is clearly nearer or the device
     * is lost or cleared.
     */
    private ProximiioBLEDevice currentDevice;
    /**
     * Whether the latest scans saw devices. A half-time scan with no devices keeps the previous
     * value, and only a full empty scan clears it.
     */
    private boolean devicesAvailable;

    /**
     * Request from the user to force Eddystone/iBeacon scanning for subsequent requests
     */
    private boolean forceBluetooth;

    /**
     * The same list instances are registered in networkMap and handed to ProximiioServiceAPI, so
     * changes made here are visible through the API without copying.
     */
    private ArrayList<ProximiioNetworkObject> places;
    private ArrayList<ProximiioNetworkObject> floors;
    private ArrayList<ProximiioNetworkObject> departments;
    private ArrayList<ProximiioNetworkObject> inputs;
    private ArrayList<ProximiioNetworkObject> geofences;
    private ArrayList<ProximiioApplication> applications;
    /**
     * Inputs that carry a Bluetooth device filter, kept in step by addNetworkObject and
     * deleteNetworkObject.
     */
    private ArrayList<ProximiioInput> filters;

    /**
     * Maps each object type to its list so the add, update and delete methods can work on any
     * type.
     */
    private HashMap<ProximiioNetworkObject.ObjectType, ArrayList<ProximiioNetworkObject>> networkMap;
    /**
     * Parent type of each type. PLACES maps to null, so places are never linked to a parent.
     */
    private HashMap<ProximiioNetworkObject.ObjectType, ProximiioNetworkObject.ObjectType> parents;
    /**
     * Child types of each type, built in onCreate by inverting parents.
     */
    private HashMap<ProximiioNetworkObject.ObjectType, ProximiioNetworkObject.ObjectType[]> children;

    /**
     * Geofences currently entered. Entries are added on ENTER and removed on EXIT, on a floor
     * change, on deletion and on destroy.
     */
    private ArrayList<ProximiioGeofence> geofencesEntered;

    /**
     * currentFloor and currentDepartment follow the position. positioningDepartment is the
     * department whose settings drive positioning, and it only moves to departments that allow
     * modifying positioning, or to null.
     */
    @Nullable private ProximiioFloor currentFloor;
    @Nullable private ProximiioDepartment currentDepartment;
    @Nullable private ProximiioDepartment positioningDepartment;
    @Nullable private ProximiioApplication currentApplication;

    /**
     * Listener-facing API. Created at the end of onCreate because it needs handler, daemonRunnable
     * and the shared lists.
     */
    private ProximiioServiceAPI api;

    boolean isLoggedIn() {
        return loggedIn;
    }

    boolean isLoggingIn() {
        return loggingIn;
    }

    boolean isLoggedInOffline() {
        return loggedInOffline;
    }

    void setLoggingIn() {
        loggingIn = true;
    }

    boolean isRegistering() {
        return registering;
    }

    void setRegistering() {
        registering = true;
    }

    boolean isForceBluetooth() {
        return forceBluetooth;
    }

    void setForceBluetooth(boolean force) {
        forceBluetooth = force;
    }

    void setEraseData(boolean erase) {
        eraseData = erase;
    }

    @Nullable
    ProximiioBLEScan getProximiioBLEScan() {
        return proximiioBLEScan;
    }

    @Nullable
    ProximiioApplication getCurrentApplication() {
        return currentApplication;
    }

    /**
     * Returns the live list, not a copy.
     */
    ArrayList<ProximiioGeofence> getGeofencesEntered() {
        return geofencesEntered;
    }

    ArrayList<ProximiioInput> getFilters() {
        return filters;
    }

    InitStatus getInitStatus() {
        return initStatus;
    }

    @Nullable
    ProximiioFloor getCurrentFloor() {
        return currentFloor;
    }

    double getLastLat() {
        return lastLat;
    }

    double getLastLon() {
        return lastLon;
    }

    double getLastAccuracy() {
        return lastAccuracy;
    }

    //Binder, Init/Destroy
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The extra only has to be present; its value is not read.
        if (intent.hasExtra("newAPI")) {
            return binder;
        } else {
            return messenger.getBinder();
        }
    }

    /**
     * The lists must exist before they are put into networkMap and passed to ProximiioServiceAPI,
     * and the handler must exist before the daemon check is posted and before api is built.
     */
    @Override
    public void onCreate() {
        context = getApplicationContext();

        places = new ArrayList<>();
        floors = new ArrayList<>();
        departments = new ArrayList<>();
        inputs = new ArrayList<>();
        geofences = new ArrayList<>();
        applications = new ArrayList<>();
        filters = new ArrayList<>();
        geofencesEntered = new ArrayList<>();

        networkMap = new HashMap<>();
        networkMap.put(ProximiioNetworkObject.ObjectType.PLACES, places);
        networkMap.put(ProximiioNetworkObject.ObjectType.FLOORS, floors);
        networkMap.put(ProximiioNetworkObject.ObjectType.DEPARTMENTS, departments);
        networkMap.put(ProximiioNetworkObject.ObjectType.INPUTS, inputs);
        networkMap.put(ProximiioNetworkObject.ObjectType.GEOFENCES, geofences);

        parents = new HashMap<>();
        // The explicit null makes parents.get(PLACES) return null, so setParent skips places.
        parents.put(ProximiioNetworkObject.ObjectType.PLACES, null);
        parents.put(ProximiioNetworkObject.ObjectType.FLOORS, ProximiioNetworkObject.ObjectType.PLACES);
        parents.put(ProximiioNetworkObject.ObjectType.DEPARTMENTS, ProximiioNetworkObject.ObjectType.FLOORS);
        parents.put(ProximiioNetworkObject.ObjectType.INPUTS, ProximiioNetworkObject.ObjectType.DEPARTMENTS);
        parents.put(ProximiioNetworkObject.ObjectType.GEOFENCES, ProximiioNetworkObject.ObjectType.DEPARTMENTS);

        children = new HashMap<>();
        // Inverts parents. For example DEPARTMENTS gets INPUTS and GEOFENCES in HashMap order,
        // PLACES gets FLOORS, and a type with no children gets an empty array.
        for (ProximiioNetworkObject.ObjectType type : ProximiioNetworkObject.ObjectType.values()) {
            ArrayList<ProximiioNetworkObject.ObjectType> childTypes = new ArrayList<>();
            for (HashMap.Entry<ProximiioNetworkObject.ObjectType, ProximiioNetworkObject.ObjectType> typeEntry : parents.entrySet()) {
                if (typeEntry.getValue() == type) {
                    childTypes.add(typeEntry.getKey());
                }
            }
            children.put(type, childTypes.toArray(new ProximiioNetworkObject.ObjectType[childTypes.size()]));
        }

        proximiioNetwork = new ProximiioNetwork(this, context);
        proximiioLocationPermissions = new ProximiioLocationPermissions(context, this);

        messageList = new ArrayList<>();

        firebasePrimaryRunnable = new Runnable() {
            @Override
            public void run() {
                // Closing before opening forces a fresh connection each cycle. The follow-up close
                // is scheduled MIN_UPTIME later.
                destroyFirebase();
                initFirebase();
                handler.postDelayed(firebaseSecondaryRunnable, ProximiioFirebase.MIN_UPTIME);
                // Reposting itself only while the current application still has an interval stops
                // the cycle once the application changes.
                if (currentApplication != null && currentApplication.isNetworkInterval()) {
                    handler.postDelayed(this, currentApplication.getNetworkInterval());
                }
            }
        };
        firebaseSecondaryRunnable = new Runnable() {
            @Override
            public void run() {
                destroyFirebase();
            }
        };
        firebaseThirdRunnable = new Runnable() {
            @Override
            public void run() {
                // Ends the edit window and hands control back to the normal interval schedule.
                firebaseNeeded = false;
                syncNetworkInterval();
            }
        };
        nativeIgnoreRunnable = new Runnable() {
            @Override
            public void run() {
                // Rebuilds native location only if none exists and the application still uses
                // native or remote positioning. The temporary callback is removed first so only
                // the real location object stays registered.
                if (proximiioLocation == null) {
                    if (currentApplication != null && (currentApplication.isNativePositioning() || currentApplication.isRemoteMode())) {
                        if (tempNativePermissions != null) {
                            proximiioLocationPermissions.removeCallback(tempNativePermissions);
                            tempNativePermissions = null;
                        }
                        proximiioLocation = new ProximiioLocation(ProximiioService.this, proximiioLocationPermissions);
                    }
                }
            }
        };

        initStatus = InitStatus.NONE;

        // Make sure that the service will not stay alive if no listeners are present
        daemonRunnable = new Runnable() {
            @Override
            public void run() {
                // No bound client and no local listener after five seconds.
                // loginWithExisting(true) resumes a stored session, or stops the service when no
                // token is stored. REGISTER_PROXIMIIO cancels this check.
                if (proximiio == null && api.getListeners().isEmpty()) {
                    loginWithExisting(true);
                }
            }
        };
        handler = new Handler();
        handler.postDelayed(daemonRunnable, 5000);

        api = new ProximiioServiceAPI(this, context, handler, daemonRunnable, proximiioNetwork, proximiioLocationPermissions, places, floors, departments, inputs, geofences, applications);

        proximiioLocationPermissions.setAPI(api);
    }

    // Remain alive once started
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancelling every pending runnable first keeps the firebase cycle or the native-ignore
        // timeout from rebuilding components during teardown.
        handler.removeCallbacksAndMessages(null);

        // Passing clear=true exits every entered geofence whatever its floor, reporting type
        // DISCONNECT, while the network object still exists.
        lostGeofences(lastLat, lastLon, null, null, ProximiioGeofence.EventType.DISCONNECT, true);

        destroyIndoorAtlas();
        destroyBLEScan();
        if (proximiioLocation != null) {
            proximiioLocation.destroy();
        }
        destroyFirebase();
        proximiioLocationPermissions.destroy();
        proximiioNetwork.destroy(eraseData);

        if (eraseData) {
            ProximiioStorage.clearLogin(context);
            ProximiioStorage.clearAccount(context);
        }

        proximiio = null;

        super.onDestroy();
    }

    void sendMessage(int what) {
        sendMessage(what, null);
    }

    /**
     * With a client messenger the message is sent, and it is queued if the send throws. With no
     * client it is queued only when there are no local listeners; otherwise it is dropped, since
     * those listeners get the same event from the api.api call made next to each sendMessage.
     */
    void sendMessage(int what, @Nullable Object obj) {
        Message msg = Message.obtain(null, what, obj);
        if (proximiio != null) {
            try {
                proximiio.send(msg);
            } catch (RemoteException e) {
                messageList.add(msg);
                Log.e(TAG, "RemoteException!");
                e.printStackTrace();
            }
        } else {
            if (api.getListeners().isEmpty()) {
                messageList.add(msg);
            }
        }
    }

    /**
     * Keeps the current database while the auth key is unchanged. For a new key it closes the old
     * one and opens a new one, wired into the network. A first run fetches applications from the
     * network; otherwise data loads from storage and firstApplication is set so
     * setCurrentApplication does not start a second load.
     */
    void initDatabase(@NonNull String authKey) {
        if (proximiioDatabase == null || !proximiioDatabase.getAuthKey().equals(authKey)) {
            if (proximiioDatabase != null) {
                proximiioDatabase.destroy(false);
            }
            proximiioDatabase = new ProximiioDatabase(context, authKey, this, proximiioNetwork);
            proximiioNetwork.setDatabase(proximiioDatabase);
            if (proximiioDatabase.isFirst()) {
                proximiioNetwork.getApplications();
            } else {
                firstApplication = true;
                proximiioDatabase.load();
            }
        }
    }

    /**
     * Marks loading finished before notifying, so a listener that queries the status during the
     * callback sees DONE. Then it replays a position that arrived while loading.
     */
    void itemsLoaded() {
        initStatus = InitStatus.DONE;
        sendMessage(Proximiio.ITEMS_LOADED);
        api.api(ProximiioServiceAPI.API.ITEMS_LOADED);
        if (updatePositionWhenLoaded) {
            updatePositionWhenLoaded = false;
            positionUpdate(lastLat, lastLon, lastAccuracy, lastType);
        }
    }

    /**
     * Does nothing when a connection already exists. The stored firebaseURL and firebaseToken come
     * from loginSucceeded.
     */
    private void initFirebase() {
        if (proximiioFirebase == null) {
            String networkID = proximiioNetwork.getID();
            proximiioFirebase = new ProximiioFirebase(context, firebaseURL, firebaseToken, this, proximiioDatabase, networkID, ProximiioStorage.getDatabaseEventTimestamp(context), api);
        }
    }

    /**
     * Applies the current application's network schedule unless an edit window is open. With an
     * interval the connection is closed and reopened 10 s before the next interval: for an
     * interval of 60000 the first reopen comes after 50000 ms. Without an interval the connection
     * stays open.
     */
    private void syncNetworkInterval() {
        if (!firebaseNeeded) {
            // Removing both runnables first keeps two reconnect cycles from running side by side.
            handler.removeCallbacks(firebasePrimaryRunnable);
            handler.removeCallbacks(firebaseSecondaryRunnable);
            if (currentApplication != null && currentApplication.isNetworkInterval()) {
                destroyFirebase();
                handler.postDelayed(firebasePrimaryRunnable, (int)(currentApplication.getNetworkInterval() - 10000.0f));
            } else {
                initFirebase();
            }
            proximiioNetwork.setApplication(currentApplication);
        } else {
            proximiioNetwork.setApplication(null);
        }
    }

    /**
     * Only applications with a network interval need this. It opens the connection at once,
     * cancels the cycle and the previous window end, and schedules firebaseThirdRunnable so
     * repeated edits extend the window to PREFERRED_UPTIME after the latest one.
     */
    void firebaseNeeded() {
        if (currentApplication != null && currentApplication.isNetworkInterval()) {
            firebaseNeeded = true;
            handler.removeCallbacks(firebasePrimaryRunnable);
            handler.removeCallbacks(firebaseSecondaryRunnable);
            handler.removeCallbacks(firebaseThirdRunnable);
            initFirebase();
            handler.postDelayed(firebaseThirdRunnable, ProximiioFirebase.PREFERRED_UPTIME);
        }
    }

    /**
     * With a stored token equal to key, the service reports an offline login at once through both
     * channels and returns SAME, so AUTH then authenticates with loggedInOffline true.
     */
    LoginKeyStatus previousLogin(String key) {
        LoginKeyStatus loginKeyStatus;
        String token = ProximiioStorage.getToken(context);
        if (token == null) {
            loginKeyStatus = LoginKeyStatus.NEW_KEY;
        } else {
            if (key.equals(token)) {
                loggedInOffline = true;
                sendMessage(Proximiio.LOGGED_IN, false);
                api.api(ProximiioServiceAPI.API.LOGGED_IN, false);
                loginKeyStatus = LoginKeyStatus.SAME;
            } else {
                loginKeyStatus = LoginKeyStatus.DIFFERENT;
            }
        }
        return loginKeyStatus;
    }

    /**
     * SAME needs a stored token as well as stored email and password that both match. Unlike the
     * key variant it does not set loggedInOffline or notify.
     */
    LoginKeyStatus previousLogin(String email, String password) {
        LoginKeyStatus loginKeyStatus;
        String token = ProximiioStorage.getToken(context);
        String[] emailPassword = ProximiioStorage.getEmailPassword(context);
        if (token == null) {
            loginKeyStatus = LoginKeyStatus.NEW_KEY;
        } else {
            if (emailPassword != null && emailPassword[0].equals(email) && emailPassword[1].equals(password)) {
                loginKeyStatus = LoginKeyStatus.SAME;
            } else {
                loginKeyStatus = LoginKeyStatus.DIFFERENT;
            }
        }
        return loginKeyStatus;
    }

    /**
     * Error 0 is reported as NETWORK_ERROR and keeps loggedInOffline, so a stored session stays
     * usable offline. 401 and any other code clear it. With no client and no listener the service
     * stops instead of reporting.
     */
    void loginFailed(int error) {
        loggingIn = false;
        loggedIn = false;
        if (proximiio == null && api.getListeners().isEmpty()) {
            stopSelf();
        } else {
            final ProximiioListener.LoginError loginError;
            switch (error) {
                case 0:
                    loginError = ProximiioListener.LoginError.NETWORK_ERROR;
                    break;
                case 401:
                    loggedInOffline = false;
                    loginError = ProximiioListener.LoginError.LOGIN_FAILED;
                    break;
                default:
                    loggedInOffline = false;
                    loginError = ProximiioListener.LoginError.UNKNOWN_ERROR;
                    Log.w(TAG, "Login encountered an unknown error code: " + error);
            }

            // The error is delivered on a later handler turn, not inside the caller's stack.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendMessage(Proximiio.ERROR, loginError);
                    api.api(ProximiioServiceAPI.API.LOGIN_ERROR, loginError);
                }
            });
        }
    }

    /**
     * Clears the stored token and every login flag, then reports LOGIN_FAILED, or stops the
     * service when nobody is listening.
     */
    void unAuthorized() {
        ProximiioStorage.clearLogin(context);
        loggedIn = false;
        loggedInOffline = false;
        loggingIn = false;
        if (proximiio == null && api.getListeners().isEmpty()) {
            stopSelf();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendMessage(Proximiio.ERROR, ProximiioListener.LoginError.LOGIN_FAILED);
                    api.api(ProximiioServiceAPI.API.LOGIN_ERROR, ProximiioListener.LoginError.LOGIN_FAILED);
                }
            });
        }
    }

    /**
     * Email and password are stored only on the first success, and before the shared success path
     * runs.
     */
    void loginSucceeded(String authKey, String email, String password, String id, String firebaseToken) {
        if (!loggedIn) {
            ProximiioStorage.setEmailPassword(email, password, context);
            loginSucceeded(authKey, id, firebaseToken);
        }
    }

    /**
     * The loggedIn guard makes repeated success callbacks harmless. The token is stored, and
     * initStatus is raised to LOGIN but never lowered from a later stage. The database is opened
     * for the key. The network schedule is synced only when an application is already chosen;
     * otherwise setCurrentApplication syncs it later.
     */
    void loginSucceeded(String authKey, String firebaseURL, String firebaseToken) {
        if (!loggedIn) {
            loggedIn = true;
            loggingIn = false;

            ProximiioStorage.setToken(authKey, context);
            this.firebaseURL = firebaseURL;
            this.firebaseToken = firebaseToken;

            if (initStatus.toInt() < InitStatus.LOGIN.toInt()) {
                initStatus = InitStatus.LOGIN;
            }

            initDatabase(authKey);

            if (currentApplication != null) {
                syncNetworkInterval();
            }

            sendMessage(Proximiio.LOGGED_IN, true);
            api.api(ProximiioServiceAPI.API.LOGGED_IN, true);
        }
    }

    /**
     * With a stored token the service reports an offline login at once, opens the database and
     * authenticates in the background. With no token, force (used by the daemon check) stops the
     * service quietly, and otherwise the caller gets an unauthorized error. loggingIn stays set on
     * the stop path because the service is ending.
     */
    void loginWithExisting(boolean force) {
        if (!loggingIn) {
            loggingIn = true;
            String existing = ProximiioStorage.getToken(context);
            if (existing != null) {
                loggedInOffline = true;
                sendMessage(Proximiio.LOGGED_IN, false);
                api.api(ProximiioServiceAPI.API.LOGGED_IN, false);

                // Unlike loginSucceeded, this sets LOGIN directly even if a later stage was
                // reached.
                initStatus = InitStatus.LOGIN;
                initDatabase(existing);
                proximiioNetwork.auth(existing, loggedInOffline);
            } else {
                if (!force) {
                    unAuthorized();
                } else {
                    stopSelf();
                }
            }
        }
    }

    void registrationSucceeded() {
        registering = false;
        sendMessage(Proximiio.REGISTRATION_OK);
        api.api(ProximiioServiceAPI.API.REGISTRATION_OK);
    }

    /**
     * Like login errors, the failure is delivered on a later handler turn.
     */
    void registrationFailed(final ProximiioListener.RegistrationError error) {
        registering = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendMessage(Proximiio.REGISTRATION_FAILED, error);
                api.api(ProximiioServiceAPI.API.REGISTRATION_FAILED, error);
            }
        });
    }

    @Deprecated
    void push(String title) {
        if (title != null) {
            sendMessage(Proximiio.PUSH, title);
        } else {
            Log.e(TAG, "Push with null title!");
        }
    }

    void output(JSONObject output) {
        sendMessage(Proximiio.OUTPUT, output);
    }

    /**
     * Pauses native positioning for time milliseconds for native or remote applications. Each call
     * cancels the pending resume and schedules a new one, so a stream of beacon fixes keeps
     * pushing the resume back: with an activation time of 10000, native resumes 10 s after the
     * last beacon fix. A time of 0, or a pending remote first fix, resumes native at once.
     */
    private void setNativeIgnore(int time) {
        handler.removeCallbacks(nativeIgnoreRunnable);
        if (currentApplication != null && (currentApplication.isNativePositioning() || currentApplication.isRemoteMode())) {
            if (time > 0 && !tempLocationing) {
                if (proximiioLocation != null) {
                    proximiioLocation.destroy();
                    proximiioLocation = null;
                }
                if (tempNativePermissions == null) {
                    // The location request is refreshed before the temporary callback is
                    // registered, because the callback returns that shared static request.
                    ProximiioLocation.refreshLocationRequest(this);
                    tempNativePermissions = new ProximiioLocationPermissions.LocationCallback() {
                        @Override
                        public void locationRequestSuccess(@NonNull GoogleApiClient apiClient) {
                        }

                        @Nullable
                        @Override
                        public LocationRequest getLocationRequest() {
                            return ProximiioLocation.getLocationRequest();
                        }

                        @Override
                        public boolean needsBluetooth() {
                            return false;
                        }
                    };
                    proximiioLocationPermissions.addCallback(tempNativePermissions);
                }
                handler.postDelayed(nativeIgnoreRunnable, time);
            } else {
                nativeIgnoreRunnable.run();
            }
        }
    }

    /**
     * Plain fixes have no input and are never halfway.
     */
    void positionUpdate(double lat, double lon, double accuracy, ProximiioGeofence.EventType type) {
        positionUpdate(lat, lon, accuracy, null, type, false);
    }

    /**
     * Central path for every position source. It stores positions until loading finishes, applies
     * the custom-input lock and per-source filters that can drop a fix, runs floor and department
     * changes and geofence checks, syncs to the network when the move is large enough, and finally
     * publishes the position. halfway positions from half-time scans skip geofences and network
     * sync but are still published.
     */
    void positionUpdate(double lat, double lon, double accuracy, @Nullable ProximiioInput input, ProximiioGeofence.EventType type, boolean halfway) {
        // While loading, the latest fix is kept for itemsLoaded to replay. A remote-mode first fix
        // still passes through so it can start the load.
        if (initStatus != InitStatus.DONE) {
            lastLat = lat;
            lastLon = lon;
            lastAccuracy = accuracy;
            lastType = type;
            updatePositionWhenLoaded = true;
            if (!tempLocationing) {
                return;
            }
        }

        // Lock positions temporally to custom position
        if (type == ProximiioGeofence.EventType.CUSTOM) {
            // A CUSTOM fix starts a 10 s lock. Any other fix is dropped while fewer than 10 whole
            // seconds have passed: a beacon at 7 s gives 7 < 10 and is dropped, one at 10 s gives
            // 10 and passes.
            customPositionTimer = System.nanoTime();
        } else {
            if ((System.nanoTime() - customPositionTimer) / 1000000000L < CUSTOM_POSITION_DURATION) {
                return;
            }
        }

        boolean same = false;
        switch (type) {
            case NATIVE:
                // A native fix is accepted if the previous fix was not native, or its accuracy is
                // under 50 m, or 90 s have passed since the last accepted one. For example, after
                // a native fix, a 60 m fix only 30 s later is dropped.
                if (!tempLocationing) {
                    long time = System.nanoTime();
                    if (!nativeUpdated || !(accuracy >= NATIVE_BAD_ACCURACY) || (time - nativeBadAccuracyTimer) / 1000000000L >= NATIVE_BAD_ACCURACY_IGNORE_TIME) {
                        nativeBadAccuracyTimer = time;
                        // When no beacon input is near this fix, positioning leaves any department
                        // so department settings stop overriding native.
                        if (!checkBluetoothNeeded(lat, lon, accuracy, null)) {
                            if (positioningDepartment != null) {
                                changeDepartment(null);
                            }
                        }
                        // Native fixes move the floor only while no beacon is tracked, and are
                        // dropped while the positioning department does not allow native
                        // positioning.
                        if (positioningDepartment == null || positioningDepartment.isNativePositioning()) {
                            if (currentDevice == null) {
                                if (currentApplication != null && currentApplication.isIndoorAtlas()) {
                                    changeFloorToNearestIndoorAtlasFloor(lat, lon, accuracy, type);
                                } else {
                                    changeFloorToNearest(lat, lon, accuracy, type);
                                }
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    // Remote mode: the first fix that arrives while the database is not loading
                    // starts the network load around it and is not published. If the database is
                    // loading, the next fix tries again.
                    if (!proximiioDatabase.isLoading()) {
                        proximiioNetwork.load(lat, lon);
                        tempLocationing = false;
                    }
                    return;
                }
                break;
            case TRILATERATED:
            case BEACON:
            case CUSTOM:
                // Device fixes pause native positioning for the activation time. Repeated
                // coordinates are marked same, which skips network sync but still runs geofences
                // and publishes.
                lastAccuracy = accuracy;
                setNativeIgnore(currentApplication != null ? currentApplication.getNativeActivationTime() : ProximiioApplication.DEFAULT_NATIVE_ACTIVATION_TIME);
                // Coordinates that match the last device fix exactly count as repeats only when
                // the previous fix was not native and no geofence changed since.
                if (lat == lastDeviceLat && lon == lastDeviceLon && !nativeUpdated && !geofencesUpdated) {
                    same = true;
                } else {
                    lastDeviceLat = lat;
                    lastDeviceLon = lon;
                }
                break;
            case INDOORATLAS:
                lastAccuracy = accuracy;
                setNativeIgnore(currentApplication != null ? currentApplication.getNativeActivationTime() : ProximiioApplication.DEFAULT_NATIVE_ACTIVATION_TIME);
                // A repeated IndoorAtlas fix is dropped completely unless a native fix or a
                // geofence change happened in between.
                if (lat == lastIndoorAtlasLat && lon == lastIndoorAtlasLon && !nativeUpdated && !geofencesUpdated) {
                    return;
                }
                // The fix is stored before the checks below so that trilateration can use it even
                // when it is not published.
                lastIndoorAtlasLat = lat;
                lastIndoorAtlasLon = lon;
                // With iBeacons/Eddystones in range, IndoorAtlas positions are only published when trilateration is off
                if (currentApplication != null) {
                    // With beacons in range and trilateration on, IndoorAtlas only feeds
                    // trilateration. Without beacons in range the fix is published only once the
                    // floor is one with an IndoorAtlas floor plan.
                    if ((currentApplication.isIBeacons() || currentApplication.isEddystones()) && devicesAvailable) {
                        if (currentApplication.isBluetoothTrilateration()) {
                            return;
                        }
                    } else {
                        if (!changeFloorToNearestIndoorAtlasFloor(lat, lon, accuracy, type)) {
                            return;
                        }
                    }
                }
                break;
        }
        // Half-time scan results stop here and are only published.
        if (!halfway) {
            if (type == ProximiioGeofence.EventType.NATIVE) {
                lastAccuracy = accuracy;
                nativeUpdated = true;
            } else {
                nativeUpdated = false;
            }
            for (ProximiioNetworkObject networkObject : geofences) {
                ProximiioGeofence geofence = (ProximiioGeofence) networkObject;
                if (geofence.atFloor(currentFloor)) {
                    // Only BEACON fixes pass their accuracy to the entry test; other sources pass
                    // null.
                    switch (geofence.checkEntered(lat, lon, type == ProximiioGeofence.EventType.BEACON ? accuracy : null)) {
                        case ENTER:
                            geofence.setEntered(true, proximiioDatabase);
                            geofenceEvent(lat, lon, accuracy, geofence, input, ProximiioGeofence.Event.ENTER, type);
                            sendMessage(Proximiio.GEOFENCE_ENTER, geofence);
                            api.api(ProximiioServiceAPI.API.GEOFENCE_ENTER, geofence);
                            geofencesEntered.add(geofence);
                            break;
                        case EXIT:
                            Long dwellTime = geofenceEvent(lat, lon, accuracy, geofence, input, ProximiioGeofence.Event.EXIT, type);
                            // GEOFENCE_EXIT carries the geofence together with the dwell time
                            // taken from the event JSON.
                            sendMessage(Proximiio.GEOFENCE_EXIT, new Object[] { geofence, dwellTime });
                            api.api(ProximiioServiceAPI.API.GEOFENCE_EXIT, geofence, dwellTime);
                            // The event is built before the entered flag is cleared.
                            geofence.setEntered(false, proximiioDatabase);
                            geofencesEntered.remove(geofence);
                            break;
                    }
                }
            }

            geofencesUpdated = false;
            if (!same) {
                // Applications with geofence positioning sync only while at least one geofence is
                // entered.
                if (currentApplication == null || !currentApplication.isGeofencePositioning() || geofencesEntered.size() > 0) {
                    float[] result = new float[1];
                    Location.distanceBetween(lat, lon, lastSyncedLat, lastSyncedLon, result);
                    long time = System.nanoTime();
                    // Native syncs are limited to one per 30 s. The timer is reset even when the
                    // distance test below then fails.
                    if (type != ProximiioGeofence.EventType.NATIVE || (time - nativePositionUpdateTimer) / 1000000000L >= NATIVE_POSITION_UPDATE_TIME) {
                        nativePositionUpdateTimer = time;
                        // The position is synced when the move reaches half of the new or of the
                        // last synced accuracy, with a floor of 1 m, or at least 1 m for
                        // IndoorAtlas. For example, moving 3 m with accuracy 4 m and last synced
                        // accuracy 10 m gives thresholds 2 m and 5 m, and 3 ≥ 2 syncs.
                        if (result[0] >= Math.max(ACCURACY_MULTIPLIER_CLOUD_UPDATE_TRIGGER * accuracy, MIN_CLOUD_UPDATE_TRIGGER) ||
                                result[0] >= Math.max(ACCURACY_MULTIPLIER_CLOUD_UPDATE_TRIGGER * lastSyncedAccuracy, MIN_CLOUD_UPDATE_TRIGGER) ||
                                (type == ProximiioGeofence.EventType.INDOORATLAS && result[0] >= INDOORATLAS_CLOUD_UPDATE_TRIGGER)) {
                            lastSyncedLat = lat;
                            lastSyncedLon = lon;
                            lastSyncedAccuracy = accuracy;
                            proximiioNetwork.setPosition(lat, lon, accuracy, type, currentFloor);
                        }
                    }
                }
                // While the local database is marked incomplete, each new non-repeated position
                // lets it check for data around that point.
                if (!ProximiioStorage.getDatabaseComplete(context)) {
                    proximiioDatabase.checkUpdate(lat, lon);
                }
            }
        }

        lastLat = lat;
        lastLon = lon;
        lastType = type;
        sendMessage(Proximiio.POSITION, new double[] { lat, lon, accuracy });
        api.api(ProximiioServiceAPI.API.POSITION, lat, lon, accuracy);
    }

    /**
     * Changing the positioning department re-evaluates IndoorAtlas. A native-only department (no
     * Eddystones, no iBeacons) resumes native positioning at once.
     */
    private void changePositioningDepartment(@Nullable ProximiioDepartment newDepartment) {
        positioningDepartment = newDepartment;
        updateIndoorAtlas(false);
        if (positioningDepartment != null && positioningDepartment.isNativePositioning() && !positioningDepartment.isEddystones() && !positioningDepartment.isIBeacons()) {
            setNativeIgnore(0); // force update when switching the department
        }
    }

    private void changeDepartment(@Nullable ProximiioDepartment newDepartment) {
        // Positioning follows only departments that allow modifying positioning, or null; the
        // current department is updated in every case.
        if (newDepartment == null || newDepartment.isModifyPositioning()) {
            if (newDepartment != positioningDepartment) {
                changePositioningDepartment(newDepartment);
            }
        }

        currentDepartment = newDepartment;
        api.api(ProximiioServiceAPI.API.CHANGED_DEPARTMENT, newDepartment);
    }

    /**
     * Setting the floor before lostGeofences makes geofences on other floors exit. When the
     * department does not change, IndoorAtlas still has to see the new floor plan.
     */
    private void changeFloor(@Nullable ProximiioFloor newFloor, double lat, double lon, @Nullable Double accuracy, @Nullable ProximiioInput input, ProximiioGeofence.EventType type, @Nullable ProximiioDepartment newDepartment) {
        currentFloor = newFloor;
        lostGeofences(lat, lon, accuracy, input, type, false);
        if (newDepartment != currentDepartment) {
            changeDepartment(newDepartment);
        } else {
            updateIndoorAtlas(false);
        }
        sendMessage(Proximiio.CHANGED_FLOOR, newFloor);
        api.api(ProximiioServiceAPI.API.CHANGED_FLOOR, newFloor);
    }

    /**
     * Nothing happens while the nearest floor is already current, including when both are null.
     */
    private void changeFloorToNearest(double lat, double lon, double accuracy, ProximiioGeofence.EventType type) {
        ProximiioFloor newFloor = getNearestFloor(lat, lon, accuracy);
        if (newFloor != currentFloor) {
            changeFloor(newFloor, lat, lon, accuracy, null, type, null);
        }
    }

    // returns true when indoorAtlas is currently available
    private boolean changeFloorToNearestIndoorAtlasFloor(double lat, double lon, double accuracy, ProximiioGeofence.EventType type) {
        // Searches only while the current floor has no IndoorAtlas plan. Within the same place it
        // keeps the current floor, and it switches only when the place changes or either floor is
        // null. Returns whether the floor now has an IndoorAtlas plan, which positionUpdate needs
        // before it publishes an IndoorAtlas fix.
        if (currentFloor == null || currentFloor.getIndoorAtlasFloorPlanID() == null) {
            ProximiioFloor newFloor = getNearestIndoorAtlasFloor(lat, lon, accuracy);
            if (newFloor != currentFloor && (currentFloor == null || newFloor == null || newFloor.getParent() != currentFloor.getParent())) {
                changeFloor(newFloor, lat, lon, accuracy, null, type, null);
            }
        }
        return currentFloor != null && currentFloor.getIndoorAtlasFloorPlanID() != null;
    }

    /**
     * Returns the closest place within max(2 × accuracy, 250 m). For example accuracy 200 m allows
     * 400 m, and null means no place is that close.
     */
    @Nullable
    private ProximiioPlace getNearestPlace(double lat, double lon, double accuracy) {
        float result[] = new float[1];
        ProximiioPlace currentPlace = null;
        float min = (float)Math.max(accuracy * 2.0, POWER_SAVE_TRIGGER_DISTANCE);

        for (ProximiioNetworkObject placeObj : places) {
            ProximiioPlace place = (ProximiioPlace)placeObj;
            Location.distanceBetween(lat, lon, place.getLat(), place.getLon(), result);
            if (result[0] < min) {
                min = result[0];
                currentPlace = place;
            }
        }
        return currentPlace;
    }

    @Nullable
    private ProximiioFloor getNearestFloor(double lat, double lon, double accuracy) {
        ProximiioPlace currentPlace = getNearestPlace(lat, lon, accuracy);
        return currentPlace != null ? getNearestFloor(currentPlace) : null;
    }

    /**
     * With no floors it returns null, and with one floor that floor. Otherwise it prefers the
     * floor nearest to zero among numbered floors with a plan, then the first floor with a plan,
     * then the first floor.
     */
    @Nullable
    private ProximiioFloor getNearestFloor(ProximiioPlace currentPlace) {
        ArrayList<ProximiioNetworkObject> currentFloors = currentPlace.getChildren();
        ProximiioFloor nearestFloor;

        switch (currentFloors.size()) {
            case 0:
                nearestFloor = null;
                break;
            case 1:
                nearestFloor = (ProximiioFloor) currentFloors.get(0);
                break;
            default:
                if ((nearestFloor = getZeroFloor(currentFloors)) == null) {
                    for (ProximiioNetworkObject floor : currentFloors) {
                        if ((nearestFloor = (ProximiioFloor) floor).hasFloorPlan()) {
                            break;
                        }
                    }
                    // If no floor had a plan, the loop ends on the last floor, so this check falls
                    // back to the first.
                    if (!nearestFloor.hasFloorPlan()) { // we still didn't find one, select the first
                        nearestFloor = (ProximiioFloor) currentFloors.get(0);
                    }
                }
        }
        return nearestFloor;
    }

    /**
     * With several floors it takes the first floor, in ProximiioFloor.Comparator order, that has
     * an IndoorAtlas plan ID, and otherwise falls back to getNearestFloor. A single floor is
     * returned even without a plan.
     */
    @Nullable
    private ProximiioFloor getNearestIndoorAtlasFloor(double lat, double lon, double accuracy) {
        ProximiioFloor floor = null;
        ProximiioPlace currentPlace = getNearestPlace(lat, lon, accuracy);
        if (currentPlace != null) {
            ArrayList<ProximiioNetworkObject> currentFloors = currentPlace.getChildren();

            switch (currentFloors.size()) {
                case 0:
                    break;
                case 1:
                    floor = (ProximiioFloor) currentFloors.get(0);
                    break;
                default:
                    ArrayList<ProximiioFloor> sortedFloors = new ArrayList<>(currentFloors.size());
                    for (ProximiioNetworkObject floorObj : currentFloors) {
                        sortedFloors.add((ProximiioFloor) floorObj);
                    }

                    // The list is sorted as a copy because the place's own children list must keep
                    // its order.
                    Collections.sort(sortedFloors, new ProximiioFloor.Comparator());

                    for (ProximiioFloor floorX : sortedFloors) {
                        if (floorX.getIndoorAtlasFloorPlanID() != null) {
                            floor = floorX;
                            break;
                        }
                    }
                    if (floor == null) {
                        floor = getNearestFloor(currentPlace);
                    }
            }
        }

        return floor;
    }

    /**
     * Walks the numbered floors that have plans and moves the pick toward zero from the side the
     * first pick is on. Floors -2 then 0 give 0. Floors 3, 1, -1 give 1, because -1 would cross
     * zero. Floors -2, 3 give -2, so the input order can decide the result.
     */
    @Nullable
    private ProximiioFloor getZeroFloor(ArrayList<ProximiioNetworkObject> currentFloors) {
        ProximiioFloor zeroFloor = null;
        for (ProximiioNetworkObject floorObj : currentFloors) {
            ProximiioFloor floor = (ProximiioFloor)floorObj;
            Integer floorNumber = floor.getFloorNumber();
            if (floorNumber != null && floor.hasFloorPlan()) {
                // Move towards floor zero, without crossing it
                if (zeroFloor == null ||
                        (zeroFloor.getFloorNumber() != null &&
                        ((zeroFloor.getFloorNumber() < 0 && floorNumber <= 0 && floorNumber > zeroFloor.getFloorNumber()) ||
                        (zeroFloor.getFloorNumber() > 0 && floorNumber >= 0 && floorNumber < zeroFloor.getFloorNumber())))) {
                    zeroFloor = floor;
                }
            }
        }
        return zeroFloor;
    }

    /**
     * Only for beacon applications when scanning is not forced. It creates or destroys the scan to
     * match the need and returns it. With no such application, or when forced, it returns false,
     * and positionUpdate then leaves the positioning department.
     */
    private boolean checkBluetoothNeeded(double lat, double lon, double accuracy, @Nullable ProximiioInput input) {
        boolean bluetoothNeeded = false;
        // A forced scan is left running regardless of distance; SET_BLE_FORCED owns it.
        if (currentApplication != null && (currentApplication.isEddystones() || currentApplication.isIBeacons()) && !forceBluetooth) {
            if (input != null) {
                // The changed input can only add a need; the other inputs may still have one.
                bluetoothNeeded = bluetoothNeeded(lat, lon, accuracy, input) || bluetoothNeeded(lat, lon, accuracy);
            } else {
                bluetoothNeeded = bluetoothNeeded(lat, lon, accuracy);
            }
            if (!bluetoothNeeded && proximiioBLEScan != null) {
                destroyBLEScan();
            } else if (bluetoothNeeded && proximiioBLEScan == null) {
                createBLEScan();
            }
        }
        return bluetoothNeeded;
    }

    /**
     * An input needs Bluetooth when it has a device filter and lies within max(2 × accuracy, 250
     * m) of the position. With accuracy 20 m the radius is 250 m.
     */
    private boolean bluetoothNeeded(double lat, double lon, double accuracy, ProximiioInput input) {
        if (input.getDeviceFilter() != null) {
            float result[] = new float[1];
            Location.distanceBetween(lat, lon, input.getLat(), input.getLon(), result);
            if (result[0] < Math.max(accuracy * 2.0, POWER_SAVE_TRIGGER_DISTANCE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops at the first input that needs Bluetooth; an empty input list means none is needed.
     */
    private boolean bluetoothNeeded(double lat, double lon, double accuracy) {
        for (ProximiioNetworkObject inputObj : inputs) {
            if (bluetoothNeeded(lat, lon, accuracy, (ProximiioInput)inputObj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Processes one scan result. A full scan may switch the nearest device, update the department
     * and publish a nearest-device position. Any accepted scan can also trilaterate. halfTime
     * marks an intermediate scan whose position is published as halfway.
     */
    void evaluateDevices(Set<ProximiioBLEDevice> gaggle, boolean halfTime) {
        // An empty half-time scan keeps the previous value; an empty full scan clears it.
        devicesAvailable = !gaggle.isEmpty() || (devicesAvailable && halfTime);

        if (currentApplication != null && !gaggle.isEmpty()) {
            // A half-time scan that sees fewer devices than the last full scan is ignored.
            if (!halfTime || gaggle.size() >= lastDevices) {

                // If not halfTime scan, only use direct beacon data
                if (!halfTime) {
                    // Detect switch from current
                    ProximiioBLEDevice originalDevice = currentDevice;

                    // A device takes over when the current one has no input or distance, or when
                    // its distance × 1.4 is below the current distance. Against 5 m, a 3.5 m
                    // challenger gives 4.9 and wins, while 3.6 m gives 5.04 and loses.
                    for (ProximiioBLEDevice device : gaggle) {
                        if (currentDevice == null || currentDevice.getInput() == null || currentDevice.getDistance() == null || device.getDistance() * NEAREST_DEVICE_CHALLENGER_ACCURACY_MULTIPLIER < currentDevice.getDistance()) {
                            currentDevice = device;
                        }
                    }

                    // Recorded only on full scans; this is the count the half-time test compares
                    // with.
                    lastDevices = gaggle.size();

                    if (currentDevice != null) {
                        ProximiioInput nearestInput = currentDevice.getInput();
                        // Floor and department are re-checked only when the nearest device
                        // actually changed.
                        if (nearestInput != null && originalDevice != currentDevice) {
                            checkCurrentDepartment();
                        }

                        // Nearest device positioning is only used without trilateration
                        if (!currentApplication.isBluetoothTrilateration() && nearestInput != null && (positioningDepartment == null || positioningDepartment.isIBeacons() || positioningDepartment.isEddystones())) {
                            // Without trilateration, the nearest input's coordinates are published
                            // with its distance as the accuracy.
                            double distance = currentDevice.getDistance();
                            if (positioningDepartment != null) {
                                ProximiioInput.InputType excludedType = null;
                                // When the positioning department disallows the nearest device's
                                // type, the nearest device is searched again in the department
                                // filter with that type passed as excludedType.
                                if (!positioningDepartment.isEddystones() && nearestInput.getInputType() == ProximiioInput.InputType.EDDYSTONE) {
                                    excludedType = ProximiioInput.InputType.EDDYSTONE;
                                } else if (!positioningDepartment.isIBeacons() && nearestInput.getInputType() == ProximiioInput.InputType.IBEACON) {
                                    excludedType = ProximiioInput.InputType.IBEACON;
                                }

                                // The search is limited to devices in the same department or floor
                                // with the disallowed type removed. If none is left, no position
                                // is published.
                                if (excludedType != null) { // Search new prioritized device
                                    ProximiioBLEDevice nearestDevice = null;
                                    for (ProximiioBLEDevice device : getDepartmentDevices(gaggle, currentDevice, excludedType)) {
                                        if (nearestDevice == null || device.getDistance() < nearestDevice.getDistance()) {
                                            nearestDevice = device;
                                        }
                                    }
                                    if (nearestDevice != null) {
                                        nearestInput = nearestDevice.getInput();
                                        distance = nearestDevice.getDistance();
                                    } else {
                                        nearestInput = null;
                                    }
                                }
                            }
                            if (nearestInput != null) {
                                positionUpdate(nearestInput.getLat(), nearestInput.getLon(), distance, nearestInput, ProximiioGeofence.EventType.BEACON, false);
                            }
                        }
                    }
                }

                // Trilateration needs a current device with both input and distance.
                if (currentDevice != null && currentDevice.getInput() != null && currentDevice.getDistance() != null) {

                    // Trilateration, only when the positioning department allows iBeacons/Eddystones
                    if (currentApplication.isBluetoothTrilateration() && (positioningDepartment == null || positioningDepartment.isEddystones() || positioningDepartment.isIBeacons())) {

                        // Builds weighted points from pairs of devices, a single device, and
                        // IndoorAtlas, then publishes their weighted average.
                        final double WEIGHT_PRECALCULATED_BY_DEFAULT = 1.0;
                        double sumofWeights = 0.0;
                        ArrayList<double[]> positions = new ArrayList<>();

                        // Eddystone is tested first. A department that allows neither type yields
                        // EDDYSTONE as excludedType.
                        ProximiioInput.InputType excludedType = null;
                        // IBEACON is excluded only when Eddystones are allowed and iBeacons are
                        // not.
                        if (positioningDepartment != null) {
                            if (!positioningDepartment.isEddystones()) {
                                excludedType = ProximiioInput.InputType.EDDYSTONE;
                            } else if (!positioningDepartment.isIBeacons()) {
                                excludedType = ProximiioInput.InputType.IBEACON;
                            }
                        }

                        Set<ProximiioBLEDevice> filteredGaggle = getDepartmentDevices(gaggle, currentDevice, excludedType);

                        // Each device is paired with the devices before it in iteration order, so
                        // every unordered pair is used once: three devices give three pairs and
                        // one device gives none. Both loops run over the same unchanged set, so
                        // their orders agree.
                        int mainIndex = 0;
                        for (ProximiioBLEDevice device : filteredGaggle) {
                            int nestedIndex = 0;
                            for (ProximiioBLEDevice nested : filteredGaggle) {
                                nestedIndex++;
                                if (nestedIndex > mainIndex) {
                                    break;
                                }

                                ProximiioInput input1 = device.getInput();
                                ProximiioInput input2 = nested.getInput();
                                // Pairs where either device lacks an input are skipped.
                                if (input1 == null || input2 == null) {
                                    continue;
                                }
                                double x1 = input1.getLon();
                                double y1 = input1.getLat();
                                double r1 = device.getDistance();
                                double x2 = input2.getLon();
                                double y2 = input2.getLat();
                                double r2 = nested.getDistance();

                                // distanceBetween fills result with the distance in metres, the
                                // initial bearing and the final bearing.
                                float[] result = new float[3];
                                Location.distanceBetween(y1, x1, y2, x2, result);

                                // distance is measured in meters
                                double distance = result[0];

                                // The point lies on the path from input1 toward input2 at the
                                // fraction r1/(r1+r2). With r1 = 2, r2 = 6 and inputs 8 m apart it
                                // is 2 m from input1.
                                double sum = r1 + r2;
                                double r1Inner = r1 / sum;
                                double r2Inner = r2 / sum;

                                // The average of the initial and final bearings is used as the
                                // direction of the path.
                                double middleBearing = 0.5 * (result[1] + result[2]);
                                double middleBearingRadian = Math.toRadians(middleBearing);

                                // Offset from the first input towards the second, split by the distance ratio
                                double x = r1Inner * distance * Math.sin(middleBearingRadian);
                                double y = r1Inner * distance * Math.cos(middleBearingRadian);

                                // The metre offsets become degrees by dividing by 111111 per
                                // degree, and longitude is also scaled by the cosine of input1's
                                // latitude.
                                double lat = (y / 111111.0f) + y1;
                                double lon = (x / (111111.0f * Math.cos(Math.toRadians(y1)))) + x1;

                                // Each pair weighs 1 / min(r1, r2), so pairs with a closer device
                                // count more: 2 m gives 0.5 and 4 m gives 0.25.
                                double weight = Math.min(r1, r2);
                                positions.add(new double[]{lat, lon, 1.0 / weight});
                            }

                            mainIndex++;
                        }

                        // A single device has no pairs, so its own input position is used with
                        // weight 1 / distance.
                        if (filteredGaggle.size() == 1) {
                            ProximiioBLEDevice device = filteredGaggle.iterator().next();
                            if (device.getInput() != null) {
                                positions.add(new double[] { device.getInput().getLat(), device.getInput().getLon(), WEIGHT_PRECALCULATED_BY_DEFAULT / device.getDistance()});
                            }
                        }

                        // IndoorAtlas, if loaded
                        if (currentApplication != null && currentApplication.isIndoorAtlas() && (lastIndoorAtlasLat != 0 || lastIndoorAtlasLon != 0)) {
                            positions.add(new double[] { lastIndoorAtlasLat, lastIndoorAtlasLon, WEIGHT_PRECALCULATED_BY_DEFAULT / 2.0 });
                        }

                        // Weights are normalised before averaging. Weights 0.5 and 0.25 become 2/3
                        // and 1/3, so the result lies a third of the way from the first point to
                        // the second.
                        if (!positions.isEmpty()) {
                            for (double[] position : positions) {
                                sumofWeights += position[2];
                            }

                            double lat = 0.0;
                            double lon = 0.0;

                            for (double[] position : positions) {
                                double currentWeight = position[2] / sumofWeights;

                                lat += position[0] * currentWeight;
                                lon += position[1] * currentWeight;
                            }

                            // BEACON is reported when one device alone gave the only point, and
                            // TRILATERATED otherwise. halfTime makes the position halfway.
                            positionUpdate(lat, lon,
                                    TRILATERATION_ACCURACY_MULTIPLIER * currentDevice.getDistance(), currentDevice.getInput(),
                                    filteredGaggle.size() == 1 && positions.size() == 1 ? ProximiioGeofence.EventType.BEACON : ProximiioGeofence.EventType.TRILATERATED, halfTime);
                        }
                    }
                }
            }
        }
    }

    /**
     * An exclusive department keeps only devices whose input is in that department. Otherwise
     * devices on the department's floor are kept. The set is returned unchanged, and with no type
     * exclusion, when the nearest device has no input, its input has no department, or an
     * exclusive department has no parent.
     */
    private Set<ProximiioBLEDevice> getDepartmentDevices(Set<ProximiioBLEDevice> gaggle, ProximiioBLEDevice currentDevice, @Nullable ProximiioInput.InputType excludedType) {
        if (currentDevice.getInput() != null) {
            ProximiioDepartment nearestDepartment = (ProximiioDepartment) currentDevice.getInput().getParent();
            if (nearestDepartment != null && (!nearestDepartment.isExclusiveTrilateration() || nearestDepartment.getParent() != null)) {
                // Level 1 compares parents(1)[0], the department; level 2 compares parents(2)[1],
                // the floor.
                gaggle = filterDevicesByParent(gaggle, nearestDepartment.isExclusiveTrilateration() ? nearestDepartment : nearestDepartment.getParent(), nearestDepartment.isExclusiveTrilateration() ? 1 : 2, excludedType);
            }
        }
        return gaggle;
    }

    private Set<ProximiioBLEDevice> filterDevicesByParent(Set<ProximiioBLEDevice> set, ProximiioNetworkObject parent, int level, @Nullable ProximiioInput.InputType excludedType) {
        Set<ProximiioBLEDevice> together = new HashSet<>(set.size());

        for (ProximiioBLEDevice device : set) {
            // Devices without an input and devices of excludedType are dropped.
            if (device.getInput() != null && device.getInput().getParents(level)[level - 1] == parent) {
                if (excludedType == null || device.getType() != excludedType) {
                    together.add(device);
                }
            }
        }
        return together;
    }

    /**
     * Uses the tracked device's input position and distance as a BEACON fix.
     */
    private void checkCurrentDepartment() {
        if (currentDevice != null) {
            ProximiioInput nearestInput = currentDevice.getInput();
            if (nearestInput != null) {
                checkCurrentDepartment(nearestInput, nearestInput.getLat(), nearestInput.getLon(), currentDevice.getDistance(), ProximiioGeofence.EventType.BEACON);
            }
        }
    }

    /**
     * The input's grandparent is taken as its floor and its parent as its department. A floor
     * change also covers the department, so the department alone is switched only when the floor
     * already matches.
     */
    void checkCurrentDepartment(ProximiioInput nearestInput, double lat, double lon, @Nullable Double accuracy, ProximiioGeofence.EventType type) {
        /* Change floor if the new devices floor is different, or if the floor is correct but customization of department has occurred */
        if (nearestInput != null) {
            ProximiioFloor newFloor = (ProximiioFloor)nearestInput.getParents(2)[1];
            ProximiioDepartment newDepartment = (ProximiioDepartment)nearestInput.getParent();
            if (currentFloor != newFloor) {
                changeFloor(newFloor, lat, lon, accuracy, nearestInput, type, newDepartment);
            } else if (currentDepartment != newDepartment) {
                changeDepartment(newDepartment);
            }
        }
    }

    /**
     * Checks whether @param device is currently being tracked, if yes clears stored values
     * @param device to check against
     */
    void lostDevice(ProximiioBLEDevice device) {
        if (device == currentDevice) {
            clearCurrentDevice();
        }
    }

    /**
     * Resetting lastDevices means the next half-time scan cannot be rejected for having fewer
     * devices. Zeroed coordinates mean the next device fix is never treated as a repeat.
     */
    void clearCurrentDevice() {
        currentDevice = null;
        lastDeviceLat = 0;
        lastDeviceLon = 0;
        lastDevices = 0;
    }

    /**
     * Applies an application, or reapplies it when force is set. It starts the one-time initial
     * load, sets up native, Bluetooth and IndoorAtlas positioning for its flags, syncs the network
     * schedule when logged in, and announces the application when it is not null.
     */
    private void setCurrentApplication(@Nullable ProximiioApplication newApplication, boolean force) {
        if (newApplication != currentApplication || force) {
            currentApplication = newApplication;
            if (newApplication != null) {
                // Only the first application triggers a load. Remote mode defers the load to the
                // first native fix through tempLocationing.
                if (!firstApplication) {
                    firstApplication = true;
                    if (newApplication.isRemoteMode()) {
                        tempLocationing = true;
                    } else {
                        proximiioNetwork.load();
                    }
                }
                if (newApplication.isNativePositioning() || newApplication.isRemoteMode()) {
                    // Hybrid beacon-and-native applications pause native for half the activation
                    // time. If a pause was already running, the location request is refreshed
                    // without a location object.
                    if (newApplication.isEddystones() || newApplication.isIBeacons()) {
                        boolean similarHybrid = tempNativePermissions != null;
                        setNativeIgnore(newApplication.getNativeActivationTime() / 2);
                        if (similarHybrid) {
                            ProximiioLocation.appRefresh(this, null, proximiioLocationPermissions);
                        }
                    } else {
                        // Native-only applications resume native at once. An existing location
                        // object is refreshed for the new settings.
                        boolean similarNative = proximiioLocation != null;
                        setNativeIgnore(0);
                        if (similarNative) {
                            ProximiioLocation.appRefresh(this, proximiioLocation, proximiioLocationPermissions);
                        }
                    }
                }
            }
            // Applications without native or remote positioning drop the location object.
            if (newApplication == null || (!newApplication.isNativePositioning() && !newApplication.isRemoteMode())) {
                if (proximiioLocation != null) {
                    proximiioLocation.destroy();
                    proximiioLocation = null;
                }
            }

            // An existing scan is told about the new application rather than rebuilt.
            if (newApplication != null && (newApplication.isEddystones() || newApplication.isIBeacons())) {
                if (proximiioBLEScan == null) {
                    createBLEScan();
                } else {
                    proximiioBLEScan.setApplication();
                }
            } else {
                if (proximiioBLEScan != null) {
                    destroyBLEScan();
                }
            }

            // cleanStart lets IndoorAtlas start before a floor is known.
            updateIndoorAtlas(true);

            // Before login the schedule is applied later by loginSucceeded.
            if (loggedIn) {
                syncNetworkInterval();
            }

            proximiioLocationPermissions.applicationLoaded();

            if (newApplication != null) {
                sendMessage(Proximiio.ACTIVATED_APPLICATION, newApplication);
                api.api(ProximiioServiceAPI.API.ACTIVATED_APPLICATION, newApplication);
            }
        }
    }

    void setCurrentApplication(@Nullable ProximiioApplication newApplication) {
        setCurrentApplication(newApplication, false);
    }

    /**
     * The first added application becomes current when nothing is saved or current. Otherwise only
     * the application whose ID matches the saved ID is selected.
     */
    void addApplication(ProximiioApplication application) {
        applications.add(application);
        sendMessage(Proximiio.ADDED_APPLICATION, application);
        api.api(ProximiioServiceAPI.API.ADDED_APPLICATION, application);

        String savedApp = ProximiioStorage.getApp(context);
        if (savedApp == null && currentApplication == null) {
            setCurrentApplication(application);
        } else if (savedApp != null) {
            if (application.getID().equals(savedApp)) {
                setCurrentApplication(application);
            }
        }
    }

    /**
     * Updates the stored instance in place so references held elsewhere stay valid. A current
     * application is reapplied with force. An unknown ID is added as a new application.
     */
    void updateApplication(ProximiioApplication application) {
        ProximiioApplication app = null;

        for (ProximiioApplication checkApp : applications) {
            if (checkApp.getID().equals(application.getID())) {
                app = checkApp;
                boolean app_bluetoothTrilateration = app.isBluetoothTrilateration();
                // The trilateration flag is read before update so a change of mode can be detected
                // and the tracked device dropped.
                app.update(application);

                // Reset the tracked device when the trilateration mode changes
                if (currentApplication == app && app_bluetoothTrilateration != app.isBluetoothTrilateration()) {
                    currentDevice = null;
                }
                if (currentApplication == app) {
                    setCurrentApplication(app, true);
                }

                break;
            }
        }
        if (app != null) {
            sendMessage(Proximiio.UPDATED_APPLICATION, app);
            api.api(ProximiioServiceAPI.API.UPDATED_APPLICATION, app);
        } else {
            Log.w(TAG, "Received ProximiioApplication update but no corresponding ID was found! Adding instead.");
            addApplication(application);
        }
    }

    /**
     * Removing the current application falls back to the first remaining one, or to null when none
     * are left. An unknown ID does nothing.
     */
    void deleteApplication(String id) {
        for (int i = 0; i < applications.size(); i++) {
            ProximiioApplication application = applications.get(i);
            if (application.getID().equals(id)) {
                applications.remove(i);
                if (currentApplication == application) {
                    if (applications.isEmpty()) {
                        setCurrentApplication(null);
                    } else {
                        setCurrentApplication(applications.get(0));
                    }
                }
                sendMessage(Proximiio.REMOVED_APPLICATION, application);
                api.api(ProximiioServiceAPI.API.REMOVED_APPLICATION, application);
                break;
            }
        }
    }

    /**
     * If a saved application ID matched nothing once applications are loaded, the first
     * application is chosen.
     */
    void applicationsLoaded() {
        if (ProximiioStorage.getApp(context) != null && currentApplication == null && !applications.isEmpty()) {
            Log.w(TAG, "Selected application not found, selecting the first application");
            setCurrentApplication(applications.get(0));
        }
        initStatus = InitStatus.APPLICATIONS;
    }

    /**
     * These loaded callbacks only record the stage. ADDED_LISTENER uses the stage to decide which
     * lists it hands out.
     */
    void placesLoaded() {
        initStatus = InitStatus.PLACES;
    }

    void floorsLoaded() {
        initStatus = InitStatus.FLOORS;
    }

    void departmentsLoaded() {
        initStatus = InitStatus.DEPARTMENTS;
    }

    void inputsLoaded() {
        initStatus = InitStatus.INPUTS;
    }

    void geofencesLoaded() {
        initStatus = InitStatus.GEOFENCES;
    }

    /**
     * Matches by ID and updates the stored object in place. It re-links the object if its parent
     * changed, refreshes descriptions of all descendants, and reapplies any floor, department,
     * input or geofence that positioning currently depends on. An unknown ID is added instead.
     */
    void updateNetworkObject(ProximiioNetworkObject updated) {
        ProximiioNetworkObject.ObjectType type = updated.getType();
        ProximiioNetworkObject networkObject = null;

        for (ProximiioNetworkObject checkObj : networkMap.get(type)) {
            if (checkObj.getID().equals(updated.getID())) {
                networkObject = checkObj;
                // update returns true when the parent changed, and only then is the parent looked
                // up again.
                boolean new_parent = networkObject.update(updated);
                if (new_parent) {
                    setParent(networkObject);
                }
                for (ProximiioNetworkObject childObj : networkObject.getAllChildren()) {
                    setDescription(childObj);
                }
                switch (networkObject.getType()) {
                    case FLOORS:
                        if (currentFloor == networkObject) {
                            // Reapplying the same floor re-exits geofences that are no longer on
                            // it and re-announces the floor.
                            changeFloor(currentFloor, lastLat, lastLon, lastAccuracy, null, lastType, currentDepartment);
                        }
                        break;
                    case DEPARTMENTS:
                        // The positioning department is dropped if it no longer allows modifying
                        // positioning.
                        if (positioningDepartment == networkObject) {
                            changePositioningDepartment(positioningDepartment.isModifyPositioning() ? positioningDepartment : null);
                        }
                        if (currentDepartment == networkObject) {
                            changeDepartment(currentDepartment);
                            // A department moved to another floor takes the current floor with it.
                            if (new_parent) {
                                changeFloor((ProximiioFloor) currentDepartment.getParent(), lastLat, lastLon, lastAccuracy, null, lastType, currentDepartment);
                            }
                        }
                        break;
                    case INPUTS:
                        ProximiioInput input = (ProximiioInput) networkObject;
                        ProximiioBLEDeviceFilter filter = input.getDeviceFilter();

                        if (filter != null) {
                            // A filter change is handed to the scan. Only when the scan reports no
                            // new filter and the input moved is the tracked device's department
                            // checked again.
                            boolean newFilter = proximiioBLEScan != null && proximiioBLEScan.inputChanged(input);

                            if (!newFilter && new_parent) {
                                if (currentDevice != null && filter.equals(currentDevice)) {
                                    checkCurrentDepartment();
                                }
                            }
                            // After a native fix, the changed input may create a need for
                            // Bluetooth.
                            if (nativeUpdated) {
                                checkBluetoothNeeded(lastLat, lastLon, lastAccuracy, input);
                            }
                        }
                        break;
                    case GEOFENCES:
                        geofencesUpdated = true;
                        break;
                }
                break;
            }
        }
        if (networkObject != null) {
            dataChanged(updated.getType(), ProximiioFirebase.Request.UPDATE, networkObject);
        } else {
            addNetworkObject(updated);
        }
    }

    /**
     * Finds the object by ID and unlinks it. It clears any floor or department that pointed at it,
     * drops input filters, and exits an entered geofence with type DELETED. The object is removed
     * from its list and returned, or null comes back when the ID is unknown.
     */
    @Nullable
    ProximiioNetworkObject deleteNetworkObject(String id, ProximiioNetworkObject.ObjectType type) {
        ArrayList<ProximiioNetworkObject> mapObjects = networkMap.get(type);
        ProximiioNetworkObject returnObj = null;

        for (int i = 0; i < mapObjects.size(); i++) {
            returnObj = mapObjects.get(i);
            if (returnObj.getID().equals(id)) {
                deleteNetworkObject(returnObj);
                switch (type) {
                    case FLOORS:
                        if (currentFloor == returnObj) {
                            changeFloor(null, lastLat, lastLon, lastAccuracy, null, lastType, null);
                        }
                        break;
                    case DEPARTMENTS:
                        if (positioningDepartment == returnObj) {
                            changePositioningDepartment(null);
                        }
                        if (currentDepartment == returnObj) {
                            changeDepartment(null);
                        }
                        break;
                    case INPUTS:
                        ProximiioInput input = (ProximiioInput) returnObj;
                        if (input.getDeviceFilter() != null) {
                            if (proximiioBLEScan != null) {
                                proximiioBLEScan.inputRemoved(input);
                            }
                            filters.remove(input);
                            if (nativeUpdated) {
                                checkBluetoothNeeded(lastLat, lastLon, lastAccuracy, input);
                            }
                        }
                        break;
                    case GEOFENCES:
                        ProximiioGeofence geofence = (ProximiioGeofence) returnObj;
                        if (geofence.isEntered()) {
                            // The exit is reported from the last published position.
                            Long dwellTime = geofenceEvent(lastLat, lastLon, lastAccuracy, geofence, null, ProximiioGeofence.Event.EXIT, ProximiioGeofence.EventType.DELETED);
                            sendMessage(Proximiio.GEOFENCE_EXIT, new Object[]{geofence, dwellTime});
                            api.api(ProximiioServiceAPI.API.GEOFENCE_EXIT, geofence, dwellTime);
                            geofencesEntered.remove(geofence);
                        }
                        break;
                }
                // Removal happens after the side effects so they still see the object in its list.
                mapObjects.remove(i);
                return returnObj;
            }
        }
        return null;
    }

    /**
     * Unlinks the object from its parent and its children. Children keep their parent ID, so
     * addNetworkObject re-attaches them if an object with that ID is added again.
     */
    private void deleteNetworkObject(ProximiioNetworkObject networkObject) {
        ProximiioNetworkObject parentObject = networkObject.getParent();
        if (parentObject != null) {
            parentObject.removeChild(networkObject);
            networkObject.setParent(null);
        }

        // Detach all children
        for (int i = networkObject.getChildren().size() - 1; i >= 0; i--) {
            // The loop runs backwards because removeChild shrinks the list being indexed.
            ProximiioNetworkObject child = networkObject.getChildren().get(i);
            child.setParent(null);
            networkObject.removeChild(child);
        }
    }

    /**
     * Appends without checking for an existing ID; updateNetworkObject is the path that matches by
     * ID. The object is linked to its parent, then any loaded children waiting for this ID are
     * adopted, so load order between parents and children does not matter.
     */
    void addNetworkObject(ProximiioNetworkObject networkObject) {
        ProximiioNetworkObject.ObjectType type = networkObject.getType();
        networkMap.get(type).add(networkObject);
        setParent(networkObject);

        for (ProximiioNetworkObject.ObjectType childType : children.get(type)) {
            // attach already known children that are waiting for this parent
            for (ProximiioNetworkObject check : networkMap.get(childType)) {
                String parentID = check.getParentID();
                if (parentID != null) {
                    // Only unattached children are adopted, so a child already linked elsewhere
                    // keeps its parent.
                    if (check.getParent() == null) {
                        if (parentID.equals(networkObject.getID())) {
                            setParentChild(networkObject, check);
                        }
                    }
                }
            }
        }

        switch (networkObject.getType()) {
            case INPUTS:
                ProximiioInput input = (ProximiioInput) networkObject;
                if (input.getDeviceFilter() != null) {
                    filters.add(input);
                    if (proximiioBLEScan != null) {
                        proximiioBLEScan.inputAdded(input);
                    }
                    // A new filtered input can only create a need for Bluetooth after a native
                    // fix.
                    if (nativeUpdated) {
                        checkBluetoothNeeded(lastLat, lastLon, lastAccuracy, input);
                    }
                }
                break;
            case GEOFENCES:
                geofencesUpdated = true;
                ProximiioGeofence geofence = (ProximiioGeofence) networkObject;
                // A geofence that arrives already entered is tracked so it can later exit.
                if (geofence.isEntered()) {
                    geofencesEntered.add(geofence);
                }
                break;
        }

        dataChanged(networkObject.getType(), ProximiioFirebase.Request.CREATE, networkObject);
    }

    /**
     * Links to the first object of the parent type with a matching ID. If none is loaded yet, the
     * link is made later when the parent is added.
     */
    private void setParent(ProximiioNetworkObject networkObject) {
        String parentID = networkObject.getParentID();
        if (parentID != null) {
            ProximiioNetworkObject.ObjectType parentType = parents.get(networkObject.getType());
            if (parentType != null) {
                for (ProximiioNetworkObject parent : networkMap.get(parentType)) {
                    if (parentID.equals(parent.getID())) {
                        setParentChild(parent, networkObject);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The description depends on the new parent chain, so it is rebuilt after linking.
     */
    private void setParentChild(ProximiioNetworkObject parent, ProximiioNetworkObject child) {
        child.setParent(parent);
        parent.addChild(child);
        setDescription(child);
    }

    /**
     * Joins ancestor names nearest first, up to MAX_PARENTS, stopping at the first null. An input
     * under department "Lobby" on floor "Ground" in place "HQ" gets "Lobby, Ground, HQ"; a place
     * gets an empty string.
     */
    private void setDescription(ProximiioNetworkObject child) {
        StringBuilder sb = new StringBuilder();
        for (ProximiioNetworkObject parentObj : child.getParents(ProximiioNetworkObject.MAX_PARENTS)) { // Go max 3 deep
            if (parentObj == null) {
                break;
            }
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(parentObj.getName());
        }
        child.setExtraDescription(sb.toString());
    }

    /**
     * Maps each type and request pair to the matching message code and API event and sends both.
     * Types or requests not listed send nothing.
     */
    void dataChanged(ProximiioNetworkObject.ObjectType type, ProximiioFirebase.Request request, ProximiioNetworkObject networkObject) {
        switch (type) {
            case PLACES:
                switch (request) {
                    case CREATE:
                        sendMessage(Proximiio.ADDED_PLACE, networkObject);
                        api.api(ProximiioServiceAPI.API.ADDED_PLACE, networkObject);
                        break;
                    case UPDATE:
                        sendMessage(Proximiio.UPDATED_PLACE, networkObject);
                        api.api(ProximiioServiceAPI.API.UPDATED_PLACE, networkObject);
                        break;
                    case DELETE:
                        sendMessage(Proximiio.REMOVED_PLACE, networkObject);
                        api.api(ProximiioServiceAPI.API.REMOVED_PLACE, networkObject);
                        break;
                }
                break;
            case FLOORS:
                switch (request) {
                    case CREATE:
                        sendMessage(Proximiio.ADDED_FLOOR, networkObject);
                        api.api(ProximiioServiceAPI.API.ADDED_FLOOR, networkObject);
                        break;
                    case UPDATE:
                        sendMessage(Proximiio.UPDATED_FLOOR, networkObject);
                        api.api(ProximiioServiceAPI.API.UPDATED_FLOOR, networkObject);
                        break;
                    case DELETE:
                        sendMessage(Proximiio.REMOVED_FLOOR, networkObject);
                        api.api(ProximiioServiceAPI.API.REMOVED_FLOOR, networkObject);
                        break;
                }
                break;
            case DEPARTMENTS:
                switch (request) {
                    case CREATE:
                        sendMessage(Proximiio.ADDED_DEPARTMENT, networkObject);
                        api.api(ProximiioServiceAPI.API.ADDED_DEPARTMENT, networkObject);
                        break;
                    case UPDATE:
                        sendMessage(Proximiio.UPDATED_DEPARTMENT, networkObject);
                        api.api(ProximiioServiceAPI.API.UPDATED_DEPARTMENT, networkObject);
                        break;
                    case DELETE:
                        sendMessage(Proximiio.REMOVED_DEPARTMENT, networkObject);
                        api.api(ProximiioServiceAPI.API.REMOVED_DEPARTMENT, networkObject);
                        break;
                }
                break;
            case INPUTS:
                switch (request) {
                    case CREATE:
                        sendMessage(Proximiio.ADDED_INPUT, networkObject);
                        api.api(ProximiioServiceAPI.API.ADDED_INPUT, networkObject);
                        break;
                    case UPDATE:
                        sendMessage(Proximiio.UPDATED_INPUT, networkObject);
                        api.api(ProximiioServiceAPI.API.UPDATED_INPUT, networkObject);
                        break;
                    case DELETE:
                        sendMessage(Proximiio.REMOVED_INPUT, networkObject);
                        api.api(ProximiioServiceAPI.API.REMOVED_INPUT, networkObject);
                        break;
                }
                break;
            case GEOFENCES:
                switch (request) {
                    case CREATE:
                        sendMessage(Proximiio.ADDED_GEOFENCE, networkObject);
                        api.api(ProximiioServiceAPI.API.ADDED_GEOFENCE, networkObject);
                        break;
                    case UPDATE:
                        sendMessage(Proximiio.UPDATED_GEOFENCE, networkObject);
                        api.api(ProximiioServiceAPI.API.UPDATED_GEOFENCE, networkObject);
                        break;
                    case DELETE:
                    {
                        sendMessage(Proximiio.REMOVED_GEOFENCE, networkObject);
                        api.api(ProximiioServiceAPI.API.REMOVED_GEOFENCE, networkObject);
                        break;
                    }
                }
                break;
        }
    }

    /**
     * IndoorAtlas runs only when the application enables it, both key and secret are set, a floor
     * is known or cleanStart is set, and the positioning department is absent or allows
     * IndoorAtlas; otherwise it is torn down. A key or secret change rebuilds it. The current
     * floor's plan ID is passed on when it has one.
     */
    private void updateIndoorAtlas(boolean cleanStart) {
        if (currentApplication != null && currentApplication.isIndoorAtlas() && currentApplication.getIndoorAtlasApiKey() != null && currentApplication.getIndoorAtlasApiKeySecret() != null && (currentFloor != null || cleanStart) && (positioningDepartment == null || positioningDepartment.isIndoorAtlas())) {
            if (proximiioIndoorAtlas != null && (!currentApplication.getIndoorAtlasApiKey().equals(proximiioIndoorAtlas.getApiKey()) || !currentApplication.getIndoorAtlasApiKeySecret().equals(proximiioIndoorAtlas.getApiSecret()))) {
                destroyIndoorAtlas();
            }
            if (proximiioIndoorAtlas == null) {
                proximiioIndoorAtlas = new ProximiioIndoorAtlas(context, currentApplication.getIndoorAtlasApiKey(), currentApplication.getIndoorAtlasApiKeySecret(), this);
            }
            if (currentFloor != null) {
                String floorPlanID = currentFloor.getIndoorAtlasFloorPlanID();
                if (floorPlanID != null) {
                    proximiioIndoorAtlas.setFloorPlanID(floorPlanID);
                }
            }
        } else {
            destroyIndoorAtlas();
        }
    }

    private void destroyFirebase() {
        if (proximiioFirebase != null) {
            proximiioFirebase.destroy();
            proximiioFirebase = null;
        }
    }

    private void destroyIndoorAtlas() {
        if (proximiioIndoorAtlas != null) {
            proximiioIndoorAtlas.destroy();
            proximiioIndoorAtlas = null;
            // Zeroed coordinates mark the fix as unknown, so trilateration stops mixing in an old
            // IndoorAtlas position.
            lastIndoorAtlasLat = 0;
            lastIndoorAtlasLon = 0;
        }
    }

    private void destroyBLEScan() {
        if (proximiioBLEScan != null) {
            proximiioBLEScan.destroy();
            proximiioBLEScan = null;
            // Without a scan there are no devices to track, so the tracked device is cleared.
            clearCurrentDevice();
        }
    }

    void createBLEScan() {
        if (proximiioBLEScan == null) {
            proximiioBLEScan = new ProximiioBLEScan(this, context, proximiioNetwork, proximiioLocationPermissions, proximiioDatabase, api);
        }
    }

    /**
     * Exits every entered geofence whose floor differs from currentFloor, or every one when clear
     * is set. The list is walked backwards because entries are removed by index.
     */
    private void lostGeofences(double lat, double lon, @Nullable Double accuracy, @Nullable ProximiioInput input, ProximiioGeofence.EventType type, boolean clear) {
        for (int k = geofencesEntered.size() - 1; k >= 0; k--) {
            ProximiioGeofence fence = geofencesEntered.get(k);
            // parents(2)[1] is the geofence's grandparent, the floor above its department.
            ProximiioNetworkObject floor = fence.getParents(2)[1]; // Check floors
            if (fence.isEntered() && (clear || currentFloor != floor)) {
                Long dwellTime = geofenceEvent(lat, lon, accuracy, fence, input, ProximiioGeofence.Event.EXIT, type);
                sendMessage(Proximiio.GEOFENCE_EXIT, new Object[] { fence, dwellTime });
                api.api(ProximiioServiceAPI.API.GEOFENCE_EXIT, fence, dwellTime);
                fence.setEntered(false, proximiioDatabase);
                geofencesEntered.remove(k);
            }
        }
    }

    void setDatabaseEventTimestamp(String stamp) {
        ProximiioStorage.setDatabaseEventTimestamp(stamp, context);
    }

    /**
     * Builds the event JSON and returns its dwellTime, or null when the JSON is missing or has
     * none. With a client messenger the event goes to the client, which returns it through
     * GEOFENCE_EVENT_REPLY. Otherwise metadata from local listeners is merged into data.metadata
     * and the event is sent to the network here. With no listeners it is sent without metadata.
     */
    @Nullable
    Long geofenceEvent(double lat, double lon, @Nullable Double accuracy, ProximiioGeofence fence, @Nullable ProximiioInput input, ProximiioGeofence.Event event, ProximiioGeofence.EventType type) {
        JSONObject eventJSON = ProximiioJSONHelper.getEventJSON(lat, lon, accuracy, fence, input, event, type, proximiioNetwork.getID());
        Long dwellTime = null;
        if (eventJSON != null) {
            if (eventJSON.has("dwellTime")) {
                try {
                    dwellTime = eventJSON.getLong("dwellTime");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // metadata is added by the bound client
            if (proximiio != null) {
                // The array holds every field the client needs to collect metadata, plus the JSON
                // it sends back.
                sendMessage(Proximiio.GEOFENCE_EVENT, new Object[]{lat, lon, accuracy, fence, dwellTime, input, event, type, eventJSON});
            } else {
                // metadata is collected from the local listeners
                if (!api.getListeners().isEmpty()) {
                    JSONObject allMetadata = new JSONObject();
                    try {
                        for (ProximiioListener listener : api.getListeners()) {
                            if (listener != null) {
                                JSONObject metadata = listener.geofenceEventMetadata(lat, lon, accuracy, fence, dwellTime, input, event, type);
                                if (metadata != null) {
                                    Iterator<String> iterator = metadata.keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        // Keys are merged in listener order, so a later listener
                                        // overwrites an equal key from an earlier one.
                                        allMetadata.put(key, metadata.get(key));
                                    }
                                }
                            }
                        }
                        eventJSON.getJSONObject("data").put("metadata", allMetadata);
                    } catch (JSONException e) {
                        Log.e(TAG, "Event is missing data! WTF!");
                        e.printStackTrace();
                    }
                }
                proximiioNetwork.geofenceEvent(eventJSON);
            }
        }
        return dwellTime;
    }

    /**
     * Returned from onBind for "newAPI" clients so they can reach the API directly.
     */
    class Binder extends android.os.Binder {
        ProximiioServiceAPI getServiceAPI() {
            return api;
        }
    }

    /**
     * Decodes client requests. It resolves the service through the weak reference on each message
     * and logs when the service is gone.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<ProximiioService> proximiioService;

        MessageHandler(ProximiioService service) {
            proximiioService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final ProximiioService service = proximiioService.get();

            if (service != null) {
                switch (msg.what) {
                    // Registering a client cancels the daemon check and replays queued messages.
                    // The queue is copied and cleared first because sendMessage may add failed
                    // messages back to messageList during the loop.
                    case ProximiioService.REGISTER_PROXIMIIO:
                        service.proximiio = msg.replyTo;
                        service.handler.removeCallbacks(service.daemonRunnable);
                        ArrayList<Message> queued = new ArrayList<>(service.messageList);
                        service.messageList.clear();
                        for (Message msgSend : queued) {
                            // sendMessage may queue again on RemoteException, or with no client
                            // messenger.
                            service.sendMessage(msgSend.what, msgSend.obj);
                        }
                        break;
                    case ProximiioService.UNREGISTER_PROXIMIIO:
                        // After unregistering, messages queue again only while there are no local
                        // listeners.
                        service.proximiio = null;
                        break;
                    case ProximiioService.KILL_SERVICE:
                        // obj is the erase flag that onDestroy acts on.
                        service.setEraseData((boolean)msg.obj);
                        service.stopSelf();
                        break;
                    case ProximiioService.CHECK_PERMISSIONS:
                        service.proximiioLocationPermissions.requestedProximiio();
                        // The client is asked for network access when ProximiioNetwork reports it
                        // needs it.
                        if (service.proximiioNetwork.getNeedsNetwork()) {
                            service.sendMessage(Proximiio.REQUEST_NETWORK);
                        }
                        if (service.proximiioBLEScan != null) {
                            service.proximiioBLEScan.requestedProximiio();
                        }
                        break;
                    case ProximiioService.LOCATION_PERMISSION_RESULT:
                        service.proximiioLocationPermissions.permissionResult((HashMap)msg.obj);
                        break;
                    case ProximiioService.LOCATION_RESULT:
                        service.proximiioLocationPermissions.locationResult((Integer)msg.obj);
                        break;
                    case ProximiioService.PLAY_SERVICE_RESULT:
                        service.proximiioLocationPermissions.playServiceResult((Integer)msg.obj);
                        break;
                    // obj is a String[] of email and password. If a login already holds, the reply
                    // is LOGGED_IN with loggedIn, which is false for an offline session. For
                    // matching stored credentials the database for the stored token opens before
                    // the network answers. Different credentials wipe the stored login and account
                    // first.
                    case ProximiioService.LOGIN:
                        if (!service.loggedIn && !service.loggedInOffline) {
                            if (!service.loggingIn) {
                                service.loggingIn = true;
                                String[] emailPass = (String[]) msg.obj;
                                LoginKeyStatus loginKeyStatus = service.previousLogin(emailPass[0], emailPass[1]);
                                switch (loginKeyStatus) {
                                    case SAME:
                                        String previousAuthKey = ProximiioStorage.getToken(service.context);
                                        if (previousAuthKey != null) {
                                            service.initDatabase(previousAuthKey);
                                        }
                                        break;
                                    case DIFFERENT:
                                        ProximiioStorage.clearLogin(service.context);
                                        ProximiioStorage.clearAccount(service.context);
                                        break;
                                }
                                // previousLogin(email, password) does not set loggedInOffline, so
                                // this passes false here.
                                service.proximiioNetwork.login(emailPass[0], emailPass[1], service.loggedInOffline);
                            }
                        } else {
                            service.sendMessage(Proximiio.LOGGED_IN, service.loggedIn);
                        }
                        break;
                    // obj is the auth key. A key equal to the stored token reports an offline
                    // login right away, so the network auth runs with loggedInOffline true.
                    case ProximiioService.AUTH:
                        if (!service.loggedIn && !service.loggedInOffline) {
                            if (!service.loggingIn) {
                                service.loggingIn = true;
                                String authKey = (String) msg.obj;
                                LoginKeyStatus loginKeyStatus = service.previousLogin(authKey);
                                switch (loginKeyStatus) {
                                    case SAME:
                                        service.initDatabase(authKey);
                                        break;
                                    case DIFFERENT:
                                        ProximiioStorage.clearLogin(service.context);
                                        ProximiioStorage.clearAccount(service.context);
                                        break;
                                }
                                service.proximiioNetwork.auth(authKey, service.loggedInOffline);
                            }
                        } else {
                            service.sendMessage(Proximiio.LOGGED_IN, service.loggedIn);
                        }
                        break;
                    // Resumes a stored session, or reports LOGIN_FAILED when no token is stored.
                    case ProximiioService.LOGIN_WITH_EXISTING:
                        if (!service.loggedIn && !service.loggedInOffline) {
                            service.loginWithExisting(false);
                        } else {
                            service.sendMessage(Proximiio.LOGGED_IN, service.loggedIn);
                        }
                        break;
                    // obj is a String[] of seven registration fields passed in order. A
                    // registration already running ignores the request.
                    case ProximiioService.REGISTER_ACCOUNT:
                        if (!service.registering) {
                            service.registering = true;
                            String[] registrationDetails = (String[]) msg.obj;
                            service.proximiioNetwork.register(registrationDetails[0], registrationDetails[1], registrationDetails[2], registrationDetails[3], registrationDetails[4], registrationDetails[5], registrationDetails[6]);
                        }
                        break;
                    // Each add, edit and delete first opens the live connection window for
                    // interval applications. The resulting object changes arrive later through the
                    // add, update and delete callbacks.
                    case ProximiioService.ADD_PLACE:
                        service.firebaseNeeded();
                        service.proximiioNetwork.editNetworkObject((ProximiioNetworkObject) msg.obj);
                        break;
                    case ProximiioService.ADD_FLOOR:
                        service.firebaseNeeded();
                        service.proximiioNetwork.editNetworkObject((ProximiioNetworkObject) msg.obj);
                        break;
                    case ProximiioService.ADD_DEPARTMENT:
                        service.firebaseNeeded();
                        service.proximiioNetwork.editNetworkObject((ProximiioNetworkObject) msg.obj);
                        break;
                    case ProximiioService.ADD_INPUT:
                        service.firebaseNeeded();
                        service.proximiioNetwork.editNetworkObject((ProximiioNetworkObject) msg.obj);
                        break;
                    case ProximiioService.ADD_GEOFENCE:
                        service.firebaseNeeded();
                        service.proximiioNetwork.editNetworkObject((ProximiioNetworkObject) msg.obj);
                        break;
                    case ProximiioService.EDIT_PLACE:
                        service.firebaseNeeded();
                        service.proximiioNetwork.editNetworkObject((ProximiioNetworkObject) msg.obj);
                        break;
                    case ProximiioService.EDIT_FLOOR:
                        service.firebaseNeeded();
                        service.proximiioNetwork.editNetworkObject((ProximiioNetworkObject) msg.obj);
                        break;
                    case ProximiioService.EDIT_DEPARTMENT:
                        service.firebaseNeeded();
                        service.proximiioNetwork.editNetworkObject((ProximiioNetworkObject) msg.obj);
                        break;
                    case ProximiioService.EDIT_INPUT:
                        service.firebaseNeeded();
                        service.proximiioNetwork.editNetworkObject((ProximiioNetworkObject) msg.obj);
                        break;
                    case ProximiioService.EDIT_GEOFENCE:
                        service.firebaseNeeded();
                        service.proximiioNetwork.editNetworkObject((ProximiioNetworkObject) msg.obj);
                        break;
                    case ProximiioService.DELETE_PLACE:
                        service.firebaseNeeded();
                        service.proximiioNetwork.deleteNetworkObject((String)msg.obj, ProximiioNetworkObject.ObjectType.PLACES);
                        break;
                    case ProximiioService.DELETE_FLOOR:
                        service.firebaseNeeded();
                        service.proximiioNetwork.deleteNetworkObject((String)msg.obj, ProximiioNetworkObject.ObjectType.FLOORS);
                        break;
                    case ProximiioService.DELETE_DEPARTMENT:
                        service.firebaseNeeded();
                        service.proximiioNetwork.deleteNetworkObject((String)msg.obj, ProximiioNetworkObject.ObjectType.DEPARTMENTS);
                        break;
                    case ProximiioService.DELETE_INPUT:
                        service.firebaseNeeded();
                        service.proximiioNetwork.deleteNetworkObject((String)msg.obj, ProximiioNetworkObject.ObjectType.INPUTS);
                        break;
                    case ProximiioService.DELETE_GEOFENCE:
                        service.firebaseNeeded();
                        service.proximiioNetwork.deleteNetworkObject((String)msg.obj, ProximiioNetworkObject.ObjectType.GEOFENCES);
                        break;
                    // obj is the application ID or null, compared null-safely with the saved ID,
                    // and only a change is stored. A matching loaded application becomes current.
                    // When none matches and applications are loaded, the current application is
                    // cleared.
                    case ProximiioService.SET_APP:
                        String nowApp = (String) msg.obj;
                        String previousApp = ProximiioStorage.getApp(service.context);
                        if (nowApp == null ? previousApp != null : !nowApp.equals(previousApp)) {
                            ProximiioStorage.setApp(nowApp, service.context);
                            boolean changedApp = false;
                            if (nowApp != null) {
                                for (ProximiioApplication app : service.applications) {
                                    if (app.getID().equals(nowApp)) {
                                        service.setCurrentApplication(app);
                                        changedApp = true;
                                        break;
                                    }
                                }
                            }
                            if (!changedApp && !service.applications.isEmpty()) {
                                service.setCurrentApplication(null);
                            }
                        }
                        break;
                    case ProximiioService.ADD_APPLICATION:
                        service.firebaseNeeded();
                        service.proximiioNetwork.editApplication((ProximiioApplication) msg.obj);
                        break;
                    case ProximiioService.EDIT_APPLICATION:
                        service.firebaseNeeded();
                        service.proximiioNetwork.editApplication((ProximiioApplication) msg.obj);
                        break;
                    case ProximiioService.DELETE_APPLICATION:
                        service.firebaseNeeded();
                        service.proximiioNetwork.deleteApplication((String)msg.obj);
                        break;
                    // Reply slots: 0 places, 1 floors, 2 departments, 3 inputs, 4 geofences, 5
                    // applications, 6 entered geofences, 7 login state (true online, false
                    // offline, empty none), 8 last position, 9 floor, 10 current application, 11
                    // whether loading finished, 12 the request's obj echoed. At FLOORS (4), slots
                    // 0, 1, 5, 7, 10, 11 and 12 are filled.
                    case ProximiioService.ADDED_LISTENER:
                        Object[] networkData = new Object[13];
                        if (service.initStatus.toInt() >= 0) {
                            networkData[11] = service.initStatus == InitStatus.DONE;
                            networkData[12] = msg.obj;
                        }
                        if (service.initStatus.toInt() > 0) {
                            if (service.loggedIn) {
                                networkData[7] = true;
                            } else if (service.loggedInOffline) {
                                networkData[7] = false;
                            }
                        }
                        // Applications and the current application are shared from the
                        // APPLICATIONS stage on; each later stage adds its own list.
                        if (service.initStatus.toInt() >= 2) {
                            networkData[5] = service.applications;
                            networkData[10] = service.currentApplication;
                        }
                        if (service.initStatus.toInt() >= 3) {
                            networkData[0] = service.places;
                        }
                        if (service.initStatus.toInt() >= 4) {
                            networkData[1] = service.floors;
                        }
                        if (service.initStatus.toInt() >= 5) {
                            networkData[2] = service.departments;
                        }
                        if (service.initStatus.toInt() >= 6) {
                            networkData[3] = service.inputs;
                        }
                        if (service.initStatus.toInt() >= 7) {
                            networkData[4] = service.geofences;
                        }
                        // Entered geofences, the position and the floor are only reported once
                        // loading finished.
                        if (service.initStatus.toInt() >= 8) {
                            networkData[6] = service.geofencesEntered.toArray(new ProximiioGeofence[service.geofencesEntered.size()]);
                            networkData[8] = new double[]{service.lastLat, service.lastLon, service.lastAccuracy};
                            networkData[9] = service.currentFloor;
                        }
                        service.sendMessage(Proximiio.ADD_LISTENER_RESPONSE, networkData);
                        break;
                    // Forcing creates a scan if needed and marks it forced. Unforcing only clears
                    // the mark and leaves the scan running; checkBluetoothNeeded may then remove
                    // it.
                    case ProximiioService.SET_BLE_FORCED:
                        boolean newForced = (boolean)msg.obj;
                        if (newForced != service.forceBluetooth) {
                            service.forceBluetooth = newForced;
                            if (service.forceBluetooth) {
                                service.createBLEScan();
                                if (service.proximiioBLEScan != null) {
                                    service.proximiioBLEScan.setForced(true);
                                }
                            } else {
                                if (service.proximiioBLEScan != null) {
                                    service.proximiioBLEScan.setForced(false);
                                }
                            }
                        }
                        break;
                    case ProximiioService.BLUETOOTH_REQUEST_RESULT:
                        if (service.proximiioBLEScan != null) {
                            service.proximiioBLEScan.bluetoothRequestResult();
                        }
                        break;
                    // An ID that matches no CUSTOM input is ignored.
                    case ProximiioService.CUSTOM_INPUT:
                        Object[] customData = (Object[])msg.obj;
                        String id = (String)customData[0];
                        double customLat = (double)customData[1];
                        double customLon = (double)customData[2];
                        double accuracy = (double)customData[3];
                        for (ProximiioNetworkObject check : service.inputs) {
                            ProximiioInput input = (ProximiioInput)check;
                            if (input.getID().equals(id) && input.getInputType() == ProximiioInput.InputType.CUSTOM) {
                                // The tracked beacon is dropped so the next scan picks a new
                                // device. The floor and department move to the input's before the
                                // CUSTOM fix is published and starts its 10 s lock.
                                service.clearCurrentDevice();
                                service.checkCurrentDepartment(input, customLat, customLon, accuracy, ProximiioGeofence.EventType.CUSTOM);
                                service.positionUpdate(customLat, customLon, accuracy, input, ProximiioGeofence.EventType.CUSTOM, false);
                                break;
                            }
                        }
                        break;
                    case ProximiioService.CREATE_USER:
                        service.proximiioNetwork.createUser((String)msg.obj);
                        break;
                    // The client returns the geofence event JSON, with its metadata added, for
                    // sending to the network.
                    case ProximiioService.GEOFENCE_EVENT_REPLY:
                        service.proximiioNetwork.geofenceEvent((JSONObject) msg.obj);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            } else {
                // The service was collected; the message falls through to default handling.
                Log.e(TAG, "No weak reference!");
                super.handleMessage(msg);
            }
        }
    }
}
