/*
 * Keeps a SQLCipher database, opened with the auth key as its password, that holds applications,
 * places, floors, departments, inputs and geofences, plus cached JSON batches and queued network
 * operations. Each object write is mirrored to the service's in-memory copy. The constructor opens
 * the database and wipes or rekeys it when the key has changed or an earlier load never completed.
 * Remote change events either delete rows here or pass creates and updates to the network layer.
 * Bulk loads sit between beginTransaction and endTransaction, and checkUpdate starts a new load
 * when the client nears the edge of the loaded area.
 */
package io.prinedex.proximiiolibrary;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;

class ProximiioDatabase {
    /**
     * Fraction of the loaded radius that forms the outer band in which checkUpdate starts a
     * reload.
     */
    private static final float DATABASE_UPDATE_RADIUS_SAFEZONE_MULTIPLIER = 0.1f;

    private SQLiteDatabase database;
    private ProximiioService service;
    private String authKey;
    /**
     * Centre and radius, in metres, of the currently loaded area. All three stay zero until
     * setLocation runs, so the reload threshold in checkUpdate is also zero until then.
     */
    private double lat;
    private double lon;
    private double radius;
    /**
     * Set by beginTransaction or checkUpdate and cleared only by endTransaction. While it is set,
     * checkUpdate does not start another load.
     */
    private boolean loading;
    private ProximiioDatabaseHelper databaseHelper;
    private Context context;
    private ProximiioNetwork proximiioNetwork;

    String getAuthKey() {
        return authKey;
    }

    boolean isFirst() {
        return databaseHelper.firstInit();
    }

    boolean isLoading() {
        return loading;
    }

    /**
     * The constructor passes a null context because it is restoring values already persisted, so
     * they are not written back.
     */
    private void setLocation(double lat, double lon, double radius, @Nullable Context context) {
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
        if (context != null) {
            ProximiioStorage.setDatabaseLocation(lat, lon, radius, context);
        }
    }

    private static final String TAG = "ProximiioDatabase";

    ProximiioDatabase(final Context context, final String authKey, ProximiioService service, ProximiioNetwork proximiioNetwork) {
        this.authKey = authKey;
        this.service = service;
        this.proximiioNetwork = proximiioNetwork;
        this.context = context;

        // The SQLCipher native libraries must be loaded before the helper opens the database.
        SQLiteDatabase.loadLibs(context);
        databaseHelper = new ProximiioDatabaseHelper(context);

        String databaseToken = ProximiioStorage.getDatabaseToken(context);
        // A stored token that differs from the new key means the file was encrypted with the old
        // key. It is opened with that key, emptied and re-encrypted with changePassword so later
        // opens with authKey succeed, and its stored preferences are cleared.
        if (databaseToken != null && !databaseToken.equals(authKey)) {
            database = databaseHelper.getWritableDatabase(databaseToken);
            databaseHelper.clear(database);
            database.changePassword(authKey);
            ProximiioStorage.clearDatabase(context);
            Log.w(TAG, "Auth key has changed, erasing data!");
        } else {
            database = databaseHelper.getWritableDatabase(authKey);

            // The init flag is written only by endTransaction. An existing database with no
            // finished load therefore holds partial data, and it is emptied.
            boolean completed = ProximiioStorage.getDatabaseInit(context);
            if (!databaseHelper.firstInit() && !completed) {
                databaseHelper.clear(database);
                ProximiioStorage.clearDatabase(context);
            }
        }

        // A brand-new database records which key encrypted it. An existing one restores the
        // persisted area so checkUpdate and contains work before any new load.
        if (databaseHelper.firstInit()) {
            ProximiioStorage.setDatabaseToken(authKey, context);
        } else {
            double[] location = ProximiioStorage.getDatabaseLocation(context);
            if (location != null) {
                setLocation(location[0], location[1], location[2], null);
            }
        }
    }

    /**
     * Works as an upsert. The insert is tried first, and if it throws SQLiteConstraintException
     * the update statement runs instead and the service is told of an update, not an addition. The
     * other add methods follow the same pattern.
     */
    void addApplication(final ProximiioApplication application) {
        try {
            changedApplication(application, true);
            service.addApplication(application);
        } catch (SQLiteConstraintException e) {
            changedApplication(application, false);
            service.updateApplication(application);
        }
    }

    void addPlace(final ProximiioPlace place) {
        try {
            changedPlace(place, true);
            service.addNetworkObject(place);
        } catch (SQLiteConstraintException e) {
            changedPlace(place, false);
            service.updateNetworkObject(place);
        }
    }

