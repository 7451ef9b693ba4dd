/*
 * Keeps the local database in step with a Firebase tree and delivers per-visitor outputs to the
 * service. After custom-token authentication, start() reads the "global" event list once. It drops
 * events at or before the stored last-event time, and older events for the same target, then
 * applies the rest and listens for new events. It also reads the visitor's output node once, then
 * forwards each new output to the service and the API and deletes it. The newest applied createdAt
 * is kept in lastEventDate and written to the service as a timestamp, and destroy() nulls the
 * shared references that every callback checks before it detaches the listeners.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.firebase.client.AuthData;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * @hide Internal entry-point to talk to Firebase directly.
 */


class ProximiioFirebase {
    private static final String TAG = "ProximiioFirebase";

    /**
     * Ref to the "global" event list; assigned in the constructor and first read by start() from
     * the authentication callback.
     */
    private Firebase eventFirebase;
    private Firebase outputFirebase;
    private ChildEventListener eventListener;
    private ChildEventListener outputListener;
    @Nullable
    private Context context;
    /**
     * Keys present at start()'s one-time reads; each matching initial onChildAdded from the child
     * listeners is swallowed once and then dropped from the list.
     */
    private ArrayList<String> oldEvents;
    private ArrayList<String> oldOutputs;
    @Nullable
    private ProximiioService service;
    @Nullable
    private ProximiioDatabase proximiioDatabase;
    /**
     * Newest createdAt handled so far; it only moves forward, and null means no event has been
     * recorded yet.
     */
    @Nullable
    private Date lastEventDate;
    private SimpleDateFormat dateFormat;
    private ProximiioServiceAPI api;
    /**
     * While true, updateLastEventDate only advances lastEventDate in memory, so the backlog pass
     * ends with a single flush instead of one per event.
     */
    private boolean lastEventDateFlushLock;

    final static int MIN_UPTIME = 20000;
    final static int PREFERRED_UPTIME = 30000;

