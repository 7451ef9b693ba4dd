/*
 * Connects an app to ProximiioService through Android Messenger IPC: the constructor starts and
 * binds the service, each public call becomes a Message sent by sendMessage, and messages wait in
 * messageList until onServiceConnected registers this client and flushes them. Replies arrive on
 * serviceMessenger and MessageHandler dispatches them either to the stored ProximiioListener set
 * or to UI work run on the most recently added Activity (toasts, snackbars, notifications,
 * permission and Play services prompts). The add and edit methods check their arguments locally
 * and build a model object. They send an add message when the id is null and an edit message
 * otherwise, and return false without sending anything when a check fails. A listener is stored
 * only after the service answers its add request with a snapshot, which is replayed to that
 * listener first. For prompts to finish, the host activity must register itself with setActivity
 * and forward its permission and activity results.
 */
package io.prinedex.proximiiolibrary;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps three pieces of client state on one thread: the service Messenger, the queue of unsent
 * messages and the stack of activities. The package-private constructor means instances are
 * created from inside this package, and destroy tears the state down and calls
 * ProximiioFactory.destroy.
 */
@Deprecated
public class Proximiio {
	/**
	 * Codes that MessageHandler switches on for messages arriving at serviceMessenger; each must
	 * stay equal to the code the sending side puts in Message.what, or the message falls through
	 * to the default branch.
	 */
	final static int TOAST = 1;
	final static int REQUEST_NETWORK = 2;
	final static int REQUEST_LOCATION_PERMISSIONS = 3;
	final static int RESOLVE_PLAY_SERVICES = 4;
	final static int ERROR_DIALOG = 5;
	final static int GEOFENCE_ENTER = 6;
	final static int GEOFENCE_EXIT = 7;
	final static int ERROR = 9;
	final static int LOGGED_IN = 10;
	final static int POSITION = 11;
	final static int FOUND_DEVICE = 12;
	final static int LOST_DEVICE = 13;
	final static int FOUND_REGISTERED_DEVICE = 14;
	final static int LOST_REGISTERED_DEVICE = 15;
	final static int PUSH = 21;
	final static int OUTPUT = 22;
	final static int REGISTRATION_OK = 24;
	final static int REGISTRATION_FAILED = 25;
	final static int REQUEST_LOCATION = 26;
	final static int CHANGED_FLOOR = 27;

	/**
	 * Entity change codes, three per kind of object (added, updated, removed), each dispatched to
	 * the matching listener callback below.
	 */
	final static int REMOVED_PLACE = 33;
	final static int UPDATED_PLACE = 32;
	final static int ADDED_PLACE = 31;
	final static int REMOVED_FLOOR = 36;
	final static int UPDATED_FLOOR = 35;
	final static int ADDED_FLOOR = 34;
	final static int REMOVED_DEPARTMENT = 39;
	final static int UPDATED_DEPARTMENT = 38;
	final static int ADDED_DEPARTMENT = 37;
	final static int REMOVED_INPUT = 42;
	final static int UPDATED_INPUT = 41;
	final static int ADDED_INPUT = 40;
	final static int REMOVED_GEOFENCE = 45;
	final static int UPDATED_GEOFENCE = 44;
	final static int ADDED_GEOFENCE = 43;
	final static int REMOVED_APPLICATION = 48;
	final static int UPDATED_APPLICATION = 47;
	final static int ADDED_APPLICATION = 46;
	final static int ADD_LISTENER_RESPONSE = 49;
	final static int ITEMS_LOADED = 50;
	final static int ACTIVATED_APPLICATION = 51;
	final static int GEOFENCE_EVENT = 52;
	/**
	 * This code is 0, so it sits outside the ascending run of the other codes.
	 */
	final static int REQUEST_BLUETOOTH = 0;

	/**
	 * Request codes handed to requestPermissions, startActivityForResult and the resolution calls
	 * in MessageHandler; onRequestPermissionsResult and onActivityResult match results back by
	 * these values, so they have to stay distinct.
	 */
	private static final int PERMISSION_REQUEST = 111;
	private static final int PLAY_SERVICE_REQUEST = 112;
	private static final int LOCATION_REQUEST = 113;
	private static final int BLUETOOTH_REQUEST = 115;
	/**
	 * Set as replyTo on each outgoing message so the service's answers reach MessageHandler; a
	 * Handler built with no Looper argument binds to the Looper of the constructing thread, so the
	 * object must be created on a thread that has one.
	 */
	private final Messenger serviceMessenger = new Messenger(new MessageHandler(this));
	private Context context;
	/**
	 * Callbacks for the binding made in the constructor; they switch sendMessage between sending
	 * directly and queueing.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			messenger = new Messenger(service);
			// The registration goes first, ahead of any queued calls, so the service can
			// reply to this client's messenger.
			sendMessage(ProximiioService.REGISTER_PROXIMIIO, Proximiio.this);
			// The queue is copied and cleared before resending, because sendMessage adds failed
			// messages back to messageList, and adding to the list being iterated would throw
			// ConcurrentModificationException.
			ArrayList<Message> queued = new ArrayList<>(messageList);
			messageList.clear();
			// Queued messages go through sendMessage, which queues again any that fail.
			for(Message message : queued) {
				// Only what and obj are carried over; sendMessage obtains a fresh Message and sets
				// replyTo again.
				sendMessage(message.what, message.obj);
			}
		}

		// With messenger null, later calls are queued until the next onServiceConnected.
		public void onServiceDisconnected(ComponentName className) {
			messenger = null;
		}
	};
	/**
	 * Null before the first connection and after a disconnect; sendMessage sends when this is set
	 * and queues otherwise.
	 */
	private Messenger messenger;
	/**
	 * Filled only by the ADD_LISTENER_RESPONSE branch of MessageHandler, so a listener passed to
	 * addListener receives nothing until the service has replied; being a set, a listener added
	 * twice is stored once.
	 */
	private HashSet<ProximiioListener> listeners = new HashSet<>();
	private boolean bound;
	/**
	 * Pending messages in call order; flushed after registration in onServiceConnected and dropped
	 * by destroy.
	 */
	private ArrayList<Message> messageList = new ArrayList<>();
	/**
	 * Used as a stack: getActivity returns the last element, so the newest activity receives
	 * toasts, dialogs and prompts.
	 */
	private ArrayList<Activity> activities = new ArrayList<>();
	private static final String TAG = "Proximiio";

