/*
 * Represents one advertising Bluetooth LE device, keyed by MAC, and estimates its distance.
 * getDevice parses a scan record into an Eddystone, iBeacon or generic device and takes a first
 * distance sample. Later sightings go through update, which refreshes rssi, adds a sample and
 * restarts the timeout runnable on the device's Handler. getDistance averages the samples lazily,
 * and getProximity sorts that mean into IMMEDIATE, NEAR or FAR. A generic device gets the txPower
 * needed for distance only from the filter of the input passed to setInput.
 */
package io.prinedex.proximiiolibrary;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.Eddystone;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneEID;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneTLM;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneUID;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneURL;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;

import java.util.ArrayList;
import java.util.List;

public class ProximiioBLEDevice {
	private String mac;
	@Nullable
	private String name;
	@Nullable
	Integer txPower;
	private Proximity proximity;
	private int rssi;
	/**
	 * Distance samples gathered since the last clearAccuracies, one per sighting with a usable
	 * rssi and txPower; calculateAccuracy resets the cached mean in distance whenever it adds one.
	 */
	private ArrayList<Double> distances;
	@Nullable
	private Double distance;
	@Nullable
	private ProximiioInput input;
	ProximiioInput.InputType type;
	private long updatedAt;
	/**
	 * The handler and runnable schedule the device's timeout callback; update re-arms it each time
	 * the device is seen again.
	 */
	private Handler handler;
	private Runnable runnable;

	// Getters and setters
	
	public String getMAC() {
		return this.mac;
	}

    @Nullable
	public Double getDistance() {
		// The mean of all samples is cached until a new sample arrives. Clearing the samples keeps
		// it, so a device still among the scan's samples has its last distance; with no sample yet
		// it stays null.
		if (this.distance == null && !this.distances.isEmpty()) {
			double total_distance = 0;
			for (double dist : this.distances) {
				total_distance += dist;
			}
			this.distance = total_distance/this.distances.size();
		}
		return this.distance;
	}

	/**
	 * Proximity is cached once computed, even as UNKNOWN before any sample exists. update replaces
	 * it with the other device's value, and a device fresh from getDevice has none, so the next
	 * call recomputes it.
	 */
	public Proximity getProximity() {
		if (this.proximity == null) {
            this.proximity = calculateProximity(this.getDistance());
        }
		return this.proximity;
	}

	@Nullable
	public Integer getTxPower() {
		return this.txPower;
	}

	public int getRSSI() {
		return this.rssi;
	}

	public ProximiioInput.InputType getType() {
		return this.type;
	}

	@Nullable
	public ProximiioInput getInput() {
		return this.input;
	}

	/**
	 * Only generic BLE devices take txPower from the input's filter, which makes hasDistance true
	 * so that later updates add samples; other types leave txPower as it was.
	 */
	void setInput(@Nullable ProximiioInput input) {
		this.input = input;
		if (this.type == ProximiioInput.InputType.GENERIC_BLE) {
			if (this.input != null && this.input.getDeviceFilter() != null) {
				this.txPower = this.input.getDeviceFilter().getTxPower();
			}
		}
	}

    @Nullable
	public String getName() {
		return this.name;
	}

	/**
	 * Posts without cancelling an earlier runnable; removeRunnable cancels only the one stored
	 * last.
	 */
	void setRunnable(Runnable runnable, long delay) {
		this.runnable = runnable;
		this.handler.postDelayed(runnable, delay);
	}

	void removeRunnable() {
		this.handler.removeCallbacks(this.runnable);
	}

	public enum Proximity {
		UNKNOWN(0),
		IMMEDIATE(1),
		NEAR(2),
		FAR(3);

		private int value;

		private Proximity(int value) {
			this.value = value;
		}

		public final int getValue() {
			return this.value;
		}
	}

	/**
	 * Orders devices by mean distance, nearest first. A device with no distance, or a null device,
	 * sorts after every device that has one, and two such devices compare equal. For example, 1.2
	 * vs 3.0 gives -1, and null vs 3.0 gives 1.
	 */
	public static class Comparator implements java.util.Comparator<ProximiioBLEDevice> {
		@Override
        public int compare(@Nullable ProximiioBLEDevice lhs, @Nullable ProximiioBLEDevice rhs) {
			Double lhsDistance = (lhs == null ? null : lhs.getDistance());
			Double rhsDistance = (rhs == null ? null : rhs.getDistance());

			if (lhsDistance != null && rhsDistance != null) {
				return (lhsDistance < rhsDistance ? -1 : (lhsDistance > rhsDistance ? 1 : 0));
			}
			else {
				return (lhsDistance == null ? (rhsDistance == null ?  0 : 1) : -1);
			}
		}
	}
	
	enum LostReason {
		TIMED_OUT,
		INPUT_REMOVED,
		SCAN_STOP,
		APPLICATION_CHANGE
	}

	/**
	 * new Handler() binds to the Looper of the constructing thread, so devices must be built on a
	 * thread that has one, and their timeouts run on that thread.
	 */
	ProximiioBLEDevice(String mac, int rssi, @Nullable String name) {
		this.mac = mac;
		this.rssi = rssi;
		this.name = name;
		this.updatedAt = System.nanoTime();
		this.handler = new Handler();
		this.distances = new ArrayList<>();
	}

	static ProximiioBLEDevice getDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
		String mac = bluetoothDevice.getAddress();
		String name = bluetoothDevice.getName();
        ProximiioBLEDevice proximiioDevice = null;
        List<ADStructure> structures = ADPayloadParser.getInstance().parse(scanRecord);

