/*
 * Converts between org.json objects and the library's place, floor, department, input, geofence
 * and application objects, and builds outgoing JSON for user, event, telemetry and position
 * updates. Parsing methods start with parseGeneric for id and name, then read further fields
 * through tryGet helpers that catch JSONException and return null. A missing required field
 * rejects the whole object, while a missing optional field is passed on as null or a default.
 * Serializing methods fill a fresh JSONObject, write JSONObject.NULL for absent optional values,
 * and return null if any put throws. Input device filters go out through putDeviceFilter and come
 * back through getInput and jsonToDeviceFilter, so those methods must agree on type strings and
 * data keys.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal JSON parsing class. Converting JSON objects to internal Prinedex.io objects and vice versa.
 */

@SuppressWarnings("unused")
class ProximiioJSONHelper {

    /**
     * Log tag for every Log.e call in this class.
     */
    private static final String TAG = "ProximiioJSONHelper";
    /**
     * Compile-time false, so every Log.e guarded by it is never reached. The unguarded logs in the
     * event, telemetry, position, pathfinding and concat paths still run.
     */
    private static final boolean logAll = false;

    //Base methods

    // Parses the ID and the name, returns null if either is missing
    @Nullable
    private static String[] parseGeneric(JSONObject obj) {
        // Index 0 is the id and index 1 the name; every parser reads info[0] as the ID and info[1]
        // as the name.
        String[] base = new String[]{
                tryGetString(obj, "id"),
                tryGetString(obj, "name")};
        // Any null entry discards the whole array. For example, {"id":"a","name":"  "} trims the
        // name to empty, tryGetString yields null, the loop stops at i=1, and the caller gets
        // null.
        for (int i=0; i<base.length; i++) {
            if (base[i] == null) {
                base = null;
                if (logAll) Log.e(TAG, "Couldn't parse network object base! WTF! [" + i + "]");
                break;
            }
        }
        return base;
    }

    // JSON utility methods

    // Try and get string, either return its contents or null if missing or empty
    @Nullable
    private static String tryGetString(JSONObject obj, String key) {
        try {
            // On Android, getString coerces non-string values to text. A number becomes its string
            // form, and a JSON null comes back as "null", which the next check filters out.
            String result = obj.getString(key);
            // Both an explicit JSON null and a literal string "null" are treated as absent.
            if (!result.equals("null")) {
                // Trimming lets whitespace-only values fall through to null, and strips padding
                // from kept values: "  Lobby " is returned as "Lobby".
                result = result.trim();
                if (!result.isEmpty())
                    return result;
            }
        } catch (JSONException e) {
            // A missing key ends up here and the method returns null, the same result as an empty
            // value.
            if (logAll) Log.e(TAG, "BEFORE TRYGETSTRING FAIL: JSONException at tryGetString");
        }
        return null;
    }

    // Get location subobject from key
    @Nullable
    private static double[] tryGetLocation(JSONObject obj, ProximiioNetworkObject.ObjectType type) {
        // Stays null unless both coordinates are read, so callers never see a half-filled pair.
        double[] result = null;

        try {
            JSONObject locationObj;
            // Each object type keeps its coordinates under a different key. For inputs, getInput
            // passes the nested data object here, so the marker is read from data.marker.
            switch (type) {
                case PLACES:
                    locationObj = obj.getJSONObject("location");
                    break;
                case INPUTS:
                    locationObj = obj.getJSONObject("marker");
                    break;
                case GEOFENCES:
                    locationObj = obj.getJSONObject("area");
                    break;
                default:
                    // Any other object type has no location sub-object and yields null without
                    // reading.
                    return result;
            }
            // The order is [lat, lng]. If either key is missing or not numeric, getDouble throws
            // before the assignment and result stays null.
            result = new double[]{
                    locationObj.getDouble("lat"),
                    locationObj.getDouble("lng")
            };
        } catch (JSONException e) {
            if (logAll) Log.e(TAG, "BEFORE TRYGETLOCATION FAIL: JSONException at tryGetLocation");
        }

        return result;
    }

    // Get tags array, empty if missing
    private static String[] tryGetTags(JSONObject obj) {
        String[] tags;
        try {
            // Throws if "tags" is missing or not an array. Elements are coerced to text by
            // getString.
            tags = jsonToStringArray(obj.getJSONArray("tags"));
        } catch (JSONException e) {
            tags = new String[0]; // Set to empty if failed (i.e. not present)
        }
        return tags;
    }

    // Try and get long, returns null if fails
    @Nullable
    private static Long tryGetLong(JSONObject obj, String key) {
        // Returns a boxed Long so that a missing value stays distinguishable from 0.
        try {
            return obj.getLong(key);
        } catch (JSONException e) {
            if (logAll) Log.e(TAG, key + " JSONException at tryGetLong");
        }
        return null;
    }

    // Try and get double, returns null if fails
    @Nullable
    private static Double tryGetDouble(JSONObject obj, String key) {
        try {
            // Boxed like tryGetLong, so absence maps to null rather than 0.0. getGeofence relies
            // on this to reject a missing radius.
            return obj.getDouble(key);
        } catch (JSONException e) {
            if (logAll) Log.e(TAG, key + " JSONException at tryGetDouble");
        }
        return null;
    }

