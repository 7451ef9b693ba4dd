/*
 * Routes calls from client-facing API objects into the running ProximiioService and sends service
 * events back out. Listeners are held in a map keyed by a class string. api() delivers each event
 * to every non-null listener, and a counter with two queues defers map changes made while that
 * delivery loop runs. When a listener is set, setListener replays the state the service has
 * already reached, chosen by its init status, so a late listener catches up. UI requests go
 * through apiUI to only the most recently enabled UI client, while login, auth, registration and
 * edit calls check service flags and then hand off to ProximiioNetwork.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

class ProximiioServiceAPI {
    private static final String TAG = "ProximiioServiceAPI";

    private ProximiioService service;
    private Handler handler;
    private Runnable daemonRunnable;
    private Context context;
    private ProximiioNetwork proximiioNetwork;
    private ProximiioLocationPermissions proximiioLocationPermissions;

    /**
     * These are the same list objects the constructor receives. This class only iterates them, to
     * replay items to new listeners and to look up custom inputs.
     */
    private ArrayList<ProximiioNetworkObject> places;
    private ArrayList<ProximiioNetworkObject> floors;
    private ArrayList<ProximiioNetworkObject> departments;
    private ArrayList<ProximiioNetworkObject> inputs;
    private ArrayList<ProximiioNetworkObject> geofences;
    private ArrayList<ProximiioApplication> applications;

    /**
     * Holds one listener per class string, so a later setListener with the same key replaces the
     * earlier one. A null value is kept in the map but skipped on dispatch.
     */
    private HashMap<String, ProximiioListener> listeners;
    /**
     * The number of api() dispatches iterating listeners, nested ones included; while it is above
     * zero setListener and removeListener queue changes, which avoids a
     * ConcurrentModificationException on the HashMap.
     */
    private int listenersLock;
    /**
     * Holds keys to drop when the outermost dispatch ends. It is applied after additionQueue, so a
     * key queued for both addition and removal ends up removed.
     */
    private HashSet<String> removalQueue;
    /**
     * Holds listeners set during a dispatch; they are written into listeners when the outermost
     * dispatch ends.
     */
    private HashMap<String, ProximiioListener> additionQueue;
    /**
     * Keeps UI clients with the most recently enabled one first; only index 0 receives apiUI
     * requests.
     */
    private ArrayList<ProximiioAPI> uiClients;

    /**
     * Returns the HashMap's live values view rather than a copy, so it reflects later puts and
     * removes.
     */
    Collection<ProximiioListener> getListeners() {
        return listeners.values();
    }

    ProximiioServiceAPI(ProximiioService service,
                        Context context,
                        Handler handler,
                        Runnable daemonRunnable,
                        ProximiioNetwork proximiioNetwork,
                        ProximiioLocationPermissions proximiioLocationPermissions,
                        ArrayList<ProximiioNetworkObject> places,
                        ArrayList<ProximiioNetworkObject> floors,
                        ArrayList<ProximiioNetworkObject> departments,
                        ArrayList<ProximiioNetworkObject> inputs,
                        ArrayList<ProximiioNetworkObject> geofences,
                        ArrayList<ProximiioApplication> applications) {
        this.service = service;
        this.handler = handler;
        this.daemonRunnable = daemonRunnable;
        this.context = context;
        this.proximiioNetwork = proximiioNetwork;
        this.proximiioLocationPermissions = proximiioLocationPermissions;
        this.places = places;
        this.floors = floors;
        this.departments = departments;
        this.inputs = inputs;
        this.geofences = geofences;
        this.applications = applications;

        listeners = new HashMap<>();
        uiClients = new ArrayList<>();
        removalQueue = new HashSet<>();
        additionQueue = new HashMap<>();
    }

    /**
     * Stores the listener, or queues it while a dispatch runs, and then replays the state already
     * reached to it at once, even when it is only queued. Each init status level unlocks one more
     * group. For example, a status of 4 gives loggedIn, every application, the active application,
     * places and floors, but no departments, inputs or geofences.
     */
    void setListener(String classString, @Nullable ProximiioListener listener) {
        // Cancels any pending post of the daemon runnable on the handler before the listener set
        // changes.
        handler.removeCallbacks(daemonRunnable);

        if (listenersLock == 0) {
            listeners.put(classString, listener);
        } else {
            additionQueue.put(classString, listener);
        }

        if (listener != null) {
            int initStatus = service.getInitStatus().toInt();

            // From status 1 up, this sends loggedIn(true) when online and loggedIn(false) when
            // only offline, and nothing when neither holds.
            if (initStatus > 0) {
                if (service.isLoggedIn()) {
                    listener.loggedIn(true);
                } else if (service.isLoggedInOffline()) {
                    listener.loggedIn(false);
                }
            }

            if (initStatus >= 2) {
                for (ProximiioApplication application : applications) {
                    listener.addedApplication(application);
                }
                if (service.getCurrentApplication() != null) {
                    listener.activatedApplication(service.getCurrentApplication());
                }
            }
            if (initStatus >= 3) {
                for (ProximiioNetworkObject place : places) {
                    listener.addedPlace((ProximiioPlace) place);
                }
            }
            if (initStatus >= 4) {
                for (ProximiioNetworkObject floor : floors) {
                    listener.addedFloor((ProximiioFloor) floor);
                }
            }
            if (initStatus >= 5) {
                for (ProximiioNetworkObject department : departments) {
                    listener.addedDepartment((ProximiioDepartment) department);
                }
            }
            if (initStatus >= 6) {
                for (ProximiioNetworkObject input : inputs) {
                    listener.addedInput((ProximiioInput) input);
                }
            }
            if (initStatus >= 7) {
                for (ProximiioNetworkObject geofence : geofences) {
                    listener.addedGeofence((ProximiioGeofence) geofence);
                }
            }
            // Status 8 adds the live state: itemsLoaded, every geofence currently entered, the
            // current floor and the last position.
            if (initStatus >= 8) {
                listener.itemsLoaded();

                for (ProximiioGeofence geofence : service.getGeofencesEntered()) {
                    listener.geofenceEnter(geofence);
                }
                if (service.getCurrentFloor() != null) {
                    listener.changedFloor(service.getCurrentFloor());
                }
                // A last position of exactly 0,0 counts as none and is not replayed.
                if (service.getLastLat() != 0 ||
                        service.getLastLon() != 0) {
                    listener.position(service.getLastLat(), service.getLastLon(), service.getLastAccuracy());
                }
            }
        }
    }

    /**
     * Removes the key at once, or queues it when called from inside a dispatch; a queued removal
     * takes effect when the outermost dispatch ends.
     */
    void removeListener(String classString) {
        if (listenersLock == 0) {
            listeners.remove(classString);
        } else {
            removalQueue.add(classString);
        }
    }

    /**
     * Enabling puts the client at the front so it receives apiUI requests, notifies the permission
     * and BLE scan helpers, and asks this client for network right away if ProximiioNetwork
     * reports it needs one. Disabling removes the first equal entry, which hands requests to the
     * next most recent client.
     */
    void setUIEnabled(ProximiioAPI proximiioAPI, boolean enable) {
        if (enable) {
            uiClients.add(0, proximiioAPI);

            proximiioLocationPermissions.requestedProximiio();
            if (proximiioNetwork.getNeedsNetwork()) {
                apiUI(API_UI.REQUEST_NETWORK);
            }
            if (service.getProximiioBLEScan() != null) {
                service.getProximiioBLEScan().requestedProximiio();
            }
        } else {
            uiClients.remove(proximiioAPI);
        }
    }

    /**
     * Runs only when neither an online nor an offline login is in place and no login is under way,
     * so a second call during a login is ignored. previousLogin compares the credentials with the
     * stored ones. SAME reopens the database with the stored token before the network login.
     * DIFFERENT clears the stored login and account, which also drops the stored ID and app.
     */
    void login(String email, String password) {
        if (!service.isLoggedIn() && !service.isLoggedInOffline()) {
            if (!service.isLoggingIn()) {
                service.setLoggingIn();
                ProximiioService.LoginKeyStatus loginKeyStatus = service.previousLogin(email, password);
                switch (loginKeyStatus) {
                    case SAME:
                        String databaseKey = ProximiioStorage.getToken(context);
                        if (databaseKey != null) {
                            service.initDatabase(databaseKey);
                        }
                        break;
                    case DIFFERENT:
                        ProximiioStorage.clearLogin(context);
                        ProximiioStorage.clearAccount(context);
                        break;
                    default:
                        break;
                }
                // The offline flag passed here is read after the switch has run.
                proximiioNetwork.login(email, password, service.isLoggedInOffline());
            }
        } else {
            // When already logged in, this only repeats the state to all listeners: true for
            // online, false for offline.
            api(API.LOGGED_IN, service.isLoggedIn());
        }
    }

    /**
     * Works like login, except that SAME reopens the database with the given token itself rather
     * than the stored one.
     */
    void auth(String token) {
        if (!service.isLoggedIn() && !service.isLoggedInOffline()) {
            if (!service.isLoggingIn()) {
                service.setLoggingIn();
                ProximiioService.LoginKeyStatus loginKeyStatus = service.previousLogin(token);
                switch (loginKeyStatus) {
                    case SAME:
                        service.initDatabase(token);
                        break;
                    case DIFFERENT:
                        ProximiioStorage.clearLogin(context);
                        ProximiioStorage.clearAccount(context);
                        break;
                    default:
                        break;
                }
                proximiioNetwork.auth(token, service.isLoggedInOffline());
            }
        } else {
            api(API.LOGGED_IN, service.isLoggedIn());
        }
    }

    /**
     * Leaves an existing online or offline login alone and only announces it again.
     */
    void loginWithSaved() {
        if (!service.isLoggedIn() && !service.isLoggedInOffline()) {
            service.loginWithExisting(false);
        } else {
            api(API.LOGGED_IN, service.isLoggedIn());
        }
    }

    /**
     * The erase flag is set before stopSelf so it is already in place when the service stops.
     */
    void destroy(boolean deleteCache) {
        service.setEraseData(deleteCache);
        service.stopSelf();
    }

    /**
     * Each edit and delete call first calls firebaseNeeded on the service and then hands the
     * change to ProximiioNetwork. Nothing here changes the local lists.
     */
    void editNetworkObject(ProximiioNetworkObject proximiioNetworkObject) {
        service.firebaseNeeded();
        proximiioNetwork.editNetworkObject(proximiioNetworkObject);
    }

    void editApplication(ProximiioApplication proximiioApplication) {
        service.firebaseNeeded();
        proximiioNetwork.editApplication(proximiioApplication);
    }

    void deleteNetworkObject(String id, ProximiioNetworkObject.ObjectType type) {
        service.firebaseNeeded();
        proximiioNetwork.deleteNetworkObject(id, type);
    }

    void deleteApplication(String id) {
        service.firebaseNeeded();
        proximiioNetwork.deleteApplication(id);
    }

    /**
     * Feeds an external position through the first input with this ID whose type is CUSTOM; an
     * unknown ID or a non-custom input is ignored. The current device is cleared before the
     * department check and the position update, and both of those are tagged as CUSTOM events.
     */
    void customInputPosition(String id, double lat, double lon, double accuracy) {
        for (ProximiioNetworkObject item : this.inputs) {
            ProximiioInput input = (ProximiioInput) item;
            if (input.getID().equals(id) && input.getInputType() == ProximiioInput.InputType.CUSTOM) {
                service.clearCurrentDevice();
                service.checkCurrentDepartment(input, lat, lon, accuracy, ProximiioGeofence.EventType.CUSTOM);
                service.positionUpdate(lat, lon, accuracy, input, ProximiioGeofence.EventType.CUSTOM, false);

                break;
            }
        }
    }

    void createUser(String id) {
        proximiioNetwork.createUser(id);
    }

    /**
     * Ignored while a registration is already under way.
     */
    void register(String email, String password, String firstName, String lastName, String company, String country, String background) {
        if (!service.isRegistering()) {
            service.setRegistering();
            proximiioNetwork.register(email, password, firstName, lastName, company, country, background);
        }
    }

    /**
     * Does nothing when the flag is unchanged. On enabling, createBLEScan runs before the null
     * check, so a scan it creates is also told of forced mode. Disabling creates nothing and only
     * informs an existing scan.
     */
    void setBLEForced(boolean forceBluetooth) {
        if (forceBluetooth != service.isForceBluetooth()) {
            service.setForceBluetooth(forceBluetooth);
            if (forceBluetooth) {
                service.createBLEScan();
            }
            if (service.getProximiioBLEScan() != null) {
                service.getProximiioBLEScan().setForced(forceBluetooth);
            }
        }
    }

    /**
     * Compares the new id with the stored app id in a null-safe way and returns if they are equal.
     * Otherwise the new id is stored even when no loaded application matches it. Example: stored
     * a, new b, list without b gives b stored and the current application set to null. With an
     * empty list, the current application is left unchanged.
     */
    void setApplication(@Nullable String applicationString) {
        String previousApplicationString = ProximiioStorage.getApp(context);
        if (!(applicationString == null ? previousApplicationString == null : applicationString.equals(previousApplicationString))) {
            ProximiioStorage.setApp(applicationString, context);

            boolean found = false;

            if (applicationString != null) {
                for (ProximiioApplication application : applications) {
                    if (application.getID().equals(applicationString)) {
                        service.setCurrentApplication(application);

                        found = true;
                        break;
                    }
                }
            }

            if (!found && !applications.isEmpty()) {
                service.setCurrentApplication(null);
            }
        }
    }

    /**
     * The result handlers below only forward to the permission helper or the BLE scan; the
     * Bluetooth result is dropped when no scan exists.
     */
    void permissionResult(HashMap<String, Integer> permissions) {
        proximiioLocationPermissions.permissionResult(permissions);
    }

    void playServiceResult(int resultCode) {
        proximiioLocationPermissions.playServiceResult(resultCode);
    }

    void locationResult(int resultCode) {
        proximiioLocationPermissions.locationResult(resultCode);
    }

    void bluetoothResult() {
        if (service.getProximiioBLEScan() != null) {
            service.getProximiioBLEScan().bluetoothRequestResult();
        }
    }

    /**
     * Delivers one event to every non-null listener. objects must match the casts of the chosen
     * case: POSITION needs three Doubles, and GEOFENCE_EXIT needs a geofence and a Long. A wrong
     * shape throws a ClassCastException or an index error.
     */
    void api(API type, Object... objects) {
        // Raising the counter first makes setListener and removeListener queue for the rest of
        // this dispatch, including calls made by the listeners themselves.
        listenersLock++;
        for (ProximiioListener listener : listeners.values()) {
            if (listener != null) {
                switch (type) {
                    case LOGGED_IN:
                        listener.loggedIn((Boolean) objects[0]);
                        break;
                    case GEOFENCE_ENTER:
                        listener.geofenceEnter((ProximiioGeofence) objects[0]);
                        break;
                    case GEOFENCE_EXIT:
                        listener.geofenceExit((ProximiioGeofence) objects[0], (Long) objects[1]);
                        break;
                    case LOGIN_ERROR:
                        listener.loginFailed((ProximiioListener.LoginError) objects[0]);
                        break;
                    case POSITION:
                        listener.position((Double) objects[0], (Double) objects[1], (Double) objects[2]);
                        break;
                    case FOUND_DEVICE:
                        listener.foundDevice((ProximiioBLEDevice) objects[0], (Boolean) objects[1]);
                        break;
                    case LOST_DEVICE:
                        listener.lostDevice((ProximiioBLEDevice) objects[0], (Boolean) objects[1]);
                        break;
                    // OUTPUT gives each listener the JSON object first and then its string form.
                    case OUTPUT:
                        listener.output((JSONObject) objects[0]);
                        listener.output(((JSONObject) objects[0]).toString());
                        break;
                    case REGISTRATION_OK:
                        listener.registered();
                        break;
                    case REGISTRATION_FAILED:
                        listener.registrationFailed((ProximiioListener.RegistrationError) objects[0]);
                        break;
                    case CHANGED_FLOOR:
                        listener.changedFloor((ProximiioFloor) objects[0]);
                        break;
                    case ADDED_PLACE:
                        listener.addedPlace((ProximiioPlace) objects[0]);
                        break;
                    case ADDED_FLOOR:
                        listener.addedFloor((ProximiioFloor) objects[0]);
                        break;
                    case ADDED_DEPARTMENT:
                        listener.addedDepartment((ProximiioDepartment) objects[0]);
                        break;
                    case ADDED_INPUT:
                        listener.addedInput((ProximiioInput) objects[0]);
                        break;
                    case ADDED_GEOFENCE:
                        listener.addedGeofence((ProximiioGeofence) objects[0]);
                        break;
                    case ADDED_APPLICATION:
                        listener.addedApplication((ProximiioApplication) objects[0]);
                        break;
                    case UPDATED_PLACE:
                        listener.updatedPlace((ProximiioPlace) objects[0]);
                        break;
                    case UPDATED_FLOOR:
                        listener.updatedFloor((ProximiioFloor) objects[0]);
                        break;
                    case UPDATED_DEPARTMENT:
                        listener.updatedDepartment((ProximiioDepartment) objects[0]);
                        break;
                    case UPDATED_INPUT:
                        listener.updatedInput((ProximiioInput) objects[0]);
                        break;
                    case UPDATED_GEOFENCE:
                        listener.updatedGeofence((ProximiioGeofence) objects[0]);
                        break;
                    case UPDATED_APPLICATION:
                        listener.updatedApplication((ProximiioApplication) objects[0]);
                        break;
                    case REMOVED_PLACE:
                        listener.removedPlace((ProximiioPlace) objects[0]);
                        break;
                    case REMOVED_FLOOR:
                        listener.removedFloor((ProximiioFloor) objects[0]);
                        break;
                    case REMOVED_DEPARTMENT:
                        listener.removedDepartment((ProximiioDepartment) objects[0]);
                        break;
                    case REMOVED_INPUT:
                        listener.removedInput((ProximiioInput) objects[0]);
                        break;
                    case REMOVED_GEOFENCE:
                        listener.removedGeofence((ProximiioGeofence) objects[0]);
                        break;
                    case REMOVED_APPLICATION:
                        listener.removedApplication((ProximiioApplication) objects[0]);
                        break;
                    case ITEMS_LOADED:
                        listener.itemsLoaded();
                        break;
                    case ACTIVATED_APPLICATION:
                        listener.activatedApplication((ProximiioApplication) objects[0]);
                        break;
                    case CHANGED_DEPARTMENT:
                        listener.changedDepartment((ProximiioDepartment) objects[0]);
                        break;
                }
            }
        }
        // The lock is released only after the loop ends normally. If a listener throws, it stays
        // raised and later changes keep going to the queues. A nested dispatch leaves the queues
        // to the outermost one, which is still iterating.
        if (--listenersLock > 0) {
            return;
        }

        // Only the outermost dispatch reaches this point. Queued additions are applied first, then
        // queued removals, and both queues are emptied.
        for (Map.Entry<String, ProximiioListener> entry : additionQueue.entrySet()) {
            listeners.put(entry.getKey(), entry.getValue());
        }
        additionQueue.clear();
        for (String classString : removalQueue) {
            listeners.remove(classString);
        }
        removalQueue.clear();
    }

    /**
     * Sends one request to the front UI client only; with no UI client enabled, the request is
     * dropped.
     */
    void apiUI(API_UI type, Object... objects) {
        if (!uiClients.isEmpty()) {
            ProximiioAPI proximiioAPI = uiClients.get(0);
            switch (type) {
                case REQUEST_NETWORK:
                    proximiioAPI.requestNetwork();
                    break;
                case REQUEST_BLUETOOTH:
                    proximiioAPI.requestBluetooth();
                    break;
                case REQUEST_PERMISSIONS:
                    proximiioAPI.requestPermissions((String[]) objects[0]);
                    break;
                case REQUEST_PLAY_SERVICES:
                    proximiioAPI.requestPlayServices((ConnectionResult) objects[0]);
                    break;
                case REQUEST_PLAY_SERVICES_BY_ERROR:
                    // objects[0] must be an Integer, which is unboxed to int to select the
                    // error-code overload.
                    proximiioAPI.requestPlayServices((int) objects[0]);
                    break;
                case REQUEST_LOCATION:
                    proximiioAPI.requestLocation((Status) objects[0]);
                    break;
            }
        }
    }

    /**
     * Requests that need a UI client, sent through apiUI to one client.
     */
    enum API_UI {
        REQUEST_NETWORK,
        REQUEST_BLUETOOTH,
        REQUEST_PERMISSIONS,
        REQUEST_PLAY_SERVICES,
        REQUEST_PLAY_SERVICES_BY_ERROR,
        REQUEST_LOCATION
    }

    /**
     * Events sent through api to every listener.
     */
    enum API {
        LOGGED_IN,
        GEOFENCE_ENTER,
        GEOFENCE_EXIT,
        LOGIN_ERROR,
        POSITION,
        FOUND_DEVICE,
        LOST_DEVICE,
        OUTPUT,
        REGISTRATION_OK,
        REGISTRATION_FAILED,
        CHANGED_FLOOR,
        ADDED_PLACE,
        ADDED_FLOOR,
        ADDED_DEPARTMENT,
        ADDED_INPUT,
        ADDED_GEOFENCE,
        ADDED_APPLICATION,
        UPDATED_PLACE,
        UPDATED_FLOOR,
        UPDATED_DEPARTMENT,
        UPDATED_INPUT,
        UPDATED_GEOFENCE,
        UPDATED_APPLICATION,
        REMOVED_PLACE,
        REMOVED_FLOOR,
        REMOVED_DEPARTMENT,
        REMOVED_INPUT,
        REMOVED_GEOFENCE,
        REMOVED_APPLICATION,
        ITEMS_LOADED,
        ACTIVATED_APPLICATION,
        CHANGED_DEPARTMENT
    }
}
