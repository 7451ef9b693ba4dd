/*
 * Holds one application's positioning settings: which beacon kinds to use, IndoorAtlas keys,
 * native positioning and its accuracy, and optional flags and timings. Instances come from the
 * package constructor or from fromJSON, which delegates to ProximiioJSONHelper, and getJSON turns
 * them back into text. The constructor and update both go through init, which replaces each null
 * optional argument with its DEFAULT_ constant and clamps the network interval to its bounds, so
 * those primitive fields always hold a resolved value.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProximiioApplication {
	/**
	 * Defaults that init uses when the matching optional argument is null; the intervals are in
	 * milliseconds, as the network_interval_ms parameter says: 5*60*1000 = 300000 (five minutes)
	 * and 60*60*1000 = 3600000 (one hour).
	 */
	public static final boolean DEFAULT_BLUETOOTH_TRILATERATION = true;
	public static final boolean DEFAULT_REMOTE_MODE = false;
    public static final boolean DEFAULT_IS_NETWORK_INTERVAL = false;
	public static final int DEFAULT_NETWORK_INTERVAL = 5*60*1000;
	public static final int MIN_NETWORK_INTERVAL = 5*60*1000;
	public static final int MAX_NETWORK_INTERVAL = 60*60*1000;
    public static final boolean DEFAULT_GEOFENCE_POSITIONING = false;
	public static final int DEFAULT_NATIVE_ACTIVATION_TIME = 60*1000;

	/**
	 * Each accuracy carries a 1-based code in declaration order and a display label; fromString
	 * relies on that order matching the codes.
	 */
	public enum NativeAccuracy {
		CELLULAR_LOW_POWER(1, "Cellular (Low Power)"),
		WIFI_BALANCED_POWER(2, "Wifi (Balanced)"),
		GPS_HIGH_POWER(3, "GPS (High Power)");

		private int value;
		private String label;

		private NativeAccuracy(int value, String label) {
			this.value = value;
			this.label = label;
		}

		final int getInt() {
			return this.value;
		}

		public final String getString() {
			return this.label;
		}

		/**
		 * Any code other than 1 or 2, including 0 and negatives, falls to GPS_HIGH_POWER, so an
		 * unknown stored code still yields a value.
		 */
		static NativeAccuracy fromInt(int i) {
			switch(i) {
                case 1: return NativeAccuracy.CELLULAR_LOW_POWER;
                case 2: return NativeAccuracy.WIFI_BALANCED_POWER;
                default: return NativeAccuracy.GPS_HIGH_POWER;
			}
		}

		/**
		 * Finds the label's index in declaration order and adds one to get the code. For example,
		 * "Wifi (Balanced)" sits at index 1, so fromInt(2) returns WIFI_BALANCED_POWER. A null or
		 * unmatched label returns GPS_HIGH_POWER.
		 */
		public static NativeAccuracy fromString(String label) {
			ArrayList<String> stringValues = NativeAccuracy.getStringValues();
			for (int i = 0; i < stringValues.size(); i++) {
				if (stringValues.get(i).equals(label)) {
					return NativeAccuracy.fromInt(i+1);
				}
			}
			return NativeAccuracy.GPS_HIGH_POWER;
		}

		/**
		 * Builds a fresh list in enum declaration order on each call, so callers may change it
		 * freely.
		 */
		public static ArrayList<String> getStringValues() {
			ArrayList<String> values = new ArrayList<>();
			for (NativeAccuracy value : NativeAccuracy.values()) {
				values.add(value.getString());
			}
			return values;
		}
	
	}

	private String id;
	private String name;
	private boolean eddystones;
	private boolean iBeacons;
	private boolean indoorAtlas;
	private boolean nativePositioning;
	@Nullable
	private String indoorAtlasApiKey;
	@Nullable
	private String indoorAtlasApiKeySecret;
	private NativeAccuracy nativeAccuracy;
	private boolean bluetoothTrilateration;
	private boolean remoteMode;
	private boolean isNetworkInterval;
	private int networkInterval;
    private boolean geofencePositioning;
    private int nativeActivationTime;

	// Getters

	public NativeAccuracy getNativeAccuracy() {
		return this.nativeAccuracy;
	}

	public String getID() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public boolean isEddystones() {
		return this.eddystones;
	}

	public boolean isIBeacons() {
		return this.iBeacons;
	}

	public boolean isIndoorAtlas() {
		return this.indoorAtlas;
	}

	public boolean isNativePositioning() {
		return this.nativePositioning;
	}

	@Nullable
	public String getIndoorAtlasApiKey() {
		return this.indoorAtlasApiKey;
	}

	@Nullable
	public String getIndoorAtlasApiKeySecret() {
		return this.indoorAtlasApiKeySecret;
	}

	public boolean isBluetoothTrilateration() {
		return this.bluetoothTrilateration;
	}

	public boolean isRemoteMode() {
		return this.remoteMode;
	}

	public int getNetworkInterval() {
		return this.networkInterval;
	}

    public boolean isNetworkInterval() {
        return this.isNetworkInterval;
    }

    public boolean isGeofencePositioning() {
        return this.geofencePositioning;
    }

    public int getNativeActivationTime() { return this.nativeActivationTime; }

	@Nullable
	public String getJSON() {
		JSONObject json = ProximiioJSONHelper.getApplicationJSON(this);
		if (json == null) {
			return null;
		}
		return json.toString();
	}

	@Nullable
	public static ProximiioApplication fromJSON(String json) {
		ProximiioApplication app = null;

		try {
			app = ProximiioJSONHelper.getApplication(new JSONObject(json));
		}
		catch (JSONException | NullPointerException ignored) {

		}

		return app;
	}

    ProximiioApplication(String id, String name, boolean eddystones, boolean iBeacons, boolean indoorAtlas, @Nullable String indoorAtlasApiKey, @Nullable String indoorAtlasApiKeySecret, boolean nativePositioning, NativeAccuracy nativeAccuracy, @Nullable Boolean bluetooth_trilateration, @Nullable Boolean remote_mode, @Nullable Boolean network_interval, @Nullable Integer network_interval_ms, @Nullable Boolean geofence_positioning, @Nullable Integer native_activation_time) {
        this.init(id, name, eddystones, iBeacons, indoorAtlas, indoorAtlasApiKey, indoorAtlasApiKeySecret, nativePositioning, nativeAccuracy, bluetooth_trilateration, remote_mode, network_interval, network_interval_ms, geofence_positioning, native_activation_time);
    }

    /**
     * Reinitialises this object in place from another instance, id included. The other's unboxed
     * fields autobox to non-null values, so no defaults replace them, and its interval, already
     * clamped, passes through the clamp unchanged.
     */
    void update(ProximiioApplication app) {
        this.init(app.id, app.name, app.eddystones, app.iBeacons, app.indoorAtlas, app.indoorAtlasApiKey, app.indoorAtlasApiKeySecret, app.nativePositioning, app.nativeAccuracy, app.bluetoothTrilateration, app.remoteMode, app.isNetworkInterval, app.networkInterval, app.geofencePositioning, app.nativeActivationTime);
    }

	/**
	 * The constructor and update share this method so both apply the same null-to-default and
	 * clamping rules; the first nine arguments are stored as given, nulls included.
	 */
	private void init(String id, String name, boolean eddystones, boolean iBeacons, boolean indoorAtlas, @Nullable String indoorAtlasApiKey, @Nullable String indoorAtlasApiKeySecret, boolean nativePositioning, NativeAccuracy nativeAccuracy, @Nullable Boolean bluetooth_trilateration, @Nullable Boolean remote_mode, @Nullable Boolean network_interval, @Nullable Integer network_interval_ms, @Nullable Boolean geofence_positioning, @Nullable Integer native_activation_time) {
        this.id = id;
        this.name = name;
		this.eddystones = eddystones;
		this.iBeacons = iBeacons;
        this.indoorAtlas = indoorAtlas;
        this.indoorAtlasApiKey = indoorAtlasApiKey;
        this.indoorAtlasApiKeySecret = indoorAtlasApiKeySecret;
        this.nativePositioning = nativePositioning;
		this.nativeAccuracy = nativeAccuracy;
		this.bluetoothTrilateration = (bluetooth_trilateration != null ? bluetooth_trilateration.booleanValue() : DEFAULT_BLUETOOTH_TRILATERATION);
		this.remoteMode = (remote_mode != null ? remote_mode.booleanValue() : DEFAULT_REMOTE_MODE);
		this.isNetworkInterval = (network_interval != null ? network_interval : DEFAULT_IS_NETWORK_INTERVAL);
		// Clamps the interval to [MIN, MAX]. For example, 1000 becomes max(min(1000, 3600000),
		// 300000) = 300000, 7200000 becomes 3600000, and null gives the default 300000.
		this.networkInterval = (network_interval_ms != null ? Math.max(Math.min(network_interval_ms, MAX_NETWORK_INTERVAL), MIN_NETWORK_INTERVAL) : DEFAULT_NETWORK_INTERVAL);
        this.geofencePositioning = (geofence_positioning != null ? geofence_positioning : DEFAULT_GEOFENCE_POSITIONING);
        // Unlike the network interval, the activation time is not clamped, so any Integer is kept,
        // zero or negative included.
        this.nativeActivationTime = (native_activation_time != null ? native_activation_time : DEFAULT_NATIVE_ACTIVATION_TIME);
	}
}
