/*
 * Holds an iBeacon's advertised identity (UUID stored upper-case, major and minor) on top of the
 * generic BLE device, refreshes its transmit power on every update and formats a short label.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import java.util.Locale;
import java.util.UUID;

public class ProximiioIBeacon extends ProximiioBLEDevice {

    private String uuid;
    private int major;
    private int minor;

    public String getUUID() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    ProximiioIBeacon(String address, int rssi, @Nullable String name, @Nullable UUID uuid, int major, int minor, int txPower) {
        super(address, rssi, name);
        // A null UUID leaves the field null.
        if (uuid != null)
             this.uuid = uuid.toString().toUpperCase(Locale.ENGLISH);
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.type = ProximiioInput.InputType.IBEACON;
    }

    @Override
    void update(ProximiioBLEDevice device, long timeout) {
        // Copied before delegating, so the rest of the update sees the latest transmit power.
        this.txPower = device.txPower;
        super.update(device, timeout);
    }

    @Override
    boolean hasDistance() {
        return true;
    }

    @Override
    public String toString() {
        // For input "Lobby", name "B1", major 1 and minor 2 this gives "Lobby, B1 (Major: 1,
        // Minor: 2)"; input alone gives "Lobby (Major: 1, Minor: 2)"; neither gives "Major: 1,
        // Minor: 2".
        StringBuilder sb = new StringBuilder();
        if (getInput() != null) {
            sb.append(getInput().getName());
            if (getName() != null) {
                sb.append(", ");
            } else {
                sb.append(" (");
            }
        }

        if (getName() != null) {
            sb.append(getName());
            sb.append(" (");
        }

        sb.append("Major: ");
        sb.append(major);
        sb.append(", Minor: ");
        sb.append(minor);

        if (getInput() != null || getName() != null) {
            sb.append(")");
        }
        return sb.toString();
    }
}
