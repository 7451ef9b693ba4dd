/*
 * A network object that carries a department's tags and its positioning flags: exclusive
 * trilateration, modify positioning, and one switch each for Eddystones, iBeacons, IndoorAtlas and
 * native positioning. The constructor and update both go through init, which replaces any null
 * flag with a default.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import java.util.Arrays;

public class ProximiioDepartment extends ProximiioNetworkObject {
    /**
     * Default for the four positioning-source switches when no value is given.
     */
    public static final boolean DEFAULT_MODIFY_POSITIONING_STATE = true;
    public static final boolean DEFAULT_MODIFY_POSITIONING = false;
    public static final boolean DEFAULT_EXCLUSIVE_TRILATERATION = true;

    /**
     * Returns a copy, so callers cannot change the stored tags.
     */
    public String[] getTags() {
        return Arrays.copyOf(this.tags, this.tags.length);
    }
    public boolean isExclusiveTrilateration() {
        return this.exclusiveTrilateration;
    }
    public boolean isModifyPositioning() {
        return this.modifyPositioning;
    }

    private String[] tags;
    private boolean exclusiveTrilateration;
    private boolean modifyPositioning;
    private boolean eddystones;
    private boolean iBeacons;
    private boolean indoorAtlas;
    private boolean nativePositioning;

    public boolean isIBeacons() {
        return iBeacons;
    }

    public boolean isEddystones() {
        return eddystones;
    }

    public boolean isIndoorAtlas() {
        return this.indoorAtlas;
    }

    public boolean isNativePositioning() {
        return this.nativePositioning;
    }

    ProximiioDepartment(String name, String ID, String floorID, String[] tags, @Nullable Boolean exclusiveTrilateration, @Nullable Boolean modifyPositioning, @Nullable Boolean eddystones, @Nullable Boolean iBeacons, @Nullable Boolean indoorAtlas, @Nullable Boolean nativePositioning) {
        super(ID, floorID, ObjectType.DEPARTMENTS, name);
        init(tags, exclusiveTrilateration, modifyPositioning, eddystones, iBeacons, indoorAtlas, nativePositioning);
    }

    /**
     * When the other object is a department, all of its fields are copied over before the base
     * class applies its own update. Its flags are primitives, so none of them fall back to
     * defaults here.
     */
    @Override
    boolean update(ProximiioNetworkObject networkObject) {
        if (networkObject instanceof ProximiioDepartment) {
            ProximiioDepartment department = (ProximiioDepartment)networkObject;
            init(department.tags, department.exclusiveTrilateration, department.modifyPositioning, department.eddystones, department.iBeacons, department.indoorAtlas, department.nativePositioning);
        }
        return super.update(networkObject);
    }

    /**
     * Null flags take these defaults: exclusive trilateration true, modify positioning false, and
     * all four source switches true.
     */
    private void init(String[] tags, @Nullable Boolean exclusiveTrilateration, @Nullable Boolean modifyPositioning, @Nullable Boolean eddystones, @Nullable Boolean iBeacons, @Nullable Boolean indoorAtlas, @Nullable Boolean nativePositioning) {
        this.tags = tags;
        this.exclusiveTrilateration = exclusiveTrilateration != null ? exclusiveTrilateration : DEFAULT_EXCLUSIVE_TRILATERATION;
        this.modifyPositioning = modifyPositioning != null ? modifyPositioning : DEFAULT_MODIFY_POSITIONING;
        this.eddystones = eddystones != null ? eddystones : DEFAULT_MODIFY_POSITIONING_STATE;
        this.iBeacons = iBeacons != null ? iBeacons : DEFAULT_MODIFY_POSITIONING_STATE;
        this.indoorAtlas = indoorAtlas != null ? indoorAtlas : DEFAULT_MODIFY_POSITIONING_STATE;
        this.nativePositioning = nativePositioning != null ? nativePositioning : DEFAULT_MODIFY_POSITIONING_STATE;
    }
}
