// Stand-in for the Firebase realtime database client's com.firebase.client.Firebase: a path in one in-process tree per URL root.
package com.firebase.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tree of each root URL ("https://x.firebaseio.com") is nested LinkedHashMaps with String,
 * Long, Double and Boolean leaves; a List is kept as a map keyed "0".."n-1" and an empty map is
 * dropped, as Firebase does. Every access holds LOCK. Listener callbacks are posted to the main
 * looper, as on Android. Signing in accepts any non-empty token.
 */
public class Firebase {
    private static final Object LOCK = new Object();
    private static final Map<String, Map<String, Object>> TREES = new HashMap<>();
    private static final List<ChildRegistration> CHILD_REGISTRATIONS = new ArrayList<>();
    private static long pushCounter;

    /**
     * Firebase's child order: keys that are integers first, by value, then the others as strings.
     */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Long la = asIndex(a);
            Long lb = asIndex(b);
            if (la != null && lb != null) {
                return la.compareTo(lb);
            } else if (la != null) {
                return -1;
            } else if (lb != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private final String root;
    private final List<String> path;

    public Firebase(String url) {
        String rest = url;
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            rest = rest.substring(0, hash);
        }
        int query = rest.indexOf('?');
        if (query >= 0) {
            rest = rest.substring(0, query);
        }
        int scheme = rest.indexOf("://");
        int slash = rest.indexOf('/', scheme < 0 ? 0 : scheme + 3);
        if (slash < 0) {
            root = rest;
            path = Collections.emptyList();
        } else {
            root = rest.substring(0, slash);
            path = appendPath(Collections.<String>emptyList(), rest.substring(slash));
        }
    }

    private Firebase(String root, List<String> path) {
        this.root = root;
        this.path = path;
    }

    /**
     * The context is ignored in this stub; the real client keeps it and throws if a reference is
     * used before it is set.
     */
    public static void setAndroidContext(Context context) {
    }

    public Firebase child(String pathString) {
        // Any segment is accepted here, while the real client throws on a key holding '.', '#',
        // '$', '[' or ']'.
        return new Firebase(root, appendPath(path, pathString));
    }

    /**
     * A reference to a new child with a unique key that sorts after every earlier push.
     */
    public Firebase push() {
        long number;
        synchronized (LOCK) {
            number = ++pushCounter;
        }
        // Keys here come from one per-process counter, so the fifth push gives
        // "-K000000000000000005"; real push keys are built from the time and random characters.
        return child(String.format("-K%018d", number));
    }

