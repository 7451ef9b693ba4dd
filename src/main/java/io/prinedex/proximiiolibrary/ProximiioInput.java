/*
 * Holds one input point with its kind, coordinates and an optional BLE device filter. The
 * constructor and update() both route through init(), so the fields and the derived description
 * are set the same way whether an input is built or refreshed from another object.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import java.util.Locale;

public class ProximiioInput extends ProximiioNetworkObject {

    public enum InputType {
        IBEACON (1),
        EDDYSTONE (2),
        CUSTOM (3),
        GENERIC_BLE (4);

        private int value;

        InputType(int val) {
            value = val;
        }

        final int getInt() {
            return value;
        }

        /**
         * Maps the codes 1 to 4 back to their constants. Any other code, such as 0 or 7, falls
         * through to GENERIC_BLE instead of failing.
         */
        static InputType fromInt(int val) {
            //noinspection SwitchStatementWithoutDefaultBranch
            switch (val) {
                case 1:
                    return IBEACON;
                case 2:
                    return EDDYSTONE;
                case 3:
                    return CUSTOM;
                case 4:
                    return GENERIC_BLE;
            }
            return GENERIC_BLE;
        }
    }

    private InputType type;

    private double lat;
    private double lon;

    @Nullable
    private ProximiioBLEDeviceFilter deviceFilter;

    public InputType getInputType() {
        return type;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    @Nullable
    public ProximiioBLEDeviceFilter getDeviceFilter() {
        return deviceFilter;
    }

    ProximiioInput(String name, @Nullable String visibilityGroupID, String id, InputType type, double latitude, double longitude,
                   @Nullable ProximiioBLEDeviceFilter filter) {
        super(id, visibilityGroupID, ObjectType.INPUTS, name);
        init(type, latitude, longitude, filter);
    }

    @Override
    boolean update(ProximiioNetworkObject obj) {
        if (obj instanceof ProximiioInput) {
            ProximiioInput input = (ProximiioInput) obj;
            // Copies this subclass's fields before the superclass update runs. If obj is not a
            // ProximiioInput, only the superclass fields change.
            init(input.type, input.lat, input.lon, input.deviceFilter);
        }
        return super.update(obj);
    }

    private void init(InputType type, double latitude, double longitude, @Nullable ProximiioBLEDeviceFilter filter) {
        this.type = type;
        this.lat = latitude;
        this.lon = longitude;
        this.deviceFilter = filter;
        // The description follows the type, so GENERIC_BLE becomes "generic_ble". A fixed English
        // locale keeps the lowercasing stable on devices set to other languages. type must be
        // non-null here.
        setDescription(type.toString().toLowerCase(Locale.ENGLISH));
    }

}
