/*
 * A BLE device built from one Eddystone frame, which may be UID, TLM, URL or EID. Each constructor
 * fills only that frame's fields and sets one matching bit in features. update merges later frames
 * from the same device into this object by copying the new frame's fields and adding its bit.
 * Transmit power is stored 41 below the reported value and returned with the 41 added back.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.URL;
import java.util.Locale;

public class ProximiioEddystone extends ProximiioBLEDevice {
    @Nullable public String getNamespace() {
        return this.namespace;
    }
    @Nullable public String getInstanceID() {
        return this.instanceID;
    }
    @Nullable public Integer getBatteryVoltage() {
        return this.batteryVoltage;
    }
    @Nullable public Float getTemperature() {
        return this.temperature;
    }
    @Nullable public Long getUptime() {
        return this.uptime;
    }
    @Nullable public Long getAdCount() {
        return this.adCount;
    }
    @Nullable public String getURL() {
        return this.url;
    }
    @Nullable public String getEID() {
        return this.eid;
    }

    /**
     * Single-bit flags, so a device that has received several frame kinds can hold them combined
     * in features.
     */
    public static final int FEATURE_UID = 0x1;
    public static final int FEATURE_TLM = 0x2;
    public static final int FEATURE_URL = 0x4;
    public static final int FEATURE_EID = 0x8;

    @Nullable private String namespace;
    @Nullable private String instanceID;
    @Nullable private Integer batteryVoltage;
    @Nullable private Float temperature;
    @Nullable private Long uptime;
    @Nullable private Long adCount;
    @Nullable private String url;
    @Nullable private String eid;

    /**
     * Bitmask of the frame kinds received so far. Each constructor starts it with exactly one bit.
     */
    private int features;

    ProximiioEddystone(String mac, int rssi, @Nullable String name, @NonNull String namespace, @NonNull String instanceID, int txPower) {
        super(mac, rssi, name);
        this.namespace = namespace.toUpperCase(Locale.ENGLISH);
        this.instanceID = instanceID.toUpperCase(Locale.ENGLISH);
        // The stored value is 41 below the frame's power, and getTxPower adds the 41 back.
        this.txPower = txPower - 41;
        this.type = ProximiioInput.InputType.EDDYSTONE;
        this.features = FEATURE_UID;
    }

    ProximiioEddystone(String mac, int rssi, @Nullable String name, int batteryVoltage, float temperature, long uptime, long adCount) {
        super(mac, rssi, name);
        this.batteryVoltage = batteryVoltage;
        this.temperature = temperature;
        this.uptime = uptime;
        this.adCount = adCount;
        this.type = ProximiioInput.InputType.EDDYSTONE;
        this.features = FEATURE_TLM;
    }

    ProximiioEddystone(String mac, int rssi, @Nullable String name, @Nullable URL url, int txPower) {
        super(mac, rssi, name);
        this.url = url != null ? url.toString() : null;
        this.txPower = txPower - 41;
        this.type = ProximiioInput.InputType.EDDYSTONE;
        this.features = FEATURE_URL;
    }
    ProximiioEddystone(String mac, int rssi, @Nullable String name, @NonNull String eid, int txPower) {
        super(mac, rssi, name);
        this.eid = eid;
        this.txPower = txPower - 41;
        this.type = ProximiioInput.InputType.EDDYSTONE;
        this.features = FEATURE_EID;

    }

    /**
     * Passing several bits tests whether any of them is set.
     */
    public boolean hasFeature(int feature) {
        return (this.features & feature) != 0;
    }

    /**
     * Flag read and set from other package code; it starts as false.
     */
    private boolean sentTelemetry;

    boolean hasSentTelemetry() {
        return this.sentTelemetry;
    }

    void setSentTelemetry(boolean sentTelemetry) {
        this.sentTelemetry = sentTelemetry;
    }

    @Override
    void update(ProximiioBLEDevice device, long millis) {
        if (device instanceof ProximiioEddystone) {
            final ProximiioEddystone eddystone = (ProximiioEddystone)device;
            // Switches on the incoming frame's bits. A device built by a constructor has exactly
            // one bit, so one case copies its fields. A value with several bits matches no case,
            // and only its bits are merged.
            switch (eddystone.features) {
                case FEATURE_UID:
                    this.namespace = eddystone.namespace;
                    this.instanceID = eddystone.instanceID;
                    this.txPower = eddystone.txPower;
                    break;
                case FEATURE_TLM:
                    this.batteryVoltage = eddystone.batteryVoltage;
                    this.temperature = eddystone.temperature;
                    this.adCount = eddystone.adCount;
                    this.uptime = eddystone.uptime;
                    break;
                case FEATURE_URL:
                    this.txPower = eddystone.txPower;
                    this.url = eddystone.url;
                    break;
                case FEATURE_EID:
                    this.txPower = eddystone.txPower;
                    this.eid = eddystone.eid;
                    break;
            }
            // Bits are only ever added, so a device that sent UID and later TLM frames reports
            // both.
            this.features |= eddystone.features;
        }
        super.update(device, millis);
    }

    @Override
    boolean hasDistance() {
        // True once any UID, URL or EID frame has arrived, since those set txPower. TLM frames
        // alone give no distance.
        return hasFeature(FEATURE_UID | FEATURE_URL | FEATURE_EID);
    }

    @Override
    public String toString() {
        // With input Lobby and no name the output is "Lobby (InstanceID: X)". With both the output
        // is "Lobby, Name (InstanceID: X)". With neither it is "InstanceID: X".
        StringBuilder builder = new StringBuilder();
        if (getInput() != null) {
            builder.append(getInput().getName());
            if (getName() != null) {
                builder.append(", ");
            } else {
                builder.append(" (");
            }
        }
        if (getName() != null) {
            builder.append(getName());
            builder.append(" (");
        }
        builder.append("InstanceID: ");
        builder.append(instanceID);
        if (getInput() != null || getName() != null) {
            builder.append(")");
        }
        return builder.toString();
    }

    @Nullable
    @Override
    public Integer getTxPower() {
        // Undoes the offset of 41 applied in the constructors and update, and gives null when no
        // power was set.
        return txPower != null ? txPower + 41 : null;
    }
}
