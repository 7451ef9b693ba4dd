/*
 * A graph vertex holding a coordinate, an id, the ids of its neighbours, a floor, and the A*
 * search state (G, F, parent). `resolveNeighbours()` turns the id lists into object links.
 * `getDistance()` measures and caches geodesic distances between nodes. `reset()` clears the
 * search state after a run.
 */
package io.prinedex.proximiiolibrary;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ProximiioPathfindingNode {

    private double lat, lon;
    private String id;
    private String[] neighbourIDs;
    private float g, f;
    private ProximiioPathfindingNode parent;
    /**
     * Per-node cache of measured distances, filled lazily by `getDistance()`.
     */
    private HashMap<ProximiioPathfindingNode, Float> distances = new HashMap<>();
    private ArrayList<ProximiioPathfindingNode> neighbours = new ArrayList<>();
    private String floorID;

    void addNeighbour(ProximiioPathfindingNode node) {
        this.neighbours.add(node);
    }

    void removeNeighbour(ProximiioPathfindingNode node) {
        this.neighbours.remove(node);
    }

    boolean containsNeighbour(ProximiioPathfindingNode node) { return this.neighbours.contains(node); }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    float getG() {
        return g;
    }

    float getF() {
        return f;
    }

    ProximiioPathfindingNode getParent() {
        return parent;
    }

    public String getID() { return id; }

    void setG(float g) {
        this.g = g;
    }

    void setF(float f) {
        this.f = f;
    }

    void setParent(ProximiioPathfindingNode parent) {
        this.parent = parent;
    }

    /**
     * Returns a copy, so a caller looping over it is not affected by later `addNeighbour()` or
     * `removeNeighbour()` calls on this node.
     */
    public ArrayList<ProximiioPathfindingNode> getNeighbours() { return new ArrayList<>(neighbours); }

    public String[] getNeighbourIDs() { return Arrays.copyOf(neighbourIDs, neighbourIDs.length); }

    public String getFloorID() { return floorID; }

    public ProximiioPathfindingNode(double lat, double lon, String id, String[] neighbourIDs, String floorID) {
        this.lat = lat;
        this.lon = lon;
        this.id = id;
        this.neighbourIDs = neighbourIDs;
        this.floorID = floorID;
    }

    /**
     * Distance to itself is 0. Otherwise the value comes from this node's cache, then from the
     * other node's cache (distance is symmetric), and only then from `Location.distanceBetween`,
     * in metres. The result is stored here.
     */
    public float getDistance(ProximiioPathfindingNode node) {
        float distance = 0;

        if (node != this) {
            Float distanceCache = distances.get(node);
            if (distanceCache == null) {
                distanceCache = node.distances.get(this);
                if (distanceCache == null) {
                    float[] distanceArray = new float[1];
                    Location.distanceBetween(lat, lon, node.lat, node.lon, distanceArray);
                    distanceCache = distanceArray[0];
                }
                distances.put(node, distanceCache);
            }
            distance = distanceCache;
        }

        return distance;
    }

    /**
     * Clears old links first so repeated calls don't duplicate them, then links each node to every
     * other node whose id appears in its list. A node is never linked to itself, and the break
     * adds each other node at most once.
     */
    static void resolveNeighbours(ArrayList<ProximiioPathfindingNode> nodes) {
        for (ProximiioPathfindingNode node : nodes) {
            node.neighbours.clear();
        }

        for (int i = 0; i < nodes.size(); i++) {
            ProximiioPathfindingNode node1 = nodes.get(i);

            for (int j = 0; j < nodes.size(); j++) {
                if (i != j) {
                    ProximiioPathfindingNode node2 = nodes.get(j);

                    for (String id : node1.neighbourIDs) {
                        if (id.equals(node2.id)) {
                            node1.neighbours.add(node2);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears search state only; neighbour links and cached distances are kept.
     */
    static void reset(ArrayList<ProximiioPathfindingNode> nodes) {
        for (ProximiioPathfindingNode node : nodes) {
            node.g = 0;
            node.f = 0;
            node.parent = null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = true;

        if (obj != this) {
            if (obj instanceof ProximiioPathfindingNode) {
                ProximiioPathfindingNode node = (ProximiioPathfindingNode)obj;

                // Two nodes are equal when their ids (null-safe), exact coordinates, floor and
                // neighbour-id lists all match.
                if (!(node.getID() == null ? id == null : node.getID().equals(id)) ||
                        node.getLat() != lat ||
                        node.getLon() != lon ||
                        !node.getFloorID().equals(floorID) ||
                        !Arrays.deepEquals(node.getNeighbourIDs(), neighbourIDs)) {
                    equal = false;
                }
            } else {
                equal = false;
            }
        }

        return equal;
    }

}