    /**
     * The last path segment; null at the root.
     */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * The sign-in stand-in: a non-empty token is accepted. A refusal arrives a second later, as
     * after a round trip to a server.
     */
    public void authWithCustomToken(final String token, final AuthResultHandler handler) {
        if (token != null && !token.isEmpty()) {
            post(new Runnable() {
                @Override
                public void run() {
                    handler.onAuthenticated(new AuthData(token));
                }
            }, 0);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    handler.onAuthenticationError(new FirebaseError(FirebaseError.INVALID_TOKEN, "Invalid token"));
                }
            }, 1000);
        }
    }

    public interface AuthResultHandler {
        void onAuthenticated(AuthData authData);

        void onAuthenticationError(FirebaseError firebaseError);
    }

    /**
     * Hands the value at this path, as it is when the callback runs, to the listener once.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                Object node;
                synchronized (LOCK) {
                    node = copy(find(tree(), path));
                }
                listener.onDataChange(new DataSnapshot(Firebase.this, node));
            }
        }, 0);
    }

    /**
     * Reports the existing children first (onChildAdded, in key order), then every child that is
     * added, changed or removed under this path.
     */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        synchronized (LOCK) {
            ChildRegistration registration = new ChildRegistration(this, listener);
            CHILD_REGISTRATIONS.add(registration);
            registration.update();
        }
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        synchronized (LOCK) {
            Iterator<ChildRegistration> iterator = CHILD_REGISTRATIONS.iterator();
            while (iterator.hasNext()) {
                ChildRegistration registration = iterator.next();
                if (registration.listener == listener && registration.ref.root.equals(root) && registration.ref.path.equals(path)) {
                    registration.removed = true;
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Stores a Map, List, String, Number or Boolean here, replacing what was there; null removes
     * the node. Integer numbers are kept as Long, others as Double.
     */
    public void setValue(Object value) {
        Object node = toNode(value);
        synchronized (LOCK) {
            Map<String, Object> tree = tree();
            if (path.isEmpty()) {
                tree.clear();
                if (node instanceof Map) {
                    tree.putAll((Map<String, Object>) node);
                }
            } else {
                Map<String, Object> parent = tree;
                List<Map<String, Object>> parents = new ArrayList<>();
                for (int i = 0; i < path.size() - 1; i++) {
                    parents.add(parent);
                    Object next = parent.get(path.get(i));
                    if (!(next instanceof Map)) {
                        if (node == null) {
                            break;
                        }
                        next = new LinkedHashMap<String, Object>();
                        parent.put(path.get(i), next);
                    }
                    parent = (Map<String, Object>) next;
                }
                if (parents.size() == path.size() - 1) {
                    if (node == null) {
                        parent.remove(path.get(path.size() - 1));
                    } else {
                        parent.put(path.get(path.size() - 1), node);
                    }
                    // Drop the maps the removal left empty.
                    for (int i = parents.size() - 1; i >= 0 && parent.isEmpty(); i--) {
                        parents.get(i).remove(path.get(i));
                        parent = parents.get(i);
                    }
                }
            }
            for (ChildRegistration registration : CHILD_REGISTRATIONS) {
                if (registration.ref.root.equals(root) && related(registration.ref.path, path)) {
                    registration.update();
                }
            }
        }
    }

    public void removeValue() {
        setValue(null);
    }

    /**
     * One child listener on one path, with the children it has last been told about.
     */
    private static class ChildRegistration {
        final Firebase ref;
        final ChildEventListener listener;
        Map<String, Object> seen = new HashMap<>();
        volatile boolean removed;

        ChildRegistration(Firebase ref, ChildEventListener listener) {
            this.ref = ref;
            this.listener = listener;
        }

        /**
         * Compares the children now at the path with those last seen and posts the differences.
         * Called with LOCK held.
         */
        void update() {
            Object node = find(ref.tree(), ref.path);
            Map<String, Object> now = new HashMap<>();
            List<String> keys = new ArrayList<>();
            if (node instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) node;
                keys = sortedKeys(map);
                for (String key : keys) {
                    now.put(key, copy(map.get(key)));
                }
            }
            for (final String key : sortedKeys(seen)) {
                if (!now.containsKey(key)) {
                    final DataSnapshot snapshot = new DataSnapshot(ref.child(key), seen.get(key));
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!removed) {
                                listener.onChildRemoved(snapshot);
                            }
                        }
                    }, 0);
                }
            }
            String previous = null;
            for (String key : keys) {
                final DataSnapshot snapshot = new DataSnapshot(ref.child(key), now.get(key));
                final String previousKey = previous;
                previous = key;
                if (!seen.containsKey(key)) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!removed) {
                                listener.onChildAdded(snapshot, previousKey);
                            }
                        }
                    }, 0);
                } else if (!seen.get(key).equals(now.get(key))) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!removed) {
                                listener.onChildChanged(snapshot, previousKey);
                            }
                        }
                    }, 0);
                }
            }
            seen = now;
        }
    }

    private static void post(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    /**
     * This reference's tree, made on first use. Called with LOCK held.
     */
    private Map<String, Object> tree() {
        Map<String, Object> tree = TREES.get(root);
        if (tree == null) {
            tree = new LinkedHashMap<>();
            TREES.put(root, tree);
        }
        return tree;
    }

    private static Object find(Map<String, Object> tree, List<String> path) {
        Object node = tree;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        if (node instanceof Map && ((Map<String, Object>) node).isEmpty()) {
            return null;
        }
        return node;
    }

    /**
     * True when one path lies within the other (a write there may change the other's children).
     */
    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    private static List<String> appendPath(List<String> path, String pathString) {
        List<String> result = new ArrayList<>(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                result.add(segment);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * A written value in the tree's form; null for null or an empty map or list.
     */
    private static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toNode(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        } else if (value instanceof List) {
            Map<String, Object> map = new LinkedHashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = toNode(list.get(i));
                if (child != null) {
                    map.put(String.valueOf(i), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        // Any other object throws here, while the real client maps the properties of a bean.
        throw new IllegalArgumentException("Firebase cannot store a " + value.getClass().getName());
    }

    private static Object copy(Object node) {
        if (node instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) node;
            Map<String, Object> result = new LinkedHashMap<>();
            for (String key : sortedKeys(map)) {
                result.put(key, copy(map.get(key)));
            }
            return result;
        }
        return node;
    }

    /**
     * A node as getValue hands it out: maps in key order, a map keyed "0".."n-1" as a List.
     */
    static Object toValue(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = (Map<String, Object>) node;
        List<String> keys = sortedKeys(map);
        // Only keys exactly "0".."n-1" make a List here; the real client also returns a List, with
        // nulls, when more than half the indexes up to the largest are present.
        boolean list = !keys.isEmpty();
        for (int i = 0; i < keys.size(); i++) {
            if (!keys.get(i).equals(String.valueOf(i))) {
                list = false;
                break;
            }
        }
        if (list) {
            List<Object> result = new ArrayList<>();
            for (String key : keys) {
                result.add(toValue(map.get(key)));
            }
            return result;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : keys) {
            result.put(key, toValue(map.get(key)));
        }
        return result;
    }

    static List<String> sortedKeys(Map<String, Object> map) {
        String[] keys = map.keySet().toArray(new String[0]);
        Arrays.sort(keys, KEY_ORDER);
        return Arrays.asList(keys);
    }

    private static Long asIndex(String key) {
        if (key.isEmpty() || key.length() > 18 || (key.length() > 1 && key.charAt(0) == '0')) {
            return null;
        }
        for (int i = 0; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i))) {
                return null;
            }
        }
        return Long.parseLong(key);
    }
}