		for (ADStructure structure : structures) {
			if (structure instanceof Eddystone) {
				Eddystone eddystone = (Eddystone)structure;
				switch (eddystone.getFrameType())
				{
					case EID:
					{
                        EddystoneEID frame = (EddystoneEID) eddystone;
                        proximiioDevice = new ProximiioEddystone(mac, rssi, name, frame.getEIDAsString(), frame.getTxPower());
						break;
					}
					case TLM:
					{
                        EddystoneTLM frame = (EddystoneTLM) eddystone;
                        proximiioDevice = new ProximiioEddystone(mac, rssi, name, frame.getBatteryVoltage(), frame.getBeaconTemperature(), frame.getElapsedTime(), frame.getAdvertisementCount());
						break;
					}
					case UID:
					{
                        EddystoneUID frame = (EddystoneUID) eddystone;
                        proximiioDevice = new ProximiioEddystone(mac, rssi, name, frame.getNamespaceIdAsString(), frame.getInstanceIdAsString(), frame.getTxPower());
						break;
					}
					case URL:
					{
                        EddystoneURL frame = (EddystoneURL) eddystone;
                        proximiioDevice = new ProximiioEddystone(mac, rssi, name, frame.getURL(), frame.getTxPower());
						break;
					}
					default:
						break;
				}
                // Any Eddystone structure ends the scan of structures, even one with an unhandled
                // frame type; its device stays null and becomes generic below.
                break;
			}

			if (structure instanceof IBeacon) {
                IBeacon beacon = (IBeacon) structure;
                proximiioDevice = new ProximiioIBeacon(mac, rssi, name, beacon.getUUID(), beacon.getMajor(), beacon.getMinor(), beacon.getPower());
                break;
			}
        }


		// A record with no recognised beacon structure gives a GENERIC_BLE device whose txPower is
		// null, so it takes no distance sample until setInput supplies one.
		if (proximiioDevice == null) {
			proximiioDevice = new ProximiioBLEDevice(mac, rssi, name);
			proximiioDevice.type = ProximiioInput.InputType.GENERIC_BLE;
		}
		
		// When the frame supplied a txPower, the first sample is taken at creation.
		if (proximiioDevice.hasDistance()) {
			proximiioDevice.calculateAccuracy();
		}

		return proximiioDevice;
	}
	
	/**
	 * Takes the fresh reading's rssi and proximity but keeps this object's txPower, samples and
	 * input, then adds a sample from the new rssi. Removing the pending runnable before posting it
	 * again restarts the timeout instead of leaving the earlier deadline in place.
	 */
	void update(ProximiioBLEDevice device, long timeout) {
		this.proximity = device.proximity;
		this.rssi = device.rssi;
		if (this.hasDistance()) {
			this.calculateAccuracy();
		}
		this.handler.removeCallbacks(this.runnable);
		this.handler.postDelayed(this.runnable, timeout);
	}

	void clearAccuracies() {
		this.distances.clear();
	}

	void updateTime() {
		this.updatedAt = System.nanoTime();
	}

	/**
	 * Returns the milliseconds since updateTime or construction; for example, 2,500,000,000 ns
	 * gives 2500.
	 */
	long updateDelta() {
		// Timer is in nanoseconds.
		return (System.nanoTime()-this.updatedAt)/(1000*1000);
	}

	private void calculateAccuracy() {
        if (this.rssi == 0 || this.txPower == null || this.txPower == 0) {
			// RSSI or txPower of 0 means unknown; no distance sample is taken.
			return;
		}
		
        // Estimates distance from the ratio of rssi to txPower. With typical negative readings,
        // rssi -50 and txPower -59 give a ratio of 0.847 and a distance of 0.847^10 ≈ 0.19. rssi
        // -60 with -59 gives a ratio of 1.017 and a distance of 0.89976*1.017^7.7095 + 0.111 ≈
        // 1.13.
        double ratio = (double) this.rssi/this.txPower;
        double distance_accuracy;
		if (ratio < 1.0) {
            distance_accuracy = Math.pow(ratio, 10);
		}
		else {
            distance_accuracy = (0.89976)*Math.pow(ratio, 7.7095) + 0.111;
		}
		
        // An infinite result is dropped. A finite one clears the cached mean so that getDistance
        // recomputes it including this sample.
        if (!Double.isInfinite(distance_accuracy)) {
			this.distance = null;
			this.distances.add(distance_accuracy);
		}
	}
	
	/**
	 * True once a txPower is known, even if no sample has been taken yet; actuallyHasDistance
	 * tells whether samples exist.
	 */
	boolean hasDistance() {
        return this.txPower != null;
	}

    boolean actuallyHasDistance() {
        return !this.distances.isEmpty();
    }

	/**
	 * Devices are equal by MAC alone, whatever their type. Comparison with a filter is handed to
	 * the filter's equals, so device.equals(filter) and filter.equals(device) agree.
	 */
	@Override
	public boolean equals(Object o) {
		ProximiioBLEDevice bleDevice;
		ProximiioBLEDeviceFilter deviceFilter;

		if (o == this) {
			return true;
		}
		if (o instanceof ProximiioBLEDevice) {
			bleDevice = (ProximiioBLEDevice)o;
			return this.mac.equals(bleDevice.mac);
		}
		if (o instanceof ProximiioBLEDeviceFilter) {
			deviceFilter = (ProximiioBLEDeviceFilter)o;
			return deviceFilter.equals(this);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return mac.hashCode();
	}

	@Override
	public String toString() {
		return (this.input != null ? this.input.getName() : this.mac);
	}

	// Private methods
	private static Proximity calculateProximity(@Nullable Double distance) {
		if (distance == null || distance < 0) {
			return Proximity.UNKNOWN;
		}
		
		if (distance < 0.5) {
			return Proximity.IMMEDIATE;
		}
		
		if (distance <= 4) {
			return Proximity.NEAR;
		}
		
		return Proximity.FAR;
	}
}
