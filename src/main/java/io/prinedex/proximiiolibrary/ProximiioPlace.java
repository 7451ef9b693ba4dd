/*
 * A place from the network with coordinates, address, tags, a venue id and optional pathfinding
 * nodes. Its route search is built lazily from those nodes. `update()` copies another place's data
 * in and drops the cached search so it is rebuilt from the new nodes.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;

public class ProximiioPlace extends ProximiioNetworkObject {

    private double lat, lon;
    @Nullable
    private String address;
    @Nullable
    private String indoorAtlasVenueID;
    @Nullable
    private ArrayList<ProximiioPathfindingNode> nodes;
    @Nullable
    private ProximiioPathfinding pathfinding;
    private String[] tags;

    @Nullable
    public String getAddress() { return address; }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String[] getTags() { return Arrays.copyOf(tags, tags.length); }

    @Nullable
    public ProximiioPathfindingResult getPath(double lat1, double lon1, double lat2, double lon2, @Nullable String floor1, @Nullable String floor2) {
        // Builds the pathfinding graph on first use and reuses it afterwards; a place without
        // nodes returns null.
        return nodes != null ? ((pathfinding == null ? (pathfinding = new ProximiioPathfinding(nodes)) :
                pathfinding).getPath(lat1, lon1, lat2, lon2, floor1, floor2)) : null;
    }

    @Nullable
    public String getIndoorAtlasVenueID() { return indoorAtlasVenueID; }

    @Nullable
    public ArrayList<ProximiioPathfindingNode> getPathfindingNodes() {
        // Copies the list but not the nodes, which carry links set up by the search.
        return nodes != null ? new ArrayList<>(nodes) : null;
    }

    ProximiioPlace(String name, double lat, double lon, String id, @Nullable String address, @Nullable String indoorAtlasVenueID, String[] tags, @Nullable ArrayList<ProximiioPathfindingNode> nodes) {
        super(id, null, ObjectType.PLACES, name);
        init(lat, lon, address, indoorAtlasVenueID, nodes, tags);
    }

    /**
     * Ignores the place fields when the object is not a place, but still passes it to the
     * superclass update.
     */
    @Override
    boolean update(ProximiioNetworkObject object) {
        if (object instanceof ProximiioPlace) {
            ProximiioPlace place = (ProximiioPlace)object;
            init(place.lat, place.lon, place.address, place.indoorAtlasVenueID, place.nodes, place.tags);
        }

        return super.update(object);
    }

    private void init(double lat, double lon, @Nullable String address, @Nullable String indoorAtlasVenueID, @Nullable ArrayList<ProximiioPathfindingNode> nodes, String[] tags) {
        this.lat = lat;
        this.lon = lon;
        this.address = address;
        this.indoorAtlasVenueID = indoorAtlasVenueID;
        this.tags = tags;
        this.nodes = nodes;
        // Drops the cached search so the next `getPath()` builds it from the new nodes.
        pathfinding = null;

        // The address also serves as the object's description, so it may be null.
        setDescription(address);
    }

}
