/*
 * Starts and binds a background service, then forwards this object's calls to the API object that
 * the service's binder returns. The binding is asynchronous, so until onServiceConnected runs, api
 * is null and each call is stored as a ProximiioAPITask holding a method name, arguments and
 * parameter types; once connected, the listener is registered and the stored tasks run in the
 * order they were added. After destroy runs, the destroying flag turns every public entry point
 * into a no-op, and a connection that arrives later is torn down at once. Add and edit methods
 * check their input, build a network object and send or queue it through editNetworkObject, while
 * delete methods go through deleteNetworkObject. The service calls back into the package-private
 * request methods, which open UI on the attached Activity; the host must pass the resulting
 * callbacks back through onRequestPermissionsResult and onActivityResult.
 */
package io.prinedex.proximiiolibrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class ProximiioAPI {
    private static final String TAG = "ProximiioAPI";
    /**
     * Request codes handed to the Activity APIs below; the two result handlers switch on the same
     * values to route results to the service, so the four codes must stay distinct.
     */
    private static final int PERMISSION_REQUEST = 111;
    private static final int PLAY_SERVICE_REQUEST = 112;
    private static final int LOCATION_REQUEST = 113;
    private static final int BLUETOOTH_REQUEST = 114;

    /**
     * Null until onServiceConnected, and null again after a disconnect or destroy; every
     * forwarding method checks it to choose between calling the service now and queuing a task.
     */
    @Nullable
    private ProximiioServiceAPI api;
    @Nullable
    private Activity activity;
    @Nullable
    private ProximiioListener listener;
    /**
     * Null means destroy only unbinds; destroyService is the only place that sets it, and a
     * non-null value makes destroy call api.destroy with it.
     */
    @Nullable
    private Boolean eraseData;
    private Context context;
    /**
     * Calls made while unbound, kept in insertion order; the list is emptied after replay and by
     * destroy, so a task never runs twice.
     */
    private ArrayList<ProximiioAPITask> tasks;
    /**
     * Key under which this instance's listener is registered with the service and later removed.
     */
    private String id;
    /**
     * Set at the end of destroy and never cleared in this class, so a destroyed instance stays
     * inert and a new one must be constructed.
     */
    private boolean destroying;
    /**
     * Kept so that when destroy is replayed from onServiceConnected it makes the same
     * keep-or-remove choice for the listener.
     */
    private boolean backgroundListener;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // The binder must be the service's own Binder type; any other type surfaces as the
                // unchecked RuntimeException below instead of leaving api unset.
                api = ((ProximiioService.Binder) service).getServiceAPI();
            } catch (ClassCastException cce) {
                throw new RuntimeException("Please switch to the new API if you use ProximiioGoogleMapHelper! See docs for more info.");
            }

            // When destroy ran before the binding finished, it could not unbind because api was
            // null; running it again now does the teardown, and since destroy already cleared
            // listener, the check inside it always removes the listener.
            if (!destroying) {
                // The listener is registered before the queued tasks run, so it is already in
                // place while they execute.
                api.setListener(ProximiioAPI.this.id, listener);
                for (ProximiioAPITask task : tasks) {
                    // Each task replays one call recorded while unbound, with the arguments it
                    // captured at that time.
                    task.execute(api);
                }

                // Emptied so that a later reconnection does not replay the same calls again.
                tasks.clear();
            } else {
                destroy(backgroundListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With api null, further calls queue again and replay if the connection is established
            // once more.
            api = null;
        }
    };

    public ProximiioAPI(@NonNull String id, @NonNull Context context) {
        // The application context keeps the binding independent of any Activity passed in, and
        // unbindService in destroy must use this same context.
        this.context = context.getApplicationContext();
        this.id = id;

        tasks = new ArrayList<>();

        // Start service
        // Bind service
        this.context.startService(new Intent(this.context, ProximiioService.class));

        int flags;

        // BIND_ABOVE_CLIENT exists only from API 14; older releases bind with no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            flags = Context.BIND_ABOVE_CLIENT;
        } else {
            flags = 0;
        }

        // bindService returns before the connection exists, which is why every method below may
        // have to queue its call.
        this.context.bindService(new Intent(this.context, ProximiioService.class).putExtra("newAPI", 0), serviceConnection, flags);
    }

    /**
     * Order: turn off UI for this client, remove the listener unless it is kept, destroy the
     * service if eraseData is set, then unbind. If api is still null, only local state is cleared
     * and onServiceConnected finishes the teardown later. Example: destroy(true) with a listener
     * set leaves that listener registered under id, so it keeps receiving events after this object
     * is discarded.
     */
    public void destroy(boolean backgroundListener) {
        this.backgroundListener = backgroundListener;

        if (api != null) {
            if (activity != null) {
                api.setUIEnabled(this, false);
            }

            // The listener is kept only when backgroundListener is true and a listener is actually
            // set.
            if (!backgroundListener || listener == null) {
                api.removeListener(id);
            }

            if (eraseData != null) {
                api.destroy(eraseData);
            }

            context.unbindService(serviceConnection);
            api = null;
        }

        // Cleared even when api was null, so queued tasks are dropped and never reach the service.
        activity = null;
        listener = null;
        tasks.clear();

        destroying = true;
    }

    /**
     * Ignored once destroying; otherwise it records eraseData and always removes the listener. If
     * not yet bound, eraseData waits in the field and is applied when the pending connection
     * arrives.
     */
    public void destroyService(boolean eraseData) {
        if (!destroying) {
            this.eraseData = eraseData;
            destroy(false);
        }
    }

    /**
     * The stored value is also what onServiceConnected registers, so no task is queued here; null
     * is forwarded to the service as given.
     */
    public void setListener(@Nullable ProximiioListener listener) {
        if (!destroying) {
            this.listener = listener;

            if (api != null) {
                api.setListener(id, listener);
            }
        }
    }

    /**
     * The stored activity is what the request methods post to. While bound, UI is enabled exactly
     * when activity is non-null; while unbound, only a non-null activity queues setUIEnabled(this,
     * true).
     */
    public void setActivity(@Nullable Activity activity) {
        if (!destroying) {
            this.activity = activity;

            if (api != null) {
                api.setUIEnabled(this, activity != null);
            } else if (activity != null) {
                // The Class array lists the recorded call's parameter types in order, matching the
                // argument array entry for entry.
                tasks.add(new ProximiioAPITask("setUIEnabled", new Object[]{this, true}, new Class<?>[]{ProximiioAPI.class, boolean.class}));
            }
        }
    }

    public void setLogin(@NonNull String email, @NonNull String password) {
        if (!destroying) {
            if (api != null) {
                api.login(email, password);
            } else {
                tasks.add(new ProximiioAPITask("login", new Object[]{email, password}, new Class<?>[]{String.class, String.class}));
            }
        }
    }

    public void setAuth(@NonNull String token) {
        if (!destroying) {
            if (api != null) {
                api.auth(token);
            } else {
                tasks.add(new ProximiioAPITask("auth", new Object[]{token}, new Class<?>[]{String.class}));
            }
        }
    }

    /**
     * True only when a token is stored and the instance is not destroyed; it means the saved login
     * was started or queued, not that it succeeded.
     */
    public boolean trySavedLogin() {
        if (ProximiioStorage.getToken(context) != null && !destroying) {
            if (api != null) {
                api.loginWithSaved();
            } else {
                tasks.add(new ProximiioAPITask("loginWithSaved", null, null));
            }

            return true;
        } else {
            return false;
        }
    }

    public void register(@NonNull String email, @NonNull String password, @NonNull String firstName, @NonNull String lastName, @NonNull String company, @NonNull String country, @NonNull String background) {
        if (!destroying) {
            if (api != null) {
                api.register(email, password, firstName, lastName, company, country, background);
            } else {
                tasks.add(new ProximiioAPITask("register",
                        new Object[]{email, password, firstName, lastName, company, country, background},
                        new Class<?>[]{String.class, String.class, String.class, String.class, String.class, String.class, String.class}));
            }
        }
    }

    public String getVisitorID() {
        // One-element array used as an out parameter: ProximiioStorage.getID sets isNewUser[0]
        // when it reports a newly created ID.
        boolean[] isNewUser = {false};
        String visitorID = ProximiioStorage.getID(context, isNewUser);

        // The server-side user is created only for a new ID; the ID itself is returned even after
        // destroy.
        if (isNewUser[0] && !destroying) {
            if (api != null) {
                api.createUser(visitorID);
            } else {
                tasks.add(new ProximiioAPITask("createUser", new Object[]{visitorID}, new Class<?>[]{String.class}));
            }
        }

        return visitorID;
    }

    public void customInputPosition(String inputID, double latitude, double longitude, double accuracy) {
        // Only a null inputID is rejected; coordinates and accuracy are passed on as given.
        if (inputID != null && !destroying) {
            if (api != null) {
                api.customInputPosition(inputID, latitude, longitude, accuracy);
            } else {
                tasks.add(new ProximiioAPITask("customInputPosition",
                        new Object[]{inputID, latitude, longitude, accuracy},
                        new Class<?>[]{String.class, double.class, double.class, double.class}));
            }
        }
    }

    public void setForceBluetooth(boolean forceBluetooth) {
        if (!destroying) {
            // While bound, both true and false are sent.
            if (api != null) {
                api.setBLEForced(forceBluetooth);
            } else if (forceBluetooth) { // Default is false
                tasks.add(new ProximiioAPITask("setBLEForced", new Object[]{true}, new Class<?>[]{boolean.class}));
            }
        }
    }

    public void setApplication(@Nullable String applicationID) {
        if (!destroying) {
            if (api != null) {
                api.setApplication(applicationID);
            } else {
                tasks.add(new ProximiioAPITask("setApplication", new Object[]{applicationID}, new Class<?>[]{String.class}));
            }
        }
    }

    /**
     * Pairs permissions[i] with grantResults[i] into a map; only PERMISSION_REQUEST is forwarded.
     * Results that arrive while unbound or destroyed are dropped, not queued.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (api != null && !destroying) {
            HashMap<String, Integer> map = new HashMap<>(permissions.length);
            for (int i = 0; i < permissions.length; i++) {
                map.put(permissions[i], grantResults[i]);
            }

            switch (requestCode) {
                case PERMISSION_REQUEST:
                    api.permissionResult(map);
            }
        }
    }

    /**
     * Only the three codes used by the request methods are handled; the Bluetooth case passes no
     * resultCode, and unmatched codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (api != null && !destroying) {
            switch (requestCode) {
                case PLAY_SERVICE_REQUEST:
                    api.playServiceResult(resultCode);
                    break;
                case LOCATION_REQUEST:
                    api.locationResult(resultCode);
                    break;
                case BLUETOOTH_REQUEST:
                    api.bluetoothResult();
                    break;
            }
        }
    }

    /**
     * These request methods do nothing without an attached Activity, and they post to the UI
     * thread because they may be called from the service's thread; the runnable keeps the
     * Activity it was posted for.
     */
    void requestNetwork() {
        final Activity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Connect to internet please!", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    void requestBluetooth() {
        final Activity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The result returns to the host Activity as BLUETOOTH_REQUEST and reaches the
                    // service only if the host passes it to onActivityResult here.
                    activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BLUETOOTH_REQUEST);
                }
            });
        }
    }

    void requestPermissions(final String[] permissions) {
        final Activity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The result returns under PERMISSION_REQUEST through the host's
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST);
                }
            });
        }
    }

    /**
     * Resolves a ConnectionResult directly; the int overload below instead shows the library's
     * error dialog for that code, and both report back under PLAY_SERVICE_REQUEST.
     */
    void requestPlayServices(final ConnectionResult connectionResult) {
        final Activity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        connectionResult.startResolutionForResult(activity, PLAY_SERVICE_REQUEST);
                    } catch (IntentSender.SendIntentException e) {
                        // On failure nothing is started, so no playServiceResult reaches the
                        // service for this attempt.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    void requestPlayServices(final int code) {
        final Activity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GoogleApiAvailability.getInstance().getErrorDialog(activity, code, PLAY_SERVICE_REQUEST).show();
                }
            });
        }
    }

    /**
     * Starts the resolution carried by the Status, reporting back under LOCATION_REQUEST.
     */
    void requestLocation(final Status status) {
        final Activity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        status.startResolutionForResult(activity, LOCATION_REQUEST);
                    } catch (IntentSender.SendIntentException e) {
                        Log.e(TAG, "SendIntentException!");
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Shared by addPlace (placeID null) and editPlace. The label must be non-blank, a blank
     * indoorAtlasID becomes null, tags are trimmed, and coordinates are passed as given. True
     * means the place was sent or queued, not that the server accepted it.
     */
    private boolean validatePlace(String label, double latitude, double longitude, @Nullable String address, @Nullable String indoorAtlasID, @Nullable String[] tags, @Nullable ArrayList<ProximiioPathfindingNode> pathfindingNodes, @Nullable String placeID) {
        if (!destroying && validateString(label)) {
            if (!validateString(indoorAtlasID)) {
                indoorAtlasID = null;
            }

            ProximiioPlace place = new ProximiioPlace(label, latitude, longitude, placeID, address, indoorAtlasID, getTrimmedTags(tags), pathfindingNodes);
            editNetworkObject(place);

            return true;
        } else {
            return false;
        }
    }

    public boolean editPlace(String label, double latitude, double longitude, @Nullable String address, @Nullable String indoorAtlasID, @Nullable String[] tags, @Nullable ArrayList<ProximiioPathfindingNode> pathfindingNodes, String placeID) {
        if (pathfindingNodes != null && pathfindingNodes.isEmpty()) {
            pathfindingNodes = null; // An empty node list is passed on as unset
        }

        // Short-circuit: a null or blank placeID returns false before anything is built; for
        // example placeID "  " gives false.
        return validateString(placeID) && validatePlace(label, latitude, longitude, address, indoorAtlasID, tags, pathfindingNodes, placeID);
    }

    public boolean addPlace(String label, double latitude, double longitude, @Nullable String address, @Nullable String indoorAtlasID, @Nullable String[] tags) {
        return validatePlace(label, latitude, longitude, address, indoorAtlasID, tags, null, null);
    }

    public void deletePlace(String placeID) {
        deleteNetworkObject(placeID, ProximiioNetworkObject.ObjectType.PLACES);
    }

    /**
     * Like validatePlace, but a non-null parent place is also required; the floor takes
     * place.getID() as its parent ID and keeps the place object through setParent. Blank
     * indoorAtlasID or planURL become null.
     */
    private boolean validateFloor(String label, @Nullable String indoorAtlasID, @Nullable String planURL, ProximiioPlace place, @Nullable Integer floorLevel, @Nullable String floorID) {
        if (!destroying && validateString(label) && place != null) {
            if (!validateString(indoorAtlasID)) {
                indoorAtlasID = null;
            }

            if (!validateString(planURL)) {
                planURL = null;
            }

            ProximiioFloor floor = new ProximiioFloor(label, indoorAtlasID, planURL, place.getID(), floorID, null, floorLevel, false);
            floor.setParent(place);
            editNetworkObject(floor);

            return true;
        } else {
            return false;
        }
    }

    public boolean editFloor(String label, @Nullable String indoorAtlasID, @Nullable String planURL, ProximiioPlace place, @Nullable Integer floorLevel, String floorID) {
        // A blank floorID fails here before validateFloor runs, so edits always carry a real ID.
        return validateString(floorID) && validateFloor(label, indoorAtlasID, planURL, place, floorLevel, floorID);
    }

    public boolean addFloor(String label, @Nullable String indoorAtlasID, @Nullable String planURL, ProximiioPlace place, @Nullable Integer floorLevel) {
        return validateFloor(label, indoorAtlasID, planURL, place, floorLevel, null);
    }

    public void deleteFloor(String floorID) {
        deleteNetworkObject(floorID, ProximiioNetworkObject.ObjectType.FLOORS);
    }

    /**
     * Requires a non-blank label and a non-null floor; each nullable Boolean flag is passed to the
     * department as given, null included.
     */
    private boolean validateDepartment(String label, ProximiioFloor floor, String[] tags, @Nullable Boolean exclusiveTrilateration, @Nullable Boolean modifyPositioning, @Nullable Boolean eddystones, @Nullable Boolean iBeacons, @Nullable Boolean indoorAtlas, @Nullable Boolean nativePositioning, @Nullable String departmentID) {
        if (!destroying && validateString(label) && floor != null) {
            ProximiioDepartment department = new ProximiioDepartment(label, departmentID, floor.getID(), getTrimmedTags(tags), exclusiveTrilateration, modifyPositioning, eddystones, iBeacons, indoorAtlas, nativePositioning);
            department.setParent(floor);
            editNetworkObject(department);

            return true;
        } else {
            return false;
        }
    }

    public boolean editDepartment(String label, ProximiioFloor floor, String[] tags, @Nullable Boolean exclusiveTrilateration, @Nullable Boolean modifyPositioning, @Nullable Boolean eddystones, @Nullable Boolean iBeacons, @Nullable Boolean indoorAtlas, @Nullable Boolean nativePositioning, String departmentID) {
        return validateString(departmentID) && validateDepartment(label, floor, tags, exclusiveTrilateration, modifyPositioning, eddystones, iBeacons, indoorAtlas, nativePositioning, departmentID);
    }

    public boolean addDepartment(String label, ProximiioFloor floor, String[] tags, @Nullable Boolean exclusiveTrilateration, @Nullable Boolean modifyPositioning, @Nullable Boolean eddystones, @Nullable Boolean iBeacons, @Nullable Boolean indoorAtlas, @Nullable Boolean nativePositioning) {
        return validateDepartment(label, floor, tags, exclusiveTrilateration, modifyPositioning, eddystones, iBeacons, indoorAtlas, nativePositioning, null);
    }

    public void deleteDepartment(String departmentID) {
        deleteNetworkObject(departmentID, ProximiioNetworkObject.ObjectType.DEPARTMENTS);
    }

    /**
     * The filter needed depends on the type: IBEACON needs a non-blank UUID, EDDYSTONE a non-blank
     * namespace and instance ID, GENERIC_BLE a non-blank MAC, and CUSTOM must have no filter at
     * all; any other type fails. Example: a CUSTOM input given a filter returns false.
     */
    private boolean validateInput(String name, @Nullable ProximiioDepartment department, ProximiioInput.InputType inputType, double latitude, double longitude, @Nullable ProximiioBLEDeviceFilter deviceFilter, @Nullable String inputID) {
        boolean validated = false;

        switch (inputType) {
            case IBEACON:
                if (deviceFilter != null && validateString(deviceFilter.getUUID())) {
                    validated = true;
                }
                break;
            case EDDYSTONE:
                if (deviceFilter != null && validateString(deviceFilter.getNamespace()) && validateString(deviceFilter.getInstanceID())) {
                    validated = true;
                }
                break;
            case CUSTOM:
                if (deviceFilter == null) {
                    validated = true;
                }
                break;
            case GENERIC_BLE:
                if (deviceFilter != null && validateString(deviceFilter.getMAC())) {
                    validated = true;
                }
                break;
            default:
                break;
        }

        if (!destroying && validateString(name) && validated) {
            // The department is optional; without one the parent ID and parent are both null.
            ProximiioInput input = new ProximiioInput(name, (department != null ? department.getID() : null), inputID, inputType, latitude, longitude, deviceFilter);
            input.setParent(department);
            editNetworkObject(input);

            return true;
        } else {
            return false;
        }
    }

    public boolean editInput(String name, @Nullable ProximiioDepartment department, ProximiioInput.InputType inputType, double latitude, double longitude, @Nullable ProximiioBLEDeviceFilter deviceFilter, String inputID) {
        return validateString(inputID) && validateInput(name, department, inputType, latitude, longitude, deviceFilter, inputID);
    }

    public boolean addInput(String name, @Nullable ProximiioDepartment department, ProximiioInput.InputType inputType, double latitude, double longitude, @Nullable ProximiioBLEDeviceFilter deviceFilter) {
        return validateInput(name, department, inputType, latitude, longitude, deviceFilter, null);
    }

    public void deleteInput(String inputID) {
        deleteNetworkObject(inputID, ProximiioNetworkObject.ObjectType.INPUTS);
    }

    /**
     * Circle form: radius must be strictly positive, so 0, negative values and NaN all return
     * false; no polygon is set.
     */
    private boolean validateGeofence(String name, @Nullable ProximiioNetworkObject parent, double latitude, double longitude, double radius, @Nullable String address, @Nullable JSONObject proximiioJSON, @Nullable String geofenceID) {
        if (!destroying && validateString(name) && radius > 0) {
            ProximiioGeofence geofence = new ProximiioGeofence(name, geofenceID, (parent != null ? parent.getID() : null), latitude, longitude, radius, null, address, null, null, proximiioJSON);
            geofence.setParent(parent);
            editNetworkObject(geofence);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Polygon form: at least three points, each with exactly two values. Center and radius are
     * passed as 0. Example: {{1,2},{3,4}} has two points and returns false.
     */
    private boolean validateGeofence(String name, @Nullable ProximiioNetworkObject parent, double[][] coordinates, @Nullable String address, @Nullable JSONObject proximiioJSON, @Nullable String geofenceID) {
        if (!destroying && validateString(name) && validateCoordinates(coordinates, 3)) {
            ProximiioGeofence geofence = new ProximiioGeofence(name, geofenceID, (parent != null ? parent.getID() : null), 0, 0, 0, coordinates, address, null, null, proximiioJSON);
            geofence.setParent(parent);
            editNetworkObject(geofence);

            return true;
        } else {
            return false;
        }
    }

    public boolean editGeofence(String name, @Nullable ProximiioNetworkObject parent, double latitude, double longitude, double radius, @Nullable String address, @Nullable JSONObject proximiioJSON, String geofenceID) {
        return validateString(geofenceID) && validateGeofence(name, parent, latitude, longitude, radius, address, proximiioJSON, geofenceID);
    }

    public boolean addGeofence(String name, @Nullable ProximiioNetworkObject parent, double latitude, double longitude, double radius, @Nullable String address, @Nullable JSONObject proximiioJSON) {
        return validateGeofence(name, parent, latitude, longitude, radius, address, proximiioJSON, null);
    }

    public boolean editGeofence(String name, @Nullable ProximiioNetworkObject parent, double[][] coordinates, @Nullable String address, @Nullable JSONObject proximiioJSON, String geofenceID) {
        return validateString(geofenceID) && validateGeofence(name, parent, coordinates, address, proximiioJSON, geofenceID);
    }

    public boolean addGeofence(String name, @Nullable ProximiioNetworkObject parent, double[][] coordinates, @Nullable String address, @Nullable JSONObject proximiioJSON) {
        return validateGeofence(name, parent, coordinates, address, proximiioJSON, null);
    }

    public void deleteGeofence(String geofenceID) {
        deleteNetworkObject(geofenceID, ProximiioNetworkObject.ObjectType.GEOFENCES);
    }

    /**
     * Only the name is checked; the application goes to api.editApplication directly rather than
     * through editNetworkObject, with the same queue-while-unbound rule. A null applicationID
     * marks a new application.
     */
    private boolean validateApplication(String name, boolean eddyStones, boolean iBeacons, boolean indoorAtlas, @Nullable String indoorAtlasApiKey, @Nullable String indoorAtlasApiKeySecret, boolean nativePositioning, ProximiioApplication.NativeAccuracy nativeAccuracy, @Nullable Boolean bluetoothTrilateration, @Nullable Boolean remoteMode, @Nullable Boolean isNetworkInterval, @Nullable Integer networkInterval, @Nullable Boolean geofencePositioning, @Nullable Integer nativeActivationTime, @Nullable String applicationID) {
        if (!destroying && validateString(name)) {
            ProximiioApplication application = new ProximiioApplication(applicationID, name, eddyStones, iBeacons, indoorAtlas, indoorAtlasApiKey, indoorAtlasApiKeySecret, nativePositioning, nativeAccuracy, bluetoothTrilateration, remoteMode, isNetworkInterval, networkInterval, geofencePositioning, nativeActivationTime);

            if (api != null) {
                api.editApplication(application);
            } else {
                tasks.add(new ProximiioAPITask("editApplication", new Object[]{application}, new Class<?>[]{ProximiioApplication.class}));
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean editApplication(String name, boolean eddyStones, boolean iBeacons, boolean indoorAtlas, @Nullable String indoorAtlasApiKey, @Nullable String indoorAtlasApiKeySecret, boolean nativePositioning, ProximiioApplication.NativeAccuracy nativeAccuracy, @Nullable Boolean bluetoothTrilateration, @Nullable Boolean remoteMode, @Nullable Boolean isNetworkInterval, @Nullable Integer networkInterval, @Nullable Boolean geofencePositioning, @Nullable Integer nativeActivationTime, String applicationID) {
        return validateString(applicationID) && validateApplication(name, eddyStones, iBeacons, indoorAtlas, indoorAtlasApiKey, indoorAtlasApiKeySecret, nativePositioning, nativeAccuracy, bluetoothTrilateration, remoteMode, isNetworkInterval, networkInterval, geofencePositioning, nativeActivationTime, applicationID);
    }

    public boolean addApplication(String name, boolean eddyStones, boolean iBeacons, boolean indoorAtlas, @Nullable String indoorAtlasApiKey, @Nullable String indoorAtlasApiKeySecret, boolean nativePositioning, ProximiioApplication.NativeAccuracy nativeAccuracy, @Nullable Boolean bluetoothTrilateration, @Nullable Boolean remoteMode, @Nullable Boolean isNetworkInterval, @Nullable Integer networkInterval, @Nullable Boolean geofencePositioning, @Nullable Integer nativeActivationTime) {
        return validateApplication(name, eddyStones, iBeacons, indoorAtlas, indoorAtlasApiKey, indoorAtlasApiKeySecret, nativePositioning, nativeAccuracy, bluetoothTrilateration, remoteMode, isNetworkInterval, networkInterval, geofencePositioning, nativeActivationTime, null);
    }

    /**
     * The ID is forwarded as given, with no blank check.
     */
    public void deleteApplication(String applicationID) {
        if (!destroying) {
            if (api != null) {
                api.deleteApplication(applicationID);
            } else {
                tasks.add(new ProximiioAPITask("deleteApplication", new Object[]{applicationID}, new Class<?>[]{String.class}));
            }
        }
    }

    private boolean validateString(@Nullable String string) {
        // False for null, "" and whitespace-only strings such as "   ".
        return string != null && !string.trim().isEmpty();
    }

    /**
     * False for a null array, fewer than minLength points, or any point whose length is not
     * exactly 2.
     */
    private boolean validateCoordinates(@Nullable double[][] coordinates, int minLength) {
        if (coordinates == null || coordinates.length < minLength) {
            return false;
        } else {
            for (double[] coordinate : coordinates) {
                if (coordinate.length != 2) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Never returns null: a null input gives an empty array.
     */
    private String[] getTrimmedTags(@Nullable String[] tags) {
        if (tags == null) {
            return new String[0];
        } else {
            ArrayList<String> stringTags = new ArrayList<>(Arrays.asList(tags));
            // Walks backwards so that remove(i) shifts only elements already visited. Example: {"
            // a ", "", "b"} becomes {"a", "b"}.
            for (int i = stringTags.size() - 1; i >= 0; i--) {
                String tag = stringTags.get(i).trim();

                if (tag.equals("")) {
                    stringTags.remove(i);
                } else {
                    stringTags.set(i, tag);
                }
            }

            return stringTags.toArray(new String[0]);
        }
    }

    /**
     * Shared sink for every add and edit of places, floors, departments, inputs and geofences; it
     * sends now when bound and queues otherwise.
     */
    private void editNetworkObject(ProximiioNetworkObject networkObject) {
        if (!destroying) {
            if (api != null) {
                api.editNetworkObject(networkObject);
            } else {
                tasks.add(new ProximiioAPITask("editNetworkObject", new Object[]{networkObject}, new Class<?>[]{ProximiioNetworkObject.class}));
            }
        }
    }

    /**
     * The ID is not checked here; the type tells the service which collection the ID belongs to.
     */
    private void deleteNetworkObject(String id, ProximiioNetworkObject.ObjectType type) {
        if (!destroying) {
            if (api != null) {
                api.deleteNetworkObject(id, type);
            } else {
                tasks.add(new ProximiioAPITask("deleteNetworkObject", new Object[]{id, type}, new Class<?>[]{String.class, ProximiioNetworkObject.ObjectType.class}));
            }
        }
    }
}