    /**
     * A null lastEventTimestamp means no prior events are known, which makes start() record only
     * the newest backlog timestamp instead of applying the backlog.
     */
    ProximiioFirebase (@NonNull final Context context, String url, final String token, @NonNull final ProximiioService service, @NonNull final ProximiioDatabase database, String visitorId, @Nullable String lastEventTimestamp, ProximiioServiceAPI api) {
        this.context = context;
        this.api = api;
        Firebase.setAndroidContext(context);
        this.service = service;
        proximiioDatabase = database;

        // The 'Z' is a quoted literal, so parsing and formatting both use the device's default
        // time zone and round-trips stay consistent with each other.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        // An unparseable timestamp is logged and leaves lastEventDate null, the same as when none
        // is passed.
        if (lastEventTimestamp != null) {
            try {
                lastEventDate = dateFormat.parse(lastEventTimestamp);
            } catch (ParseException e) {
                Log.e(TAG, "Failed to parse last event date! WTF!");
                e.printStackTrace();
            }
        }

        final Firebase firebase = new Firebase(url);

        // start() uses the child refs and listeners assigned further down, so it depends on this
        // callback arriving after the constructor returns.
        firebase.authWithCustomToken(token, new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                start();
            }

            @Override
            public void onAuthenticationError(FirebaseError firebaseError) {
                Log.e(TAG, "Firebase authentication failed! (" + firebaseError.toString() + ")");

                // Each failure re-issues authentication with this same handler, so retries
                // continue until destroy() nulls the service.
                if (ProximiioFirebase.this.service != null) {
                    firebase.authWithCustomToken(token, this);
                }
            }
        });

        eventFirebase = firebase.child("global");
        outputFirebase = firebase.child("output").child(visitorId);

        outputListener = new ChildEventListener() {
            @Override
            public void onChildAdded(final DataSnapshot dataSnapshot, String s) {
                // The listener replays every child present when it was attached; keys recorded by
                // start() are skipped here once, and removing the key means a later child with the
                // same key is processed.
                if (!oldOutputs.isEmpty()) {
                    for (int i = 0 ; i < oldOutputs.size() ; i++) {
                        if (oldOutputs.get(i).equals(dataSnapshot.getKey())) {
                            oldOutputs.remove(i);
                            return;
                        }
                    }
                }

                if (proximiioDatabase == null) {
                    return;
                }

                // Output values are treated as string-to-string maps; the "type" entry picks any
                // extra action before the generic forwarding below.
                final Map<String, String> map = (Map<String, String>) dataSnapshot.getValue();
                final String type = map.get("type");

                // A "push" output also calls service.push with its title; push or not, every
                // output continues to the JSON forwarding.
                if (type != null) {
                    switch (type) {
                        case "push":
                            ProximiioFirebase.this.service.push(map.get("title"));
                            break;
                    }
                }

                JSONObject json = null;

                // JSONObject(Map) throws NullPointerException on a null key; the output is then
                // not forwarded but is still deleted below.
                try {
                    json = new JSONObject(map);
                } catch (NullPointerException e) {
                    Log.e(TAG, "Null keys in event JSON!");
                    e.printStackTrace();
                }

                if (json != null) {
                    ProximiioFirebase.this.service.output(json);
                    ProximiioFirebase.this.api.api(ProximiioServiceAPI.API.OUTPUT, json);
                }

                // Deleting the child consumes the output, so a later start() does not see it in
                // its one-time read.
                dataSnapshot.getRef().removeValue();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.toString());
            }
        };

        eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (proximiioDatabase == null) {
                    return;
                }

                // oldEvents holds every key from start()'s snapshot, taken before filtering, so
                // events dropped there as old or duplicate are skipped here too rather than
                // applied late.
                if (!oldEvents.isEmpty()) {
                    for (int i = 0 ; i < oldEvents.size() ; i++) {
                        if (oldEvents.get(i).equals(dataSnapshot.getKey())) {
                            oldEvents.remove(i);
                            return;
                        }
                    }
                }

                handleEvent(dataSnapshot.getValue());
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.toString());
            }
        };
    }

    /**
     * The one-time read must finish and fill oldEvents or oldOutputs before the matching child
     * listener is attached, otherwise existing children would be handled twice.
     */
    private void start() {
        eventFirebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Returns before attaching the listener if destroy() ran while the read was
                // pending.
                if (proximiioDatabase == null) {
                    return;
                }

                final Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();

                if (map != null) {
                    // Keys are copied before the filters below shrink the map, so filtered-out
                    // events still count as already seen.
                    oldEvents = new ArrayList<>(map.keySet());

                    // Defer timestamp flushes until all existing events are processed
                    lastEventDateFlushLock = true;

                    // Both helpers remove through map.values(), which removes the entries from map
                    // itself, so the loop below sees only the survivors.
                    if (removeOldEvents(map.values())) {
                        // Go through duplicates.
                        removeDuplicateEvents(map.values());

                        for (Object value : map.values()) {
                            handleEvent(value);
                        }
                    } else {
                        // No known last event date: only record the newest event timestamp.
                        for (Object value : map.values()) {
                            // With no known last date, the backlog counts as already applied; this
                            // only leaves lastEventDate at the newest parseable createdAt.
                            updateLastEventDate((Map<String, Object>) value);
                        }
                    }

                    lastEventDateFlushLock = false;
                    // Writes the maximum date reached during the pass once, now that the lock is
                    // released.
                    flushLastEventDate();
                } else {
                    oldEvents = new ArrayList<>(0);
                }

                eventFirebase.addChildEventListener(eventListener);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.toString());
            }
        });

        outputFirebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();

                if (map != null) {
                    oldOutputs = new ArrayList<>(map.keySet());
                } else {
                    oldOutputs = new ArrayList<>(0);
                }

                // A null service means destroy() has run, so the output listener is not attached.
                if (ProximiioFirebase.this.service != null) {
                    outputFirebase.addChildEventListener(outputListener);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.toString());
            }
        });
    }

    /**
     * Operations matched against the event's "operation" string after uppercasing it, e.g.
     * "update" gives UPDATE.
     */
    static enum Request {
        CREATE, UPDATE, DELETE
    }

    /**
     * Object kinds an event's "type" may name, each tied to the ObjectType passed to the database.
     */
    static enum RequestType {
        PLACE(ProximiioNetworkObject.ObjectType.PLACES),
        FLOOR(ProximiioNetworkObject.ObjectType.FLOORS),
        DEPARTMENT(ProximiioNetworkObject.ObjectType.DEPARTMENTS),
        INPUT(ProximiioNetworkObject.ObjectType.INPUTS),
        GEOFENCE(ProximiioNetworkObject.ObjectType.GEOFENCES);

        private ProximiioNetworkObject.ObjectType request;

        RequestType(ProximiioNetworkObject.ObjectType request) {
            this.request = request;
        }

        public final ProximiioNetworkObject.ObjectType getRequest() {
            return request;
        }
    }

    /**
     * Applies one event map. Only "config-change" events act; all others just advance
     * lastEventDate. Example: operation "update", type "place", location outside the stored area,
     * database incomplete gives networkObjectChanged(target, PLACE, DELETE, ...).
     */
    private void handleEvent(Object value) {
        if (proximiioDatabase == null) {
            return;
        }

        final Map<String, Object> map = (Map<String, Object>) value;

        if (map.get("event").equals("config-change")) {
            final Map<Object, Object> data = (Map<Object, Object>) map.get("data");

            Request request;
            String target;
            RequestType type;

            try {
                // A missing data map or operation raises NullPointerException and an unknown
                // operation raises IllegalArgumentException; both are caught below and the event
                // is still marked as seen.
                request = Request.valueOf(((String) data.get("operation")).toUpperCase(Locale.ENGLISH));

                {
                    final String typeString = (String) data.get("type");

                    if (typeString == null) {
                        Log.e(TAG, "Type missing!");
                        updateLastEventDate(map);
                        return;
                    }

                    switch (typeString) {
                        case "telemetry": {
                            updateLastEventDate(map);
                            return;
                        }

                        case "application": {
                            // Returns without updating lastEventDate; the database receives this
                            // instance along with the event map.
                            proximiioDatabase.applicationChanged((String) data.get("target"), request, map, this);
                            return;
                        }

                        default: {
                            type = null;

                            try {
                                // Unknown type names are caught here, so they reach the null check
                                // below rather than the outer IllegalArgumentException handler.
                                type = RequestType.valueOf(typeString.toUpperCase(Locale.ENGLISH));
                            } catch (IllegalArgumentException e) {
                                Log.w(TAG, "Got an unimplemented type: " + data.get("type"));
                            }
                        }
                    }
                }

                if (type == null) {
                    updateLastEventDate(map);
                    return;
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "Action missing!");
                updateLastEventDate(map);
                return;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Got an unimplemented action: " + data.get("operation"));
                updateLastEventDate(map);
                return;
            }

            try {
                // With a complete database, or for deletions, the change applies unchanged;
                // otherwise only part of the data is stored locally and located objects are
                // checked against its area.
                if (context == null || (ProximiioStorage.getDatabaseComplete(context) || request == Request.DELETE)) {
                    target = (String) data.get("target");
                    proximiioDatabase.networkObjectChanged(target, type, request, map, this);
                    return;
                } else {
                    // Objects outside the stored area: creations are skipped, updates become deletions.
                    boolean skipChange = false;

                    // FLOOR and DEPARTMENT have no location check and pass through with their
                    // request unchanged; a missing location or coordinate also leaves the request
                    // as is.
                    switch (type) {
                        case INPUT:
                        case GEOFENCE:
                        case PLACE: {
                            final Map<String, Double> location = (Map<String, Double>) data.get("location");

                            if (location != null) {
                                final Double lat = location.get("lat");
                                final Double lng = location.get("lng");

                                if (lat != null && lng != null) {
                                    if (!proximiioDatabase.contains(lat, lng)) {
                                        switch (request) {
                                            case CREATE: {
                                                // A creation outside the area is not applied; skipChange
                                                // is set, so control falls to updateLastEventDate
                                                // and the event still counts as seen.
                                                skipChange = true;
                                                break;
                                            }

                                            case UPDATE: {
                                                // The object has moved outside the stored area, so
                                                // the update is applied as a deletion of the local
                                                // copy.
                                                request = Request.DELETE;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            break;
                        }
                    }

                    if (!skipChange) {
                        target = (String) data.get("target");
                        proximiioDatabase.networkObjectChanged(target, type, request, map, this);
                        return;
                    }
                }
            } catch (NullPointerException e) {
                // After either catch, control falls through to updateLastEventDate below.
                Log.e(TAG, "Action missing!");
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Got an unimplemented action: " + data.get("operation"));
            }
        }

        // Reached by events that are not "config-change", by skipped creations, and after the
        // exceptions caught in the second try block.
        updateLastEventDate(map);
    }

    /**
     * Removes, from the given collection, events whose createdAt is not after lastEventDate, and
     * returns whether a last date was known. Example: with lastEventDate at 10:00:00.000, an event
     * at 10:00:00.000 is removed and one at 10:00:00.001 is kept.
     */
    private boolean removeOldEvents(Collection<Object> list) {
        boolean returnValue = false;

        // First pass: Remove previous events.
        if (lastEventDate != null) {
            returnValue = true;

            Iterator<Object> iterator = list.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> map = (Map<String, Object>) iterator.next();

                try {
                    Date date = dateFormat.parse((String) map.get("createdAt"));

                    // Strictly later events survive, so an event at exactly the stored time is
                    // treated as already handled; events whose date fails to parse are kept.
                    if (!date.after(lastEventDate)) {
                        iterator.remove();
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "Failed to parse dates in old event removal! WTF!");
                    e.printStackTrace();
                }
            }
        }

        return returnValue;
    }

    // Goes through event nodes to see if events with duplicate target IDs exist.
    // This could be optimised significantly but at this point a simple solution works just fine
    private void removeDuplicateEvents(Collection<Object> list) {
        // Keeps, for each target, only events that no other event for that target postdates.
        // Example: A and B both target X, at 10:00 and 10:05; A is removed when visited, and B
        // stays because nothing is newer.
        Iterator<Object> iterator = list.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> entry = (Map<String, Object>) iterator.next();
            Map<String, Object> insideMap = (Map<String, Object>) entry.get("data");

            // An event with no data or no target has no duplicates and is kept.
            String target = insideMap != null ? (String) insideMap.get("target") : null;
            String id = (String) entry.get("id");
            if (target == null) {
                continue;
            }

            try {
                Date date = dateFormat.parse((String) entry.get("createdAt"));

                for (Map<String, Object> map : (Collection<Map<String, Object>>) (Collection) list) {
                    // Comparing ids keeps an event from being matched against itself.
                    if (!id.equals((String) map.get("id"))) {
                        Map<String, Object> nestedMap = (Map<String, Object>) map.get("data");

                        if (nestedMap != null && target.equals((String) nestedMap.get("target"))) {
                            // Uses a strict after, so two events for one target with equal
                            // createdAt are both kept.
                            if (dateFormat.parse((String) map.get("createdAt")).after(date)) {
                                // Removal goes through the outer iterator, and the break abandons
                                // the inner loop at once, so that loop never resumes over the
                                // changed collection.
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
            } catch (ParseException e) {
                Log.e(TAG, "Failed to parse dates in duplicate event removal! WTF!");
                e.printStackTrace();
            }
        }
    }

    /**
     * Advances lastEventDate only when the event's createdAt is later; it is not private, so
     * callers in the package can mark an event as seen. Unless the backlog lock is set, each
     * advance is written to the service immediately.
     */
    void updateLastEventDate(Map<String, Object> map) {
        try {
            Date newDate = dateFormat.parse((String) map.get("createdAt"));

            if (lastEventDate == null || newDate.after(lastEventDate)) {
                lastEventDate = newDate;

                if (!lastEventDateFlushLock) {
                    flushLastEventDate();
                }
            }
        } catch (ParseException e) {
            Log.e(TAG, "Failed to parse date in last event update handling! WTF!");
            e.printStackTrace();
        }
    }

    /**
     * Called after updateLastEventDate has set lastEventDate, and after the backlog pass, which
     * leaves it null when no event had a readable createdAt.
     */
    private void flushLastEventDate() {
        // Does nothing after destroy() or before any event date is known.
        if (service != null && lastEventDate != null) {
            service.setDatabaseEventTimestamp(dateFormat.format(lastEventDate));
        }
    }

    /**
     * Nulling these references makes pending callbacks return early and stops the authentication
     * retry loop; removing the listeners ends live updates.
     */
    void destroy() {
        service = null;
        context = null;
        proximiioDatabase = null;
        eventFirebase.removeEventListener(eventListener);
        outputFirebase.removeEventListener(outputListener);
    }
}