    void addFloor(final ProximiioFloor floor) {
        try {
            changedFloor(floor, true);
            service.addNetworkObject(floor);
        } catch (SQLiteConstraintException e) {
            changedFloor(floor, false);
            service.updateNetworkObject(floor);
        }
    }

    void addDepartment(final ProximiioDepartment department) {
        try {
            changedDepartment(department, true);
            service.addNetworkObject(department);
        } catch (SQLiteConstraintException e) {
            changedDepartment(department, false);
            service.updateNetworkObject(department);
        }
    }

    void addInput(final ProximiioInput input) {

        try {
            changedInput(input, true);
            service.addNetworkObject(input);
        } catch (SQLiteConstraintException e) {
            changedInput(input, false);
            service.updateNetworkObject(input);
        }
    }

    void addGeofence(final ProximiioGeofence geofence) {
        try {
            changedGeofence(geofence, true);
            service.addNetworkObject(geofence);
        } catch (SQLiteConstraintException e) {
            changedGeofence(geofence, false);
            service.updateNetworkObject(geofence);
        }
    }

    /**
     * Runs only the update statement, with no insert fallback, then refreshes the service's copy.
     * The other update methods do the same.
     */
    void updateApplication(final ProximiioApplication application) {
        changedApplication(application, false);
        service.updateApplication(application);
    }

    void updatePlace(final ProximiioPlace place) {
        changedPlace(place, false);
        service.updateNetworkObject(place);
    }

    void updateFloor(final ProximiioFloor floor) {
        changedFloor(floor, false);
        service.updateNetworkObject(floor);
    }

    void updateDepartment(final ProximiioDepartment department) {
        changedDepartment(department, false);
        service.updateNetworkObject(department);
    }

    void updateInput(final ProximiioInput input) {
        changedInput(input, false);
        service.updateNetworkObject(input);
    }

    void updateGeofence(final ProximiioGeofence geofence) {
        changedGeofence(geofence, false);
        service.updateNetworkObject(geofence);
    }

    /**
     * Writes only the enter ID and enter time to the geofence's row and does not notify the
     * service.
     */
    void updateGeofenceEntered(final ProximiioGeofence geofence) {
        ContentValues values = new ContentValues(2);
        values.put("enterID", geofence.getEnterID());
        values.put("enterTime", geofence.getEnterTime());
        database.update("Geofences", values, "id=?", new String[]{geofence.getID()});
    }

    /**
     * Compiles the helper's insert or update SQL, binds the object's fields and runs it. The
     * other changed methods follow the same shape.
     */
    private void changedApplication(ProximiioApplication application, boolean insert) {
        SQLiteStatement statement;
        if (insert) {
            statement = database.compileStatement(databaseHelper.getInsertApplication());
        } else {
            statement = database.compileStatement(databaseHelper.getUpdateApplication());
        }

        ProximiioDatabaseHelper.addApplication(statement, application);

        execute(statement);
    }

    private void changedPlace(ProximiioPlace place, boolean insert) {
        SQLiteStatement statement;
        if (insert) {
            statement = database.compileStatement(databaseHelper.getInsertPlace());
        } else {
            statement = database.compileStatement(databaseHelper.getUpdatePlace());
        }

        ProximiioDatabaseHelper.addPlace(statement, place);

        execute(statement);
    }

    private void changedFloor(ProximiioFloor floor, boolean insert) {
        SQLiteStatement statement;
        if (insert) {
            statement = database.compileStatement(databaseHelper.getInsertFloor());
        } else {
            statement = database.compileStatement(databaseHelper.getUpdateFloor());
        }

        ProximiioDatabaseHelper.addFloor(statement, floor);

        execute(statement);
    }

    private void changedDepartment(ProximiioDepartment department, boolean insert) {
        SQLiteStatement statement;
        if (insert) {
            statement = database.compileStatement(databaseHelper.getInsertDepartment());
        } else {
            statement = database.compileStatement(databaseHelper.getUpdateDepartment());
        }

        ProximiioDatabaseHelper.addDepartment(statement, department);

        execute(statement);
    }

    private void changedInput(ProximiioInput input, boolean insert) {
        SQLiteStatement statement;
        if (insert) {
            statement = database.compileStatement(databaseHelper.getInsertInput());
        } else {
            statement = database.compileStatement(databaseHelper.getUpdateInput());
        }

        ProximiioDatabaseHelper.addInput(statement, input);

        execute(statement);
    }

