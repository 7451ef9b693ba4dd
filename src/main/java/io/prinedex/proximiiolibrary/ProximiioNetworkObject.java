/*
 * Base type for networked entities (places, floors, departments, inputs and geofences) that form a
 * tree linked by parent ID. The type fixed at construction picks which ProximiioJSONHelper method
 * converts to and from JSON, casting to the matching subclass. Parent links and child lists are
 * kept by package code. update detaches the object from its old parent when the parent ID changes
 * and leaves linking to a new parent to the caller. Description text is joined with ", " for
 * display.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public abstract class ProximiioNetworkObject {
    public static final int MAX_PARENTS = 3;

    private String id;
    private String name;
    private String description;
    private String extraDescription;

    /**
     * Key of the parent. The parent object may stay null until something calls setParent.
     */
    private String parentID;

    private ProximiioNetworkObject parent;
    private ArrayList<ProximiioNetworkObject> children;

    private ObjectType type;

    ProximiioNetworkObject(String id, @Nullable String parentID, ObjectType type, String name) {
        this.id = id;
        this.name = name;

        this.parentID = parentID;
        this.type = type;

        children = new ArrayList<>();
    }

    void setExtraDescription(String description) {
        this.extraDescription = description;
    }

    void setDescription(@Nullable String description) {
        this.description = description;
    }

    /**
     * With description "Lobby" and extra "Floor 2" the result is "Lobby, Floor 2". With only the
     * extra it is "Floor 2". With neither, or with only an empty description, it is null.
     */
    @Nullable
    public String getDescription() {
        StringBuilder descBuilder = new StringBuilder();
        if (description != null) {
            descBuilder.append(description);
        }
        if (extraDescription != null) {
            if (description != null) {
                descBuilder.append(", ");
            }
            descBuilder.append(extraDescription);
        }
        return descBuilder.length() != 0 ? descBuilder.toString() : null;
    }

    @Nullable
    public String getJSON() {
        JSONObject object = null;

        // The cast must match the subclass, so a type that disagrees with the actual class throws
        // ClassCastException.
        switch (type) {
            case PLACES:
                object = ProximiioJSONHelper.getPlaceJSON((ProximiioPlace)this);
                break;
            case FLOORS:
                object = ProximiioJSONHelper.getFloorJSON((ProximiioFloor)this);
                break;
            case DEPARTMENTS:
                object = ProximiioJSONHelper.getDepartmentJSON((ProximiioDepartment)this);
                break;
            case INPUTS:
                object = ProximiioJSONHelper.getInputJSON((ProximiioInput)this);
                break;
            case GEOFENCES:
                object = ProximiioJSONHelper.getGeofenceJSON((ProximiioGeofence)this);
                break;
        }

        return object != null ? object.toString() : null;
    }

    @Nullable
    public static ProximiioNetworkObject fromJSON(String json, ObjectType type) {
        ProximiioNetworkObject object = null;

        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return null;
        }


        switch (type) {
            case PLACES:
                object = ProximiioJSONHelper.getPlace(jsonObject);
                break;
            case FLOORS:
                object = ProximiioJSONHelper.getFloor(jsonObject);
                break;
            case DEPARTMENTS:
                object = ProximiioJSONHelper.getDepartment(jsonObject);
                break;
            case INPUTS:
                object = ProximiioJSONHelper.getInput(jsonObject);
                break;
            case GEOFENCES:
                object = ProximiioJSONHelper.getGeofence(jsonObject);
                break;
        }

        // Also null when the helper returns null for the chosen type.
        return object;
    }

    public ObjectType getType() {
        return type;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getParentID() {
        return parentID;
    }

    void setParent(@Nullable ProximiioNetworkObject parent) {
        this.parent = parent;
    }

    @Nullable
    public ProximiioNetworkObject getParent() {
        return parent;
    }

    void addChild(ProximiioNetworkObject child) {
        children.add(child);
    }

    void removeChild(ProximiioNetworkObject child) {
        children.remove(child);
    }

    /**
     * Returns the live list, so changes to it change the tree.
     */
    public ArrayList<ProximiioNetworkObject> getChildren() {
        return children;
    }

    /**
     * Only the parent ID and name are copied; the description is untouched. A null own parentID
     * always counts as changed, even when the new one is null too. On a change the object leaves
     * its old parent's child list, and it returns true so the caller can link it again.
     */
    boolean update(ProximiioNetworkObject object) {
        boolean parentChanged = false;
        if (parentID == null || !parentID.equals(object.parentID)) {
            parentChanged = true;
            if (parent != null) {
                parent.removeChild(this);
                parent = null;
            }
            extraDescription = null;
        }
        parentID = object.parentID;
        name = object.name;
        return parentChanged;
    }

    /**
     * The result always has length depth and is filled nearest ancestor first. For example, depth
     * 3 with one parent gives [parent, null, null].
     */
    public ProximiioNetworkObject[] getParents(int depth) {
        return getParents(depth, 0, new ProximiioNetworkObject[depth], this);
    }

    private static ProximiioNetworkObject[] getParents(int depth, int layer, ProximiioNetworkObject[] parents, ProximiioNetworkObject from) {
        ProximiioNetworkObject parent = from.getParent();
        if (parent != null) {
            parents[layer] = parent;
            layer++;
            if (layer < depth) {
                getParents(depth, layer, parents, parent);
            }
        }
        return parents;
    }

    /**
     * Depth-first, each child before its own descendants; it assumes the child links form no
     * cycle.
     */
    public ArrayList<ProximiioNetworkObject> getAllChildren() {
        return getAllChildren(new ArrayList<ProximiioNetworkObject>(), this);
    }

    private static ArrayList<ProximiioNetworkObject> getAllChildren(ArrayList<ProximiioNetworkObject> result, ProximiioNetworkObject from) {
        for (ProximiioNetworkObject object : from.getChildren()) {
            result.add(object);
            getAllChildren(result, object);
        }
        return result;
    }

    public enum ObjectType {
        PLACES,
        FLOORS,
        DEPARTMENTS,
        INPUTS,
        GEOFENCES
    }

    @Override
    public String toString() {
        // Unlike getDescription, this adds each part after its own ", ". name must be non-null, as
        // StringBuilder throws on null.
        StringBuilder str = new StringBuilder(name);
        if (description != null) {
            str.append(", ").append(description);
        }
        if (extraDescription != null) {
            str.append(", ").append(extraDescription);
        }
        return str.toString();
    }
}
