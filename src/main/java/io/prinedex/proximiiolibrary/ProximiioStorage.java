/*
 * Persists login, account and database bookkeeping in preferences and caches each value in a
 * static field. Each getter reads its key once and keeps it. Each setter writes the preference
 * with apply and then updates the cache. The clear methods remove keys and reset the matching
 * fields together. Every method first calls setPreferences, which picks the backing store once and
 * keeps it in a static field. A null cache field means not yet read, so an absent string key is
 * looked up again on each call.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.securepreferences.SecurePreferences;

import java.util.UUID;

class ProximiioStorage {
    private final static String TAG = "ProximiioStorage";

    /**
     * Chosen on first use by setPreferences and then shared by all methods.
     */
    private static SharedPreferences preferences;

    /**
     * Cached values: null means the key has not been read yet or was found missing.
     */
    @Nullable
    private static String id;
    @Nullable
    private static String token;
    @Nullable
    private static String email;
    @Nullable
    private static String password;
    @Nullable
    private static String databaseToken;
    @Nullable
    private static String databaseEventTimestamp;
    @Nullable
    private static String app;
    @Nullable
    private static Boolean databaseComplete;
    @Nullable
    private static Double databaseLat;
    @Nullable
    private static Double databaseLon;
    @Nullable
    private static Double databaseRadius;
    @Nullable
    private static Boolean databaseInit;

    /**
     * Returns the stored installation id, creating and saving a random UUID when none exists. Only
     * in that case is createUser[0] set to true. It is never reset to false, so the caller should
     * pass an array of at least one element that starts at false.
     */
    static String getID(@NonNull Context context, boolean[] createUser) {
        if (id == null) {
            setPreferences(context);
            id = preferences.getString("ID", null);

            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("ID", id).apply();
                createUser[0] = true;
            }
        }

        return id;
    }

    @Nullable
    static String getToken(@NonNull Context context) {
        if (token == null) {
            setPreferences(context);
            token = preferences.getString("token", null);
        }

        return token;
    }

    @Nullable
    static String[] getEmailPassword(@NonNull Context context) {
        // Both values must be present. If either is missing the result is null, and the lookup is
        // repeated on the next call.
        if (email == null || password == null) {
            setPreferences(context);
            email = preferences.getString("email", null);
            password = preferences.getString("password", null);

            if (email == null || password == null) {
                return null;
            }
        }

        // Returns a new array on each call, so callers cannot change the cache through it.
        return new String[]{email, password};
    }

    @Nullable
    static String getDatabaseToken(@NonNull Context context) {
        if (databaseToken == null) {
            setPreferences(context);
            databaseToken = preferences.getString("databaseToken", null);
        }

        return databaseToken;
    }

    @Nullable
    static String getDatabaseEventTimestamp(@NonNull Context context) {
        if (databaseEventTimestamp == null) {
            setPreferences(context);
            databaseEventTimestamp = preferences.getString("databaseEventTimestamp", null);
        }

        return databaseEventTimestamp;
    }

    @Nullable
    static String getApp(@NonNull Context context) {
        if (app == null) {
            setPreferences(context);
            app = preferences.getString("app", null);
        }

        return app;
    }

    /**
     * A missing key is cached as false, so unlike the string getters it is read from storage only
     * once until cleared.
     */
    static boolean getDatabaseComplete(@NonNull Context context) {
        if (databaseComplete == null) {
            setPreferences(context);
            databaseComplete = preferences.getBoolean("databaseComplete", false);
        }

        return databaseComplete;
    }

    /**
     * The three values are stored as raw long bits, since preferences have no double type, and are
     * turned back with longBitsToDouble. Any missing key gives null. A ClassCastException, raised
     * when a key holds a value that is not a long, removes all three keys and returns null.
     */
    @Nullable
    static double[] getDatabaseLocation(@NonNull Context context) {
        if (databaseLat == null || databaseLon == null || databaseRadius == null) {
            setPreferences(context);
            try {
                databaseLat = preferences.contains("databaseLat") ? Double.longBitsToDouble(preferences.getLong("databaseLat", 0)) : null;
                databaseLon = preferences.contains("databaseLon") ? Double.longBitsToDouble(preferences.getLong("databaseLon", 0)) : null;
                databaseRadius = preferences.contains("databaseRadius") ? Double.longBitsToDouble(preferences.getLong("databaseRadius", 0)) : null;
            } catch (ClassCastException e) {
                preferences.edit()
                        .remove("databaseLat")
                        .remove("databaseLon")
                        .remove("databaseRadius")
                        .apply();

                return null;
            }

            if (databaseLat == null || databaseLon == null || databaseRadius == null) {
                return null;
            }
        }

        return new double[]{databaseLat, databaseLon, databaseRadius};
    }

    static boolean getDatabaseInit(@NonNull Context context) {
        if (databaseInit == null) {
            setPreferences(context);
            databaseInit = preferences.getBoolean("databaseInit", false);
        }

        return databaseInit;
    }


    /**
     * Each setter writes with apply and then sets the cache, so later getters return the new value
     * without reading storage.
     */
    static void setToken(String token, @NonNull Context context) {
        setPreferences(context);
        preferences.edit()
                .putString("token", token)
                .apply();
        ProximiioStorage.token = token;
    }

    static void setEmailPassword(String email, String password, @NonNull Context context) {
        setPreferences(context);
        preferences.edit()
                .putString("email", email)
                .putString("password", password)
                .apply();
        ProximiioStorage.email = email;
        ProximiioStorage.password = password;
    }

    static void setDatabaseToken(String databaseToken, @NonNull Context context) {
        setPreferences(context);
        preferences.edit()
                .putString("databaseToken", databaseToken)
                .apply();
        ProximiioStorage.databaseToken = databaseToken;
    }

    static void setDatabaseEventTimestamp(String databaseEventTimestamp, @NonNull Context context) {
        setPreferences(context);
        preferences.edit()
                .putString("databaseEventTimestamp", databaseEventTimestamp)
                .apply();
        ProximiioStorage.databaseEventTimestamp = databaseEventTimestamp;
    }

    static void setApp(@Nullable String app, @NonNull Context context) {
        setPreferences(context);
        preferences.edit()
                .putString("app", app)
                .apply();
        ProximiioStorage.app = app;
    }

    static void setDatabaseComplete(@NonNull Context context) {
        setPreferences(context);
        preferences.edit()
                .putBoolean("databaseComplete", true)
                .apply();
        databaseComplete = true;
    }

    /**
     * Stored with doubleToRawLongBits so that getDatabaseLocation rebuilds exactly the same
     * doubles.
     */
    static void setDatabaseLocation(double lat, double lon, double radius, @NonNull Context context) {
        setPreferences(context);
        preferences.edit()
                .putLong("databaseLat", Double.doubleToRawLongBits(lat))
                .putLong("databaseLon", Double.doubleToRawLongBits(lon))
                .putLong("databaseRadius", Double.doubleToRawLongBits(radius))
                .apply();
        databaseLat = lat;
        databaseLon = lon;
        databaseRadius = radius;
    }

    static void setDatabaseInit(@NonNull Context context) {
        setPreferences(context);
        preferences.edit()
                .putBoolean("databaseInit", true)
                .apply();
        databaseInit = true;
    }

    /**
     * Prefers SecurePreferences. If its constructor throws IllegalStateException, it falls back to
     * plain private preferences named ProximiioStorage.
     */
    private static void setPreferences(@NonNull Context context) {
        if (preferences == null) {
            try {
                preferences = new SecurePreferences(context);
            } catch (IllegalStateException e) {
                preferences = context.getSharedPreferences("ProximiioStorage", Context.MODE_PRIVATE);
            }
        }
    }


    /**
     * Resets the database bookkeeping but keeps databaseToken and all login and account values.
     */
    static void clearDatabase(@NonNull Context context) {
        setPreferences(context);
        preferences.edit()
                .remove("databaseEventTimestamp")
                .remove("databaseComplete")
                .remove("databaseLat")
                .remove("databaseLon")
                .remove("databaseRadius")
                .remove("databaseInit")
                .apply();
        databaseEventTimestamp = null;
        databaseComplete = null;
        databaseLat = null;
        databaseLon = null;
        databaseRadius = null;
        databaseInit = null;
    }

    /**
     * Drops the token and credentials; the installation ID and app are kept.
     */
    static void clearLogin(@NonNull Context context) {
        setPreferences(context);
        preferences.edit()
                .remove("token")
                .remove("email")
                .remove("password")
                .apply();
        token = null;
        email = null;
        password = null;
    }

    /**
     * Drops the installation ID and app, so the next getID creates a new UUID and sets createUser.
     */
    static void clearAccount(@NonNull Context context) {
        setPreferences(context);
        preferences.edit()
                .remove("ID")
                .remove("app")
                .apply();
        id = null;
        app = null;
    }
}
