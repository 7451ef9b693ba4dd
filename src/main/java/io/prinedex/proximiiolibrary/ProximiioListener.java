package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * Every callback has an empty default body, so a subclass overrides only the events it needs.
 */
public abstract class ProximiioListener {

    public enum LoginError {
        LOGIN_FAILED, NETWORK_ERROR, UNKNOWN_ERROR
    }

    public enum RegistrationError {
        INVALID_EMAIL, EMAIL_ALREADY_REGISTERED, NETWORK_ERROR, UNKNOWN_ERROR
    }

    /**
     * The user has been logged in.
     * @param online Was the login made online or from persistent local record?
     */
    public void loggedIn(boolean online) { }

    /**
     * Failed to log in to the system.
     * @param error The exact error encountered during the login process.
     */
    public void loginFailed(LoginError error) { }

    /**
     * The user has been registered.
     */
    public void registered() { }

    /**
     * Failed to register user to the system.
     * @param error The exact error encountered during the registration process.
     */
    public void registrationFailed(RegistrationError error) { }

    /**
     * Position update. Triggered when the position is updated.
     * @param lat Latitude
     * @param lon Longitude
     * @param accuracy Radial accuracy in meters.
     */
    public void position(double lat, double lon, double accuracy) { }

    /**
     * Device found nearby.
     * @param device The object representing the found device.
     * @param visible Is the device visible from the current visibility group hierarchy.
     */
    public void foundDevice(ProximiioBLEDevice device, boolean visible) { }

    /**
     * Device is no longer nearby.
     * @param device The object representing the device that is lost.
     * @param visible Is the device visible from the current visibility group hierarchy.
     */
    public void lostDevice(ProximiioBLEDevice device, boolean visible) { }

    /**
     * Place added event.
     * @param place The added place.
     */
    public void addedPlace(ProximiioPlace place) { }

    /**
     * Place updated event.
     * @param place The updated place.
     */
    public void updatedPlace(ProximiioPlace place) { }

    /**
     * Place removed event.
     * @param place The removed place.
     */
    public void removedPlace(ProximiioPlace place) { }

    /**
     * Floor added event.
     * @param floor The added floor.
     */
    public void addedFloor(ProximiioFloor floor) { }

    /**
     * Floor updated event.
     * @param floor The updated floor.
     */
    public void updatedFloor(ProximiioFloor floor) { }

    /**
     * Floor removed event.
     * @param floor The removed floor.
     */
    public void removedFloor(ProximiioFloor floor) { }

    /**
     * Department added event.
     * @param department The added department.
     */
    public void addedDepartment(ProximiioDepartment department) { }

    /**
     * Department updated event.
     * @param department The updated department.
     */
    public void updatedDepartment(ProximiioDepartment department) { }

    /**
     * Department removed event.
     * @param department The removed department.
     */
    public void removedDepartment(ProximiioDepartment department) { }

    /**
     * Input added event.
     * @param input The added input.
     */
    public void addedInput(ProximiioInput input) { }

    /**
     * Input updated event.
     * @param input The updated input.
     */
    public void updatedInput(ProximiioInput input) { }

    /**
     * Input removed event.
     * @param input The removed input.
     */
    public void removedInput(ProximiioInput input) { }

    /**
     * Geofence added event.
     * @param geofence The added geofence.
     */
    public void addedGeofence(ProximiioGeofence geofence) { }

    /**
     * Geofence updated event.
     * @param geofence The updated geofence.
     */
    public void updatedGeofence(ProximiioGeofence geofence) { }

    /**
     * Geofence removed event.
     * @param geofence The removed geofence.
     */
    public void removedGeofence(ProximiioGeofence geofence) { }

    /**
     * Application added event.
     * @param application The added application.
     */
    public void addedApplication(ProximiioApplication application) { }

    /**
     * Application updated event.
     * @param application The updated application.
     */
    public void updatedApplication(ProximiioApplication application) { }

    /**
     * Application removed event.
     * @param application The removed application.
     */
    public void removedApplication(ProximiioApplication application) { }

    /**
     * Logging push event.
     * @param title The title passed to the push method.
     */
    @Deprecated
    public boolean push(String title) { return false; }


    /**
     * Receives null when the device is no longer on any known floor.
     */
    public void changedFloor(@Nullable ProximiioFloor floor) { }

    /**
     * Receives null when the device is no longer in any known department.
     */
    public void changedDepartment(@Nullable ProximiioDepartment department) { }

    public void itemsLoaded() { }

    /**
     * Overloads share a name; a subclass overriding one must still override the other to see both.
     */
    public void output(JSONObject output) { }

    public void output(String str) { }


    /**
     * Extra metadata to attach to a geofence event; null for none.
     */
    @Nullable
    public JSONObject geofenceEventMetadata(double lat, double lon, @Nullable Double accuracy, ProximiioGeofence geofence,
                                            @SuppressWarnings("SameParameterValue") @Nullable Long dwellTime,
                                            @Nullable ProximiioInput input,
                                            ProximiioGeofence.Event triggeredEventAction,
                                            ProximiioGeofence.EventType triggeredEventType) {
        // The default adds no metadata to geofence events.
        return null;
    }

    public void geofenceEnter(ProximiioGeofence geofence) { }

    /**
     * The dwell time is in milliseconds and may be null when it is not known.
     */
    public void geofenceExit(ProximiioGeofence geofence, @Nullable Long dwellTimeMs) { }


    /**
     * Called with the application that has just become active.
     */
    public void activatedApplication(ProximiioApplication application) { }

}
