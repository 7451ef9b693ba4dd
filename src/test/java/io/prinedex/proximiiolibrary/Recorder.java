/*
 * Records the ProximiioListener callbacks it overrides as strings in calls, in arrival order, so
 * tests can compare exact sequences or check membership with has. Each entry is the callback name,
 * a space and an identifying value: a name for places, floors, departments, inputs, geofences and
 * applications, a MAC for devices, the error for failures, and lat,lon for positions.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A listener that writes down each callback as "name arg". */
class Recorder extends ProximiioListener {
    /**
     * Tests read and clear this list directly; clearing it after login isolates the callbacks of a
     * single step.
     */
    final List<String> calls = new ArrayList<>();

    /**
     * The whole string must match exactly, so the argument has to be written as the override
     * formats it.
     */
    boolean has(String call) {
        return calls.contains(call);
    }

    @Override public void loggedIn(boolean online) { calls.add("loggedIn " + online); }
    @Override public void loginFailed(LoginError error) { calls.add("loginFailed " + error); }
    @Override public void registered() { calls.add("registered"); }
    @Override public void registrationFailed(RegistrationError error) { calls.add("registrationFailed " + error); }
    /**
     * Accuracy is not recorded, so expected entries hold only lat and lon as Java prints doubles:
     * 60.0 and 24.0 become "position 60.0,24.0".
     */
    @Override public void position(double lat, double lon, double accuracy) { calls.add("position " + lat + "," + lon); }
    @Override public void foundDevice(ProximiioBLEDevice device, boolean visible) { calls.add("foundDevice " + device.getMAC() + " " + visible); }
    @Override public void lostDevice(ProximiioBLEDevice device, boolean visible) { calls.add("lostDevice " + device.getMAC() + " " + visible); }
    @Override public void addedPlace(ProximiioPlace place) { calls.add("addedPlace " + place.getName()); }
    @Override public void updatedPlace(ProximiioPlace place) { calls.add("updatedPlace " + place.getName()); }
    @Override public void removedPlace(ProximiioPlace place) { calls.add("removedPlace " + place.getName()); }
    @Override public void addedFloor(ProximiioFloor floor) { calls.add("addedFloor " + floor.getName()); }
    @Override public void updatedFloor(ProximiioFloor floor) { calls.add("updatedFloor " + floor.getName()); }
    @Override public void removedFloor(ProximiioFloor floor) { calls.add("removedFloor " + floor.getName()); }
    @Override public void addedDepartment(ProximiioDepartment department) { calls.add("addedDepartment " + department.getName()); }
    @Override public void updatedDepartment(ProximiioDepartment department) { calls.add("updatedDepartment " + department.getName()); }
    @Override public void removedDepartment(ProximiioDepartment department) { calls.add("removedDepartment " + department.getName()); }
    @Override public void addedInput(ProximiioInput input) { calls.add("addedInput " + input.getName()); }
    @Override public void updatedInput(ProximiioInput input) { calls.add("updatedInput " + input.getName()); }
    @Override public void removedInput(ProximiioInput input) { calls.add("removedInput " + input.getName()); }
    @Override public void addedGeofence(ProximiioGeofence geofence) { calls.add("addedGeofence " + geofence.getName()); }
    @Override public void updatedGeofence(ProximiioGeofence geofence) { calls.add("updatedGeofence " + geofence.getName()); }
    @Override public void removedGeofence(ProximiioGeofence geofence) { calls.add("removedGeofence " + geofence.getName()); }
    @Override public void addedApplication(ProximiioApplication application) { calls.add("addedApplication " + application.getName()); }
    @Override public void updatedApplication(ProximiioApplication application) { calls.add("updatedApplication " + application.getName()); }
    @Override public void removedApplication(ProximiioApplication application) { calls.add("removedApplication " + application.getName()); }
    @Override public void activatedApplication(ProximiioApplication application) { calls.add("activatedApplication " + application.getName()); }
    /**
     * A null floor or department is recorded as the word null.
     */
    @Override public void changedFloor(@Nullable ProximiioFloor floor) { calls.add("changedFloor " + (floor == null ? null : floor.getName())); }
    @Override public void changedDepartment(@Nullable ProximiioDepartment department) { calls.add("changedDepartment " + (department == null ? null : department.getName())); }
    @Override public void itemsLoaded() { calls.add("itemsLoaded"); }
    @Override public void output(JSONObject output) { calls.add("output " + output); }
    /**
     * The string variant is named outputString so it can be told apart from the JSON output.
     */
    @Override public void output(String str) { calls.add("outputString " + str); }
    @Override public void geofenceEnter(ProximiioGeofence geofence) { calls.add("geofenceEnter " + geofence.getName()); }
    /**
     * The dwell time is left out here; a test that needs it overrides this method.
     */
    @Override public void geofenceExit(ProximiioGeofence geofence, @Nullable Long dwellTimeMs) { calls.add("geofenceExit " + geofence.getName()); }
}
