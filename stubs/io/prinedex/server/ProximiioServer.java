// Stands in for the product's REST server (https://api.prinedex.fi/core/ and /core_auth/), which cannot be had:
// a small in-memory server on com.sun.net.httpserver at 127.0.0.1, writing its config-change events to the
// Firebase stand-in's tree under <bus>/global.
package io.prinedex.server;

import com.firebase.client.Firebase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProximiioServer {

    // Object types in the order package answers are built: a floor is kept when its place is, a department when its floor is
    private static final List<String> TYPES = Arrays.asList("applications", "places", "floors", "departments", "inputs", "geofences");
    private static final List<String> SINKS = Arrays.asList("visitors", "events", "positions", "telemetries");
    private static final String JSON = "application/json; charset=utf-8";
    private static final AtomicInteger BUSES = new AtomicInteger();

    private final HttpServer http;
    private final Map<String, Map<String, String>> accounts = new HashMap<>();
    private final Map<String, Organization> organizations = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Object[]> pending = new ArrayList<>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private long lastEventTime;

    public static ProximiioServer start() {
        try {
            return new ProximiioServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Each account registers its own organization, with its own objects and bus
    private static class Organization {
        final String id = UUID.randomUUID().toString();
        final String bus = "https://bus-" + BUSES.incrementAndGet() + ".firebaseio.test/" + id;
        final String busToken = UUID.randomUUID().toString();
        final Map<String, Map<String, JSONObject>> objects = new HashMap<>();
        final Map<String, List<JSONObject>> received = new HashMap<>();

        Organization() {
            for (String type : TYPES) {
                objects.put(type, new LinkedHashMap<String, JSONObject>());
            }
        }
    }

    private ProximiioServer() throws IOException {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The Firebase URL handed out to the account as organization.proximiioBusRef. */
    public synchronized String bus(String email) {
        return organizations.get(email).bus;
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers an account; answers 0, or 1011 (malformed email) or 1012 (already registered). */
    public int register(String email, String password) {
        Map<String, String> form = new HashMap<>();
        form.put("email", email);
        form.put("password", password);
        return register(form);
    }

    /** Stores a new object of the given type (e.g. "places") for the account under a fresh id and announces it; answers the id. */
    public String add(String email, String type, JSONObject body) {
        String id;
        synchronized (this) {
            id = create(organizations.get(email), type, body);
        }
        publish();
        return id;
    }

    public synchronized JSONObject get(String email, String type, String id) {
        return organizations.get(email).objects.get(type).get(id);
    }

    /** What the account sent to /core/<path> by POST, PUT or DELETE: a JSON array as its elements, no body as an empty object. */
    public synchronized List<JSONObject> received(String email, String path) {
        List<JSONObject> list = organizations.get(email).received.get(path);
        return list != null ? new ArrayList<>(list) : new ArrayList<JSONObject>();
    }

    private synchronized int register(Map<String, String> form) {
        String email = form.get("email") != null ? form.get("email").trim().toLowerCase(Locale.ENGLISH) : "";
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return 1011;
        }
        if (accounts.containsKey(email)) {
            return 1012;
        }
        form.put("email", email);
        form.put("id", UUID.randomUUID().toString());
        accounts.put(email, form);
        organizations.put(email, new Organization());
        return 0;
    }

    private String create(Organization organization, String type, JSONObject body) {
        try {
            String id = UUID.randomUUID().toString();
            JSONObject object = new JSONObject(body.toString());
            object.put("id", id);
            area(type, object);
            organization.objects.get(type).put(id, object);
            change(organization, "create", type, object);
            return id;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Object[] answer;
        try {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        parseForm(exchange.getRequestURI().getRawQuery()), body, exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (JSONException | RuntimeException e) {
            answer = error(400, 400, "Bad request: " + e.getMessage());
        }
        byte[] bytes = answer[1] instanceof byte[] ? (byte[]) answer[1] : answer[1].toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer[1] instanceof byte[] ? "image/png" : JSON);
        exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
        // Events reach the bus after the answer, as from a real server
        publish();
    }

    // Answers {status, JSON value or PNG bytes}
    private Object[] route(String method, String path, Map<String, String> query, String body, String authorization) throws JSONException {
        boolean get = method.equals("GET");
        if (get && path.startsWith("/images/") && path.endsWith(".png")) {
            String name = path.substring(8, path.length() - 4);
            return new Object[]{200, png(name.hashCode() & 0xffffff, 64, 64)};
        }
        if (path.equals("/core_auth/registration") && method.equals("POST")) {
            Map<String, String> form = parseForm(body);
            int code = register(form);
            if (code != 0) {
                return error(code == 1011 ? 400 : 409, code, code == 1011 ? "Invalid email" : "Email already registered");
            }
            return new Object[]{200, user(form.get("email"))};
        }
        if (path.equals("/core_auth/login") && method.equals("POST")) {
            Map<String, String> form = parseForm(body);
            String email = form.get("email") != null ? form.get("email").trim().toLowerCase(Locale.ENGLISH) : "";
            Map<String, String> account = accounts.get(email);
            if (account == null || form.get("password") == null || !form.get("password").equals(account.get("password"))) {
                return error(401, 401, "Invalid email or password");
            }
            // One token per account, answered at each login: the client opens its saved database with the token it
            // saved before the server answers, and wipes that database when the answered token differs
            String token = null;
            for (Map.Entry<String, String> entry : tokens.entrySet()) {
                token = entry.getValue().equals(email) ? entry.getKey() : token;
            }
            if (token == null) {
                token = UUID.randomUUID().toString();
                tokens.put(token, email);
            }
            JSONObject answer = user(email);
            answer.put("token", token);
            return new Object[]{200, answer};
        }
        if (!path.startsWith("/core/")) {
            return error(404, 404, "Not found");
        }
        String email = authorization != null && authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7).trim()) : null;
        if (email == null) {
            return error(403, 403, "Forbidden");
        }
        Organization organization = organizations.get(email);
        Map<String, Map<String, JSONObject>> objects = organization.objects;
        String rest = path.substring(6);
        String[] parts = rest.split("/");
        if (!get) {
            record(organization.received, rest, body);
        }
        if (get && rest.equals("current_user")) {
            return new Object[]{200, user(email)};
        }
        if (get && rest.equals("package")) {
            return new Object[]{200, pack(objects, query)};
        }
        if (parts.length == 1 && TYPES.contains(parts[0])) {
            if (get) {
                JSONArray list = new JSONArray();
                int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
                for (JSONObject object : objects.get(parts[0]).values()) {
                    if (list.length() < limit) {
                        list.put(object);
                    }
                }
                return new Object[]{200, list};
            } else if (method.equals("POST")) {
                return new Object[]{200, objects.get(parts[0]).get(create(organization, parts[0], new JSONObject(body)))};
            }
        } else if (parts.length == 2 && TYPES.contains(parts[0])) {
            Map<String, JSONObject> map = objects.get(parts[0]);
            JSONObject object = map.get(parts[1]);
            if (object == null) {
                return error(404, 404, "No such object");
            }
            if (get) {
                return new Object[]{200, object};
            } else if (method.equals("PUT")) {
                object = new JSONObject(body);
                object.put("id", parts[1]);
                area(parts[0], object);
                map.put(parts[1], object);
                change(organization, "update", parts[0], object);
                return new Object[]{200, object};
            } else if (method.equals("DELETE")) {
                map.remove(parts[1]);
                change(organization, "delete", parts[0], object);
                return new Object[]{200, object};
            }
        } else if (!get && SINKS.contains(parts[0])) {
            return new Object[]{200, new JSONObject().put("success", true)};
        }
        return error(404, 404, "Not found");
    }

    private static void record(Map<String, List<JSONObject>> received, String path, String body) throws JSONException {
        List<JSONObject> list = received.get(path);
        if (list == null) {
            list = new ArrayList<>();
            received.put(path, list);
        }
        String trimmed = body.trim();
        if (trimmed.startsWith("[")) {
            JSONArray array = new JSONArray(trimmed);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
        } else if (trimmed.startsWith("{")) {
            list.add(new JSONObject(trimmed));
        } else if (trimmed.isEmpty()) {
            list.add(new JSONObject());
        } else {
            list.add(new JSONObject(parseForm(trimmed)));
        }
    }

    // The objects within search_radius metres of search_latitude/search_longitude; floors and departments follow their parents
    private static JSONObject pack(Map<String, Map<String, JSONObject>> objects, Map<String, String> query) throws JSONException {
        double lat = Double.parseDouble(query.get("search_latitude"));
        double lng = Double.parseDouble(query.get("search_longitude"));
        double radius = query.containsKey("search_radius") ? Double.parseDouble(query.get("search_radius")) : Double.MAX_VALUE;
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
        JSONObject answer = new JSONObject();
        Set<String> previous = new HashSet<>();
        for (String type : TYPES.subList(1, TYPES.size())) {
            String parentKey = type.equals("floors") ? "place_id" : type.equals("departments") ? "floor_id" : null;
            JSONArray list = new JSONArray();
            Set<String> kept = new HashSet<>();
            for (JSONObject object : objects.get(type).values()) {
                double[] location = location(type, object);
                boolean within = location != null ? distance(lat, lng, location[0], location[1]) <= radius
                        : parentKey != null && previous.contains(object.optString(parentKey));
                if (within && list.length() < limit) {
                    list.put(object);
                    kept.add(object.getString("id"));
                }
            }
            answer.put(type, list);
            previous = kept;
        }
        return answer;
    }

    private JSONObject user(String email) throws JSONException {
        JSONObject user = new JSONObject();
        for (Map.Entry<String, String> entry : accounts.get(email).entrySet()) {
            if (!entry.getKey().equals("password")) {
                user.put(entry.getKey(), entry.getValue());
            }
        }
        Organization own = organizations.get(email);
        JSONObject organization = new JSONObject();
        organization.put("id", own.id);
        organization.put("proximiioBusRef", own.bus);
        organization.put("proximiioBusToken", own.busToken);
        user.put("organization", organization);
        return user;
    }

    // Queues a config-change event {id, event, createdAt, data:{operation, type, target[, location]}}
    private synchronized void change(Organization organization, String operation, String type, JSONObject object) {
        Map<String, Object> data = new HashMap<>();
        data.put("operation", operation);
        data.put("type", type.substring(0, type.length() - 1));
        data.put("target", object.optString("id"));
        double[] location = location(type, object);
        if (location != null) {
            Map<String, Object> latLng = new HashMap<>();
            latLng.put("lat", location[0]);
            latLng.put("lng", location[1]);
            data.put("location", latLng);
        }
        // Strictly increasing times, since the client drops events not later than the last one it saw
        lastEventTime = Math.max(System.currentTimeMillis(), lastEventTime + 1);
        Map<String, Object> event = new HashMap<>();
        event.put("id", UUID.randomUUID().toString());
        event.put("event", "config-change");
        event.put("createdAt", dateFormat.format(new Date(lastEventTime)));
        event.put("data", data);
        pending.add(new Object[]{organization.bus, event});
    }

    private void publish() {
        List<Object[]> events;
        synchronized (this) {
            events = new ArrayList<>(pending);
            pending.clear();
        }
        for (Object[] event : events) {
            new Firebase((String) event[0]).child("global").push().setValue(event[1]);
        }
    }

    // A polygon geofence sent without an area gets one, as from the real server: the mean of its
    // [lat, lng] points, and as radius the distance to the farthest point
    private static void area(String type, JSONObject object) throws JSONException {
        JSONArray polygon = object.optJSONArray("polygon");
        if (type.equals("geofences") && polygon != null && polygon.length() > 0 && !object.has("area")) {
            double lat = 0, lng = 0, radius = 0;
            for (int i = 0; i < polygon.length(); i++) {
                lat += polygon.getJSONArray(i).getDouble(0) / polygon.length();
                lng += polygon.getJSONArray(i).getDouble(1) / polygon.length();
            }
            for (int i = 0; i < polygon.length(); i++) {
                radius = Math.max(radius, distance(lat, lng, polygon.getJSONArray(i).getDouble(0), polygon.getJSONArray(i).getDouble(1)));
            }
            object.put("area", new JSONObject().put("lat", lat).put("lng", lng));
            object.put("radius", radius);
        }
    }

    private static double[] location(String type, JSONObject object) {
        JSONObject holder = type.equals("inputs") ? object.optJSONObject("data") : object;
        String key = type.equals("places") ? "location" : type.equals("inputs") ? "marker" : type.equals("geofences") ? "area" : null;
        JSONObject location = holder != null && key != null ? holder.optJSONObject(key) : null;
        if (location == null || Double.isNaN(location.optDouble("lat")) || Double.isNaN(location.optDouble("lng"))) {
            return null;
        }
        return new double[]{location.optDouble("lat"), location.optDouble("lng")};
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static Object[] error(int status, int code, String message) {
        return new Object[]{status, "{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}"};
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            try {
                for (String pair : text.split("&")) {
                    int i = pair.indexOf('=');
                    if (i > 0) {
                        form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // A solid-colour RGB PNG, written by hand
    private static byte[] png(int rgb, int width, int height) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
            for (int y = 0; y < height; y++) {
                deflater.write(0);
                for (int x = 0; x < width; x++) {
                    deflater.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
            deflater.close();
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[]{8, 2, 0, 0, 0});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        d.writeInt(data.length);
        d.write(name);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
