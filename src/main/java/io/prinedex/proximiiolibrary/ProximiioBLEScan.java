/*
 * Runs a repeating Bluetooth LE scan and turns raw advertisements into device events for the
 * surrounding service. Each result goes through scanResult into the devices set. Devices that
 * match an input filter and report a distance are timestamped in scanDevices, which scanRunnable
 * and halfScanRunnable pass to the service for evaluation. The empty-cycle count switches between
 * normal and power-save timings. Scanning starts only when the location callback succeeds or the
 * adapter reports STATE_ON, and stops on adapter off or destroy. Lost devices can also trigger
 * geofence exits. All work is marshalled onto one Handler, so the shared sets are touched from its
 * looper thread.
 */
package io.prinedex.proximiiolibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

class ProximiioBLEScan {

    private static final String TAG = "ProximiioBLEScan";

    /**
     * Age limit in ms for a scanDevices entry on Lollipop and later; removeOldSamples compares
     * against it.
     */
    private static final int SAMPLE_LIFETIME = 4000;
    /**
     * Power-save timing set (ms), loaded by setPowerSave(true): 4 s scan, 12 s pause, 64 s device
     * timeout.
     */
    private static final int BLE_POWER_SAVE_SCAN = 4000;
    private static final int BLE_POWER_SAVE_VALID = 4000;
    private static final int BLE_POWER_SAVE_TIMEOUT = 64000;
    /**
     * Normal timing set (ms), loaded by setPowerSave(false): 4 s scan, 2 s pause, 24 s device
     * timeout.
     */
    private static final int BLE_SCAN = 4000;
    private static final int BLE_PAUSE = 2000;
    private static final int BLE_TIMEOUT = 24000;
    private static final int BLE_POWER_SAVE_PAUSE = 12000;
    private static final int BLE_VALID = 4000;
    private static final int RETRY_SCAN = 5000;
    private static final int POWER_SAVE_CYCLES_TRIGGER = 14; //Empty scan cycles before entering power save

    /**
     * RE_UPDATED marks a result that arrives within deviceValid of the last UPDATED; it refreshes
     * scanDevices but sends no message.
     */
    private enum eventType {FOUND, UPDATED, LOST, RE_UPDATED}

    /**
     * True while scanRunnable and halfScanRunnable are already posted, so runBluetoothScan does
     * not post a second pair.
     */
    private boolean callbacks;

    private Context context;
    private ProximiioNetwork proximiioNetwork;

    private boolean scanning;
    private boolean askedForBluetooth;
    /**
     * While forced, empty cycles are not counted, so power save is never entered automatically.
     */
    private boolean forced;
    private boolean powerSave;
    private int blePowerSaveCounter;
    /**
     * These four timings are written only by setPowerSave and are read when the next runnable or
     * device timeout is scheduled.
     */
    private int scanDuration;
    private int scanInterval;
    private int deviceTimeout;
    private int deviceValid;

    private boolean supportsBLE;

    private Handler handler;

    @Nullable
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Every advertiser heard and not yet timed out, including ones with no input and Eddystones
     * not yet pairable; looked up linearly by MAC.
     */
    private HashSet<ProximiioBLEDevice> devices;
    /**
     * Registered, enabled devices with a distance, mapped to the System.nanoTime of their last
     * event; the key set is what the service evaluates.
     */
    private HashMap<ProximiioBLEDevice, Long> scanDevices;

    private ProximiioService service;
    private ProximiioLocationPermissions locationPermissions;
    private ProximiioDatabase proximiioDatabase;
    private ProximiioServiceAPI api;