    private void changedGeofence(ProximiioGeofence geofence, boolean insert) {
        SQLiteStatement statement;
        if (insert) {
            statement = database.compileStatement(databaseHelper.getInsertGeofence());
        } else {
            statement = database.compileStatement(databaseHelper.getUpdateGeofence());
        }

        ProximiioDatabaseHelper.addGeofence(statement, geofence);

        execute(statement);
    }

    /** A constraint failure propagates to the caller, and the statement is closed either way. */
    private static void execute(SQLiteStatement statement) {
        try {
            statement.execute();
        } finally {
            statement.close();
        }
    }

    /**
     * Each delete helper returns true only when a row with that ID was removed.
     */
    private boolean deleteApplication(String id) {
        return generalDelete("Applications", id);
    }

    private boolean deletePlace(String id) {
        return generalDelete("Places", id);
    }

    private boolean deleteFloor(String id) {
        return generalDelete("Floors", id);
    }

    private boolean deleteDepartment(String id) {
        return generalDelete("Departments", id);
    }

    private boolean deleteInput(String id) {
        return generalDelete("Inputs", id);
    }

    private boolean deleteGeofence(String id) {
        return generalDelete("Geofences", id);
    }

    /**
     * A delete removes the row and notifies the service only if a row existed. A create or update
     * is handed to the network fetch and returns early, so the last event date is left to that
     * path. A null ID is only logged.
     */
    void applicationChanged(String objectID, ProximiioFirebase.Request request, Map<String, Object> updates, ProximiioFirebase proximiioFirebase) {
        if (objectID != null) {
            switch (request) {
                case DELETE:
                    if (deleteApplication(objectID)) {
                        service.deleteApplication(objectID);
                    }
                    break;
                case CREATE:
                case UPDATE:
                    proximiioNetwork.getApplication(objectID, request, updates, proximiioFirebase);
                    return;
            }
        } else {
            Log.e(TAG, "Application config change with a null ID!");
        }
        // Reached for deletes and null IDs, and the event date advances even when nothing was
        // deleted.
        proximiioFirebase.updateLastEventDate(updates);
    }

    /**
     * Works like applicationChanged, except that requestType selects the table and the in-memory
     * collection.
     */
    void networkObjectChanged(String objectID, ProximiioFirebase.RequestType requestType, ProximiioFirebase.Request request, Map<String, Object> updates, ProximiioFirebase proximiioFirebase) {
        if (objectID != null) {
            switch (request) {
                case DELETE:
                    boolean delete = false;
                    // A request type not listed here leaves delete false, so nothing further
                    // happens for it.
                    switch (requestType) {
                        case PLACE:
                            delete = deletePlace(objectID);
                            break;
                        case FLOOR:
                            delete = deleteFloor(objectID);
                            break;
                        case DEPARTMENT:
                            delete = deleteDepartment(objectID);
                            break;
                        case INPUT:
                            delete = deleteInput(objectID);
                            break;
                        case GEOFENCE:
                            delete = deleteGeofence(objectID);
                            break;
                    }

                    if (delete) {
                        // The in-memory object is removed first, and listeners hear of the delete
                        // only when that removal returns an object.
                        ProximiioNetworkObject networkObject = service.deleteNetworkObject(objectID, requestType.getRequest());
                        if (networkObject != null) {
                            service.dataChanged(requestType.getRequest(), ProximiioFirebase.Request.DELETE, networkObject);
                        } else {
                            Log.e(TAG, "Received ProximiioNetworkObject delete but no corresponding ID was found in RAM!");
                        }
                    }
                    break;
                case CREATE:
                case UPDATE:
                    proximiioNetwork.getSingle(objectID, requestType.getRequest(), request, updates, proximiioFirebase);
                    return;
            }
        } else {
            Log.e(TAG, "Config change with a null ID!");
        }
        proximiioFirebase.updateLastEventDate(updates);
    }

    /**
     * Reads each table in turn into the service, fires that type's loaded callback, and finally
     * signals that all items are loaded.
     */
    void load() {
        Cursor cursor = database.query("Applications", null, null, null, null, null, null);
        ProximiioDatabaseHelper.loadApplications(cursor, service);
        service.applicationsLoaded();

        cursor = database.query("Places", null, null, null, null, null, null);
        ProximiioDatabaseHelper.loadPlaces(cursor, service);
        service.placesLoaded();

        cursor = database.query("Floors", null, null, null, null, null, null);
        ProximiioDatabaseHelper.loadFloors(cursor, service);
        service.floorsLoaded();

        cursor = database.query("Departments", null, null, null, null, null, null);
        ProximiioDatabaseHelper.loadDepartments(cursor, service);
        service.departmentsLoaded();

        cursor = database.query("Inputs", null, null, null, null, null, null);
        ProximiioDatabaseHelper.loadInputs(cursor, service);
        service.inputsLoaded();

        cursor = database.query("Geofences", null, null, null, null, null, null);
        ProximiioDatabaseHelper.loadGeofences(cursor, service);
        service.geofencesLoaded();

        service.itemsLoaded();
    }

