package io.prinedex.proximiiolibrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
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
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProximiioBeaconTest {
    static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", NS = "00112233445566778899", INST = "AABBCCDDEEFF";
    final Map<String, ProximiioBLEDevice> devices = new HashMap<>();
    final Recorder rec = new Recorder() {
        @Override public void foundDevice(ProximiioBLEDevice device, boolean visible) {
            devices.put(device.getMAC(), device);
            calls.add("found " + device.getMAC() + " " + (device.getInput() == null ? null : device.getInput().getName()) + " " + visible);
        }
    };
    Host host;
    ProximiioAPI api;
    String email;

    // An account with these settings, one place/floor/department and the given inputs ({name, type, lat, data...}); logs in
    ProximiioAPI start(String settings, boolean bluetooth, Activity activity, String... inputs) throws Exception {
        seed(settings, bluetooth, inputs);
        return login(activity);
    }

    void seed(String settings, boolean bluetooth, String... inputs) throws Exception {
        host = new Host(true);
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(bluetooth ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        email = Host.account(settings);
        String place = Host.SERVER.add(email, "places", new JSONObject("{name: P, location: {lat: 60.17, lng: 24.94}}"));
        String floor = Host.SERVER.add(email, "floors", new JSONObject("{name: F, level: 0, indooratlas_floorplan_id: plan-1, place_id: '" + place + "'}"));
        String department = Host.SERVER.add(email, "departments", new JSONObject("{name: D, place_id: '" + place + "', floor_id: '" + floor + "'}"));
        for (String input : inputs) {
            JSONObject json = new JSONObject(input);
            json.getJSONObject("data").put("marker", new JSONObject().put("lat", json.remove("lat")).put("lng", 24.94));
            Host.SERVER.add(email, "inputs", json.put("department_id", department));
        }
    }

    ProximiioAPI login(Activity activity) {
        api = new ProximiioAPI("test", host.app);
        api.setActivity(activity);
        api.setListener(rec);
        api.setLogin(email, "secret");
        Host.await(() -> rec.has("itemsLoaded"));
        return api;
    }

    static String iBeacon(String name, double lat, int minor) {
        return "{name: " + name + ", type: iBeacon, lat: " + lat + ", data: {uuid: '" + UUID + "', major: 1, minor: " + minor + "}}";
    }

    static String ibeaconAd(int minor, int power) {
        return String.format("0201061AFF4C000215%s0001%04X%02X", UUID.replace("-", ""), minor, power & 0xff);
    }

    static BluetoothLeScanner scanner() {
        return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    // An advertisement (raw bytes in hex) from the device with this MAC reaches every registered scan callback
    static void advertise(String mac, int rssi, String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ClassParameter.from(byte[].class, bytes));
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), record, rssi, 0);
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings_ALL, result);
        }
    }

    static final int ScanSettings_ALL = 1;

    @Test
    public void bluetoothOffAsksTheActivityToEnableIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        start("{ibeacons: true}", false, activity);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        api.setActivity(activity);
        assertNull("asked once until the answer comes back", shadow.getNextStartedActivityForResult());

        api.onActivityResult(asked.requestCode, Activity.RESULT_CANCELED, null);
        api.setActivity(activity);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadow.getNextStartedActivityForResult().intent.getAction());
        assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Host.later(200);
        assertEquals(1, shadowOf(scanner()).getScanCallbacks().size());
    }

    @Test
    public void advertisementsBecomeFoundAndLostDevices() throws Exception {
        start("{ibeacons: true, eddystone: true}", true, null, iBeacon("B1", 60.17, 1),
                "{name: E1, type: 'Eddystone Beacon', lat: 60.17, data: {namespaceid: '" + NS + "', instanceid: '" + INST.toLowerCase() + "'}}",
                "{name: G1, type: Generic_BLE, lat: 60.17, data: {mac: 'aa:00:00:00:00:07', txPower: -59}}");
        advertise("AA:00:00:00:00:01", -59, ibeaconAd(1, -59));
        advertise("AA:00:00:00:00:02", -59, ibeaconAd(9, -59));
        advertise("AA:00:00:00:00:03", -70, "0303AAFE0E16AAFE10EE016578616D706C6507");
        advertise("AA:00:00:00:00:03", -70, "0303AAFE0D16AAFE30EE0102030405060708");
        advertise("AA:00:00:00:00:03", -70, "0303AAFE1116AAFE20000BB81900000000640000000A");
        assertEquals(2, found().size());
        advertise("AA:00:00:00:00:03", -70, "0303AAFE1716AAFE00EE" + NS + INST + "0000");
        advertise("AA:00:00:00:00:07", -70, "0201060509" + "54657374");
        assertEquals(java.util.Arrays.asList("found AA:00:00:00:00:01 B1 true", "found AA:00:00:00:00:02 null false",
                "found AA:00:00:00:00:03 E1 true", "found AA:00:00:00:00:07 G1 true"), found());
        ProximiioIBeacon beacon = (ProximiioIBeacon) devices.get("AA:00:00:00:00:01");
        assertEquals(UUID + " 1 1 -59 1.01", beacon.getUUID() + " " + beacon.getMajor() + " " + beacon.getMinor() + " " + beacon.getTxPower() + " " + Math.round(beacon.getDistance() * 100) / 100.0);
        ProximiioEddystone e = (ProximiioEddystone) devices.get("AA:00:00:00:00:03");
        assertEquals(NS + " " + INST + " -18 3000 25.0 100 https://www.example.com", e.getNamespace() + " " + e.getInstanceID() + " " + e.getTxPower() + " " + e.getBatteryVoltage() + " " + e.getTemperature() + " " + e.getAdCount() + " " + e.getURL());
        assertEquals("0102030405060708", e.getEID().toUpperCase());
        assertEquals(ProximiioInput.InputType.GENERIC_BLE, devices.get("AA:00:00:00:00:07").getType());

        Host.later(20000);
        advertise("AA:00:00:00:00:01", -59, ibeaconAd(1, -59));
        Host.later(5000);
        assertTrue(rec.has("lostDevice AA:00:00:00:00:02 false") && rec.has("lostDevice AA:00:00:00:00:03 true"));
        assertFalse(rec.has("lostDevice AA:00:00:00:00:01 true"));
    }

    @Test
    public void nearestBeaconGivesBeaconPositionsAndSeveralTrilaterate() throws Exception {
        seed("{ibeacons: true, bleTrilateration: false}", true, iBeacon("B1", 60.17, 1), iBeacon("B2", 60.1702, 2));
        String trilateration = Host.SERVER.add(email, "applications", new JSONObject("{name: T, type: mobile, settings: {ibeacons: true, bleTrilateration: true}}"));
        login(null);
        Host.later(10000);
        advertise("AA:00:00:00:00:01", -75, ibeaconAd(1, -59));
        advertise("AA:00:00:00:00:02", -59, ibeaconAd(2, -59));
        Host.later(4000);
        assertTrue(rec.has("position 60.1702,24.94") && !rec.has("position 60.17,24.94"));
        assertEquals(ProximiioGeofence.EventType.BEACON, ReflectionHelpers.getField(host.service, "lastType"));

        api.setApplication(trilateration);
        advertise("AA:00:00:00:00:01", -59, ibeaconAd(1, -59));
        advertise("AA:00:00:00:00:02", -59, ibeaconAd(2, -59));
        Host.later(4000);
        assertEquals(60.1701, host.service.getLastLat(), 0.00001);
        assertEquals(ProximiioGeofence.EventType.TRILATERATED, ReflectionHelpers.getField(host.service, "lastType"));
    }

    java.util.List<String> found() {
        java.util.List<String> list = new ArrayList<>();
        for (String call : rec.calls) {
            if (call.startsWith("found")) list.add(call);
        }
        return list;
    }
}
