/*
 * Stores network-sourced configuration objects (applications, places, floors, departments, inputs
 * and geofences), saved JSON batches and queued network operations in an SQLCipher database, and
 * rebuilds objects from it. Table schemas are concatenated from the column-name constants and type
 * fragments, and each ALL_*_COLUMNS array drives both a plain INSERT and an INSERT OR REPLACE
 * string that callers compile into SQLiteStatements. The static add* methods then bind one
 * object's fields by 1-based position in that same column order. Reading runs the other way: each
 * static load* method walks a caller-supplied cursor by column index, decodes JSON-encoded fields,
 * passes objects to ProximiioService (or collects operations) and closes the cursor. onCreate
 * builds all eight tables, onUpgrade migrates schemas from version 2 upward, and clear drops and
 * recreates everything.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A database for storing incoming network data. Does not keep a very fancy structure
 * but does the job.
 */
class ProximiioDatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "ProximiioDatabaseHelper";


	/**
	 * The package-visible column and table names (id, enterID, enterTime, batchType, json and the
	 * TABLE_ constants) are the ones other code in the package can use to build its own queries;
	 * the rest are used only inside this class.
	 */
	static final String COLUMN_ID = "id";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_EDDYSTONES = "eddyStones";
	private static final String COLUMN_IBEACONS = "iBeacons";
	private static final String COLUMN_INDOORATLAS = "indoorAtlas";
	private static final String COLUMN_INDOORATLAS_API_KEY = "indoorAtlasApiKey";
	private static final String COLUMN_INDOORATLAS_API_KEY_SECRET = "indoorAtlasApiKeySecret";
	private static final String COLUMN_NATIVE_POSITIONING = "nativePositioning";
	private static final String COLUMN_NATIVE_ACCURACY = "nativeAccuracy";
	private static final String COLUMN_BLUETOOTH_TRILATERATION = "bluetoothTrilateration";
	private static final String COLUMN_REMOTE_MODE = "remoteMode";
	private static final String COLUMN_IS_NETWORK_INTERVAL = "isNetworkInterval";
	private static final String COLUMN_NETWORK_INTERVAL = "networkInterval";
	private static final String COLUMN_GEOFENCE_POSITIONING = "geofencePositioning";
	private static final String COLUMN_NATIVE_ACTIVATION_TIME = "nativeActivationTime";
	private static final String COLUMN_LAT = "lat";
	private static final String COLUMN_LON = "lon";
	private static final String COLUMN_TAGS = "tags";
	private static final String COLUMN_ADDRESS = "address";
	private static final String COLUMN_INDOORATLAS_VENUE_ID = "indoorAtlasVenueID";
	private static final String COLUMN_NODES = "nodes";
	private static final String COLUMN_PARENT_ID = "parentID";
	private static final String COLUMN_INDOORATLAS_FLOOR_PLAN_ID = "indoorAtlasFloorPlanID";
	private static final String COLUMN_FLOOR_PLAN_URL = "floorPlanURL";
	private static final String COLUMN_ANCHORS = "anchors";
	private static final String COLUMN_FLOOR_NUMBER = "floorNumber";
	private static final String COLUMN_FLOOR_PLAN_FLIPPED = "floorPlanFlipped";
	private static final String COLUMN_FLOOR_PLAN_WIDTH = "floorPlanWidth";
	private static final String COLUMN_FLOOR_PLAN_HEIGHT = "floorPlanHeight";
	private static final String COLUMN_FLOOR_PLAN_HEADING = "floorPlanHeading";
	private static final String COLUMN_FLOOR_PLAN_SIDE_WIDTH = "floorPlanSideWidth";
	private static final String COLUMN_FLOOR_PLAN_SIDE_HEIGHT = "floorPlanSideHeight";
	private static final String COLUMN_FLOOR_PLAN_PIVOT_LAT = "floorPlanPivotLat";
	private static final String COLUMN_FLOOR_PLAN_PIVOT_LON = "floorPlanPivotLon";
	private static final String COLUMN_EXCLUSIVE_TRILATERATION = "exclusiveTrilateration";
	private static final String COLUMN_MODIFY_POSITIONING = "modifyPositioning";
	private static final String COLUMN_INPUT_TYPE = "inputType";
	private static final String COLUMN_BEACON_FILTER = "beaconFilter";
	private static final String COLUMN_RADIUS = "radius";
	static final String COLUMN_ENTER_ID = "enterID";
	static final String COLUMN_ENTER_TIME = "enterTime";
	private static final String COLUMN_POLYGON = "polygon";
	private static final String COLUMN_OFFLINE_OUTPUT = "offlineOutput";
	static final String COLUMN_BATCH_TYPE = "batchType";
	static final String COLUMN_JSON = "json";
	private static final String COLUMN_OPERATION = "operation";
	private static final String COLUMN_URL = "url";
	private static final String COLUMN_DATA = "data";
	private static final String COLUMN_CONTENT_TYPE = "contentType";
	private static final String COLUMN_DESCRIPTION = "description";


	/**
	 * Type fragments for the CREATE TABLE strings. Each non-END fragment ends in ", " so the next
	 * column can follow, and each _END fragment closes the statement with ");", so exactly the
	 * last column of a table must use an _END variant. Appending a column means moving the _END to
	 * it.
	 */
	private static final String DATA_TEXT_PRIMARY_KEY = " TEXT PRIMARY KEY NOT NULL, ";
	private static final String DATA_INTEGER_PRIMARY_KEY = " INTEGER PRIMARY KEY, ";
	private static final String DATA_TEXT = " TEXT NOT NULL, ";
	private static final String DATA_TEXT_END = " TEXT NOT NULL);";
	private static final String DATA_TEXT_NULLABLE = " TEXT, ";
	private static final String DATA_TEXT_NULLABLE_END = " TEXT);";
	private static final String DATA_INTEGER = " INTEGER NOT NULL, ";
	private static final String DATA_INTEGER_END = " INTEGER NOT NULL);";
	private static final String DATA_INTEGER_NULLABLE = " INTEGER, ";
	private static final String DATA_DOUBLE = " REAL NOT NULL, ";
	private static final String DATA_DOUBLE_NULLABLE = " REAL, ";
	private static final String DATA_DOUBLE_NULLABLE_END = " REAL);";


	/**
	 * Every Applications column except the two API-key columns is NOT NULL, so addApplication must
	 * bind a value for each of them. Flags are stored as INTEGER 0 or 1.
	 */
	private static final String CREATE_APPLICATIONS_TABLE =
			"CREATE TABLE Applications( "
			+ COLUMN_ID + DATA_TEXT_PRIMARY_KEY
			+ COLUMN_NAME + DATA_TEXT
			+ COLUMN_EDDYSTONES + DATA_INTEGER
			+ COLUMN_IBEACONS + DATA_INTEGER
			+ COLUMN_INDOORATLAS + DATA_INTEGER
			+ COLUMN_INDOORATLAS_API_KEY + DATA_TEXT_NULLABLE
			+ COLUMN_INDOORATLAS_API_KEY_SECRET + DATA_TEXT_NULLABLE
			+ COLUMN_NATIVE_POSITIONING + DATA_INTEGER
			+ COLUMN_NATIVE_ACCURACY + DATA_INTEGER
			+ COLUMN_BLUETOOTH_TRILATERATION + DATA_INTEGER
			+ COLUMN_REMOTE_MODE + DATA_INTEGER
			+ COLUMN_IS_NETWORK_INTERVAL + DATA_INTEGER
			+ COLUMN_NETWORK_INTERVAL + DATA_INTEGER
			+ COLUMN_GEOFENCE_POSITIONING + DATA_INTEGER
			+ COLUMN_NATIVE_ACTIVATION_TIME + DATA_INTEGER_END;


	/**
	 * lat and lon are NOT NULL REAL, while tags and nodes hold JSON array text written by addPlace
	 * and parsed back by loadPlaces.
	 */
	private static final String CREATE_PLACES_TABLE =
			"CREATE TABLE Places( "
			+ COLUMN_ID + DATA_TEXT_PRIMARY_KEY
			+ COLUMN_NAME + DATA_TEXT
			+ COLUMN_LAT + DATA_DOUBLE
			+ COLUMN_LON + DATA_DOUBLE
			+ COLUMN_TAGS + DATA_TEXT_NULLABLE
			+ COLUMN_ADDRESS + DATA_TEXT_NULLABLE
			+ COLUMN_INDOORATLAS_VENUE_ID + DATA_TEXT_NULLABLE
			+ COLUMN_NODES + DATA_TEXT_NULLABLE_END;


	/**
	 * Apart from id and name, every Floors column is nullable, because addFloor binds NULL to the
	 * floor-plan columns when the floor has no plan and to anchors, URL and floor number when they
	 * are absent.
	 */
	private static final String CREATE_FLOORS_TABLE =
			"CREATE TABLE Floors( "
					+ COLUMN_ID + DATA_TEXT_PRIMARY_KEY
					+ COLUMN_NAME + DATA_TEXT
					+ COLUMN_PARENT_ID + DATA_TEXT_NULLABLE
					+ COLUMN_INDOORATLAS_FLOOR_PLAN_ID + DATA_TEXT_NULLABLE
					+ COLUMN_FLOOR_PLAN_URL + DATA_TEXT_NULLABLE
					+ COLUMN_ANCHORS + DATA_TEXT_NULLABLE
					+ COLUMN_FLOOR_NUMBER + DATA_INTEGER_NULLABLE
					+ COLUMN_FLOOR_PLAN_FLIPPED + DATA_INTEGER_NULLABLE
					+ COLUMN_FLOOR_PLAN_WIDTH + DATA_DOUBLE_NULLABLE
					+ COLUMN_FLOOR_PLAN_HEIGHT + DATA_DOUBLE_NULLABLE
					+ COLUMN_FLOOR_PLAN_HEADING + DATA_DOUBLE_NULLABLE
					+ COLUMN_FLOOR_PLAN_SIDE_WIDTH + DATA_DOUBLE_NULLABLE
					+ COLUMN_FLOOR_PLAN_SIDE_HEIGHT + DATA_DOUBLE_NULLABLE
					+ COLUMN_FLOOR_PLAN_PIVOT_LAT + DATA_DOUBLE_NULLABLE
					+ COLUMN_FLOOR_PLAN_PIVOT_LON + DATA_DOUBLE_NULLABLE_END;


	/**
	 * The five positioning-flag columns after tags are NOT NULL, so addDepartment binds each as 0
	 * or 1.
	 */
	private static final String CREATE_DEPARTMENTS_TABLE =
			"CREATE TABLE Departments( "
					+ COLUMN_ID + DATA_TEXT_PRIMARY_KEY
					+ COLUMN_NAME + DATA_TEXT
					+ COLUMN_PARENT_ID + DATA_TEXT_NULLABLE
					+ COLUMN_TAGS + DATA_TEXT_NULLABLE
					+ COLUMN_EXCLUSIVE_TRILATERATION + DATA_INTEGER
					+ COLUMN_MODIFY_POSITIONING + DATA_INTEGER
					+ COLUMN_EDDYSTONES + DATA_INTEGER
					+ COLUMN_IBEACONS + DATA_INTEGER
					+ COLUMN_INDOORATLAS + DATA_INTEGER
					+ COLUMN_NATIVE_POSITIONING + DATA_INTEGER_END;


	/**
	 * inputType stores the integer from InputType.getInt(), and beaconFilter holds a JSON object
	 * string or NULL.
	 */
	private static final String CREATE_INPUTS_TABLE =
			"CREATE TABLE Inputs( "
					+ COLUMN_ID + DATA_TEXT_PRIMARY_KEY
					+ COLUMN_NAME + DATA_TEXT
					+ COLUMN_PARENT_ID + DATA_TEXT_NULLABLE
					+ COLUMN_INPUT_TYPE + DATA_INTEGER
					+ COLUMN_LAT + DATA_DOUBLE
					+ COLUMN_LON + DATA_DOUBLE
					+ COLUMN_BEACON_FILTER + DATA_TEXT_NULLABLE_END;


	/**
	 * enterID and enterTime may be NULL; loadGeofences keeps a NULL enterTime as a null Long
	 * instead of 0.
	 */
	private static final String CREATE_GEOFENCES_TABLE =
			"CREATE TABLE Geofences( "
					+ COLUMN_ID + DATA_TEXT_PRIMARY_KEY
					+ COLUMN_NAME + DATA_TEXT
					+ COLUMN_PARENT_ID + DATA_TEXT_NULLABLE
					+ COLUMN_LAT + DATA_DOUBLE
					+ COLUMN_LON + DATA_DOUBLE
					+ COLUMN_RADIUS + DATA_DOUBLE
					+ COLUMN_ADDRESS + DATA_TEXT_NULLABLE
					+ COLUMN_ENTER_ID + DATA_TEXT_NULLABLE
					+ COLUMN_ENTER_TIME + DATA_INTEGER_NULLABLE
					+ COLUMN_POLYGON + DATA_TEXT_NULLABLE
					+ COLUMN_OFFLINE_OUTPUT + DATA_TEXT_NULLABLE_END;


	/**
	 * batchType is the primary key, so the table holds at most one JSON string per batch type.
	 */
	static final String TABLE_BATCHES = "Batches";
	private static final String CREATE_BATCHES_TABLE =
			"CREATE TABLE " + TABLE_BATCHES + "( "
					+ COLUMN_BATCH_TYPE + DATA_TEXT_PRIMARY_KEY
					+ COLUMN_JSON + DATA_TEXT_END;


	/**
	 * The id column is INTEGER PRIMARY KEY and is left out of insertOperation, so SQLite assigns
	 * it when an operation is inserted; loadOperations reads it back at cursor index 0.
	 */
	static final String TABLE_OPERATIONS = "Operations";
	private static final String CREATE_OPERATIONS_TABLE =
			"CREATE TABLE " + TABLE_OPERATIONS + "( "
					+ COLUMN_ID + DATA_INTEGER_PRIMARY_KEY
					+ COLUMN_OPERATION + DATA_INTEGER
					+ COLUMN_URL + DATA_TEXT
					+ COLUMN_DATA + DATA_TEXT
					+ COLUMN_CONTENT_TYPE + DATA_TEXT
					+ COLUMN_DESCRIPTION + DATA_TEXT_END;

	/**
	 * With plain INSERT, a row whose key already exists fails with a constraint error. INSERT OR
	 * REPLACE deletes the conflicting row and inserts the new one, which is how the update strings
	 * overwrite an object with the same id.
	 */
	private static final String INSERT = "INSERT INTO ";
	private static final String INSERT_OR_REPLACE = "INSERT OR REPLACE INTO ";


	static final String TABLE_APPLICATIONS = "Applications";
	/**
	 * The order of this array fixes the column order of insertApplication and updateApplication,
	 * and with it the bind positions 1 to 15 in addApplication. loadApplications reads indices 0
	 * to 14 in the same order, so the cursor it receives must select these columns in this order.
	 */
	private static final String [] ALL_APPLICATION_COLUMNS = {
			COLUMN_ID,
			COLUMN_NAME,
			COLUMN_EDDYSTONES,
			COLUMN_IBEACONS,
			COLUMN_INDOORATLAS,
			COLUMN_INDOORATLAS_API_KEY,
			COLUMN_INDOORATLAS_API_KEY_SECRET,
			COLUMN_NATIVE_POSITIONING,
			COLUMN_NATIVE_ACCURACY,
			COLUMN_BLUETOOTH_TRILATERATION,
			COLUMN_REMOTE_MODE,
			COLUMN_IS_NETWORK_INTERVAL,
			COLUMN_NETWORK_INTERVAL,
			COLUMN_GEOFENCE_POSITIONING,
			COLUMN_NATIVE_ACTIVATION_TIME
	};
	/**
	 * The insert and update strings are instance fields built by buildRequest when the helper is
	 * constructed. This works because buildRequest reads only its arguments and the static
	 * constants, which are already set.
	 */
	private String insertApplication = buildRequest(ALL_APPLICATION_COLUMNS, TABLE_APPLICATIONS, INSERT);


	static final String TABLE_PLACES = "Places";
	/**
	 * Order fixes the bind positions in addPlace and the read indices in loadPlaces.
	 */
	private static final String [] ALL_PLACE_COLUMNS = {
			COLUMN_ID,
			COLUMN_NAME,
			COLUMN_LAT,
			COLUMN_LON,
			COLUMN_TAGS,
			COLUMN_ADDRESS,
			COLUMN_INDOORATLAS_VENUE_ID,
			COLUMN_NODES
	};
	private String insertPlace = buildRequest(ALL_PLACE_COLUMNS, TABLE_PLACES, INSERT);


	static final String TABLE_FLOORS = "Floors";
	/**
	 * Order fixes the bind positions 1 to 15 in addFloor and the read indices 0 to 14 in
	 * loadFloors.
	 */
	private static final String [] ALL_FLOOR_COLUMNS = {
				COLUMN_ID,
				COLUMN_NAME,
				COLUMN_PARENT_ID,
				COLUMN_INDOORATLAS_FLOOR_PLAN_ID,
				COLUMN_FLOOR_PLAN_URL,
				COLUMN_ANCHORS,
				COLUMN_FLOOR_NUMBER,
				COLUMN_FLOOR_PLAN_FLIPPED,
				COLUMN_FLOOR_PLAN_WIDTH,
				COLUMN_FLOOR_PLAN_HEIGHT,
				COLUMN_FLOOR_PLAN_HEADING,
				COLUMN_FLOOR_PLAN_SIDE_WIDTH,
				COLUMN_FLOOR_PLAN_SIDE_HEIGHT,
				COLUMN_FLOOR_PLAN_PIVOT_LAT,
				COLUMN_FLOOR_PLAN_PIVOT_LON
		};
	private String insertFloor = buildRequest(ALL_FLOOR_COLUMNS, TABLE_FLOORS, INSERT);


	static final String TABLE_DEPARTMENTS = "Departments";
	/**
	 * Order fixes the bind positions 1 to 10 in addDepartment and the read indices 0 to 9 in
	 * loadDepartments.
	 */
	private static final String [] ALL_DEPARTMENT_COLUMNS = {
			COLUMN_ID,
			COLUMN_NAME,
			COLUMN_PARENT_ID,
			COLUMN_TAGS,
			COLUMN_EXCLUSIVE_TRILATERATION,
			COLUMN_MODIFY_POSITIONING,
			COLUMN_EDDYSTONES,
			COLUMN_IBEACONS,
			COLUMN_INDOORATLAS,
			COLUMN_NATIVE_POSITIONING
	};
	private String insertDepartment = buildRequest(ALL_DEPARTMENT_COLUMNS, TABLE_DEPARTMENTS, INSERT);


	static final String TABLE_INPUTS = "Inputs";
	/**
	 * Order fixes the bind positions 1 to 7 in addInput and the read indices 0 to 6 in loadInputs.
	 */
	private static final String [] ALL_INPUT_COLUMNS = {
			COLUMN_ID,
			COLUMN_NAME,
			COLUMN_PARENT_ID,
			COLUMN_INPUT_TYPE,
			COLUMN_LAT,
			COLUMN_LON,
			COLUMN_BEACON_FILTER
	};
	private String insertInput = buildRequest(ALL_INPUT_COLUMNS, TABLE_INPUTS, INSERT);


	static final String TABLE_GEOFENCES = "Geofences";
	/**
	 * Order fixes the bind positions 1 to 11 in addGeofence and the read indices 0 to 10 in
	 * loadGeofences.
	 */
	private static final String [] ALL_GEOFENCE_COLUMNS = {
			COLUMN_ID,
			COLUMN_NAME,
			COLUMN_PARENT_ID,
			COLUMN_LAT,
			COLUMN_LON,
			COLUMN_RADIUS,
			COLUMN_ADDRESS,
			COLUMN_ENTER_ID,
			COLUMN_ENTER_TIME,
			COLUMN_POLYGON,
			COLUMN_OFFLINE_OUTPUT
	};
	private String insertGeofence = buildRequest(ALL_GEOFENCE_COLUMNS, TABLE_GEOFENCES, INSERT);
	/**
	 * id is left out so that each inserted operation gets a new generated key. The bind positions
	 * in addOperation therefore start at operation = 1, while loadOperations, which also reads id,
	 * sees operation at index 1 and description at index 5.
	 */
	private static final String [] ALL_OPERATION_COLUMNS = {
			COLUMN_OPERATION,
			COLUMN_URL,
			COLUMN_DATA,
			COLUMN_CONTENT_TYPE,
			COLUMN_DESCRIPTION
	};
	/**
	 * The Operations table has no update string, only a plain INSERT.
	 */
	private String insertOperation = buildRequest(ALL_OPERATION_COLUMNS, TABLE_OPERATIONS, INSERT);


	/**
	 * Same columns and placeholders as the matching insert strings, but prefixed with INSERT OR
	 * REPLACE, so writing an object whose id already exists replaces that row.
	 */
	private String updateApplication = buildRequest(ALL_APPLICATION_COLUMNS, TABLE_APPLICATIONS, INSERT_OR_REPLACE);
	private String updatePlace = buildRequest(ALL_PLACE_COLUMNS, TABLE_PLACES, INSERT_OR_REPLACE);
	private String updateFloor = buildRequest(ALL_FLOOR_COLUMNS, TABLE_FLOORS, INSERT_OR_REPLACE);
	private String updateDepartment = buildRequest(ALL_DEPARTMENT_COLUMNS, TABLE_DEPARTMENTS, INSERT_OR_REPLACE);
	private String updateInput = buildRequest(ALL_INPUT_COLUMNS, TABLE_INPUTS, INSERT_OR_REPLACE);
	private String updateGeofence = buildRequest(ALL_GEOFENCE_COLUMNS, TABLE_GEOFENCES, INSERT_OR_REPLACE);


	/**
	 * The getters hand out the prepared SQL strings so callers can compile them and pass the
	 * statement to the matching static add* method.
	 */
	String getInsertApplication() {
		return insertApplication;
	}

	String getInsertPlace() {
		return insertPlace;
	}

	String getInsertFloor() {
		return insertFloor;
	}

	String getInsertDepartment() {
		return insertDepartment;
	}

	String getInsertInput() {
		return insertInput;
	}

	String getInsertGeofence() {
		return insertGeofence;
	}

	String getInsertOperation() {
		return insertOperation;
	}

	String getUpdateApplication() {
		return updateApplication;
	}

	String getUpdatePlace() {
		return updatePlace;
	}

	String getUpdateFloor() {
		return updateFloor;
	}

	String getUpdateDepartment() {
		return updateDepartment;
	}

	String getUpdateInput() {
		return updateInput;
	}

	String getUpdateGeofence() {
		return updateGeofence;
	}


	/**
	 * Raising VERSION above the version stored on the device makes the open helper call onUpgrade
	 * with the old number. Any schema change needs both a new step in onUpgrade and a matching
	 * change to the CREATE strings used by onCreate.
	 */
	static final String DATABASE_NAME = "ProximiioDatabase";
	private static final int VERSION = 12;


	/**
	 * Starts false and is set to true only by onCreate, which also runs through clear. It
	 * therefore reports true only when this helper instance has created the tables, and only after
	 * the database has been opened through it, because the open helper calls onCreate when the
	 * database is first opened.
	 */
	private boolean firstInit;


	boolean firstInit() {
		return firstInit;
	}


	/**
	 * Passes no cursor factory, so the library's default cursors are used. The database is not
	 * opened here.
	 */
	ProximiioDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);

	}


	/**
	 * Creates all eight tables from the full current schemas, so a fresh database needs no upgrade
	 * steps. It sets firstInit so callers can tell that the tables start empty.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_APPLICATIONS_TABLE);
		db.execSQL(CREATE_PLACES_TABLE);
		db.execSQL(CREATE_FLOORS_TABLE);
		db.execSQL(CREATE_DEPARTMENTS_TABLE);
		db.execSQL(CREATE_INPUTS_TABLE);
		db.execSQL(CREATE_GEOFENCES_TABLE);
		db.execSQL(CREATE_BATCHES_TABLE);
		db.execSQL(CREATE_OPERATIONS_TABLE);

		firstInit = true;
	}


	/**
	 * The steps are cumulative: each block runs when the stored version is at or below the version
	 * it upgrades from, so an old database passes through every later block in order. For example,
	 * oldVersion 5 skips the first three blocks and runs the blocks for 5 through 11, ending at
	 * the current schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A database older than version 2 is not migrated; the else branch drops and recreates
		// every table instead.
		if (oldVersion >= 2) {
		    // This block uses equality and the others use <=, but the else branch already covers
		    // anything below 2, so for these inputs the effect is the same. The two columns are
		    // NOT NULL, so SQLite requires the defaults given here to fill existing rows.
		    if (oldVersion == 2) {
				db.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_IS_NETWORK_INTERVAL + " INTEGER NOT NULL DEFAULT 0");
				db.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_NETWORK_INTERVAL + " INTEGER NOT NULL DEFAULT 300000");
			}
			// The two geofence-entry columns are added without NOT NULL, matching the nullable
			// definitions in CREATE_GEOFENCES_TABLE.
			if (oldVersion <= 3) {
				db.execSQL("ALTER TABLE " + TABLE_GEOFENCES + " ADD COLUMN " + COLUMN_ENTER_ID + " TEXT");
				db.execSQL("ALTER TABLE " + TABLE_GEOFENCES + " ADD COLUMN " + COLUMN_ENTER_TIME + " INTEGER");
			}
			// Existing applications get 0 in this column, which loadApplications reads as false.
			if (oldVersion <= 4) {
				db.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_GEOFENCE_POSITIONING + " INTEGER NOT NULL DEFAULT 0");
			}
			if (oldVersion <= 5) {
				db.execSQL("ALTER TABLE " + TABLE_GEOFENCES + " ADD COLUMN " + COLUMN_POLYGON + " TEXT");
			}
			// SQLite here cannot drop a column, so the table is rebuilt without the columns that
			// are not listed. CREATE TABLE AS SELECT copies only the data, so the rebuilt table
			// has no NOT NULL constraints, and a unique index on id stands in for the PRIMARY KEY
			// that INSERT OR REPLACE replaces by.
			if (oldVersion <= 6) {
				// The rename, copy, drop and index steps run in one transaction, so if any of them
				// throws, endTransaction rolls all of them back and the original Applications
				// table is kept.
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " RENAME TO " + TABLE_APPLICATIONS + "_old");
					db.execSQL(
							"CREATE TABLE " + TABLE_APPLICATIONS + " AS " +
									"SELECT " +
									COLUMN_ID + ", " +
									COLUMN_NAME + ", " +
									COLUMN_EDDYSTONES + ", " +
									COLUMN_IBEACONS + ", " +
									COLUMN_INDOORATLAS + ", " +
									COLUMN_INDOORATLAS_API_KEY + ", " +
									COLUMN_INDOORATLAS_API_KEY_SECRET + ", " +
									COLUMN_NATIVE_POSITIONING + ", " +
									COLUMN_NATIVE_ACCURACY + ", " +
									COLUMN_BLUETOOTH_TRILATERATION + ", " +
									COLUMN_REMOTE_MODE + ", " +
									COLUMN_IS_NETWORK_INTERVAL + ", " +
									COLUMN_NETWORK_INTERVAL + ", " +
									COLUMN_GEOFENCE_POSITIONING +
									" FROM " + TABLE_APPLICATIONS + "_old");
					db.execSQL("DROP TABLE " + TABLE_APPLICATIONS + "_old");
					// Without this unique index the rebuilt table would have no key, and
					// updateApplication's INSERT OR REPLACE would add duplicate rows instead of
					// replacing them.
					db.execSQL("CREATE UNIQUE INDEX " + TABLE_APPLICATIONS + "_id ON " + TABLE_APPLICATIONS + "(" + COLUMN_ID + ")");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			// This step comes after the rebuild so the new column is added to the rebuilt table.
			// Existing rows get the default of 60000.
			if (oldVersion <= 7) {
				db.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_NATIVE_ACTIVATION_TIME + " INTEGER NOT NULL DEFAULT 60000");
			}
			// This is the same rebuild pattern as the version 6 block, applied to Floors.
			// Constraints are lost and the index is added in the same way, and only the listed
			// columns survive.
			if (oldVersion <= 8) {
				// Same transaction guard as the Applications rebuild: a failure rolls back to the
				// original Floors table.
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE " + TABLE_FLOORS + " RENAME TO " + TABLE_FLOORS + "_old");
					db.execSQL(
							"CREATE TABLE " + TABLE_FLOORS + " AS " +
									"SELECT " +
									COLUMN_ID + ", " +
									COLUMN_NAME + ", " +
									COLUMN_PARENT_ID + ", " +
									COLUMN_INDOORATLAS_FLOOR_PLAN_ID + ", " +
									COLUMN_FLOOR_PLAN_URL + ", " +
									COLUMN_ANCHORS + ", " +
									COLUMN_FLOOR_NUMBER + ", " +
									COLUMN_FLOOR_PLAN_FLIPPED + ", " +
									COLUMN_FLOOR_PLAN_WIDTH + ", " +
									COLUMN_FLOOR_PLAN_HEIGHT + ", " +
									COLUMN_FLOOR_PLAN_HEADING + ", " +
									COLUMN_FLOOR_PLAN_SIDE_WIDTH + ", " +
									COLUMN_FLOOR_PLAN_SIDE_HEIGHT + ", " +
									COLUMN_FLOOR_PLAN_PIVOT_LAT + ", " +
									COLUMN_FLOOR_PLAN_PIVOT_LON +
									" FROM " + TABLE_FLOORS + "_old");
					db.execSQL("DROP TABLE " + TABLE_FLOORS + "_old");
					db.execSQL("CREATE UNIQUE INDEX " + TABLE_FLOORS + "_id ON " + TABLE_FLOORS + "(" + COLUMN_ID + ")");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			// The new column is nullable, so existing geofences load with no offline output.
			if (oldVersion <= 9) {
				db.execSQL("ALTER TABLE " + TABLE_GEOFENCES + " ADD COLUMN " + COLUMN_OFFLINE_OUTPUT + " TEXT");
			}
			// Before version 11 these two tables did not exist, so they are created here with the
			// same statements onCreate uses.
			if (oldVersion <= 10) {
				db.execSQL(CREATE_BATCHES_TABLE);
				db.execSQL(CREATE_OPERATIONS_TABLE);
			}
			// Existing departments get modifyPositioning 0 and 1 for the four positioning-source
			// columns, which loadDepartments reads as false and true respectively.
			if (oldVersion <= 11) {
				db.execSQL("ALTER TABLE " + TABLE_DEPARTMENTS + " ADD COLUMN " + COLUMN_MODIFY_POSITIONING + " INTEGER NOT NULL DEFAULT 0");
				db.execSQL("ALTER TABLE " + TABLE_DEPARTMENTS + " ADD COLUMN " + COLUMN_EDDYSTONES + " INTEGER NOT NULL DEFAULT 1");
				db.execSQL("ALTER TABLE " + TABLE_DEPARTMENTS + " ADD COLUMN " + COLUMN_IBEACONS + " INTEGER NOT NULL DEFAULT 1");
				db.execSQL("ALTER TABLE " + TABLE_DEPARTMENTS + " ADD COLUMN " + COLUMN_INDOORATLAS + " INTEGER NOT NULL DEFAULT 1");
				db.execSQL("ALTER TABLE " + TABLE_DEPARTMENTS + " ADD COLUMN " + COLUMN_NATIVE_POSITIONING + " INTEGER NOT NULL DEFAULT 1");
			}
		} else {
		    // Rebuilding from scratch discards all stored rows, including batches and queued
		    // operations, and sets firstInit through onCreate.
		    clear(db);
        }
	}


	/**
	 * DROP TABLE IF EXISTS lets this run on a schema where some tables are missing. Calling
	 * onCreate afterwards leaves all eight tables present and empty, and sets firstInit to true.
	 */
	void clear(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPLICATIONS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLACES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FLOORS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEPARTMENTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_INPUTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOFENCES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BATCHES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_OPERATIONS);

        onCreate(db);
	}


	/**
	 * Produces a positional-parameter statement with one "?" per column. For example, columns {id,
	 * name}, table Places and prefix INSERT produce "INSERT INTO Places (id, name) VALUES (?,
	 * ?);". The first loop writes the column list and closes it with ") VALUES (" after the last
	 * name. Every array passed here is non-empty, which that closing step depends on.
	 */
	private String buildRequest(String[] columns, String table, String prefix) {
		StringBuilder builder = new StringBuilder(prefix);
		builder.append(table);
		builder.append(" (");
		for (int i = 0; i < columns.length; i++) {
			builder.append(columns[i]);
			if (i != columns.length - 1) {
				builder.append(", ");
			} else {
				builder.append(") VALUES (");
			}
		}
		// Placeholders are emitted in the same count as the columns, so bind position n in the
		// add* methods refers to columns[n - 1].
		for (int i = 0; i < columns.length; i++) {
			if (i != columns.length - 1) {
				builder.append("?, ");
			} else {
				builder.append("?);");
			}
		}
		return builder.toString();
	}


	/**
	 * Binds one application into a compiled insert or update statement using the column order of
	 * ALL_APPLICATION_COLUMNS. Booleans become 1 or 0, and the two API-key columns receive NULL
	 * when the key is absent, since only they are nullable in the table. The caller executes the
	 * statement.
	 */
	static void addApplication(SQLiteStatement compiledStatement, ProximiioApplication application) {
		compiledStatement.bindString(1, application.getID());
		compiledStatement.bindString(2, application.getName());
		compiledStatement.bindLong(3, application.isEddystones() ? 1 : 0);
		compiledStatement.bindLong(4, application.isIBeacons() ? 1 : 0);
		compiledStatement.bindLong(5, application.isIndoorAtlas() ? 1 : 0);
		if (application.getIndoorAtlasApiKey() != null) {
			compiledStatement.bindString(6, application.getIndoorAtlasApiKey());
		} else {
			compiledStatement.bindNull(6);
		}
		if (application.getIndoorAtlasApiKeySecret() != null) {
			compiledStatement.bindString(7, application.getIndoorAtlasApiKeySecret());
		} else {
			compiledStatement.bindNull(7);
		}
		compiledStatement.bindLong(8, application.isNativePositioning() ? 1 : 0);
		// Stores the enum's integer form; loadApplications turns it back with
		// NativeAccuracy.fromInt.
		compiledStatement.bindLong(9, application.getNativeAccuracy().getInt());
		compiledStatement.bindLong(10, application.isBluetoothTrilateration() ? 1 : 0);
		compiledStatement.bindLong(11, application.isRemoteMode() ? 1 : 0);
		compiledStatement.bindLong(12, application.isNetworkInterval() ? 1 : 0);
		compiledStatement.bindLong(13, application.getNetworkInterval());
		compiledStatement.bindLong(14, application.isGeofencePositioning() ? 1 : 0);
		compiledStatement.bindLong(15, application.getNativeActivationTime());
	}


	/**
	 * Empty tags, address, venue ID and node lists are all stored as NULL rather than as empty
	 * values. On reload, tags therefore come back as an empty array from getTags, while address
	 * and venue ID come back as null rather than as empty strings.
	 */
	static void addPlace(SQLiteStatement compiledStatement, ProximiioPlace place) {
		compiledStatement.bindString(1, place.getID());
		compiledStatement.bindString(2, place.getName());
		compiledStatement.bindDouble(3, place.getLat());
		compiledStatement.bindDouble(4, place.getLon());
		String[] tags = place.getTags();
		// Tags are stored as JSON array text, which getTags parses back into a String array.
		if (tags != null && tags.length != 0) {
			JSONArray tagsArray = ProximiioJSONHelper.stringArrayToJSON(tags);
			compiledStatement.bindString(5, tagsArray.toString());
		} else {
			compiledStatement.bindNull(5);
		}
		if (place.getAddress() != null && !place.getAddress().isEmpty()) {
			compiledStatement.bindString(6, place.getAddress());
		} else {
			compiledStatement.bindNull(6);
		}
		if (place.getIndoorAtlasVenueID() != null && !place.getIndoorAtlasVenueID().isEmpty()) {
			compiledStatement.bindString(7, place.getIndoorAtlasVenueID());
		} else {
			compiledStatement.bindNull(7);
		}
		// Nodes are stored only when the helper produces a JSON array; a null result from the
		// helper also falls back to NULL, so loadPlaces then gets null nodes.
		if (place.getPathfindingNodes() != null && !place.getPathfindingNodes().isEmpty()) {
            JSONArray nodes = ProximiioJSONHelper.getPathfindingNodeJSON(place.getPathfindingNodes());
            if (nodes != null) {
				compiledStatement.bindString(8, nodes.toString());
			} else {
				compiledStatement.bindNull(8);
			}
		} else {
			compiledStatement.bindNull(8);
		}
	}


	/**
	 * Binds a floor by ALL_FLOOR_COLUMNS order. Anchors are stored as JSON coordinate-array text,
	 * and the floor number is kept NULL when absent so loadFloors can restore null rather than 0.
	 */
	static void addFloor(SQLiteStatement compiledStatement, ProximiioFloor floor) {
		compiledStatement.bindString(1, floor.getID());
		compiledStatement.bindString(2, floor.getName());

		if (floor.getParentID() != null) {
			compiledStatement.bindString(3, floor.getParentID());
		} else {
			compiledStatement.bindNull(3);
		}

		if (floor.getIndoorAtlasFloorPlanID() != null) {
			compiledStatement.bindString(4, floor.getIndoorAtlasFloorPlanID());
		} else {
			compiledStatement.bindNull(4);
		}

		if (floor.getFloorPlanURL() != null && !floor.getFloorPlanURL().isEmpty()) {
			compiledStatement.bindString(5, floor.getFloorPlanURL());
		} else {
			compiledStatement.bindNull(5);
		}

		double [][] anchors = floor.getAnchors();
		if (anchors != null && anchors.length != 0) {
			JSONArray anchorsJSON = ProximiioJSONHelper.getCoordinateArrayJSON(anchors);
			if (anchorsJSON != null) {
				compiledStatement.bindString(6, anchorsJSON.toString());
			} else {
				compiledStatement.bindNull(6);
			}
		} else {
			compiledStatement.bindNull(6);
		}

		if (floor.getFloorNumber() != null) {
			compiledStatement.bindLong(7, floor.getFloorNumber());
		} else {
			compiledStatement.bindNull(7);
		}

		// The eight floor-plan columns are written only for floors with a plan; otherwise all of
		// them are set to NULL. A missing pivot nulls just columns 14 and 15.
		if (floor.hasFloorPlan()) {
			compiledStatement.bindLong(8, floor.getFloorPlanFlipped() ? 1 : 0);
			compiledStatement.bindDouble(9, floor.getFloorPlanWidth());
			compiledStatement.bindDouble(10, floor.getFloorPlanHeight());
			compiledStatement.bindDouble(11, floor.getFloorPlanHeading());
			compiledStatement.bindDouble(12, floor.getFloorPlanSideWidth());
			compiledStatement.bindDouble(13, floor.getFloorPlanSideHeight());
            double[] pivot = floor.getFloorPlanPivot();
            if (pivot != null) {
				compiledStatement.bindDouble(14, pivot[0]);
				compiledStatement.bindDouble(15, pivot[1]);
			} else {
				compiledStatement.bindNull(14);
				compiledStatement.bindNull(15);
			}
		} else {
			compiledStatement.bindNull(8);
			compiledStatement.bindNull(9);
			compiledStatement.bindNull(10);
			compiledStatement.bindNull(11);
			compiledStatement.bindNull(12);
			compiledStatement.bindNull(13);
			compiledStatement.bindNull(14);
			compiledStatement.bindNull(15);
		}
	}


	/**
	 * Binds a department by ALL_DEPARTMENT_COLUMNS order. Tags use the same JSON encoding as
	 * places, and all six flags are stored as 1 or 0 to satisfy their NOT NULL columns.
	 */
	static void addDepartment(SQLiteStatement compiledStatement, ProximiioDepartment department) {
		compiledStatement.bindString(1, department.getID());
		compiledStatement.bindString(2, department.getName());

		if (department.getParentID() != null) {
			compiledStatement.bindString(3, department.getParentID());
		} else {
			compiledStatement.bindNull(3);
		}

		String[] tags = department.getTags();
		if (tags != null && tags.length != 0) {
			JSONArray tagsArray = ProximiioJSONHelper.stringArrayToJSON(tags);
			compiledStatement.bindString(4, tagsArray.toString());
		} else {
			compiledStatement.bindNull(4);
		}

		compiledStatement.bindLong(5, department.isExclusiveTrilateration() ? 1 : 0);
		compiledStatement.bindLong(6, department.isModifyPositioning() ? 1 : 0);
		compiledStatement.bindLong(7, department.isEddystones() ? 1 : 0);
		compiledStatement.bindLong(8, department.isIBeacons() ? 1 : 0);
		compiledStatement.bindLong(9, department.isIndoorAtlas() ? 1 : 0);
		compiledStatement.bindLong(10, department.isNativePositioning() ? 1 : 0);
	}


	/**
	 * Binds an input by ALL_INPUT_COLUMNS order. The input type is stored as its integer form and
	 * the device filter as JSON object text, or NULL.
	 */
	static void addInput(SQLiteStatement compiledStatement, ProximiioInput input) {
		compiledStatement.bindString(1, input.getID());
		compiledStatement.bindString(2, input.getName());

		if (input.getParentID() != null) {
			compiledStatement.bindString(3, input.getParentID());
		} else {
			compiledStatement.bindNull(3);
		}

		compiledStatement.bindLong(4, input.getInputType().getInt());
		compiledStatement.bindDouble(5, input.getLat());
		compiledStatement.bindDouble(6, input.getLon());

		ProximiioBLEDeviceFilter deviceFilter = input.getDeviceFilter();
		if (deviceFilter != null) {
			// The JSON helper takes the whole input, not only the filter, and its result may be
			// null, in which case NULL is stored.
			JSONObject deviceFilterJSON = ProximiioJSONHelper.getDeviceFilterJSON(input);
			if (deviceFilterJSON != null) {
				compiledStatement.bindString(7, deviceFilterJSON.toString());
			} else {
				compiledStatement.bindNull(7);
			}
		} else {
			compiledStatement.bindNull(7);
		}
	}


	/**
	 * Binds a geofence by ALL_GEOFENCE_COLUMNS order. The polygon is stored as JSON
	 * coordinate-array text, and a null enter ID, enter time or polygon becomes NULL.
	 */
	static void addGeofence(SQLiteStatement compiledStatement, ProximiioGeofence geofence) {
		compiledStatement.bindString(1, geofence.getID());
		compiledStatement.bindString(2, geofence.getName());

		if (geofence.getParentID() != null) {
			compiledStatement.bindString(3, geofence.getParentID());
		} else {
			compiledStatement.bindNull(3);
		}

		compiledStatement.bindDouble(4, geofence.getLat());
		compiledStatement.bindDouble(5, geofence.getLon());
		compiledStatement.bindDouble(6, geofence.getRadius());

		if (geofence.getAddress() != null && !geofence.getAddress().isEmpty()) {
			compiledStatement.bindString(7, geofence.getAddress());
		} else {
			compiledStatement.bindNull(7);
		}

		if (geofence.getEnterID() != null) {
			compiledStatement.bindString(8, geofence.getEnterID());
		} else {
			compiledStatement.bindNull(8);
		}

        if (geofence.getEnterTime() != null) {
            compiledStatement.bindLong(9, geofence.getEnterTime());
        } else {
            compiledStatement.bindNull(9);
        }

		if (geofence.getPolygon() != null) {
		    JSONArray polygonJSON = ProximiioJSONHelper.getCoordinateArrayJSON(geofence.getPolygon());
            if (polygonJSON != null) {
                compiledStatement.bindString(10, polygonJSON.toString());
            } else {
                compiledStatement.bindNull(10);
            }
        } else {
            compiledStatement.bindNull(10);
        }

        // The geofence's metadata is written to the offlineOutput column as its string form, and
        // loadGeofences parses that column back into a JSONObject.
        if (geofence.getMetadata() != null) {
            compiledStatement.bindString(11, geofence.getMetadata().toString());
        } else {
            compiledStatement.bindNull(11);
        }
	}


	/**
	 * Binds a queued network operation to insertOperation positions 1 to 5. The id is not bound
	 * because SQLite generates it. The operation type is stored as its integer, and request data
	 * and content type may be NULL.
	 */
	static void addOperation(SQLiteStatement compiledStatement, ProximiioNetworkOperation operation) {
		compiledStatement.bindLong(1, operation.getOperation().toInt());
		compiledStatement.bindString(2, operation.getURL());

		if (operation.getSaveData() != null) {
			compiledStatement.bindString(3, operation.getSaveData());
		} else {
			compiledStatement.bindNull(3);
		}

		if (operation.getContentType() != null) {
			compiledStatement.bindString(4, operation.getContentType());
		} else {
			compiledStatement.bindNull(4);
		}

		compiledStatement.bindString(5, operation.getDescription());
	}


	/**
	 * Reads columns by fixed index in ALL_APPLICATION_COLUMNS order, turns each nonzero integer
	 * flag into true, and hands every row to the service. The finally block closes the cursor even
	 * if a row throws, so the caller must not use the cursor afterwards.
	 */
	static void loadApplications(Cursor cursor, ProximiioService mainService) {
		try {
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				String name = cursor.getString(1);
				boolean eddystones = cursor.getInt(2) != 0;
				boolean iBeacons = cursor.getInt(3) != 0;
				boolean indoorAtlas = cursor.getInt(4) != 0;
				String indoorAtlasApiKey = cursor.getString(5);
				String indoorAtlasApiKeySecret = cursor.getString(6);
				boolean nativePositioning = cursor.getInt(7) != 0;
				ProximiioApplication.NativeAccuracy nativeAccuracy = ProximiioApplication.NativeAccuracy.fromInt(cursor.getInt(8));
				boolean bluetoothTrilateration = cursor.getInt(9) != 0;
				boolean remoteMode = cursor.getInt(10) != 0;
				boolean networkInterval = cursor.getInt(11) != 0;
				int networkIntervalMs = cursor.getInt(12);
				boolean geofencePositioning = cursor.getInt(13) != 0;
				int nativeActivationTimeMs = cursor.getInt(14);
				mainService.addApplication(new ProximiioApplication(id, name, eddystones, iBeacons, indoorAtlas, indoorAtlasApiKey, indoorAtlasApiKeySecret,
						nativePositioning, nativeAccuracy, bluetoothTrilateration, remoteMode, networkInterval, networkIntervalMs, geofencePositioning, nativeActivationTimeMs));
			}
		} finally {
			cursor.close();
		}
	}


	/**
	 * Rebuilds places row by row. A row with broken node JSON is still added, just with null
	 * nodes, and the error is logged rather than thrown.
	 */
	static void loadPlaces(Cursor cursor, ProximiioService mainService) {
		try {
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				String name = cursor.getString(1);
				double lat = cursor.getDouble(2);
				double lon = cursor.getDouble(3);
				String [] tags = getTags(cursor.getString(4));
				String address = cursor.getString(5);
				String indoorAtlasVenueID = cursor.getString(6);
				String nodesStr = cursor.getString(7);
				// nodes stays null both when the column is NULL and when parsing fails.
				ArrayList<ProximiioPathfindingNode> nodes = null;
				if (nodesStr != null) {
				    try {
				        JSONArray nodesJSON = new JSONArray(nodesStr);
				        nodes = ProximiioJSONHelper.jsonToNodes(nodesJSON);
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid JSON in database in place nodes! WTF! (" + nodesStr + ")");
                        e.printStackTrace();
                    }
                }
				mainService.addNetworkObject(new ProximiioPlace(name, lat, lon, id, address, indoorAtlasVenueID, tags, nodes));
			}
		} finally {
			cursor.close();
		}
	}


	/**
	 * Rebuilds floors. The floor number uses isNull so that NULL becomes a null Integer instead of
	 * 0, and anchors that fail to parse stay null.
	 */
	static void loadFloors(Cursor cursor, ProximiioService mainService) {
		try {
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				String name = cursor.getString(1);
				String parentID = cursor.getString(2);
				String indoorAtlasFloorPlanID = cursor.getString(3);
				String floorPlanURL = cursor.getString(4);
				double [][] anchors = null;
				String anchorsStr = cursor.getString(5);
				if (anchorsStr != null) {
					try {
						JSONArray anchorsJSON = new JSONArray(anchorsStr);
						anchors = ProximiioJSONHelper.jsonToCoordinates(anchorsJSON, true);
					} catch (JSONException e) {
						Log.e(TAG, "Invalid JSON in database in floor anchors! WTF! (" + anchorsStr + ")");
						e.printStackTrace();
					}
				}
				Integer floorNumber = null;
				if (!cursor.isNull(6)) {
					floorNumber = cursor.getInt(6);
				}
				// A row counts as having a floor plan only when it has a non-empty URL and parsed
				// anchors. Otherwise the shorter constructor is used and columns 7 to 14 are not
				// read. For example, a row with a URL but unparseable anchor JSON is loaded
				// without its plan.
				if (floorPlanURL == null || floorPlanURL.isEmpty() || anchors == null) {
					mainService.addNetworkObject(new ProximiioFloor(name, indoorAtlasFloorPlanID, floorPlanURL, parentID, id, anchors, floorNumber, false));
				} else {
					boolean floorPlanFlipped = cursor.getInt(7) != 0;
					// The floor-plan dimensions are stored as REAL but read here as float.
					float floorPlanWidth = cursor.getFloat(8);
					float floorPlanHeight = cursor.getFloat(9);
					float floorPlanHeading = cursor.getFloat(10);
					float floorPlanSideWidth = cursor.getFloat(11);
					float floorPlanSideHeight = cursor.getFloat(12);
					double [] floorPlanPivot = {cursor.getDouble(13), cursor.getDouble(14)};
					mainService.addNetworkObject(new ProximiioFloor(id, name, parentID, indoorAtlasFloorPlanID, floorPlanURL, anchors, floorNumber, floorPlanFlipped, floorPlanWidth, floorPlanHeight, floorPlanHeading,
							floorPlanSideWidth, floorPlanSideHeight, floorPlanPivot));
				}
			}
		} finally {
			cursor.close();
		}
	}


	/**
	 * Reads departments by ALL_DEPARTMENT_COLUMNS index. Rows upgraded from before version 11
	 * carry the defaults added in onUpgrade for columns 5 to 9.
	 */
	static void loadDepartments(Cursor cursor, ProximiioService mainService) {
		try {
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				String name = cursor.getString(1);
				String parentID = cursor.getString(2);
				String [] tags = getTags(cursor.getString(3));
				boolean exclusiveTrilateration = cursor.getInt(4) != 0;
				boolean modifyPositioning = cursor.getInt(5) != 0;
				boolean eddystones = cursor.getInt(6) != 0;
				boolean iBeacons = cursor.getInt(7) != 0;
				boolean indoorAtlas = cursor.getInt(8) != 0;
				boolean nativePositioning = cursor.getInt(9) != 0;
				mainService.addNetworkObject(new ProximiioDepartment(name, id, parentID, tags, exclusiveTrilateration,
						modifyPositioning, eddystones, iBeacons, indoorAtlas, nativePositioning));
			}
		} finally {
			cursor.close();
		}
	}


	/**
	 * Rebuilds inputs. The beacon filter is parsed only when the column is non-NULL, and a parse
	 * failure leaves it null while the input is still added.
	 */
	static void loadInputs(Cursor cursor, ProximiioService mainService) {
		try {
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				String name = cursor.getString(1);
				String parentID = cursor.getString(2);
				ProximiioInput.InputType inputType = ProximiioInput.InputType.fromInt(cursor.getInt(3));
				double lat = cursor.getDouble(4);
				double lon = cursor.getDouble(5);
				ProximiioBLEDeviceFilter beaconFilter = null;
				String beaconFilterStr = cursor.getString(6);
				if (beaconFilterStr != null) {
					try {
					    JSONObject beaconFilterJSON = new JSONObject(beaconFilterStr);
						// The input type read from column 3 is passed in, so the filter is rebuilt
						// for that type of input.
						beaconFilter = ProximiioJSONHelper.jsonToDeviceFilter(beaconFilterJSON, inputType);
					} catch (JSONException e) {
						Log.e(TAG, "Invalid JSON in database in input beacon filter! WTF! (" + beaconFilterStr + ")");
						e.printStackTrace();
					}
				}
				mainService.addNetworkObject(new ProximiioInput(name, parentID, id, inputType, lat, lon, beaconFilter));
			}
		} finally {
			cursor.close();
		}
	}


	/**
	 * Rebuilds geofences by ALL_GEOFENCE_COLUMNS index. The polygon and offline output are each
	 * parsed independently from JSON, and a failure in either leaves that field null without
	 * skipping the row.
	 */
	static void loadGeofences(Cursor cursor, ProximiioService mainService) {
		try {
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				String name = cursor.getString(1);
				String parentID = cursor.getString(2);
				double lat = cursor.getDouble(3);
				double lon = cursor.getDouble(4);
				double radius = cursor.getDouble(5);
				String address = cursor.getString(6);
				String enterID = cursor.getString(7);
				// isNull is checked first so a NULL enter time stays null instead of becoming 0.
				Long enterTime = cursor.isNull(8) ? null : cursor.getLong(8);
				double [][] coordinates = null;
				if (!cursor.isNull(9)) {
					String coordinatesStr = cursor.getString(9);
					if (coordinatesStr != null) {
						try {
							JSONArray coordinatesJSON = new JSONArray(coordinatesStr);
							coordinates = ProximiioJSONHelper.jsonToCoordinates(coordinatesJSON, true);
						} catch (JSONException e) {
							Log.e(TAG, "Invalid JSON in database in floor coordinates! WTF! (" + coordinatesStr + ")");
							e.printStackTrace();
						}
					}
				}
                JSONObject offlineOutput = null;
                // Column 10 holds the metadata string written by addGeofence, turned back into a
                // JSONObject here.
                if (!cursor.isNull(10)) {
                    try {
                        offlineOutput = new JSONObject(cursor.getString(10));
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid JSON in database in offline output! WTF! (" + cursor.getString(10) + ")");
                        e.printStackTrace();
                    }
                }
				mainService.addNetworkObject(new ProximiioGeofence(name, id, parentID, lat, lon, radius, coordinates, address, enterID, enterTime,
				        offlineOutput));
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns the first row's JSON string parsed as an array. If that row does not parse, the
	 * error is logged and the next row is tried, and null is returned when no row parses or the
	 * cursor is empty. The cursor is closed on every path, including the early return.
	 */
	@Nullable
	static JSONArray loadBatch(Cursor cursor) {
		try {
			while (cursor.moveToNext()) {
				String json = cursor.getString(0);

				try {
					return new JSONArray(json);
				} catch (JSONException e) {
					Log.e(TAG, "Saved JSONArray couldn't be parsed to JSONArray!");
					e.printStackTrace();
				}
			}
		} finally {
			cursor.close();
		}

		return null;
	}


	/**
	 * Rebuilds queued network operations in cursor order. The cursor must have id at index 0
	 * followed by the five ALL_OPERATION_COLUMNS. Request data is turned back into a StringEntity
	 * only when column 3 is non-NULL, and the raw string is kept as saveData as well.
	 */
	static ArrayList<ProximiioNetworkOperation> loadOperations(Cursor cursor, ProximiioNetworkManager networkManager, AsyncHttpClient httpClient, Context context) {
		ArrayList<ProximiioNetworkOperation> operations = new ArrayList<>();

		try {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				ProximiioNetworkManager.Operation operation = ProximiioNetworkManager.Operation.fromInt(cursor.getInt(1));
				String url = cursor.getString(2);

				StringEntity data = null;
				String saveData = null;
				if (!cursor.isNull(3)) {
					saveData = cursor.getString(3);
					data = ProximiioNetwork.getStringEntity(saveData);
				}

				String contentType = null;
				if (!cursor.isNull(4)) {
					contentType = cursor.getString(4);
				}

				String description = cursor.getString(5);

                // The stored row id is passed to each operation as its last argument, while the
                // shared manager, HTTP client and context come from the caller.
                operations.add(new ProximiioNetworkOperation(networkManager, httpClient, context, url, description, null, operation, data, contentType, false, saveData, id));
			}
		} finally {
			cursor.close();
		}

		return operations;
	}


	/**
	 * Never returns null: a NULL column, JSON that does not parse, or a null result from the
	 * helper all yield an empty array. Parse failures are logged with this message even when the
	 * tags belong to a department.
	 */
	private static String [] getTags(String tagsStr) {
		String [] tags = new String[0];
		if (tagsStr != null) {
			try {
				JSONArray tagsJSON = new JSONArray(tagsStr);
				tags = ProximiioJSONHelper.jsonToStringArray(tagsJSON);
				if (tags == null) {
					tags = new String[0];
				}
			} catch (JSONException e) {
				Log.e(TAG, "Invalid JSON in database in place tags! WTF! (" + tagsStr + ")");
				e.printStackTrace();
			}
		}
		return tags;
	}
}
