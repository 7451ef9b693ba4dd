/*
 * Tests the service's Bluetooth and indoor positioning: most tests seed a fresh server account
 * with one place, floor and department plus beacon inputs, log a client in, and feed raw
 * advertisements straight into every callback registered on the shadow BLE scanner. Results are
 * read from the recorded listener calls, the latest device kept per MAC, the service's last
 * position and its source type, and the telemetry the server received. Some tests build devices
 * and filters directly to check parsing, matching and distance without a service. Host.later moves
 * the looper clock so loss timeouts and uploads fall due.
 */
package io.prinedex.proximiiolibrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProximiioBeaconTest {
    /**
     * These identities are used both in the seeded inputs and in the advertisements, so the
     * advertised devices match their inputs; NS has 20 hex digits and INST 12.
     */
    static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", NS = "00112233445566778899", INST = "AABBCCDDEEFF";
    /**
     * The latest device object reported for each MAC, filled by foundDevice.
     */
    final Map<String, ProximiioBLEDevice> devices = new HashMap<>();
    final Recorder rec = new Recorder() {
        // Replaces the recorder's foundDevice rather than calling it, recording MAC, matched input
        // name (null when none) and visibility.
        @Override public void foundDevice(ProximiioBLEDevice device, boolean visible) {
            devices.put(device.getMAC(), device);
            calls.add("found " + device.getMAC() + " " + (device.getInput() == null ? null : device.getInput().getName()) + " " + visible);
        }
    };
    Host host;
    ProximiioAPI api;
    String email;

    // An account with these settings, one place/floor/department and the given inputs; logs in
    ProximiioAPI start(String settings, boolean bluetooth, Activity activity, String... inputs) throws Exception {
        // Split into seed and login so a test can add more server data between them.
        seed(settings, bluetooth, inputs);
        return login(activity);
    }

    void seed(String settings, boolean bluetooth, String... inputs) throws Exception {
        host = new Host(true);
        // BLE support and adapter state are set before login so they already hold when the loaded
        // settings take effect.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(bluetooth ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        // Each test gets a new account, so objects left on the shared static server by other tests
        // do not mix in.
        email = Host.account(settings);
        String place = Host.SERVER.add(email, "places", new JSONObject("{name: P, location: {lat: 60.17, lng: 24.94}}"));
        String floor = Host.SERVER.add(email, "floors", new JSONObject("{name: F, level: 0, indooratlas_floorplan_id: plan-1, place_id: '" + place + "'}"));
        String department = Host.SERVER.add(email, "departments", new JSONObject("{name: D, place_id: '" + place + "', floor_id: '" + floor + "'}"));
        for (String input : inputs) {
            // Each input is tied to the seeded department by adding its id.
            Host.SERVER.add(email, "inputs", new JSONObject(input).put("department_id", department));
        }
    }

    ProximiioAPI login(Activity activity) {
        api = new ProximiioAPI("test", host.app);
        api.setActivity(activity);
        api.setListener(rec);
        api.setLogin(email, "secret");
        // Returns only once items are loaded, so the inputs are known before any advertisement is
        // fed in.
        Host.await(() -> rec.has("itemsLoaded"));
        return api;
    }

    static String input(String name, String type, double lat, double lng, String filter) {
        // filter is raw JSON text spliced into data after the marker, for example "mac:
        // 'aa:00:00:00:00:07', txPower: -59" for a generic input.
        return "{name: " + name + ", type: '" + type + "', data: {marker: {lat: " + lat + ", lng: " + lng + "}, " + filter + "}}";
    }

    static String iBeacon(String name, double lat, double lng, int minor) {
        return input(name, "iBeacon", lat, lng, "uuid: '" + UUID + "', major: 1, minor: " + minor);
    }

    static String ibeaconAd(int minor, int power) {
        // The UUID's dashes are removed, minor is padded to four hex digits and power is masked to
        // one byte, so minor 1 becomes 0001 and power -59 becomes C5 (-59 & 0xff = 197).
        return String.format("0201061AFF4C000215%s0001%04X%02X", UUID.replace("-", ""), minor, power & 0xff);
    }

    static byte[] bytes(String hex) {
        // Two hex digits make each byte, so an odd trailing digit is dropped; the cast wraps
        // values above 127, so C5 (197) becomes -59.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static BluetoothLeScanner scanner() {
        return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    // An advertisement (raw bytes in hex) from the device with this MAC reaches every registered scan callback
    static void advertise(String mac, int rssi, String hex) {
        // parseFromBytes is hidden platform API, so it is called by reflection to turn the raw
        // bytes into a ScanRecord.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ClassParameter.from(byte[].class, bytes(hex)));
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), record, rssi, 0);
        // Iterates a copy, so a callback that starts or stops a scan while handling the result
        // cannot disturb the loop.
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Test
    public void bluetoothOffAsksTheActivityToEnableIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Bluetooth is off at login with an iBeacon application, so the client asks the activity
        // to enable it.
        start("{ibeacons: true}", false, activity);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        api.setActivity(activity);
        assertNull("asked once until the answer comes back", shadow.getNextStartedActivityForResult());

        // A cancelled answer ends the pending request, so the next setActivity asks again; no scan
        // is registered while the adapter stays off.
        api.onActivityResult(asked.requestCode, Activity.RESULT_CANCELED, null);
        api.setActivity(activity);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadow.getNextStartedActivityForResult().intent.getAction());
        assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());

        // The adapter is turned on and its state-change broadcast sent; after 200 ms of looper
        // time exactly one scan callback is registered.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Host.later(200);
        assertEquals(1, shadowOf(scanner()).getScanCallbacks().size());
    }

    @Test
    public void advertisementsBecomeFoundAndLostDevices() throws Exception {
        // There is one input per device kind; the Eddystone instance and the generic MAC are given
        // in lower case while the advertisements use upper case, yet both devices are still
        // matched.
        start("{ibeacons: true, eddystone: true}", true, null, iBeacon("B1", 60.17, 24.94, 1),
                input("E1", "Eddystone Beacon", 60.17, 24.94, "namespaceid: '" + NS + "', instanceid: '" + INST.toLowerCase() + "'"),
                input("G1", "Generic_BLE", 60.17, 24.94, "mac: 'aa:00:00:00:00:07', txPower: -59"));
        advertise("AA:00:00:00:00:01", -59, ibeaconAd(1, -59));
        // Minor 9 matches no input, so that device is reported with a null input and visible
        // false.
        advertise("AA:00:00:00:00:02", -59, ibeaconAd(9, -59));
        // The first three advertisements from ...03 are built without NS and INST; the count of 2
        // shows they report no device on their own, yet the values they carry appear on the device
        // once the frame built from NS and INST arrives.
        advertise("AA:00:00:00:00:03", -70, "0303AAFE0E16AAFE10EE016578616D706C6507");
        advertise("AA:00:00:00:00:03", -70, "0303AAFE0D16AAFE30EE0102030405060708");
        advertise("AA:00:00:00:00:03", -70, "0303AAFE1116AAFE20000BB81900000000640000000A");
        assertEquals(2, found().size());
        advertise("AA:00:00:00:00:03", -70, "0303AAFE1716AAFE00EE" + NS + INST + "0000");
        advertise("AA:00:00:00:00:07", -70, "020106050954657374");
        assertEquals(Arrays.asList("found AA:00:00:00:00:01 B1 true", "found AA:00:00:00:00:02 null false",
                "found AA:00:00:00:00:03 E1 true", "found AA:00:00:00:00:07 G1 true"), found());
        ProximiioIBeacon beacon = (ProximiioIBeacon) devices.get("AA:00:00:00:00:01");
        // Equal RSSI and power take the fitted curve: 0.89976 × 1 + 0.111 = 1.01076, rounded here
        // to 1.01.
        assertEquals(UUID + " 1 1 -59 1.01", beacon.getUUID() + " " + beacon.getMajor() + " " + beacon.getMinor() + " " + beacon.getTxPower() + " " + Math.round(beacon.getDistance() * 100) / 100.0);
        ProximiioEddystone e = (ProximiioEddystone) devices.get("AA:00:00:00:00:03");
        assertEquals(NS + " " + INST + " -18 3000 25.0 100 https://www.example.com", e.getNamespace() + " " + e.getInstanceID() + " " + e.getTxPower() + " " + e.getBatteryVoltage() + " " + e.getTemperature() + " " + e.getAdCount() + " " + e.getURL());
        assertEquals("0102030405060708", e.getEID().toUpperCase());
        assertEquals(ProximiioInput.InputType.GENERIC_BLE, devices.get("AA:00:00:00:00:07").getType());

        // 20 s pass with only ...01 heard again, then 5 s more: the silent ...02 and ...03 are
        // reported lost with their visibility, and ...01 is not.
        Host.later(20000);
        advertise("AA:00:00:00:00:01", -59, ibeaconAd(1, -59));
        Host.later(5000);
        assertTrue(rec.has("lostDevice AA:00:00:00:00:02 false") && rec.has("lostDevice AA:00:00:00:00:03 true"));
        assertFalse(rec.has("lostDevice AA:00:00:00:00:01 true"));
    }

    @Test
    public void nearestBeaconGivesBeaconPositionsAndSeveralTrilaterate() throws Exception {
        double[][] at = {{60.17, 24.94}, {60.1702, 24.94}, {60.17, 24.9404}};
        // The first application has trilateration off; the second, with it on, is added before
        // login so the test can switch to it by id.
        seed("{ibeacons: true, bleTrilateration: false}", true, iBeacon("B1", at[0][0], at[0][1], 1), iBeacon("B2", at[1][0], at[1][1], 2), iBeacon("B3", at[2][0], at[2][1], 3));
        String trilateration = Host.SERVER.add(email, "applications", new JSONObject("{name: T, type: mobile, settings: {ibeacons: true, bleTrilateration: true}}"));
        login(null);
        // With power -59, ...02 at RSSI -59 is nearer than ...01 at -75, so the reported position
        // is B2's own coordinates.
        advertise("AA:00:00:00:00:01", -75, ibeaconAd(1, -59));
        advertise("AA:00:00:00:00:02", -59, ibeaconAd(2, -59));
        Host.later(4000);
        assertTrue(rec.has("position 60.1702,24.94") && !rec.has("position 60.17,24.94"));
        assertEquals(ProximiioGeofence.EventType.BEACON, ReflectionHelpers.getField(host.service, "lastType"));

        // Each pair gives the point between its inputs split by their distances, weighted by 1/nearer distance
        api.setApplication(trilateration);
        // Three signal strengths give three different distances, each read back right after its
        // advertisement and used for the expected point.
        int[] rssi = {-59, -66, -75};
        double[] r = new double[3];
        for (int i = 0; i < 3; i++) {
            advertise("AA:00:00:00:00:0" + (i + 1), rssi[i], ibeaconAd(i + 1, -59));
            r[i] = devices.get("AA:00:00:00:00:0" + (i + 1)).getDistance();
        }
        Host.later(4000);
        double lat = 0, lon = 0, sum = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = i + 1; j < 3; j++) {
                // f is how far the pair's point lies along the way from input i toward j:
                // distances 1 and 3 put it a quarter of the way, with weight 1/1 = 1.
                double f = r[i] / (r[i] + r[j]), w = 1 / Math.min(r[i], r[j]);
                lat += w * (at[i][0] + f * (at[j][0] - at[i][0]));
                lon += w * (at[i][1] + f * (at[j][1] - at[i][1]));
                sum += w;
            }
        }
        // 0.000003 degrees is about 0.33 m of latitude.
        assertEquals(lat / sum, host.service.getLastLat(), 0.000003);
        assertEquals(lon / sum, host.service.getLastLon(), 0.000003);
        assertEquals(ProximiioGeofence.EventType.TRILATERATED, ReflectionHelpers.getField(host.service, "lastType"));
    }

    @Test
    public void registeredEddystoneTelemetryIsUploaded() throws Exception {
        start("{eddystone: true}", true, null, input("E1", "Eddystone Beacon", 60.17, 24.94, "namespaceid: '" + NS + "', instanceid: '" + INST + "'"));
        advertise("AA:00:00:00:00:03", -70, "0303AAFE1716AAFE00EE" + NS + INST + "0000");
        advertise("AA:00:00:00:00:03", -70, "0303AAFE1116AAFE20000BB81900000000640000000A");
        // ...04 shares the namespace but advertises an instance id that matches no input, so its
        // telemetry must not be uploaded.
        advertise("AA:00:00:00:00:04", -70, "0303AAFE1716AAFE00EE" + NS + "000000000000" + "0000");
        advertise("AA:00:00:00:00:04", -70, "0303AAFE1116AAFE20000BB81900000000640000000A");
        // Five minutes of looper time make the telemetry upload fall due; await then keeps the
        // looper running until the server has it.
        Host.later(5 * 60 * 1000);
        Host.await(() -> !Host.SERVER.received(email, "telemetries/batch").isEmpty());
        List<JSONObject> sent = Host.SERVER.received(email, "telemetries/batch");
        assertEquals(1, sent.size());
        JSONObject data = sent.get(0).getJSONObject("data");
        assertEquals(devices.get("AA:00:00:00:00:03").getInput().getID(), sent.get(0).getString("input_id"));
        assertEquals(NS + " " + INST + " 3000 25 100 1000", data.getString("namespace") + " " + data.getString("instance_id") + " " + data.getInt("batteryvoltage") + " " + data.getInt("temperature") + " " + data.getLong("pdu") + " " + data.getLong("uptime"));
    }

    @Test
    public void forcedBluetoothScansWithoutABeaconApplication() throws Exception {
        // Settings with no beacon option register no scan until setForceBluetooth, after which an
        // unmatched beacon is reported.
        start("{gpsgeofences: false}", true, null);
        assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());
        api.setForceBluetooth(true);
        Host.later(0);
        advertise("AA:00:00:00:00:02", -59, ibeaconAd(9, -59));
        assertEquals("found AA:00:00:00:00:02 null false", found().get(0));
    }

    @Test
    public void indoorAtlasFixesBecomePositionsOnTheFloorPlan() throws Exception {
        // Bluetooth stays off; the application turns on the indoor SDK with an API key pair.
        start("{indooratlas: true, indooratlasapikey: key, indooratlasapikeysecret: secret}", false, null);
        fix(host, 60.1701, 24.9401);
        // The SDK's location manager is reached by reflection through the service's helper, to
        // check the key pair it was given and that the last fix's region carries the seeded
        // floor's plan id.
        Object manager = ReflectionHelpers.getField(ReflectionHelpers.getField(host.service, "proximiioIndoorAtlas"), "mIALocationManager");
        android.os.Bundle extras = ReflectionHelpers.getField(manager, "extras");
        assertEquals("key secret", extras.getString("com.indooratlas.android.sdk.intent.extras.apiKey") + " " + extras.getString("com.indooratlas.android.sdk.intent.extras.apiSecret"));
        assertEquals("plan-1", ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(manager, "location"), "region"), "id"));
        // The fix is reported together with a change to the seeded floor, whose plan id matches
        // the region.
        assertTrue(rec.has("changedFloor F") && rec.has("position 60.1701,24.9401"));
        assertEquals(ProximiioGeofence.EventType.INDOORATLAS, ReflectionHelpers.getField(host.service, "lastType"));
    }

    static ProximiioBLEDevice device(String mac, int rssi, String hex) {
        return ProximiioBLEDevice.getDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), rssi, bytes(hex));
    }

    @Test
    public void filtersMatchByTheirOwnIdentity() {
        ProximiioBLEDevice beacon = device("AA:00:00:00:00:01", -59, ibeaconAd(1, -59));
        ProximiioBLEDevice eddystone = device("AA:00:00:00:00:03", -70, "0303AAFE1716AAFE00EE" + NS + INST + "0000");
        // Case differs between filters and devices on purpose, so matching must ignore it.
        ProximiioBLEDeviceFilter ib = new ProximiioBLEDeviceFilter(UUID.toLowerCase(), 1, 1), ed = new ProximiioBLEDeviceFilter(NS, INST.toLowerCase());
        ProximiioBLEDeviceFilter generic = new ProximiioBLEDeviceFilter("aa:00:00:00:00:01", -59);
        // Each filter type matches its own identity only; a generic filter goes by the MAC, whatever the device type
        assertTrue(ib.equals(beacon) && !ib.equals(eddystone));
        assertTrue(ed.equals(eddystone) && !ed.equals(beacon));
        assertTrue(generic.equals(beacon) && !generic.equals(eddystone));
        // Filters of the same identity are one key in a hashed set
        assertEquals(3, new java.util.HashSet<>(Arrays.asList(ib, ed, generic, new ProximiioBLEDeviceFilter(UUID, 1, 1),
                new ProximiioBLEDeviceFilter(NS.toLowerCase(), INST), new ProximiioBLEDeviceFilter("AA:00:00:00:00:01", -59))).size());
    }

    @Test
    public void distanceAndProximityFollowTheSignal() {
        // Stronger than the 1 m power: the tenth power of the ratio; weaker: the fitted curve; samples are averaged
        ProximiioBLEDevice beacon = device("AA:00:00:00:00:01", -30, ibeaconAd(1, -59));
        // near = (30/59)^10 ≈ 0.0012 m and far ≈ 0.89976 × 25.93 + 0.111 ≈ 23.44 m.
        double near = Math.pow(30 / 59.0, 10), far = 0.89976 * Math.pow(90 / 59.0, 7.7095) + 0.111;
        assertEquals(near, beacon.getDistance(), 1e-9);
        assertEquals(ProximiioBLEDevice.Proximity.IMMEDIATE, beacon.getProximity());
        // A second sample 1000 ms later makes the distance their mean, about 11.7 m, which counts
        // as FAR.
        beacon.update(device("AA:00:00:00:00:01", -90, ibeaconAd(1, -59)), 1000);
        assertEquals((near + far) / 2, beacon.getDistance(), 1e-9);
        assertEquals(ProximiioBLEDevice.Proximity.FAR, beacon.getProximity());
        beacon.clearAccuracies();
        // After clearing, one sample with RSSI equal to power gives 1.01076 m, which counts as
        // NEAR.
        beacon.update(device("AA:00:00:00:00:01", -59, ibeaconAd(1, -59)), 1000);
        assertEquals(ProximiioBLEDevice.Proximity.NEAR, beacon.getProximity());
        // An Eddystone advertises its power at 0 m, 41 dB above that at 1 m; an RSSI of 0 is no sample
        assertEquals(1.01076, device("AA:00:00:00:00:03", -59, "0303AAFE1716AAFE00EE" + NS + INST + "0000").getDistance(), 1e-9);
        ProximiioBLEDevice unknown = device("AA:00:00:00:00:02", 0, ibeaconAd(2, -59));
        assertEquals(null, unknown.getDistance());
        assertEquals(ProximiioBLEDevice.Proximity.UNKNOWN, unknown.getProximity());
    }

    @Test
    public void indoorAtlasJumpsAreCutToWalkingSpeed() {
        Host host = new Host(true);
        // Constructed with the service and not kept; the fixes below then move the service's last
        // position.
        new ProximiioIndoorAtlas(host.app, "key", "secret", host.service);
        fix(host, 60.17, 24.94);
        fix(host, 60.171, 24.94); // 111 m within a second: moves 2 m/s for the time taken, at least 0.25 s
        // 111320 m per degree of latitude turns the latitude change into metres; the second fix is
        // 0.001 degrees, about 111 m, away.
        double moved = (host.service.getLastLat() - 60.17) * 111320;
        // 2 m/s over 0.25 s to 1 s gives 0.5 to 2 m; the bounds leave 0.01 m of slack.
        assertTrue(moved + " m", moved > 0.49 && moved < 2.01);
        double lat = host.service.getLastLat() + 0.0000027; // 0.3 m: taken as it is
        fix(host, lat, 24.94);
        assertEquals(lat, host.service.getLastLat(), 1e-9);
    }

    static void fix(Host host, double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The fix has 3 m accuracy and is stamped with the current time.
        fix.setAccuracy(3);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // later(0) runs the looper so the fix is handled before this method returns.
        Host.later(0);
    }

    List<String> found() {
        List<String> list = new ArrayList<>();
        for (String call : rec.calls) {
            if (call.startsWith("found")) list.add(call);
        }
        return list;
    }
}