	/**
	 * startService keeps the service running on its own, and bindService then gives this client
	 * the Messenger used for IPC.
	 */
	Proximiio(Context context) {
		this.context = context;
		context.startService(new Intent(context, ProximiioService.class));
		// Flags stay 0 below Ice Cream Sandwich, because BIND_ABOVE_CLIENT is only requested from
		// that API level up.
		int flags = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			flags = Context.BIND_ABOVE_CLIENT;
		}
		// bound marks the binding, which stays from here until destroy unbinds it.
		bound = context.bindService(new Intent(context, ProximiioService.class), serviceConnection, flags);
	}

	/**
	 * Returns the newest activity still in the list, or null when none is registered; for example
	 * setActivity(A), setActivity(B), removeActivity(B) makes this return A again.
	 */
	@Nullable
	private Activity getActivity() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1);
	}

	private void sendMessage(int what) {
		sendMessage(what, null);
	}

	/**
	 * Wraps what and obj in a Message with replyTo set. While connected the message is sent at
	 * once. Otherwise it is appended to messageList, and a RemoteException during send also
	 * appends it, so it is retried after the next onServiceConnected.
	 */
	private void sendMessage(int what, @Nullable Object obj) {
		Message message = Message.obtain(null, what, obj);
		//noinspection ConstantConditions
		message.replyTo = serviceMessenger;
		if (messenger != null) {
			try {
				messenger.send(message);
			} catch (RemoteException e) {
				messageList.add(message);
				Log.e(TAG, "RemoteException!");
				e.printStackTrace();
			}
		} else {
			messageList.add(message);
		}
	}

	/**
	 * Request the required user permissions
	 */
	@Deprecated
	public void checkPermissions() {
		sendMessage(ProximiioService.CHECK_PERMISSIONS);
	}

	/**
	 * Set application UUID
	 *
	 * @param uuid Application UUID, may be null
	 */
	@Deprecated
	public void setApplication(@Nullable String uuid) {
		// A null uuid travels as a null obj.
		sendMessage(ProximiioService.SET_APP, uuid);
	}

	/**
	 * Set login credentials
	 *
	 * @param email    Email, username
	 * @param password Password
	 */
	@Deprecated
	public void setLogin(@NonNull String email, @NonNull String password) {
		// Credentials travel as a two-element array in the order email, password.
		sendMessage(ProximiioService.LOGIN, new String[]{email, password});
	}

	/**
	 * Set auth key.
	 *
	 * @param key Auth key
	 */
	@Deprecated
	public void setAuth(@NonNull String key) {
		sendMessage(ProximiioService.AUTH, key);
	}

	/**
	 * Try using saved auth key for login
	 *
	 * @return true if key is saved
	 */
	@Deprecated
	public boolean trySavedLogin() {
		// Only checks that a token is stored locally; the result of the login itself arrives later
		// through the listener callbacks.
		if (ProximiioStorage.getToken(context) != null) {
			sendMessage(ProximiioService.LOGIN_WITH_EXISTING);
			return true;
		}
		return false;
	}

	/**
	 * Register new user.
	 *
	 * @param email     Email, username
	 * @param password  Password
	 * @param firstName First name
	 * @param lastName  Last name
	 * @param company   Organisation or company
	 * @param country   User's country
	 * @param role      User's role in organisation/company
	 */
	@Deprecated
	public void register(@NonNull String email, @NonNull String password, @NonNull String firstName, @NonNull String lastName, @NonNull String company, @NonNull String country, @NonNull String role) {
		// The seven fields travel as one array in the order of the parameters.
		sendMessage(ProximiioService.REGISTER_ACCOUNT, new String[]{email, password, firstName, lastName, company, country, role});
	}

	/**
	 * Add current activity. It is used for toasts, dialogs, permission requests and Google Play Services resolutions.
	 * Remove it with removeActivity() when the activity is destroyed.
	 *
	 * @param activity Current activity
	 */
	@Deprecated
	public void setActivity(@NonNull Activity activity) {
		// Duplicates are not checked, so an activity added twice needs two removeActivity calls
		// before it stops being used.
		activities.add(activity);
	}

	/**
	 * Remove current activity
	 *
	 * @param activity Current activity
	 */
	@Deprecated
	public void removeActivity(@NonNull Activity activity) {
		// ArrayList.remove(Object) drops only the first matching entry.
		activities.remove(activity);
	}

	/**
	 * Add ProximiioListener
	 *
	 * @param listener ProximiioListener
	 */
	@Deprecated
	public void addListener(@NonNull ProximiioListener listener) {
		// The check covers only listeners already confirmed by ADD_LISTENER_RESPONSE; the listener
		// object itself is sent to the service, and the reply carries it back to be stored.
		if (!listeners.contains(listener)) {
			sendMessage(ProximiioService.ADDED_LISTENER, listener);
		}
	}

	/**
	 * Remove listener
	 *
	 * @param listener Added listener
	 */
	@Deprecated
	public void removeListener(@NonNull ProximiioListener listener) {
		// Only changes the local set; no message goes to the service.
		listeners.remove(listener);
	}

	/**
	 * Clear all added listeners
	 */
	@Deprecated
	public void clearListeners() {
		listeners.clear();
	}

	/**
	 * Force use of Bluetooth
	 *
	 * @param boolForce true if you want to force
	 */
	@Deprecated
	public void setForceBluetooth(boolean boolForce) {
		// The boolean is autoboxed into Message.obj.
		sendMessage(ProximiioService.SET_BLE_FORCED, boolForce);
	}

	/**
	 * Stop using the service, optionally removing saved data
	 *
	 * @param boolErase true if you want to remove all saved info
	 */
	@Deprecated
	public void destroy(boolean boolErase) {
		// KILL_SERVICE is sent before unbinding, while the Messenger from the binding is still in
		// place.
		sendMessage(ProximiioService.KILL_SERVICE, boolErase);
		if (bound) {
			context.unbindService(serviceConnection);
			bound = false;
		}
		// Dropping the queue discards any messages that were not yet delivered, and clearing
		// activities stops further UI prompts.
		messageList.clear();
		activities.clear();
		ProximiioFactory.destroy();
	}

	/**
	 * Put this into your Activity's onRequestPermissionsResult
	 */
	@Deprecated
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Builds a map from permission name to grant result by pairing the two arrays index by
		// index; results for any request code other than PERMISSION_REQUEST are ignored.
		HashMap<String, Integer> results = new HashMap<>(permissions.length);
		for (int i = 0; i < permissions.length; i++) {
			results.put(permissions[i], grantResults[i]);
		}
		switch (requestCode) {
			case PERMISSION_REQUEST:
				sendMessage(ProximiioService.LOCATION_PERMISSION_RESULT, results);
				break;
		}
	}

	/**
	 * Put this into your Activity's onActivityResult
	 */
	@Deprecated
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches the request codes MessageHandler used when it started each prompt; the Bluetooth
		// result is reported without its resultCode, and any other code is ignored.
		switch (requestCode) {
			case PLAY_SERVICE_REQUEST:
				sendMessage(ProximiioService.PLAY_SERVICE_RESULT, resultCode);
				break;
			case LOCATION_REQUEST:
				sendMessage(ProximiioService.LOCATION_RESULT, resultCode);
				break;
			case BLUETOOTH_REQUEST:
				sendMessage(ProximiioService.BLUETOOTH_REQUEST_RESULT);
				break;
		}
	}

	/**
	 * Validate place data and send it to be added (id is null) or updated
	 */
	private boolean validatePlace(String name, double latitude, double longitude, @Nullable String address, @Nullable String indoorAtlasWorldID, @Nullable String[] tags, @Nullable ArrayList<ProximiioPathfindingNode> nodes, @Nullable String id) {
		// The name must be non-blank. A blank IndoorAtlas world ID becomes null and tags are
		// trimmed by getTrimmedTags. A null id selects ADD_PLACE and any other id selects
		// EDIT_PLACE, and a blank name returns false without sending anything.
		boolean validated = false;
		if (validateString(name)) {
			if (!validateString(indoorAtlasWorldID)) indoorAtlasWorldID = null;
			ProximiioPlace place = new ProximiioPlace(name, latitude, longitude, id, address, indoorAtlasWorldID, getTrimmedTags(tags), nodes);
			if (id == null) {
				sendMessage(ProximiioService.ADD_PLACE, place);
			} else {
				sendMessage(ProximiioService.EDIT_PLACE, place);
			}
			validated = true;
		}
		return validated;
	}

	@Deprecated
	public boolean editPlace(String name, double latitude, double longitude, @Nullable String address, @Nullable String indoorAtlasWorldID, @Nullable String[] tags, @Nullable ArrayList<ProximiioPathfindingNode> nodes, String id) {
		// An empty node list is turned into null, so it is sent the same way as no nodes; addPlace
		// always passes null nodes.
		if (nodes != null) {
			if (nodes.isEmpty()) nodes = null;
		}
		// A null or blank id short-circuits to false before validatePlace runs, so no message is
		// sent.
		return validateString(id) && validatePlace(name, latitude, longitude, address, indoorAtlasWorldID, tags, nodes, id);
	}

	@Deprecated
	public boolean addPlace(String name, double latitude, double longitude, @Nullable String address, @Nullable String indoorAtlasWorldID, @Nullable String[] tags) {
		return validatePlace(name, latitude, longitude, address, indoorAtlasWorldID, tags, null, null);
	}

	@Deprecated
	public void deletePlace(String id) {
		sendMessage(ProximiioService.DELETE_PLACE, id);
	}

	/**
	 * Needs a non-blank name and a non-null parent. Blank plan ID or URL become null, and the
	 * parent's ID is copied into the floor before the parent object is also attached with
	 * setParent.
	 */
	private boolean validateFloor(String name, @Nullable String indoorAtlasFloorPlanID, @Nullable String floorPlanURL, ProximiioPlace parent, @Nullable Integer floor, @Nullable String id) {
		boolean validated = false;
		if (validateString(name) && parent != null) {
			if (!validateString(indoorAtlasFloorPlanID)) indoorAtlasFloorPlanID = null;
			if (!validateString(floorPlanURL)) floorPlanURL = null;
			ProximiioFloor proximiioFloor = new ProximiioFloor(name, indoorAtlasFloorPlanID, floorPlanURL, parent.getID(), id, null, floor, false);
			proximiioFloor.setParent(parent);
			if (id == null) {
				sendMessage(ProximiioService.ADD_FLOOR, proximiioFloor);
			} else {
				sendMessage(ProximiioService.EDIT_FLOOR, proximiioFloor);
			}
			validated = true;
		}
		return validated;
	}

	@Deprecated
	public boolean editFloor(String name, @Nullable String indoorAtlasFloorPlanID, @Nullable String floorPlanURL, ProximiioPlace parent, @Nullable Integer floor, String id) {
		// A blank id returns false here; validateFloor then treats the non-null id as an edit.
		return validateString(id) && validateFloor(name, indoorAtlasFloorPlanID, floorPlanURL, parent, floor, id);
	}

	@Deprecated
	public boolean addFloor(String name, @Nullable String indoorAtlasFloorPlanID, @Nullable String floorPlanURL, ProximiioPlace parent, @Nullable Integer floor) {
		return validateFloor(name, indoorAtlasFloorPlanID, floorPlanURL, parent, floor, null);
	}

	@Deprecated
	public void deleteFloor(String id) {
		sendMessage(ProximiioService.DELETE_FLOOR, id);
	}

	/**
	 * Needs a non-blank name and a non-null parent floor; null tags become an empty array through
	 * getTrimmedTags.
	 */
	private boolean validateDepartment(String name, ProximiioFloor parent, String[] tags, @Nullable Boolean exclusiveTrilateration, @Nullable String id) {
		boolean validated = false;
		if (validateString(name) && parent != null) {
			ProximiioDepartment proximiioDepartment = new ProximiioDepartment(name, id, parent.getID(), getTrimmedTags(tags), exclusiveTrilateration, null, null, null, null, null);
			proximiioDepartment.setParent(parent);
			if (id == null) {
				sendMessage(ProximiioService.ADD_DEPARTMENT, proximiioDepartment);
			} else {
				sendMessage(ProximiioService.EDIT_DEPARTMENT, proximiioDepartment);
			}
			validated = true;
		}
		return validated;
	}

	@Deprecated
	public boolean editDepartment(String name, ProximiioFloor parent, String[] tags, @Nullable Boolean exclusiveTrilateration, String id) {
		return validateString(id) && validateDepartment(name, parent, tags, exclusiveTrilateration, id);
	}

	@Deprecated
	public boolean addDepartment(String name, ProximiioFloor parent, String[] tags, @Nullable Boolean exclusiveTrilateration) {
		return validateDepartment(name, parent, tags, exclusiveTrilateration, null);
	}

	@Deprecated
	public void deleteDepartment(String id) {
		sendMessage(ProximiioService.DELETE_DEPARTMENT, id);
	}

	/**
	 * Checks the filter per input type. GENERIC_BLE needs a non-blank MAC, EDDYSTONE needs a
	 * non-blank namespace and instance ID, IBEACON needs a non-blank UUID, and CUSTOM accepts only
	 * a null filter. For example, IBEACON with a filter whose UUID is "  " returns false. A type
	 * with no case here leaves filterValid false, and a null type makes the enum switch throw
	 * NullPointerException.
	 */
	private boolean validateInput(String name, @Nullable ProximiioDepartment parent, ProximiioInput.InputType type, double latitude, double longitude, @Nullable ProximiioBLEDeviceFilter filter, @Nullable String id) {
		boolean filterValid = false;

		switch (type) {
			case GENERIC_BLE:
				filterValid = filter != null && validateString(filter.getMAC());
				break;
			case EDDYSTONE:
				filterValid = filter != null && validateString(filter.getNamespace()) && validateString(filter.getInstanceID());
				break;
			case IBEACON:
				filterValid = filter != null && validateString(filter.getUUID());
				break;
			case CUSTOM:
				if (filter == null) {
					filterValid = true;
				}
				break;
		}
		boolean validated = false;
		if (validateString(name) && filterValid) {
			// The parent is optional; without one the input is sent with a null parent ID.
			ProximiioInput proximiioInput = new ProximiioInput(name, (parent != null ? parent.getID() : null), id, type, latitude, longitude, filter);
			proximiioInput.setParent(parent);
			if (id == null) {
				sendMessage(ProximiioService.ADD_INPUT, proximiioInput);
			} else {
				sendMessage(ProximiioService.EDIT_INPUT, proximiioInput);
			}
			validated = true;
		}
		return validated;
	}

	@Deprecated
	public boolean editInput(String name, @Nullable ProximiioDepartment parent, ProximiioInput.InputType type, double latitude, double longitude, @Nullable ProximiioBLEDeviceFilter filter, String id) {
		return validateString(id) && validateInput(name, parent, type, latitude, longitude, filter, id);
	}

	@Deprecated
	public boolean addInput(String name, @Nullable ProximiioDepartment parent, ProximiioInput.InputType type, double latitude, double longitude, @Nullable ProximiioBLEDeviceFilter filter) {
		return validateInput(name, parent, type, latitude, longitude, filter, null);
	}

	@Deprecated
	public void deleteInput(String id) {
		sendMessage(ProximiioService.DELETE_INPUT, id);
	}

	/**
	 * Circular geofence: needs a non-blank name and a radius above zero, so a radius of 0 or less
	 * returns false; the polygon argument is passed as null.
	 */
	private boolean validateGeofence(String name, @Nullable ProximiioNetworkObject parent, double latitude, double longitude, double radius, @Nullable String birdID, @Nullable JSONObject offlineOutput, @Nullable String id) {
		boolean validated = false;
		if (validateString(name) && radius > 0) {
			ProximiioGeofence proximiioGeofence = new ProximiioGeofence(name, id, (parent != null ? parent.getID() : null), latitude, longitude, radius, null, birdID, null, null, offlineOutput);
			proximiioGeofence.setParent(parent);
			if (id == null) {
				sendMessage(ProximiioService.ADD_GEOFENCE, proximiioGeofence);
			} else {
				sendMessage(ProximiioService.EDIT_GEOFENCE, proximiioGeofence);
			}
			validated = true;
		}
		return validated;
	}

	/**
	 * Polygon geofence: needs at least three points of exactly two numbers each, for example
	 * {{1,2},{3,4},{5,6}}; latitude, longitude and radius are sent as 0.
	 */
	private boolean validateGeofence(String name, @Nullable ProximiioNetworkObject parent, double[][] geoJSON, @Nullable String birdID, @Nullable JSONObject offlineOutput, @Nullable String id) {
		boolean validated = false;
		if (validateString(name) && validateCoordinates(geoJSON, 3)) {
			ProximiioGeofence proximiioGeofence = new ProximiioGeofence(name, id, (parent != null ? parent.getID() : null), 0, 0, 0, geoJSON, birdID, null, null, offlineOutput);
			proximiioGeofence.setParent(parent);
			if (id == null) {
				sendMessage(ProximiioService.ADD_GEOFENCE, proximiioGeofence);
			} else {
				sendMessage(ProximiioService.EDIT_GEOFENCE, proximiioGeofence);
			}
			validated = true;
		}
		return validated;
	}

	@Deprecated
	public boolean editGeofence(String name, @Nullable ProximiioNetworkObject parent, double latitude, double longitude, double radius, @Nullable String birdID, @Nullable JSONObject offlineOutput, String id) {
		// A blank id returns false before the circular validation runs.
		return validateString(id) && validateGeofence(name, parent, latitude, longitude, radius, birdID, offlineOutput, id);
	}

	@Deprecated
	public boolean addGeofence(String name, @Nullable ProximiioNetworkObject parent, double latitude, double longitude, double radius, @Nullable String birdID, @Nullable JSONObject offlineOutput) {
		return validateGeofence(name, parent, latitude, longitude, radius, birdID, offlineOutput, null);
	}

	@Deprecated
	public boolean editGeofence(String name, @Nullable ProximiioNetworkObject parent, double[][] geoJSON, @Nullable String birdID, @Nullable JSONObject offlineOutput, String id) {
		// A blank id returns false before the polygon validation runs.
		return validateString(id) && validateGeofence(name, parent, geoJSON, birdID, offlineOutput, id);
	}

	@Deprecated
	public boolean addGeofence(String name, @Nullable ProximiioNetworkObject parent, double[][] geoJSON, @Nullable String birdID, @Nullable JSONObject offlineOutput) {
		return validateGeofence(name, parent, geoJSON, birdID, offlineOutput, null);
	}

	@Deprecated
	public void deleteGeofence(String id) {
		sendMessage(ProximiioService.DELETE_GEOFENCE, id);
	}

	/**
	 * Only the name is checked; every other setting is passed to ProximiioApplication unchanged,
	 * including nulls.
	 */
	private boolean validateApplication(String name, boolean eddystones, boolean ibeacons, boolean indoorAtlas, @Nullable String indoorAtlasAPIKey, @Nullable String indoorAtlasAPISecret, boolean nativePositioning, ProximiioApplication.NativeAccuracy nativePositioningAccuracy, @Nullable Boolean exclusiveTrilateration, @Nullable Boolean remoteMode, @Nullable Boolean networkActivated, @Nullable Integer networkInterval, @Nullable Boolean geofenceEventActivated, @Nullable Integer activationTime, @Nullable String id) {
		boolean validated = false;
		if (validateString(name)) {
			ProximiioApplication application = new ProximiioApplication(id, name, eddystones, ibeacons, indoorAtlas, indoorAtlasAPIKey, indoorAtlasAPISecret, nativePositioning, nativePositioningAccuracy, exclusiveTrilateration, remoteMode, networkActivated, networkInterval, geofenceEventActivated, activationTime);
			if (id == null) {
				sendMessage(ProximiioService.ADD_APPLICATION, application);
			} else {
				sendMessage(ProximiioService.EDIT_APPLICATION, application);
			}
			validated = true;
		}
		return validated;
	}

	@Deprecated
	public boolean editApplication(String name, boolean eddystones, boolean ibeacons, boolean indoorAtlas, @Nullable String indoorAtlasAPIKey, @Nullable String indoorAtlasAPISecret, boolean nativePositioning, ProximiioApplication.NativeAccuracy nativePositioningAccuracy, @Nullable Boolean exclusiveTrilateration, @Nullable Boolean remoteMode, @Nullable Boolean networkActivated, @Nullable Integer networkInterval, @Nullable Boolean geofenceEventActivated, @Nullable Integer activationTime, String id) {
		return validateString(id) && validateApplication(name, eddystones, ibeacons, indoorAtlas, indoorAtlasAPIKey, indoorAtlasAPISecret, nativePositioning, nativePositioningAccuracy, exclusiveTrilateration, remoteMode, networkActivated, networkInterval, geofenceEventActivated, activationTime, id);
	}

	@Deprecated
	public boolean addApplication(String name, boolean eddystones, boolean ibeacons, boolean indoorAtlas, @Nullable String indoorAtlasAPIKey, @Nullable String indoorAtlasAPISecret, boolean nativePositioning, ProximiioApplication.NativeAccuracy nativePositioningAccuracy, @Nullable Boolean exclusiveTrilateration, @Nullable Boolean remoteMode, @Nullable Boolean networkActivated, @Nullable Integer networkInterval, @Nullable Boolean geofenceEventActivated, @Nullable Integer activationTime) {
		return validateApplication(name, eddystones, ibeacons, indoorAtlas, indoorAtlasAPIKey, indoorAtlasAPISecret, nativePositioning, nativePositioningAccuracy, exclusiveTrilateration, remoteMode, networkActivated, networkInterval, geofenceEventActivated, activationTime, null);
	}

	@Deprecated
	public void deleteApplication(String id) {
		sendMessage(ProximiioService.DELETE_APPLICATION, id);
	}

	/**
	 * False for null, "" and whitespace-only text such as "  ", because the check trims before
	 * testing for emptiness.
	 */
	private boolean validateString(@Nullable String str) {
		return str != null && !str.trim().isEmpty();
	}

	/**
	 * False when the array is null, has fewer than min rows, or any row does not have exactly two
	 * values; a null row would throw NullPointerException on its length.
	 */
	private boolean validateCoordinates(@Nullable double[][] geoJSON, int min) {
		if (geoJSON == null || geoJSON.length < min) return false;
		for (double[] ll : geoJSON) {
			if (ll.length != 2) return false;
		}
		return true;
	}

	/**
	 * Returns a new array of trimmed, non-empty tags, for example {" a ", " ", "b"} becomes {"a",
	 * "b"}. Null input becomes an empty array, and a null element would throw on trim.
	 */
	private String[] getTrimmedTags(@Nullable String[] tags) {
		if (tags == null) {
			tags = new String[0];
		} else {
			ArrayList<String> tagArrayList = new ArrayList<>(Arrays.asList(tags));
			// Walks backwards so that removing an element does not shift the indexes still to be
			// visited.
			for (int i = tagArrayList.size() - 1; i >= 0; i--) {
				String tag = tagArrayList.get(i).trim();
				if (tag.equals("")) {
					tagArrayList.remove(i);
				} else {
					tagArrayList.set(i, tag);
				}
			}
			tags = tagArrayList.toArray(new String[0]);
		}
		return tags;
	}

	/**
	 * Get visitor ID. If a new visitor ID was created, it is also sent to the service.
	 *
	 * @return Visitor ID
	 */
	@Deprecated
	public String getVisitorID() {
		// A one-element array serves as an out parameter: created[0] is read after getID returns
		// to decide whether the service must be told about a new ID.
		boolean[] created = new boolean[]{false};
		String visitorID = ProximiioStorage.getID(context, created);
		if (created[0]) {
			sendMessage(ProximiioService.CREATE_USER, visitorID);
		}
		return visitorID;
	}

	/**
	 * Send a position for a custom input.
	 *
	 * @param id Input ID
	 * @param lat Latitude
	 * @param lng Longitude
	 * @param accuracy Accuracy
	 */
	@Deprecated
	public void customInputPosition(String id, double lat, double lng, double accuracy) {
		// A null id is dropped silently; otherwise the values travel as an array in the order id,
		// lat, lng, accuracy.
		if (id == null) return;
		sendMessage(ProximiioService.CUSTOM_INPUT, new Object[]{id, lat, lng, accuracy});
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep the Proximiio
	 * object reachable; once it is collected, messages are logged and passed to the base Handler.
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<Proximiio> proximiio;

		MessageHandler(Proximiio proximiio) {
			this.proximiio = new WeakReference<>(proximiio);
		}

		@Override
		public void handleMessage(final Message msg) {
			final Proximiio client = proximiio.get();
			if (client != null) {
				switch (msg.what) {
					// UI work is posted with runOnUiThread because this handler runs on the Looper
					// of the thread that built the client, which need not be the UI thread;
					// getActivity is read again inside each Runnable, so it returns whichever
					// activity is newest when the Runnable runs.
					case Proximiio.REQUEST_BLUETOOTH:
						if (client.getActivity() != null) {
							client.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									client.getActivity().startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BLUETOOTH_REQUEST);
								}
							});
						}
						break;
					// Each listener is offered the text in set iteration order. The first one
					// whose push returns false while an activity is present triggers one snackbar
					// and one notification, and then the loop stops. Listeners returning true let
					// the loop continue to the next listener.
					case Proximiio.PUSH:
						for (final ProximiioListener listener : client.listeners) {
							if (!listener.push((String) msg.obj) && client.getActivity() != null) {
								client.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											// Shown on the activity's content view; the text
											// colour is forced to white when the snackbar's text
											// view is found.
											Snackbar snackbar = Snackbar.make(client.getActivity().findViewById(android.R.id.content), (String) msg.obj, Snackbar.LENGTH_LONG);
											TextView snackBarText = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
											if (snackBarText != null) {
												snackBarText.setTextColor(Color.WHITE);
											}
											snackbar.show();
										} catch (Exception e) {
											Log.e(TAG, "Exception at snackbar!");
											e.printStackTrace();
										}
										try {
											// Tapping the notification brings back the same
											// activity class with SINGLE_TOP; FLAG_CANCEL_CURRENT
											// replaces any earlier PendingIntent with request code
											// 0.
											Intent intent = new Intent(client.getActivity(), client.getActivity().getClass());
											intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
											PendingIntent pendingIntent = PendingIntent.getActivity(client.getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

											NotificationManager notificationManager = (NotificationManager) client.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

											NotificationCompat.Builder builder = new NotificationCompat.Builder(client.getActivity()).setContentIntent(pendingIntent).setSmallIcon(R.drawable.notification).setContentTitle((String) msg.obj);
											// Priority is only set from Jelly Bean on.
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
												builder.setPriority(Notification.PRIORITY_HIGH);
											}
											Notification notification = builder.build();
											notification.flags |= Notification.FLAG_AUTO_CANCEL;
											// The fixed notification id 1 makes each push replace
											// the previous notification instead of stacking.
											notificationManager.notify(1, notification);
										} catch (Exception e) {
											Log.e(TAG, "Exception at push message!");
											e.printStackTrace();
										}
									}
								});
								// This break leaves only the listener loop, which limits each push
								// to at most one snackbar and notification.
								break;
							}
						}
						break;
					case Proximiio.REQUEST_NETWORK:
						if (client.getActivity() != null) {
							client.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(client.getActivity(), "Connect to internet please!", Toast.LENGTH_LONG).show();
								}
							});
						}
						break;
					case Proximiio.TOAST:
						if (client.getActivity() != null) {
							client.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(client.getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
								}
							});
						}
						break;
					// The answer returns through onRequestPermissionsResult with
					// PERMISSION_REQUEST and is forwarded as LOCATION_PERMISSION_RESULT.
					case Proximiio.REQUEST_LOCATION_PERMISSIONS:
						if (client.getActivity() != null) {
							client.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ActivityCompat.requestPermissions(client.getActivity(), (String[]) msg.obj, PERMISSION_REQUEST);
								}
							});
						}
						break;
					// The resolution result comes back through onActivityResult with
					// PLAY_SERVICE_REQUEST.
					case Proximiio.RESOLVE_PLAY_SERVICES:
						if (client.getActivity() != null) {
							client.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ConnectionResult connectionResult = (ConnectionResult) msg.obj;
									try {
										connectionResult.startResolutionForResult(client.getActivity(), PLAY_SERVICE_REQUEST);
									} catch (IntentSender.SendIntentException e) {
										e.printStackTrace();
									}
								}
							});
						}
						break;
					case Proximiio.ERROR_DIALOG:
						if (client.getActivity() != null) {
							client.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
									// msg.obj is unboxed to an int error code, and the dialog
									// reports through the same PLAY_SERVICE_REQUEST code.
									googleAPI.getErrorDialog(client.getActivity(), (int) msg.obj, PLAY_SERVICE_REQUEST).show();
								}
							});
						}
						break;
					case Proximiio.ERROR:
						for (ProximiioListener listener : client.listeners) {
							listener.loginFailed((ProximiioListener.LoginError) msg.obj);
						}
						break;
					case Proximiio.LOGGED_IN:
						// Unboxing throws NullPointerException if the message carries no value.
						boolean loggedIn = (boolean) msg.obj;
						for (ProximiioListener listener : client.listeners) {
							listener.loggedIn(loggedIn);
						}
						break;
					case Proximiio.REGISTRATION_OK:
						for (ProximiioListener listener : client.listeners) {
							listener.registered();
						}
						break;
					case Proximiio.REGISTRATION_FAILED:
						for (ProximiioListener listener : client.listeners) {
							listener.registrationFailed((ProximiioListener.RegistrationError) msg.obj);
						}
						break;
					case Proximiio.GEOFENCE_ENTER:
						for (ProximiioListener listener : client.listeners) {
							listener.geofenceEnter((ProximiioGeofence) msg.obj);
						}
						break;
					case Proximiio.GEOFENCE_EXIT:
						// The payload is a two-element array: the geofence at index 0 and the
						// duration at index 1.
						Object[] geofenceExitObj = (Object[]) msg.obj;
						ProximiioGeofence geofenceExit = (ProximiioGeofence) geofenceExitObj[0];
						Long duration = (Long) geofenceExitObj[1];
						for (ProximiioListener listener : client.listeners) {
							listener.geofenceExit(geofenceExit, duration);
						}
						break;
					case Proximiio.POSITION:
						for (ProximiioListener listener : client.listeners) {
							// The three array values are passed to position in index order.
							double[] position = (double[]) msg.obj;
							listener.position(position[0], position[1], position[2]);
						}
						break;
					case Proximiio.FOUND_DEVICE:
						for (ProximiioListener listener : client.listeners) {
							listener.foundDevice((ProximiioBLEDevice) msg.obj, false);
						}
						break;
					case Proximiio.LOST_DEVICE:
						for (ProximiioListener listener : client.listeners) {
							listener.lostDevice((ProximiioBLEDevice) msg.obj, false);
						}
						break;
					case Proximiio.FOUND_REGISTERED_DEVICE:
						for (ProximiioListener listener : client.listeners) {
							listener.foundDevice((ProximiioBLEDevice) msg.obj, true);
						}
						break;
					case Proximiio.LOST_REGISTERED_DEVICE:
						for (ProximiioListener listener : client.listeners) {
							listener.lostDevice((ProximiioBLEDevice) msg.obj, true);
						}
						break;
					// Each listener receives the same JSON twice, once as the object and once as
					// its string form.
					case Proximiio.OUTPUT:
						for (ProximiioListener listener : client.listeners) {
							JSONObject data = (JSONObject) msg.obj;
							listener.output(data);
							listener.output(data.toString());
						}
						break;
					case Proximiio.CHANGED_FLOOR:
						for (ProximiioListener listener : client.listeners) {
							listener.changedFloor((ProximiioFloor) msg.obj);
						}
						break;
					// A null Status is only logged, and with no activity nothing is done at all;
					// the resolution result returns through onActivityResult with
					// LOCATION_REQUEST.
					case Proximiio.REQUEST_LOCATION:
						if (client.getActivity() != null) {
							Status status = (Status) msg.obj;
							if (status != null) {
								client.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											status.startResolutionForResult(client.getActivity(), LOCATION_REQUEST);
										} catch (IntentSender.SendIntentException e) {
											Log.e(TAG, "SendIntentException!");
											e.printStackTrace();
										}
									}
								});
							} else {
								Log.w(TAG, "Unable to resolve Google Play Services!");
							}
						}
						break;

					// Entity change events fan out to every stored listener.
					case Proximiio.ADDED_PLACE:
						for (ProximiioListener listener : client.listeners) {
							listener.addedPlace((ProximiioPlace) msg.obj);
						}
						break;
					case Proximiio.UPDATED_PLACE:
						for (ProximiioListener listener : client.listeners) {
							listener.updatedPlace((ProximiioPlace) msg.obj);
						}
						break;
					case Proximiio.REMOVED_PLACE:
						for (ProximiioListener listener : client.listeners) {
							listener.removedPlace((ProximiioPlace) msg.obj);
						}
						break;

					case Proximiio.ADDED_FLOOR:
						for (ProximiioListener listener : client.listeners) {
							listener.addedFloor((ProximiioFloor) msg.obj);
						}
						break;
					case Proximiio.UPDATED_FLOOR:
						for (ProximiioListener listener : client.listeners) {
							listener.updatedFloor((ProximiioFloor) msg.obj);
						}
						break;
					case Proximiio.REMOVED_FLOOR:
						for (ProximiioListener listener : client.listeners) {
							listener.removedFloor((ProximiioFloor) msg.obj);
						}
						break;

					case Proximiio.ADDED_DEPARTMENT:
						for (ProximiioListener listener : client.listeners) {
							listener.addedDepartment((ProximiioDepartment) msg.obj);
						}
						break;
					case Proximiio.UPDATED_DEPARTMENT:
						for (ProximiioListener listener : client.listeners) {
							listener.updatedDepartment((ProximiioDepartment) msg.obj);
						}
						break;
					case Proximiio.REMOVED_DEPARTMENT:
						for (ProximiioListener listener : client.listeners) {
							listener.removedDepartment((ProximiioDepartment) msg.obj);
						}
						break;

					case Proximiio.ADDED_INPUT:
						for (ProximiioListener listener : client.listeners) {
							listener.addedInput((ProximiioInput) msg.obj);
						}
						break;
					case Proximiio.UPDATED_INPUT:
						for (ProximiioListener listener : client.listeners) {
							listener.updatedInput((ProximiioInput) msg.obj);
						}
						break;
					case Proximiio.REMOVED_INPUT:
						for (ProximiioListener listener : client.listeners) {
							listener.removedInput((ProximiioInput) msg.obj);
						}
						break;

					case Proximiio.ADDED_GEOFENCE:
						for (ProximiioListener listener : client.listeners) {
							listener.addedGeofence((ProximiioGeofence) msg.obj);
						}
						break;
					case Proximiio.UPDATED_GEOFENCE:
						for (ProximiioListener listener : client.listeners) {
							listener.updatedGeofence((ProximiioGeofence) msg.obj);
						}
						break;
					case Proximiio.REMOVED_GEOFENCE:
						for (ProximiioListener listener : client.listeners) {
							listener.removedGeofence((ProximiioGeofence) msg.obj);
						}
						break;

					case Proximiio.ADDED_APPLICATION:
						for (ProximiioListener listener : client.listeners) {
							listener.addedApplication((ProximiioApplication) msg.obj);
						}
						break;
					case Proximiio.UPDATED_APPLICATION:
						for (ProximiioListener listener : client.listeners) {
							listener.updatedApplication((ProximiioApplication) msg.obj);
						}
						break;
					case Proximiio.REMOVED_APPLICATION:
						for (ProximiioListener listener : client.listeners) {
							listener.removedApplication((ProximiioApplication) msg.obj);
						}
						break;
					case Proximiio.ACTIVATED_APPLICATION:
						for (ProximiioListener listener : client.listeners) {
							listener.activatedApplication((ProximiioApplication) msg.obj);
						}
						break;

					case Proximiio.ITEMS_LOADED:
						for (ProximiioListener listener : client.listeners) {
							listener.itemsLoaded();
						}
						break;

					// The snapshot is a 13-element array whose indexes are fixed by the casts
					// below, and it is replayed only to the listener at index 12. The order is
					// login state, applications, the active application, places, floors,
					// departments, inputs, geofences, the items-loaded signal, active geofences as
					// enter events, the current floor and the position. Containing objects are
					// therefore reported before the objects inside them.
					case Proximiio.ADD_LISTENER_RESPONSE:
						Object[] responseObjects = (Object[]) msg.obj;
						ArrayList<ProximiioPlace> places = (ArrayList<ProximiioPlace>) responseObjects[0];
						ArrayList<ProximiioFloor> floors = (ArrayList<ProximiioFloor>) responseObjects[1];
						ArrayList<ProximiioDepartment> departments = (ArrayList<ProximiioDepartment>) responseObjects[2];
						ArrayList<ProximiioInput> inputs = (ArrayList<ProximiioInput>) responseObjects[3];
						ArrayList<ProximiioGeofence> geofences = (ArrayList<ProximiioGeofence>) responseObjects[4];
						ArrayList<ProximiioApplication> applications = (ArrayList<ProximiioApplication>) responseObjects[5];
						ProximiioGeofence[] currentActive = (ProximiioGeofence[]) responseObjects[6];
						Boolean isLoggedIn = (Boolean) responseObjects[7];
						double[] position = (double[]) responseObjects[8];
						ProximiioFloor currentFloor = (ProximiioFloor) responseObjects[9];
						ProximiioApplication activeApplication = (ProximiioApplication) responseObjects[10];
						// Unboxed directly, so this element must never be null.
						boolean itemsLoaded = (boolean) responseObjects[11];
						ProximiioListener responseListener = (ProximiioListener) responseObjects[12];
						if (isLoggedIn != null) {
							responseListener.loggedIn(isLoggedIn);
						}
						if (applications != null) {
							for (ProximiioApplication application : applications) {
								responseListener.addedApplication(application);
							}
						}
						if (activeApplication != null) {
							responseListener.activatedApplication(activeApplication);
						}
						if (places != null) {
							for (ProximiioPlace place : places) {
								responseListener.addedPlace(place);
							}
						}
						if (floors != null) {
							for (ProximiioFloor floor : floors) {
								responseListener.addedFloor(floor);
							}
						}
						if (departments != null) {
							for (ProximiioDepartment department : departments) {
								responseListener.addedDepartment(department);
							}
						}
						if (inputs != null) {
							for (ProximiioInput input : inputs) {
								responseListener.addedInput(input);
							}
						}
						if(geofences != null) {
							for (ProximiioGeofence geofence : geofences) {
								responseListener.addedGeofence(geofence);
							}
						}
						if (itemsLoaded) {
							responseListener.itemsLoaded();
						}
						if (currentActive != null) {
							for (ProximiioGeofence geofence : currentActive) {
								responseListener.geofenceEnter(geofence);
							}
						}
						if (currentFloor != null) {
							responseListener.changedFloor(currentFloor);
						}
						if (position != null) {
							// A position of exactly (0, 0) is not replayed; for example {0, 0, 5}
							// is skipped, while {0, 1, 5} is passed on.
							if (position[0] != 0 || position[1] != 0) {
								responseListener.position(position[0], position[1], position[2]);
							}
						}
						// The listener joins the set only after the replay, so broadcasts from
						// then on reach it and the replay itself went to it alone.
						client.listeners.add(responseListener);
						break;

					// Each listener may return metadata for the event. All returned keys are
					// merged into one object, and when two listeners return the same key, the one
					// asked later in set order wins. The result is stored under data.metadata of
					// the response, which is then sent back to the service.
					case Proximiio.GEOFENCE_EVENT:
						Object[] geofenceEventObjects = (Object[]) msg.obj;
						double eventLatitude = (double) geofenceEventObjects[0];
						double eventLongitude = (double) geofenceEventObjects[1];
						Double eventAccuracy = (Double) geofenceEventObjects[2];
						ProximiioGeofence eventGeofence = (ProximiioGeofence) geofenceEventObjects[3];
						Long eventDwellTime = (Long) geofenceEventObjects[4];
						ProximiioInput eventInput = (ProximiioInput) geofenceEventObjects[5];
						ProximiioGeofence.Event event = (ProximiioGeofence.Event) geofenceEventObjects[6];
						ProximiioGeofence.EventType eventType = (ProximiioGeofence.EventType) geofenceEventObjects[7];
						JSONObject response = (JSONObject) geofenceEventObjects[8];
						JSONObject metadata = new JSONObject();
						try {
							for (ProximiioListener listener : client.listeners) {
								JSONObject data = listener.geofenceEventMetadata(eventLatitude, eventLongitude, eventAccuracy, eventGeofence, eventDwellTime, eventInput, event, eventType);
								if (data != null) {
									Iterator<String> metadataKeys = data.keys();
									while (metadataKeys.hasNext()) {
										String metadataKey = metadataKeys.next();
										metadata.put(metadataKey, data.get(metadataKey));
									}
								}
							}
							// Throws JSONException when the response has no object under "data";
							// the catch then logs it, and the reply below still goes out without
							// metadata.
							response.getJSONObject("data").put("metadata", metadata);
						} catch (JSONException e) {
							Log.e(TAG, "Event is missing data! WTF!");
							e.printStackTrace();
						}
						// Goes through sendMessage, so the reply is queued if the service is not
						// connected.
						client.sendMessage(ProximiioService.GEOFENCE_EVENT_REPLY, response);
						break;
					default:
						// Codes with no case here go to the base Handler, whose handleMessage does
						// nothing.
						super.handleMessage(msg);
						break;
				}
			} else {
				Log.e(TAG, "No weak reference!");
				super.handleMessage(msg);
			}
		}
	}
}