    // Try and get boolean, returns null if fails
    @Nullable
    private static Boolean tryGetBoolean(JSONObject obj, String key) {
        try {
            // Null lets callers such as getDepartment tell an absent flag apart from false.
            return obj.getBoolean(key);
        } catch (JSONException e) {
            if (logAll) Log.e(TAG, key + " JSONException at tryGetBoolean");
        }
        return null;
    }

    // Get boolean, using default value if fails
    private static boolean getBoolean(JSONObject obj, String key, boolean def) {
        // Unlike tryGetBoolean, this never returns null. A missing or non-boolean value yields
        // def.
        try { return obj.getBoolean(key); } catch (JSONException e) { return def; }
    }

    // Try and get double array, returns null if fails
    @Nullable
    private static double[][] tryGetAnchors(JSONObject obj) {
        try {
            // Anchors are {lat,lng} objects, hence area=false. One malformed anchor throws and the
            // whole anchor array becomes null.
            return jsonToCoordinates(obj.getJSONArray("anchors"), false);
        } catch (JSONException e) {
            if (logAll) Log.e(TAG, "BEFORE TRYGETANCHORS FAIL: JSONException at tryGetAnchors");
        }
        return null;
    }

    // Parse the whole pathfinding subarray into an ArrayList
    @Nullable
    static ArrayList<ProximiioPathfindingNode> jsonToNodes(JSONArray jsonArray) {
        ArrayList<ProximiioPathfindingNode> nodes = null;
        try {
            // Capacity is presized to the array length. Each node needs lat, lon, id, neighbourIDs
            // and floorID, using the same keys getPathfindingNodeJSON writes.
            nodes = new ArrayList<>(jsonArray.length());
            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject node = jsonArray.getJSONObject(i);
                nodes.add(new ProximiioPathfindingNode(
                    node.getDouble("lat"),
                    node.getDouble("lon"),
                    node.getString("id"),
                    jsonToStringArray(node.getJSONArray("neighbourIDs")),
                    node.getString("floorID")
                ));
            }
        } catch (JSONException e) {
            if (logAll) Log.e(TAG, "JSONException at jsonToNodes");
            // A single bad node discards the whole list rather than returning the nodes parsed so
            // far.
            nodes = null;
        }
        return nodes;
    }

    // Get JSON representation of user from id
    @Nullable
    static JSONObject getUserJSON(String id, Context appContext) {
        // The top level holds id, locale and platform. Device and screen details go into a nested
        // "data" object, built from Build constants and the app's current Configuration.
        JSONObject user = new JSONObject();
        try {
            user.put("id", id);
            // This is the JVM default locale; "localeData" further down comes from the resource
            // Configuration instead.
            user.put("locale", Locale.getDefault().toString());
            user.put("platform", "android");
            //Fill data JSON
            Configuration c = appContext.getResources().getConfiguration();
            JSONObject data = new JSONObject();
            data.put("version", Build.VERSION.RELEASE);
            data.put("board", Build.BOARD);
            data.put("bootloader", Build.BOOTLOADER);
            data.put("brand", Build.BRAND);
            // Configuration.densityDpi exists only from API 17, so the key is left out on older
            // devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                data.put("densityDPI", c.densityDpi);
            }
            data.put("device", Build.DEVICE);
            data.put("display", Build.DISPLAY);
            data.put("fingerprint", Build.FINGERPRINT);
            data.put("fontScale", c.fontScale);
            data.put("hardKeyboardHidden", c.hardKeyboardHidden);
            data.put("hardware", Build.HARDWARE);
            data.put("host", Build.HOST);
            data.put("id", Build.ID);
            data.put("keyboard", c.keyboard);
            data.put("keyboardHidden", c.keyboardHidden);
            // Configuration.locale is deprecated from API 24. From then on, the first entry of
            // getLocales() is the primary locale.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                //noinspection deprecation
                data.put("localeData", c.locale.toString());
            } else {
                data.put("localeData", c.getLocales().get(0).toString());
            }
            data.put("manufacturer", Build.MANUFACTURER);
            data.put("mcc", c.mcc);
            data.put("mnc", c.mnc);
            data.put("model", Build.MODEL);
            data.put("navigation", c.navigation);
            data.put("navigationHidden", c.navigationHidden);
            data.put("orientation", c.orientation);
            data.put("product", Build.PRODUCT);
            // Build.getRadioVersion() exists from API 14, so older devices omit "radio".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                data.put("radio", Build.getRadioVersion());
            }
            data.put("screenHeightDP", c.screenHeightDp);
            data.put("screenWidthDP", c.screenWidthDp);
            data.put("smallestScreenWidthDP", c.smallestScreenWidthDp);
            data.put("screenLayout", c.screenLayout);
            data.put("serial", Build.SERIAL);
            JSONArray supportedABIs = new JSONArray();
            // SUPPORTED_ABIS exists from API 21. Older devices report a single CPU_ABI, so the
            // array then has exactly one entry.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //noinspection deprecation
                supportedABIs.put(Build.CPU_ABI);
            } else {
                for (String abi: Build.SUPPORTED_ABIS) {
                    supportedABIs.put(abi);
                }
            }
            data.put("supportedABIs", supportedABIs);
            data.put("tags", Build.TAGS);
            data.put("time", Build.TIME);
            data.put("touchscreen", c.touchscreen);
            data.put("type", Build.TYPE);
            data.put("uiMode", c.uiMode);
            data.put("user", Build.USER);
            user.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
            if (logAll) Log.e(TAG, "JSONException at getUserJSON");
            // Any failed put returns null instead of a partly filled user object.
            return null;
        }
        return user;
    }

    // Put basic object data into JSON, used in getJSON methods
    private static void putBaseJSON(JSONObject obj, ProximiioNetworkObject base) throws JSONException {
        // A missing ID is written as an explicit JSON null, so the "id" key is always present. The
        // name is passed to put as it is.
        if (base.getID() != null) {
            obj.put("id", base.getID());
        } else {
            obj.put("id", JSONObject.NULL);
        }
        obj.put("name", base.getName());
    }

    // Construct JSON from place
    @Nullable
    static JSONObject getPlaceJSON(ProximiioPlace place) {
        JSONObject obj = new JSONObject();
        try {
            putBaseJSON(obj, place);
            // A null or empty address becomes JSON null. This mirrors tryGetString, which reads an
            // empty or "null" address back as null.
            obj.put("address", (place.getAddress() != null && !place.getAddress().isEmpty()) ? place.getAddress() : JSONObject.NULL);
            // Write location subobject
            JSONObject location = new JSONObject();
            // lat/lng go under "location", the key tryGetLocation reads for PLACES, so a written
            // place parses back with the same coordinates.
            location.put("lat", place.getLat());
            location.put("lng", place.getLon());
            obj.put("location", location);
            obj.put("indooratlasvenueid", (place.getIndoorAtlasVenueID() != null && !place.getIndoorAtlasVenueID().isEmpty()) ? place.getIndoorAtlasVenueID() : JSONObject.NULL);
            obj.put("tags", stringArrayToJSON(place.getTags()));
            // Without nodes this writes JSON null, and getPlace checks isNull before parsing
            // pathfinding.
            obj.put("pathfinding", (place.getPathfindingNodes() != null) ? getPathfindingNodeJSON(place.getPathfindingNodes()) : JSONObject.NULL);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return obj;
    }

    // Construct JSON from floor
    @Nullable
    static JSONObject getFloorJSON(ProximiioFloor floor) {
        JSONObject obj = new JSONObject();
        try {
            putBaseJSON(obj, floor);
            // getFloor rejects a floor without place_id, so this parent ID must be set for the
            // JSON to parse back.
            obj.put("place_id", floor.getParentID());
            obj.put("indooratlas_floorplan_id", (floor.getIndoorAtlasFloorPlanID() != null) ? floor.getIndoorAtlasFloorPlanID() : JSONObject.NULL);
            obj.put("floorplan_image_url", (floor.getFloorPlanURL() != null) ? floor.getFloorPlanURL() : JSONObject.NULL);
            // getFloor reads "level" with getInt, and a JSON null there makes the parsed level
            // null again.
            obj.put("level", (floor.getFloorNumber() != null) ? floor.getFloorNumber() : JSONObject.NULL);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return obj;
    }

    // Construct JSON from department
    @Nullable
    static JSONObject getDepartmentJSON(ProximiioDepartment department) {
        JSONObject obj = new JSONObject();
        try {
            putBaseJSON(obj, department);
            obj.put("name", department.getName());
            obj.put("exclusiveTrilateration", department.isExclusiveTrilateration());
            obj.put("modifyPositioning", department.isModifyPositioning());
            obj.put("eddystones", department.isEddystones());
            obj.put("iBeacons", department.isIBeacons());
            obj.put("indoorAtlas", department.isIndoorAtlas());
            obj.put("nativePositioning", department.isNativePositioning());
            // place_id is the department's parent's parent ID, and floor_id is the department's
            // own parent ID. getParent() must be non-null here, because only JSONException is
            // caught.
            obj.put("place_id", department.getParent().getParentID());
            obj.put("floor_id", department.getParentID());
            obj.put("tags", stringArrayToJSON(department.getTags()));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return obj;
    }

    // Construct JSON from input
    @Nullable
    static JSONObject getInputJSON(ProximiioInput input) {
        JSONObject obj = new JSONObject();
        try {
            putBaseJSON(obj, input);
            // JSON null when the input has no parent department; getInput then reads department_id
            // back as null.
            obj.put("department_id", (input.getParentID() != null) ? input.getParentID() : JSONObject.NULL);
            // Data subobject
            JSONObject data = new JSONObject();
            // The marker is nested under data, matching getInput, which reads the location from
            // data.marker.
            JSONObject marker = new JSONObject();
            //noinspection deprecation
            marker.put("lat", input.getLat());
            //noinspection deprecation
            marker.put("lng", input.getLon());
            data.put("marker", marker);
            // Write device filter fields
            putDeviceFilter(obj, data, input);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return obj;
    }

    // Construct JSON from geofence
    @Nullable
    static JSONObject getGeofenceJSON(ProximiioGeofence geofence) {
        JSONObject obj = new JSONObject();
        try {
            putBaseJSON(obj, geofence);
            // Area and radius are written when there is no polygon, or when any of lat, lon or
            // radius is nonzero. A polygon geofence with lat=0.0, lon=0.0 and radius=0.0 writes
            // only "polygon".
            if (geofence.getPolygon() == null || geofence.getLat() != 0.0 || geofence.getLon() != 0.0 || geofence.getRadius() != 0.0) {
                JSONObject location = new JSONObject();
                location.put("lat", geofence.getLat());
                location.put("lng", geofence.getLon());
                obj.put("area", location);
                obj.put("radius", geofence.getRadius());
            }
            // The polygon is written as an array of two-number arrays, the form jsonToCoordinates
            // reads with area=true.
            obj.put("polygon", (geofence.getPolygon() != null) ? getCoordinateArrayJSON(geofence.getPolygon()) : JSONObject.NULL);
            obj.put("address", (geofence.getAddress() != null && !geofence.getAddress().isEmpty()) ? geofence.getAddress() : JSONObject.NULL);
            // Index 0 is written as department_id and index 2 as place_id. Index 1 is not written.
            ProximiioNetworkObject[] parents = geofence.getParents(3);
            obj.put("place_id", (parents[2] != null) ? parents[2].getID() : JSONObject.NULL);
            obj.put("department_id", (parents[0] != null) ? parents[0].getID() : JSONObject.NULL);
            obj.put("metadata", (geofence.getMetadata() != null) ? geofence.getMetadata() : JSONObject.NULL);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return obj;
    }

    // Construct cloud app JSON from base app
    @Nullable
    static JSONObject getApplicationJSON(ProximiioApplication app) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", app.getName());
            obj.put("type", "mobile");
            JSONObject settings = new JSONObject();
            settings.put("gpsgeofences", app.isNativePositioning());
            // NativeAccuracy is stored as its int, which getApplication turns back with
            // NativeAccuracy.fromInt.
            settings.put("nativeAccuracy", app.getNativeAccuracy().getInt());
            settings.put("eddystone", app.isEddystones());
            settings.put("ibeacons", app.isIBeacons());
            settings.put("indooratlas", app.isIndoorAtlas());
            // Absent keys become JSON null. getApplication reads both back through tryGetString,
            // which maps "null" to null.
            settings.put("indooratlasapikey", (app.getIndoorAtlasApiKey() != null) ? app.getIndoorAtlasApiKey() : JSONObject.NULL);
            settings.put("indooratlasapikeysecret", (app.getIndoorAtlasApiKeySecret() != null) ? app.getIndoorAtlasApiKeySecret() : JSONObject.NULL);
            settings.put("bleTrilateration", app.isBluetoothTrilateration());
            settings.put("remoteMode", app.isRemoteMode());
            settings.put("isNetworkInterval", app.isNetworkInterval());
            settings.put("networkInterval", app.getNetworkInterval());
            settings.put("geofencePositioning", app.isGeofencePositioning());
            settings.put("nativeActivation", app.getNativeActivationTime());
            obj.put("settings", settings);
            // The id goes in last and is JSON null when missing. getApplication rejects an app
            // whose id is missing.
            obj.put("id", (app.getID() != null) ? app.getID() : JSONObject.NULL);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return obj;
    }

    // Construct event JSON
    @Nullable
    static JSONObject getEventJSON(double lat, double lon, @Nullable Double accuracy, ProximiioGeofence geofence, @Nullable ProximiioInput input, ProximiioGeofence.Event eventType, ProximiioGeofence.EventType type, String serial) {
        JSONObject obj = new JSONObject();
        try {
            // Switch for event type
            obj.put("event", eventType.toString().toLowerCase(Locale.ENGLISH));
            // ENTER sends the geofence's enter ID as this event's id. EXIT refers back to it as
            // enter_event_id. Other Event values add neither.
            switch (eventType) {
                case ENTER:
                    if (geofence.getEnterID() != null) {
                        obj.put("id", geofence.getEnterID());
                        break;
                    } else {
                        Log.e(TAG, "Null enterID in geofence enter! WTF!");
                        // Without an enter ID the event cannot be written, so the whole event is
                        // dropped rather than sent without an id.
                        return null;
                    }
                case EXIT:
                    if (geofence.getEnterID() != null && geofence.getEnterTime() != null) {
                        obj.put("enter_event_id", geofence.getEnterID());
                        // Dwell time is whole seconds, truncated by integer division. Entering at
                        // 1000 ms with the clock now at 62500 ms gives 61500 / 1000 = 61.
                        obj.put("dwellTime", (System.currentTimeMillis() - geofence.getEnterTime()) / 1000);
                        break;
                    } else {
                        Log.e(TAG, "Null enterID or enterTime in geofence exit! WTF!");
                        return null;
                    }
            }
            // Write event data
            JSONObject data = new JSONObject();
            JSONObject location = new JSONObject();
            location.put("lat", lat);
            location.put("lng", lon);
            // Accuracy is written only when known; the cast unboxes the Double.
            if (accuracy != null) location.put("accuracy", (double) accuracy);
            data.put("location", location);
            data.put("geofence_id", geofence.getID());
            data.put("type", type.toString().toLowerCase(Locale.ENGLISH));
            data.put("visitor_id", serial);
            // Index 0 is the department, 1 the floor and 2 the place, as written below.
            String[] parentIDs = ProximiioNetwork.getParentIDs(geofence, input);
            // Write parent IDs if possible
            if (parentIDs[0] != null) {
                data.put("department_id", parentIDs[0]);
                if (parentIDs[1] != null) {
                    data.put("floor_id", parentIDs[1]);
                    if (parentIDs[2] != null) {
                        data.put("place_id", parentIDs[2]);
                    }
                }
            }
            // Write nulls for other parent IDs
            if (parentIDs[0] == null) {
                data.put("department_id", JSONObject.NULL);
            }
            if (parentIDs[1] == null) {
                data.put("floor_id", JSONObject.NULL);
            }
            if (parentIDs[2] == null) {
                data.put("place_id", JSONObject.NULL);
            }
            // Write input and device filter (beacon field) if triggered by beacon entering geofence
            if (input != null) {
                data.put("input_id", input.getID());
                ProximiioBLEDeviceFilter filter = input.getDeviceFilter();
                // The beacon sub-object is added only for beacon or trilaterated events whose
                // input has a filter. Other event types send only input_id.
                if ((type == ProximiioGeofence.EventType.BEACON || type == ProximiioGeofence.EventType.TRILATERATED) && filter != null) {
                    JSONObject beacon = new JSONObject();
                    // This writes the lowercased enum name, e.g. IBEACON becomes "ibeacon". It
                    // differs from the "iBeacon" type string that putDeviceFilter writes.
                    beacon.put("type", filter.getInputType().toString().toLowerCase(Locale.ENGLISH));
                    switch (filter.getInputType()) {
                        case IBEACON:
                            beacon.put("uuid", filter.getUUID());
                            beacon.put("major", filter.getMajor());
                            beacon.put("minor", filter.getMinor());
                            break;
                        case GENERIC_BLE:
                            beacon.put("mac", filter.getMAC());
                            beacon.put("txPower", filter.getTxPower());
                            break;
                        case EDDYSTONE:
                            // The key names here ("namespace", "instance_id") differ from the
                            // input data keys "namespaceid" and "instanceid" used by
                            // putDeviceFilter.
                            beacon.put("namespace", filter.getNamespace());
                            beacon.put("instance_id", filter.getInstanceID());
                            break;
                    }
                    data.put("beacon", beacon);
                }
            }
            obj.put("data", data);
        } catch (JSONException e) {
            Log.e(TAG, "Error in event JSON! WTF!");
            e.printStackTrace();
            return null;
        }
        return obj;
    }

    // Construct telemetry JSON from BLE results and input
    @Nullable
    static JSONObject getTelemetryJSON(ProximiioEddystone result, ProximiioInput input, String serial) {
        JSONObject telemetry = new JSONObject();
        try {
            // The input is required: a null input throws outside the JSONException catch.
            telemetry.put("input_id", input.getID());
            telemetry.put("visitor_id", serial);
            JSONObject data = new JSONObject();
            data.put("namespace", result.getNamespace());
            data.put("instance_id", result.getInstanceID());
            data.put("batteryvoltage", result.getBatteryVoltage());
            data.put("temperature", result.getTemperature());
            data.put("uptime", result.getUptime());
            // "pdu" carries the advertisement count reported by the Eddystone result.
            data.put("pdu", result.getAdCount());
            // createdAt is the device clock in milliseconds at the moment the JSON is built.
            data.put("createdAt", System.currentTimeMillis());
            telemetry.put("data", data);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid input in telemetry JSON! WTF!");
            e.printStackTrace();
            return null;
        }
        return telemetry;
    }

    // Construct location update JSON from provided locations
    @Nullable
    static JSONObject getPositionJSON(double lat, double lon, double accuracy, ProximiioGeofence.EventType type, @Nullable ProximiioFloor currentFloor, String serial) {
        JSONObject obj = new JSONObject();
        try {
            // Write event data
            JSONObject location = new JSONObject();
            location.put("lat", lat);
            location.put("lng", lon);
            location.put("accuracy", accuracy);
            obj.put("location", location);
            obj.put("type", type.toString().toLowerCase(Locale.ENGLISH));
            // Without a current floor, both floor_id and place_id are left out rather than written
            // as null. place_id is the floor's parent ID.
            if (currentFloor != null) {
                obj.put("floor_id", currentFloor.getID());
                obj.put("place_id", currentFloor.getParentID());
            }
            obj.put("visitor_id", serial);
            obj.put("createdAt", System.currentTimeMillis());
        } catch (JSONException e) {
            Log.e(TAG, "Invalid JSON in position update! WTF!");
            e.printStackTrace();
            return null;
        }
        return obj;
    }


    // Get ProximiioPlace from JSON
    @Nullable
    static ProximiioPlace getPlace(JSONObject placeJSON) {
        // id, name and location.lat/lng are required; if any is missing the place is rejected.
        String[] info = parseGeneric(placeJSON);
        double[] location = tryGetLocation(placeJSON, ProximiioNetworkObject.ObjectType.PLACES);
        if (location == null || info == null) return null;
        String address = tryGetString(placeJSON, "address");
        ArrayList<ProximiioPathfindingNode> nodes = null;
        try {
            // isNull is true both for a missing key and for JSON null, so either case skips
            // parsing. A non-array value throws here, is logged, and leaves nodes null.
            if (!placeJSON.isNull("pathfinding")) {
                nodes = jsonToNodes(placeJSON.getJSONArray("pathfinding"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Invalid JSON in pathfinding parse!");
            e.printStackTrace();
        }
        // The constructor takes the name first and the id fourth, hence info[1] before info[0].
        return new ProximiioPlace(
                info[1], location[0], location[1],
                info[0], address, tryGetString(placeJSON, "indooratlasvenueid"),
                tryGetTags(placeJSON), nodes);
    }

    // Get ProximiioFloor from JSON
    @Nullable
    static ProximiioFloor getFloor(JSONObject floor) {
        String[] info = parseGeneric(floor);
        // A floor must name its place; without place_id it is rejected.
        String placeID = tryGetString(floor, "place_id");
        if (placeID == null || info == null) return null;
        // Anchors are optional and stay null when missing or malformed.
        double[][] anchors = tryGetAnchors(floor);
        Integer levelInt = null;
        try {
            // A missing or JSON-null level makes getInt throw, and levelInt stays null.
            levelInt = floor.getInt("level");
        } catch (JSONException e) {
            // no level, we can ignore
        }
        return new ProximiioFloor(
                info[1], tryGetString(floor, "indooratlas_floorplan_id"), tryGetString(floor, "floorplan_image_url"),
                placeID, info[0], anchors, levelInt, true);
    }

    // Get ProximiioDepartment from JSON
    @Nullable
    static ProximiioDepartment getDepartment(JSONObject department) {
        String[] info = parseGeneric(department);
        // A department must name its floor; without floor_id it is rejected.
        String floorID = tryGetString(department, "floor_id");
        if (floorID == null || info == null) return null;
        // Each positioning flag goes through tryGetBoolean, so an absent flag reaches the
        // constructor as null rather than false.
        return new ProximiioDepartment(
                info[1], info[0], floorID,
                tryGetTags(department), tryGetBoolean(department, "exclusiveTrilateration"),
                tryGetBoolean(department, "modifyPositioning"), tryGetBoolean(department, "eddystones"),
                tryGetBoolean(department, "iBeacons"), tryGetBoolean(department, "indoorAtlas"),
                tryGetBoolean(department, "nativePositioning"));
    }

    // Get ProximiioInput from JSON
    @Nullable
    static ProximiioInput getInput(JSONObject input) {
        ProximiioInput finishedInput;
        String[] info = parseGeneric(input);
        String inputTypeStr = tryGetString(input, "type");
        String parentID;
        double[] location;
        JSONObject data;
        try {
            // The data object is required. Without it the catch returns null, before the type or
            // location are checked.
            data = input.getJSONObject("data");
            location = tryGetLocation(data, ProximiioNetworkObject.ObjectType.INPUTS);
            // Type, id, name and data.marker coordinates are all required; department_id is
            // optional.
            if (inputTypeStr == null || info == null || location == null) return null;
            parentID = tryGetString(input, "department_id");
        } catch (JSONException e) {
            return null;
        }
        ProximiioInput.InputType type;
        try {
            // "Eddystone Beacon", as written by putDeviceFilter, is not an enum name, so it is
            // mapped by hand. Others are uppercased: "iBeacon" becomes IBEACON, "Generic_BLE"
            // becomes GENERIC_BLE, "Custom" becomes CUSTOM.
            if (inputTypeStr.equals("Eddystone Beacon")) {
                type = ProximiioInput.InputType.EDDYSTONE;
            } else {
                type = ProximiioInput.InputType.valueOf(inputTypeStr.toUpperCase(Locale.ENGLISH));
            }
        } catch (IllegalArgumentException e) {
            // Any type string that matches no InputType rejects the input.
            return null;
        }
        ProximiioBLEDeviceFilter filter = jsonToDeviceFilter(data, type);
        // Beacon-type inputs need a complete filter. For an iBeacon whose data lacks "minor",
        // jsonToDeviceFilter returns null and the input is dropped. CUSTOM inputs are kept with a
        // null filter.
        if (filter != null || type == ProximiioInput.InputType.CUSTOM) {
            finishedInput = new ProximiioInput(
                    info[1], parentID, info[0],
                    type, location[0], location[1],
                    filter);
        } else {
            finishedInput = null;
        }
        return finishedInput;
    }

    // Get ProximiioGeofence from JSON
    @Nullable
    static ProximiioGeofence getGeofence(JSONObject geofence) {
        String[] info = parseGeneric(geofence);
        Double radius = tryGetDouble(geofence, "radius");
        double[] loc = tryGetLocation(geofence, ProximiioNetworkObject.ObjectType.GEOFENCES);
        // The radius must be present and greater than 0; !(radius > 0) also rejects NaN. The area
        // center is required as well.
        if (info == null || radius == null || !(radius > 0) || loc == null) return null;
        String geofenceAddress;
        try {
            // Prefers location.name as the address. If that path is missing, it falls back to a
            // top-level "address".
            geofenceAddress = geofence.getJSONObject("location").getString("name");
        } catch (JSONException ex) {
            geofenceAddress = tryGetString(geofence, "address");
        }
        String parentID = tryGetString(geofence, "department_id");
        // Check if metadata/offlineOutput fields exist and get it if so
        boolean metadataExists = !geofence.isNull("metadata");
        boolean offlineOutputExists = !geofence.isNull("offlineOutput");
        JSONObject metadata = null;
        if (metadataExists || offlineOutputExists) {
            try {
                metadata = geofence.getJSONObject(metadataExists ? "metadata" : "offlineOutput");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        double[][] polygon = null;
        // Check if polygon field exists, and parse if so
        if (!geofence.isNull("polygon")) {
            try {
                JSONArray polygonJSON = geofence.getJSONArray("polygon");
                if (polygonJSON != null) {
                    // area=true reads each point as a two-number array, the form
                    // getCoordinateArrayJSON writes.
                    polygon = jsonToCoordinates(polygonJSON, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new ProximiioGeofence(
                info[1], info[0], parentID,
                loc[0], loc[1], radius, polygon,
                geofenceAddress, null, null, metadata);
    }

    // Get ProximiioApplication from JSON
    @Nullable
    static ProximiioApplication getApplication(JSONObject app) {
        String type = tryGetString(app, "type");
        String name = tryGetString(app, "name");
        // Only apps typed "mobile" are accepted, the same type getApplicationJSON writes.
        if (type == null || !type.equals("mobile")) {
            if (logAll) Log.e(TAG, "Invalid type for app");
            return null;
        }
        String id = tryGetString(app, "id");
        JSONObject settings;
        try {
            settings = app.getJSONObject("settings");
        } catch (JSONException e) {
            return null;
        }
        // Name and id are both required, and settings must be a JSON object.
        if (name == null || id == null || settings == null) {
            if (logAll) Log.e(TAG, "Invalid app fields");
            return null;
        }
        // These flags default to false when missing or not boolean.
        boolean eddystone = getBoolean(settings, "eddystone", false);
        boolean iBeacon = getBoolean(settings, "ibeacons", false);
        boolean nativePositioning = getBoolean(settings, "gpsgeofences", false);
        Long nativeAccuracyLong = tryGetLong(settings, "nativeAccuracy");
        // A missing nativeAccuracy falls back to 3 before fromInt maps it.
        if (nativeAccuracyLong == null) nativeAccuracyLong = 3L;
        ProximiioApplication.NativeAccuracy nativeAccuracy = ProximiioApplication.NativeAccuracy.fromInt(nativeAccuracyLong.intValue());
        boolean indoorAtlas = getBoolean(settings, "indooratlas", false);
        String indoorAtlasAPIKey = tryGetString(settings, "indooratlasapikey");
        String indoorAtlasAPIKeySecret = tryGetString(settings, "indooratlasapikeysecret");
        if (indoorAtlasAPIKey != null && indoorAtlasAPIKey.isEmpty()) indoorAtlasAPIKey = null;
        if (indoorAtlasAPIKeySecret != null && indoorAtlasAPIKeySecret.isEmpty()) indoorAtlasAPIKeySecret = null;

        // These stay null when missing, so the constructor can tell unset apart from false or 0.
        Boolean bleTrilateration = tryGetBoolean(settings, "bleTrilateration");
        Boolean remoteMode = tryGetBoolean(settings, "remoteMode");
        Boolean isNetworkInterval = tryGetBoolean(settings, "isNetworkInterval");
        Long networkIntervalLong = tryGetLong(settings, "networkInterval");
        // intValue truncates to 32 bits, so values outside the int range wrap.
        Integer networkInterval = networkIntervalLong == null ? null : networkIntervalLong.intValue();
        Boolean geofencePositioning = tryGetBoolean(settings, "geofencePositioning");
        Long nativeActivationLong = tryGetLong(settings, "nativeActivation");
        Integer nativeActivation = nativeActivationLong == null ? null : nativeActivationLong.intValue();

        return new ProximiioApplication(
                id, name,
                eddystone, iBeacon, indoorAtlas, indoorAtlasAPIKey, indoorAtlasAPIKeySecret,
                nativePositioning, nativeAccuracy, bleTrilateration, remoteMode,
                isNetworkInterval, networkInterval, geofencePositioning, nativeActivation);
    }

    // Utility methods

    // Turn String array into a JSON array
    static JSONArray stringArrayToJSON(String[] stringArray) {
        // Order is preserved. The caller must pass a non-null array.
        JSONArray result = new JSONArray();
        for (String string : stringArray) {
            result.put(string);
        }
        return result;
    }

    // Turn JSON array into a String array
    static String[] jsonToStringArray(JSONArray jsonArray) throws JSONException {
        String[] result = new String[jsonArray.length()];
        for (int i=0; i<jsonArray.length(); i++) {
            // getString coerces each element to text. Unlike tryGetString, a JSON null element is
            // kept as the text "null".
            result[i] = jsonArray.getString(i);
        }
        return result;
    }

    // Parse the whole pathfinding array into a JSON array
    @Nullable
    static JSONArray getPathfindingNodeJSON(ArrayList<ProximiioPathfindingNode> nodes) {
        JSONArray nodesArr = new JSONArray();
        // Each node is written with the keys jsonToNodes reads: lat, lon, id, neighbourIDs and
        // floorID.
        for (ProximiioPathfindingNode node : nodes) {
            JSONObject nodeJSON = new JSONObject();
            try {
                nodeJSON.put("lat", node.getLat());
                nodeJSON.put("lon", node.getLon());
                nodeJSON.put("id", node.getID());
                nodeJSON.put("neighbourIDs", stringArrayToJSON(node.getNeighbourIDs()));
                nodeJSON.put("floorID", node.getFloorID());
            } catch (JSONException e) {
                e.printStackTrace();
                // One failed node discards the whole array.
                return null;
            }
            nodesArr.put(nodeJSON);
        }
        return nodesArr;
    }

    // Turn coordinate double array into a JSON array
    @Nullable
    static JSONArray getCoordinateArrayJSON(double[][] coordinates) {
        JSONArray array;
        try {
            array = new JSONArray();
            for (double[] coordinate : coordinates) {
                JSONArray point = new JSONArray();
                // Points are written in their stored order. On Android, put(double) throws for NaN
                // or infinite values, which triggers the catch below.
                for (double value : coordinate) {
                    point.put(value);
                }
                array.put(point);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return array;
    }

    // Turn JSON array into a coordinate double array
    static double[][] jsonToCoordinates(JSONArray jsonArray, boolean area) throws JSONException {
        // The outer length follows the JSON array, and each row holds exactly two values. With
        // area=true, extra numbers in a point array are ignored.
        double[][] result = new double[jsonArray.length()][];
        for (int i=0; i<result.length; i++) {
            result[i] = new double[2];
            // area=true expects [[a,b], ...] pairs; false expects {"lat":..,"lng":..} objects. Any
            // malformed entry throws to the caller.
            if (area) {
                JSONArray point = jsonArray.getJSONArray(i);
                result[i][0] = point.getDouble(0);
                result[i][1] = point.getDouble(1);
            } else {
                JSONObject object = jsonArray.getJSONObject(i);
                result[i][0] = object.getDouble("lat");
                result[i][1] = object.getDouble("lng");
            }
        }
        return result;
    }

    // Get JSON representation of device filter that the given input has
    @Nullable
    static JSONObject getDeviceFilterJSON(ProximiioInput input) {
        // Only the data part is returned. The "type" that putDeviceFilter writes into obj is
        // discarded.
        JSONObject obj = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            putDeviceFilter(obj, data, input);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }

    // Parse input type JSON from data JSON
    @Nullable
    static ProximiioBLEDeviceFilter jsonToDeviceFilter(JSONObject data, ProximiioInput.InputType type) {
        // Keys must match those putDeviceFilter writes. CUSTOM, and any incomplete filter, yields
        // null.
        ProximiioBLEDeviceFilter result = null;
        switch (type) {
            case IBEACON:
                String deviceFilterUUID = tryGetString(data, "uuid");
                Long deviceFilterMajor = tryGetLong(data, "major");
                Long deviceFilterMinor = tryGetLong(data, "minor");
                // All three iBeacon fields are required. The Long values are truncated to int by
                // intValue.
                if (deviceFilterUUID != null && deviceFilterMajor != null && deviceFilterMinor != null) {
                    result = new ProximiioBLEDeviceFilter(
                            deviceFilterUUID,
                            deviceFilterMajor.intValue(),
                            deviceFilterMinor.intValue());
                }
                break;
            case EDDYSTONE:
                // Eddystone IDs are read from "namespaceid" and "instanceid", the keys
                // putDeviceFilter writes.
                String namespace = tryGetString(data, "namespaceid");
                String instanceID = tryGetString(data, "instanceid");
                if (namespace != null && instanceID != null) {
                    result = new ProximiioBLEDeviceFilter(namespace, instanceID);
                }
                break;
            case GENERIC_BLE:
                String deviceFilterMAC = tryGetString(data, "mac");
                Long deviceFilterTxPower = tryGetLong(data, "txPower");
                // A generic BLE filter needs both the MAC and txPower; txPower is truncated to
                // int.
                if (deviceFilterMAC != null && deviceFilterTxPower != null) {
                    result = new ProximiioBLEDeviceFilter(
                            deviceFilterMAC,
                            deviceFilterTxPower.intValue());
                }
                break;
        }
        return result;
    }

    // Put type into the input JSON and device filter fields into its data JSON
    private static void putDeviceFilter(JSONObject obj, JSONObject data, ProximiioInput input) throws JSONException {
        // These type strings are what getInput maps back, by uppercasing or, for "Eddystone
        // Beacon", by an explicit check.
        switch (input.getInputType()) {
            case IBEACON:
                obj.put("type", "iBeacon");
                ProximiioBLEDeviceFilter iDeviceFilter = input.getDeviceFilter();
                if (iDeviceFilter != null) {
                    data.put("uuid", iDeviceFilter.getUUID());
                    data.put("major", iDeviceFilter.getMajor());
                    data.put("minor", iDeviceFilter.getMinor());
                }
                break;
            case EDDYSTONE:
                obj.put("type", "Eddystone Beacon");
                ProximiioBLEDeviceFilter eDeviceFilter = input.getDeviceFilter();
                if (eDeviceFilter != null) {
                    data.put("namespaceid", eDeviceFilter.getNamespace());
                    data.put("instanceid", eDeviceFilter.getInstanceID());
                }
                break;
            case GENERIC_BLE:
                obj.put("type", "Generic_BLE");
                ProximiioBLEDeviceFilter gDeviceFilter = input.getDeviceFilter();
                if (gDeviceFilter != null) {
                    data.put("mac", gDeviceFilter.getMAC());
                    data.put("txPower", gDeviceFilter.getTxPower());
                }
                break;
            case CUSTOM:
                obj.put("type", "Custom");
                break;
        }
        // data is attached for every type, so a CUSTOM input still carries whatever data already
        // held, such as the marker.
        obj.put("data", data);
    }

    /**
     * Appends each element of from to the end of to, in order; to is modified in place. If get
     * throws, elements copied so far remain.
     */
    static void concatJSONArrays(JSONArray from, JSONArray to) {
        try {
            for (int i = 0; i < from.length(); i++) {
                to.put(from.get(i));
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException at concatJSONArrays!");
            e.printStackTrace();
        }
    }

}