    /**
     * Attaches the input to the first device without an input whose data equals the input's
     * filter; the break means at most one device takes it.
     */
    void inputAdded(ProximiioInput input) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        if (!supportsBLE) return;
        for (ProximiioBLEDevice device : devices) {
            if (device.getInput() != null) continue;
            if (input.getDeviceFilter().equals(device)) {
                device.setInput(input);
                break;
            }
        }
    }

    void inputRemoved(ProximiioInput input) {
        inputChanged(input, true);
    }

    boolean inputChanged(ProximiioInput input) {
        return inputChanged(input, false);
    }

    /**
     * Returns true only when a device lost this input. If the input still matches its device and
     * nothing is being removed, nothing changes and false is returned. If no device held the
     * input, a change is treated as a new input, and false is returned even if one is attached.
     */
    private boolean inputChanged(ProximiioInput input, boolean remove) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return false;
        if (!supportsBLE) return false;
        for (ProximiioBLEDevice device : devices) {
            if (device.getInput() == input) {
                if (!remove && input.getDeviceFilter().equals(device)) return false;
                // The LOST event runs before the input is detached, because event and
                // checkGeofences read device.getInput() to decide registration and to build the
                // geofence exit.
                event(device, eventType.LOST, ProximiioBLEDevice.LostReason.INPUT_REMOVED);
                device.setInput(null);
                return true;
            }
        }
        if (!remove) inputAdded(input);
        return false;
    }

    /**
     * Stops the scan, detaches the receiver and location callback, and reports every known device
     * as lost with SCAN_STOP, which skips geofence checks.
     */
    void destroy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        if (!supportsBLE) return;
        locationPermissions.removeCallback(locationCallback);
        context.unregisterReceiver(bluetoothReceiver);
        if (scanning) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (bluetoothLeScanner != null) bluetoothLeScanner.stopScan(scanCallback2);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (bluetoothAdapter != null) bluetoothAdapter.stopLeScan(scanCallback);
            }
        }
        for (ProximiioBLEDevice device : devices) {
            device.removeRunnable();
            event(device, eventType.LOST, ProximiioBLEDevice.LostReason.SCAN_STOP);
        }
        devices.clear();
        scanning = false;
        // Dropping all pending runnables keeps a queued cycle or retry from restarting the scan
        // after teardown.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Requests Bluetooth only on Android M and later. askedForBluetooth keeps the request from
     * repeating until bluetoothRequestResult clears it.
     */
    void requestedProximiio() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        if (!getBluetoothOK() && !askedForBluetooth) {
            askedForBluetooth = true;
            api.apiUI(ProximiioServiceAPI.API_UI.REQUEST_BLUETOOTH);
            service.sendMessage(Proximiio.REQUEST_BLUETOOTH);
        }
    }

    void bluetoothRequestResult() {
        askedForBluetooth = false;
    }

    void setForced(boolean force) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        if (!supportsBLE) return;
        forced = force;
        // The empty-cycle countdown starts again from the top whenever forcing changes.
        blePowerSaveCounter = POWER_SAVE_CYCLES_TRIGGER;
        // Forcing also leaves power save at once, so normal timings and the low-latency mode
        // apply.
        if (forced && powerSave) setPowerSave(false);
    }

    ProximiioBLEScan(ProximiioService service, Context context, ProximiioNetwork proximiioNetwork, ProximiioLocationPermissions locationPermissions, ProximiioDatabase proximiioDatabase, ProximiioServiceAPI api) {
        // On old platforms or without the BLE feature the constructor returns early and leaves
        // everything null; each package-level method repeats the same guards before touching
        // state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        supportsBLE = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (!supportsBLE) return;
        this.context = context;
        this.proximiioNetwork = proximiioNetwork;
        // powerSave is set to true first because setPowerSave returns early when the state is
        // unchanged. Without this, the call below would not load the normal timings and
        // scanDuration would stay 0.
        powerSave = true;

        handler = new Handler();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        devices = new HashSet<>();
        scanDevices = new HashMap<>();

        this.service = service;
        this.locationPermissions = locationPermissions;
        this.proximiioDatabase = proximiioDatabase;
        this.api = api;

        blePowerSaveCounter = POWER_SAVE_CYCLES_TRIGGER;
        setPowerSave(false);

        //If running on Android 18 (4.3) to 21 (5.0), use the old way for scanning
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            //Remember that we are not on the main thread
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                // Results come from a binder thread; posting moves scanResult onto the handler's
                // looper, where the sets are otherwise modified.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scanResult(device, rssi, scanRecord);
                    }
                });
            }
        };

        //If running on Android 21 (5.0) or more, use the newer API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback2 = new ScanCallback() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Results without a scan record are ignored.
                    ScanRecord scanRecord = result.getScanRecord();
                    if (scanRecord != null)
                        scanResult(result.getDevice(), result.getRssi(), scanRecord.getBytes());
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // Clearing callbacks and cancelling the pending runnables lets the next
                    // successful runBluetoothScan schedule a fresh cycle; a retry follows after
                    // RETRY_SCAN ms.
                    callbacks = false;
                    handler.removeCallbacks(scanRunnable);
                    handler.removeCallbacks(halfScanRunnable);
                    delayBluetoothScan();
                }
            };
        }

        //Delayed scan start
        bluetoothScanRunnable = new Runnable() {
            @Override
            public void run() {
                runBluetoothScan();
            }
        };

        //New BLE scan
        scanRunnable = new Runnable() {
            @Override
            public void run() {
                // Before Lollipop the scan is stopped every cycle and restarted after scanInterval
                // via bluetoothScanRunnable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    if (bluetoothAdapter != null)
                        bluetoothAdapter.stopLeScan(scanCallback);

                // An empty cycle counts down. On Lollipop a cycle is scanDuration (4000 ms), so 14
                // empty cycles put the scan into power save after about 56 s. The service's
                // current device is then cleared.
                if (scanDevices.isEmpty()) {
                    if (!powerSave) {
                        if (!forced) {
                            blePowerSaveCounter--;
                            if (blePowerSaveCounter <= 0) {
                                setPowerSave(true);
                                service.clearCurrentDevice();
                            }
                        }
                    }
                } else {
                    // Any device in range resets the countdown and leaves power save.
                    blePowerSaveCounter = POWER_SAVE_CYCLES_TRIGGER;
                    if (powerSave) setPowerSave(false);
                }

                removeOldSamples();

                service.evaluateDevices(scanDevices.keySet(), false);

                // Before Lollipop the map is emptied each cycle; on Lollipop entries expire
                // through removeOldSamples instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) scanDevices.clear();

                for (ProximiioBLEDevice device : devices) {
                    device.clearAccuracies();
                }

                // Lollipop keeps one continuous scan and just reposts both runnables. Older
                // versions clear callbacks so the restarted scan posts them again.
                if (scanning)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        handler.postDelayed(halfScanRunnable, (long)(scanDuration * 0.5f));
                        handler.postDelayed(this, scanDuration);
                    } else {
                        callbacks = false;
                        handler.postDelayed(bluetoothScanRunnable, scanInterval);
                    }
            }
        };

        // Runs halfway through a cycle (2000 ms into a 4000 ms scan) and evaluates with the flag
        // set to true.
        halfScanRunnable = new Runnable() {
            @Override
            public void run() {
                removeOldSamples();
                service.evaluateDevices(scanDevices.keySet(), true);
            }
        };

        requestedProximiio();

        // Scanning begins when a location request succeeds and Bluetooth is on or turning on; the
        // scanning flag prevents a second start.
        locationCallback = new ProximiioLocationPermissions.LocationCallback() {
            @Override
            public void locationRequestSuccess(@NonNull GoogleApiClient googleApiClient) {
                if (!scanning && getBluetoothOK()) {
                    scanning = true;
                    runBluetoothScan();
                }
            }

            @Nullable
            @Override
            public LocationRequest getLocationRequest() {
                // Only Android M and later get a low-power location request; earlier versions
                // return null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return LocationRequest.create().setPriority(LocationRequest.PRIORITY_LOW_POWER);
                else return null;
            }

            @Override
            public boolean needsBluetooth() {
                // Reports that Bluetooth is needed only below Android M.
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
            }
        };
        locationPermissions.addCallback(locationCallback);

        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    // Turning on starts scanning after a 150 ms delay through the same runnable
                    // used for retries.
                    if (state == BluetoothAdapter.STATE_ON) {
                        if (!scanning) {
                            scanning = true;
                            handler.postDelayed(bluetoothScanRunnable, 150L);
                        }
                    } else if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                        // Turning off cancels every pending runnable and stops the scan, but
                        // leaves devices to expire through their own timeouts.
                        scanning = false;
                        callbacks = false;
                        handler.removeCallbacks(bluetoothScanRunnable);
                        handler.removeCallbacks(scanRunnable);
                        handler.removeCallbacks(halfScanRunnable);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (bluetoothLeScanner != null) {
                                // stopScan may throw IllegalStateException once the adapter is
                                // off, so the exception is swallowed here.
                                try {
                                    bluetoothLeScanner.stopScan(scanCallback2);
                                } catch (IllegalStateException ignored) {}
                            }
                        } else if (bluetoothAdapter != null) {
                            bluetoothAdapter.stopLeScan(scanCallback);
                        }
                    }
                }
            }
        };
        context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Removes entries older than SAMPLE_LIFETIME. For example, a difference of 5,000,000,000 ns
     * gives 5000 ms, which is over 4000, so the entry is removed; exactly 4000 ms is kept. Before
     * Lollipop nothing is removed here, because scanRunnable clears the map.
     */
    private void removeOldSamples() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Iterator<Map.Entry<ProximiioBLEDevice, Long>> i = scanDevices.entrySet().iterator();
            long ns = System.nanoTime();
            while (i.hasNext()) {
                Map.Entry<ProximiioBLEDevice, Long> e = i.next();
                if (e.getValue() != null)
                    if ((ns - e.getValue()) / 1000000 > SAMPLE_LIFETIME) i.remove();
            }
        }
    }

    /**
     * Handles a single scan result
     * @param device the device
     * @param rssi rssi of scan result
     * @param scanRecord BLE UUID, etc. fields and values
     */
    private void scanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Results that arrive after scanning stopped are dropped.
        if (!scanning) return;

        ProximiioBLEDevice foundDevice = null;
        for (ProximiioBLEDevice scanDevice : devices) {
            if (scanDevice.getMAC().equals(device.getAddress())) {
                foundDevice = scanDevice;
                break;
            }
        }
        // A fresh device object is parsed for every result; it becomes the stored device if the
        // MAC is new, and otherwise only supplies update data.
        ProximiioBLEDevice tmpDevice = ProximiioBLEDevice.getDevice(device, rssi, scanRecord);

        //Already known device
        if (foundDevice != null) {
            //Found device, but not in a valid state
            if (!canPair(foundDevice)) {
                foundDevice.update(tmpDevice, deviceTimeout);
                //Check for device pairing
                if (canPair(foundDevice)) {
                    foundDevice(foundDevice);
                }
            } else {
                foundDevice.update(tmpDevice, deviceTimeout);
                long delta = foundDevice.updateDelta();
                // Results closer together than deviceValid become RE_UPDATED, which keeps the
                // scanDevices timestamp fresh without sending a message. The timestamp is reset
                // only on UPDATED.
                if (delta > deviceValid) {
                    foundDevice.updateTime();
                    event(foundDevice, eventType.UPDATED);
                } else {
                    event(foundDevice, eventType.RE_UPDATED);
                }
            }
        } else {
            //Not found, new device
            devices.add(tmpDevice);
            if (canPair(tmpDevice)) {
                foundDevice(tmpDevice);
            }
        }
    }

    /**
     * Every device except an Eddystone without the UID feature can pair.
     */
    private boolean canPair(ProximiioBLEDevice device) {
        return !(device.getType() == ProximiioInput.InputType.EDDYSTONE && !((ProximiioEddystone)device).hasFeature(ProximiioEddystone.FEATURE_UID));
    }

    /**
     * Marks the device found and schedules a timeout of deviceTimeout (24000 ms normal, 64000 ms
     * power save, as current at this call). The timeout reports LOST with TIMED_OUT and drops the
     * device from devices.
     */
    private void foundDevice(final ProximiioBLEDevice device) {
        device.updateTime();
        event(device, eventType.FOUND);
        device.setRunnable(new Runnable() {
            @Override
            public void run() {
                event(device, eventType.LOST);
                devices.remove(device);
            }
        }, deviceTimeout);
    }

    /**
     * Sets BLE power save with associated timeouts
     * @param set power save state to set
     */
    private void setPowerSave(boolean set) {
        if (powerSave == set) return;
        powerSave = set;
        if (powerSave) {
            scanDuration = BLE_POWER_SAVE_SCAN;
            scanInterval = BLE_POWER_SAVE_PAUSE;
            deviceTimeout = BLE_POWER_SAVE_TIMEOUT;
            deviceValid = BLE_POWER_SAVE_VALID;
        } else {
            scanDuration = BLE_SCAN;
            scanInterval = BLE_PAUSE;
            deviceTimeout = BLE_TIMEOUT;
            deviceValid = BLE_VALID;
        }
        //If power save has changed, let's restart the BLE scan in correct mode...
        if (scanning) {
            // Only Lollipop restarts immediately so the new scan mode applies. Older versions pick
            // up the new timings at the next restart. Since callbacks stays true, no extra
            // runnables are posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(scanCallback2);
                    runBluetoothScan();
                }
            }
        }
    }

    private BluetoothAdapter.LeScanCallback scanCallback;
    private ScanCallback scanCallback2;

    private Runnable bluetoothScanRunnable;
    private Runnable scanRunnable;
    private Runnable halfScanRunnable;

    /**
     * Fetched lazily in runBluetoothScan; it stays null below Lollipop.
     */
    @Nullable
    private BluetoothLeScanner bluetoothLeScanner;

    /**
     * Devices whose type the current application does not enable are reported LOST with
     * APPLICATION_CHANGE; this sends no message and keeps them in devices.
     */
    void setApplication() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        if (!supportsBLE) return;
        for (ProximiioBLEDevice device : devices) {
            if (!enabledType(device)) {
                event(device, eventType.LOST, ProximiioBLEDevice.LostReason.APPLICATION_CHANGE);
            }
        }
    }

    /**
     * Also true when BLE is unsupported or there is no adapter, so callers do not wait on
     * Bluetooth in those cases.
     */
    private boolean getBluetoothOK() {
        return !supportsBLE || bluetoothAdapter == null || bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON;
    }

    private void runBluetoothScan() {
        if (!scanning) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        // The adapter is fetched again in case it was unavailable at construction.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        boolean good;
        if (bluetoothAdapter != null && supportsBLE) {
            if (bluetoothLeScanner == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (bluetoothLeScanner == null) {
                delayBluetoothScan();
                return;
            } else {
                good = true;
            }
            // An unfiltered scan whose mode follows powerSave: low power in power save, low
            // latency otherwise.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(powerSave ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            bluetoothLeScanner.startScan(null, settings, scanCallback2);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The older API reports success through its return value; false leads to a retry.
            good = bluetoothAdapter != null && bluetoothAdapter.startLeScan(scanCallback);
        } else {
            good = false;
        }
        if (good) {
            // The cycle runnables are posted only once per cycle; a restart within a running cycle
            // keeps the existing schedule.
            if (!callbacks) {
                handler.postDelayed(scanRunnable, scanDuration);
                handler.postDelayed(halfScanRunnable, (long)(scanDuration * 0.5f));
                callbacks = true;
            }
        } else {
            delayBluetoothScan();
        }
    }

    /**
     * Every failure path schedules another attempt after RETRY_SCAN (5000 ms).
     */
    private void delayBluetoothScan() {
        Log.e(TAG, "Error starting Bluetooth scan!");
        handler.postDelayed(bluetoothScanRunnable, RETRY_SCAN);
    }

    /**
     * Events without an explicit reason default to TIMED_OUT.
     */
    private void event(ProximiioBLEDevice device, eventType type) { event(device, type, ProximiioBLEDevice.LostReason.TIMED_OUT); }
    private void event(ProximiioBLEDevice device, eventType type, ProximiioBLEDevice.LostReason reason) {
        boolean registeredDevice = device.getInput() != null;
        // On FOUND an unregistered device gets the first matching filter from the service, if any.
        if (type == eventType.FOUND && !registeredDevice) {
            device.setInput(inputForDevice(device));
            registeredDevice = device.getInput() != null;
        }
        if (registeredDevice) {
            // LOST events and devices of disabled types or without a distance never enter
            // scanDevices.
            if (type != eventType.LOST && enabledType(device) && device.actuallyHasDistance()) {
                scanDevices.put(device, System.nanoTime());
            }
            if (device.getType() == ProximiioInput.InputType.EDDYSTONE) {
                ProximiioEddystone eddystone = (ProximiioEddystone)device;
                // Telemetry is sent once per Eddystone object with a TLM frame; the flag blocks
                // repeats.
                if (eddystone.hasFeature(ProximiioEddystone.FEATURE_TLM) && !eddystone.hasSentTelemetry()) {
                    eddystone.setSentTelemetry(true);
                    proximiioNetwork.telemetry(eddystone);
                }
            }
            if (type == eventType.LOST) {
                // Only INPUT_REMOVED removes the entry directly; other losses leave it to expire
                // or be cleared at the end of a cycle.
                if (reason == ProximiioBLEDevice.LostReason.INPUT_REMOVED) scanDevices.remove(device);
                if (reason != ProximiioBLEDevice.LostReason.SCAN_STOP)
                    checkGeofences(device);
                service.lostDevice(device);
            }
        }
        // Unregistered devices still produce messages, flagged as unregistered; only RE_UPDATED is
        // silent.
        if (type != eventType.RE_UPDATED) {
            sendDeviceMessage(device, type, reason, registeredDevice);
        }
    }

    private void sendDeviceMessage(ProximiioBLEDevice device, eventType type, ProximiioBLEDevice.LostReason reason, boolean registered) {
        if (type == eventType.FOUND || type == eventType.UPDATED) {
            // Registered and unregistered devices use different message codes.
            service.sendMessage(registered ? 14 : 12, device);
            api.api(ProximiioServiceAPI.API.FOUND_DEVICE, device, registered);
        } else {
            // LOST caused by an application change or a removed input produces no message or API
            // call.
            if (reason != ProximiioBLEDevice.LostReason.APPLICATION_CHANGE && reason != ProximiioBLEDevice.LostReason.INPUT_REMOVED) {
                service.sendMessage(registered ? 15 : 13, device);
                api.api(ProximiioServiceAPI.API.LOST_DEVICE, device, registered);
            }
        }
    }

    private boolean enabledType(ProximiioBLEDevice device) {
        ProximiioApplication currentApplication = service.getCurrentApplication();
        // With no current application, no type is enabled. Generic BLE counts as enabled when
        // either Eddystones or iBeacons are enabled.
        return currentApplication != null && ((device.getType() == ProximiioInput.InputType.EDDYSTONE && currentApplication.isEddystones()) || (device.getType() == ProximiioInput.InputType.IBEACON && currentApplication.isIBeacons()) || (device.getType() == ProximiioInput.InputType.GENERIC_BLE && (currentApplication.isEddystones() || currentApplication.isIBeacons())));
    }

    @Nullable
    private ProximiioInput inputForDevice(ProximiioBLEDevice device) {
        // The first filter equal to the device wins; null means the device stays unregistered.
        for (ProximiioInput input : service.getFilters()) {
            if (input.getDeviceFilter().equals(device)) return input;
        }
        return null;
    }

    private void checkGeofences(ProximiioBLEDevice device) {
        ProximiioApplication currentApplication = service.getCurrentApplication();
        // Beacon geofence exits are handled here only when the application uses neither native
        // positioning nor IndoorAtlas.
        if (currentApplication == null || currentApplication.isNativePositioning() || currentApplication.isIndoorAtlas()) return;
        //Lost Geofence! Check other beacons that are near (and are registered) to this one before unregistering them
        boolean registeredInArea = false;
        // If any other known device still has an input, the entered geofences are kept.
        for (ProximiioBLEDevice beacon : devices) {
            if (beacon == device) continue;
            //This beacon is registered as well, so don't do anything
            if (beacon.getInput() != null) {
                registeredInArea = true;
                break;
            }
        }
        //If not near any other beacon, unregister this beacon (if registered) for geofence
        if (!registeredInArea) {
            ArrayList<ProximiioGeofence> geofencesEntered = service.getGeofencesEntered();
            // The list is walked backwards because entries are removed by index while iterating;
            // this edits the service's list directly.
            for (int j = geofencesEntered.size()-1; j >= 0; j--) {
                final ProximiioGeofence geofence = geofencesEntered.get(j);
                final ProximiioInput inputForDevice = device.getInput();
                //Just a check
                if (inputForDevice == null) {
                    Log.e(TAG, "Registered device didn't have an input! WTF!");
                } else {
                    Long internalVisitId = service.geofenceEvent(inputForDevice.getLat(), inputForDevice.getLon(), device.getDistance(), geofence, device.getInput(), ProximiioGeofence.Event.EXIT, ProximiioGeofence.EventType.BEACON);
                    service.sendMessage(Proximiio.GEOFENCE_EXIT, new Object[] { geofence, internalVisitId } );
                    api.api(ProximiioServiceAPI.API.GEOFENCE_EXIT, geofence, internalVisitId);
                    geofencesEntered.remove(j);
                }
                // Each geofence is marked not entered, even when no exit could be reported.
                geofence.setEntered(false, proximiioDatabase);
            }
        }
    }

    /**
     * Registered with the location permissions in the constructor and removed in destroy.
     */
    private ProximiioLocationPermissions.LocationCallback locationCallback;

    /**
     * Registered for adapter state changes in the constructor and unregistered in destroy.
     */
    private BroadcastReceiver bluetoothReceiver;

}