    @Nullable
    JSONArray loadBatch(String pathType) {
        Cursor cursor = database.query("Batches", new String[]{"json"}, "batchType=?", new String[]{pathType}, null, null, null);
        return ProximiioDatabaseHelper.loadBatch(cursor);
    }

    /**
     * replace inserts the row and overwrites any existing row that conflicts with it on a unique
     * constraint.
     */
    void saveBatch(String pathType, JSONArray json) {
        ContentValues values = new ContentValues(2);
        values.put("batchType", pathType);
        values.put("json", json.toString());
        database.replace("Batches", null, values);
    }

    ArrayList<ProximiioNetworkOperation> loadOperations(ProximiioNetworkManager networkManager, AsyncHttpClient authClient, Context context) {
        Cursor cursor = database.query("Operations", null, null, null, null, null, null);
        return ProximiioDatabaseHelper.loadOperations(cursor, networkManager, authClient, context);
    }

    /**
     * Returns the new row ID, which is the value deleteOperation later takes.
     */
    long saveOperation(ProximiioNetworkOperation operation) {

        SQLiteStatement statement = database.compileStatement(databaseHelper.getInsertOperation());

        ProximiioDatabaseHelper.addOperation(statement, operation);

        long id = statement.executeInsert();
        statement.close();
        return id;
    }

    void deleteOperation(long id) {
        database.delete("Operations", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Turns off synchronous writes and locking to speed up a bulk load. endTransaction must
     * follow, because it commits and restores both settings.
     */
    void beginTransaction() {
        loading = true;

        database.execSQL("PRAGMA synchronous=OFF");
        database.setLockingEnabled(false);
        database.beginTransaction();
    }

    void endTransaction(double lat, double lon, double radius, Context context) {
        endTransaction(true, lat, lon, radius, context);
    }

    void endTransaction(Context context) {
        endTransaction(false, 0.0, 0.0, 0.0, context);
    }

    private void endTransaction(boolean setCoordinates, double lat, double lon, double radius, Context context) {
        // The transaction is always marked successful, so every write since beginTransaction is
        // committed.
        database.setTransactionSuccessful();
        database.endTransaction();
        database.setLockingEnabled(true);
        database.execSQL("PRAGMA synchronous=NORMAL");

        loading = false;
        // A load with coordinates records its area. One without coordinates marks the database
        // complete instead.
        if (setCoordinates) {
            setLocation(lat, lon, radius, context);
        } else {
            ProximiioStorage.setDatabaseComplete(context);
        }

        // This is the flag the constructor checks; without it the next start would wipe the data.
        ProximiioStorage.setDatabaseInit(context);

        service.itemsLoaded();
    }

    void checkUpdate(double lat, double lon) {
        // Reload around the client once it moves into the outer safe zone (last 10%) of the loaded radius
        if (!loading) {
            // With a radius of 1000 the threshold is 900, so a point 950 m away starts a load and
            // 800 m does not. With radius zero, any position starts a load.
            if (getDistance(lat, lon) >= radius - radius * DATABASE_UPDATE_RADIUS_SAFEZONE_MULTIPLIER) {
                loading = true;
                proximiioNetwork.load(lat, lon);
            }
        }
    }

    boolean contains(double lat, double lon) {
        // Inclusive: a point exactly radius metres away counts as inside.
        return getDistance(lat, lon) <= radius;
    }

    private double getDistance(double lat, double lon) {
        float[] results = new float[1];
        // Location.distanceBetween writes the distance in metres into results[0].
        Location.distanceBetween(lat, lon, this.lat, this.lon, results);
        return results[0];
    }

    /**
     * Closes the helper. When delete is true it also clears the stored preferences and removes the
     * database file named ProximiioDatabase.
     */
    void destroy(boolean delete) {
        databaseHelper.close();
        if (delete) {
            ProximiioStorage.clearDatabase(context);
            context.getDatabasePath("ProximiioDatabase").delete();
        }
    }

    private boolean generalDelete(String table, String ID) {
        // True when at least one row matched the ID.
        return database.delete(table, "id=?", new String[]{ID}) != 0;
    }
}
