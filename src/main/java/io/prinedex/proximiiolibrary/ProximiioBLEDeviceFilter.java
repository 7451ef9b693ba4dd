/*
 * Describes which BLE device an input refers to, in one of three forms chosen by the constructor:
 * an iBeacon UUID with major and minor, an Eddystone namespace with instance ID, or a MAC with a
 * txPower. The inputType set there decides which fields equals compares and which toString prints;
 * the fields of the other forms stay null or zero. equals matches a filter against another filter
 * or against a ProximiioEddystone, ProximiioIBeacon or plain ProximiioBLEDevice, and
 * ProximiioBLEDevice.equals delegates here for filters.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.Locale;

public class ProximiioBLEDeviceFilter {
	private ProximiioInput.InputType inputType;
	private String uuid;
	private int major;
	private int minor;
	private String namespace;
	private String instanceID;
	private String mac;
	private int txPower;

	// Getters
	
	public ProximiioInput.InputType getInputType() {
		return this.inputType;
	}

	public String getUUID() {
		return this.uuid;
	}

	public int getMajor() {
		return this.major;
	}

	public int getMinor() {
		return this.minor;
	}

	public String getNamespace() {
		return this.namespace;
	}

	public String getInstanceID() {
		return this.instanceID;
	}

	public String getMAC() {
		return this.mac;
	}

	public int getTxPower() {
		return this.txPower;
	}
	
	public ProximiioBLEDeviceFilter(@NonNull String uuid, int major, int minor) {
		// Upper-casing with Locale.ENGLISH keeps the stored form the same whatever the device
		// locale; a null argument fails here with a NullPointerException.
		this.uuid = uuid.toUpperCase(Locale.ENGLISH);
		this.major = major;
		this.minor = minor;
		this.inputType = ProximiioInput.InputType.IBEACON;
	}

	public ProximiioBLEDeviceFilter(@NonNull String namespace, @NonNull String instanceID) {
		this.namespace = namespace.toUpperCase(Locale.ENGLISH);
		this.instanceID = instanceID.toUpperCase(Locale.ENGLISH);
		this.inputType = ProximiioInput.InputType.EDDYSTONE;
	}

	/**
	 * This txPower reaches generic devices through ProximiioBLEDevice.setInput as their reference
	 * for distance.
	 */
	public ProximiioBLEDeviceFilter(@NonNull String mac, int txPower) {
		this.mac = mac.toUpperCase(Locale.ENGLISH);
		this.txPower = txPower;
		this.inputType = ProximiioInput.InputType.GENERIC_BLE;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		ProximiioEddystone eddystone;
		ProximiioIBeacon beacon;
		ProximiioBLEDevice bleDevice;
		ProximiioBLEDeviceFilter bleDeviceFilter;
		
		if (o == null) {
			return false;
		}
		
		if (o == this) {
			return true;
		}
		
		if (o instanceof ProximiioBLEDeviceFilter) {
			bleDeviceFilter = (ProximiioBLEDeviceFilter)o;
			// Two filters match only if they have the same type and equal identity fields, and
			// generic filters also need equal txPower. A filter whose type is none of these falls
			// through, and since it is not a device, the result is false.
			switch (bleDeviceFilter.inputType) {
				case IBEACON:
					return  this.inputType == ProximiioInput.InputType.IBEACON &&
							this.uuid.equals(bleDeviceFilter.uuid) &&
							this.major == bleDeviceFilter.major &&
							this.minor == bleDeviceFilter.minor;
				case EDDYSTONE:
					return  this.inputType == ProximiioInput.InputType.EDDYSTONE &&
							this.namespace.equals(bleDeviceFilter.namespace) &&
							this.instanceID.equals(bleDeviceFilter.instanceID);
				case GENERIC_BLE:
					return 	this.inputType == ProximiioInput.InputType.GENERIC_BLE &&
							this.mac.equals(bleDeviceFilter.mac) &&
							this.txPower == bleDeviceFilter.txPower;
				default:
					break;
			}
		}
		
		// Beacon types are ProximiioBLEDevice subclasses, so an Eddystone or iBeacon that fails
		// here still reaches the MAC check below.
		if (o instanceof ProximiioEddystone) {
			eddystone = (ProximiioEddystone)o;
			if (this.inputType == ProximiioInput.InputType.EDDYSTONE &&
				this.namespace.equals(eddystone.getNamespace()) &&
				this.instanceID.equals(eddystone.getInstanceID())) {
				return true;
			}
		}
		
		if (o instanceof ProximiioIBeacon) {
			beacon = (ProximiioIBeacon)o;
			if (this.inputType == ProximiioInput.InputType.IBEACON &&
				this.uuid.equals(beacon.getUUID()) &&
				this.major == beacon.getMajor() &&
				this.minor == beacon.getMinor()) {
				return true;
			}
		}
		
		// A generic filter matches any device with the same MAC, beacon or not, and ignores
		// txPower here; other filter types never match a plain device. The constructor upper-cased
		// the MAC, so the device's MAC must be upper-case to be equal.
		if (o instanceof ProximiioBLEDevice) {
			bleDevice = (ProximiioBLEDevice)o;
			return (this.inputType == ProximiioInput.InputType.GENERIC_BLE &&
					this.mac.equals(bleDevice.getMAC()));
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		// The fields that equals compares between filters; those of the other identities stay
		// null or zero.
		return Arrays.hashCode(new Object[]{inputType, uuid, major, minor, namespace, instanceID, mac, txPower});
	}

	@Override
	public String toString() {
		// Produces, for example, "UUID, 1, 2" for an iBeacon and "namespace, instance" for an
		// Eddystone, the MAC alone for generic BLE, and an empty string for any other type.
		StringBuilder builder = new StringBuilder();
		switch (this.inputType) {
			case IBEACON:
				builder.append(this.getUUID());
				builder.append(", ");
				builder.append(this.getMajor());
				builder.append(", ");
				builder.append(this.getMinor());
				break;
			case EDDYSTONE:
				builder.append(this.getNamespace());
				builder.append(", ");
				builder.append(this.getInstanceID());
				break;
			case GENERIC_BLE:
				builder.append(this.mac);
				break;
			default:
				break;
		}
		return builder.toString();
	}
	
}
