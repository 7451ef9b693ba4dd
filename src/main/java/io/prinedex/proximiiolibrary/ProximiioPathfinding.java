/*
 * Finds walking routes over a fixed graph of pathfinding nodes with an A* search. Each endpoint is
 * matched to its nearest edge, optionally on a given floor, and projected onto it. The projected
 * point is then spliced into that edge as a temporary node. Search state (G, F, parent) is written
 * onto the shared nodes and cleared afterwards, together with the edge splices, so later searches
 * start clean. Calls must not overlap, because each search changes the shared graph while it runs.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;

class ProximiioPathfinding {

    /**
     * The shared graph; its nodes carry per-search state between `setNodeValues()` and `reset()`.
     */
    private ArrayList<ProximiioPathfindingNode> nodes;

    ProximiioPathfinding(ArrayList<ProximiioPathfindingNode> nodes) {
        // Builds neighbour links from the id lists once, so that each search works on object
        // references.
        ProximiioPathfindingNode.resolveNeighbours(nodes);
        this.nodes = nodes;
    }

    @Nullable
    ProximiioPathfindingResult getPath(double lat1, double lon1, double lat2, double lon2, @Nullable String floor1, @Nullable String floor2) {
        ProximiioPathfindingResult result = null;

        if (!nodes.isEmpty()) {
            ProximiioPathfindingNode[] startTwo = getClosestNodes(lat1, lon1, floor1);
            ProximiioPathfindingNode[] endTwo = getClosestNodes(lat2, lon2, floor2);

            // Either endpoint may have no usable edge, for example on a floor without any linked
            // nodes; the result is then null.
            if (startTwo != null && endTwo != null) {
                // Both points lie nearest the same directed edge, so the route is the straight
                // line between the raw coordinates, with the floors taken from that edge's two
                // nodes.
                if (startTwo[0] == endTwo[0] && startTwo[1] == endTwo[1]) {
                    ArrayList<ProximiioPathfindingNode> path = new ArrayList<>();
                    path.add(new ProximiioPathfindingNode(lat1, lon1, null, null, startTwo[0].getFloorID()));
                    path.add(new ProximiioPathfindingNode(lat2, lon2, null, null, startTwo[1].getFloorID()));
                    result = new ProximiioPathfindingResult(path);
                } else {
                    // Projects each raw point onto its nearest edge, so the search starts and ends
                    // on the graph rather than off it.
                    double[] end = ProximiioMath.closestPointOnLine(lat2, lon2, endTwo[0].getLat(), endTwo[0].getLon(), endTwo[1].getLat(), endTwo[1].getLon());
                    double[] start = ProximiioMath.closestPointOnLine(lat1, lon1, startTwo[0].getLat(), startTwo[0].getLon(), startTwo[1].getLat(), startTwo[1].getLon());
                    ProximiioPathfindingNode startNode = new ProximiioPathfindingNode(start[0], start[1], null, null, startTwo[0].getFloorID());
                    ProximiioPathfindingNode endNode = new ProximiioPathfindingNode(end[0], end[1], null, null, endTwo[0].getFloorID());

                    // Insert the start and end points into their closest edges for the search
                    setTemporaryRelations(startNode, startTwo[0], startTwo[1]);
                    setTemporaryRelations(endNode, endTwo[0], endTwo[1]);

                    // The start node gets G 0 and no parent; its F is the straight-line distance
                    // to the end, which is also the heuristic used for every other node.
                    setNodeValues(startNode, null, 0, endNode);

                    HashSet<ProximiioPathfindingNode> closed = new HashSet<>();
                    ArrayList<ProximiioPathfindingNode> open = new ArrayList<>();
                    open.add(startNode);

                    while (!open.isEmpty()) {
                        // The open list is kept sorted by F, so the head is the cheapest
                        // candidate.
                        ProximiioPathfindingNode current = open.remove(0);

                        // The path runs from the start projection to the end projection, and the
                        // raw start and end coordinates are added around it so the route begins
                        // and ends where asked.
                        if (current == endNode) {
                            ArrayList<ProximiioPathfindingNode> path = getReverseParents(endNode);
                            path.add(0, new ProximiioPathfindingNode(lat1, lon1, null, null, startNode.getFloorID()));
                            path.add(new ProximiioPathfindingNode(lat2, lon2, null, null, endNode.getFloorID()));
                            result = new ProximiioPathfindingResult(path);
                            break;
                        }

                        // A closed node is never reopened, even if a cheaper route to it turns up
                        // later.
                        closed.add(current);

                        for (ProximiioPathfindingNode node : current.getNeighbours()) {
                            if (!closed.contains(node)) {
                                // Example: if the current node has G 10 and is 5 m from this
                                // neighbour, newG is 15; a neighbour already open with G 20 is
                                // taken out and reinserted with the lower values.
                                float newG = current.getG() + current.getDistance(node);

                                // A waiting node reached more cheaply moves to its new place
                                if (!open.contains(node) || newG < node.getG()) {
                                    open.remove(node);
                                    setNodeValues(node, current, newG, endNode);

                                    // Keep the open list sorted by F
                                    boolean added = false;
                                    // Inserts before the first node with a strictly higher F, so
                                    // nodes with equal F keep first-in order.
                                    for (int i = 0; i < open.size(); i++) {
                                        ProximiioPathfindingNode openNode = open.get(i);
                                        if (node.getF() < openNode.getF()) {
                                            open.add(i, node);
                                            added = true;
                                            break;
                                        }
                                    }

                                    if (!added) {
                                        open.add(node);
                                    }
                                }
                            }
                        }
                    }

                    // Runs whether or not the end was reached, putting the original edges back
                    // before the next search.
                    undoTemporaryRelations(startNode, startTwo[0], startTwo[1]);
                    undoTemporaryRelations(endNode, endTwo[0], endTwo[1]);
                    // Clears G, F and parent on the graph nodes; the temporary nodes are simply
                    // dropped.
                    ProximiioPathfindingNode.reset(nodes);
                }
            }
        }

        return result;
    }

    private void setNodeValues(ProximiioPathfindingNode node, ProximiioPathfindingNode parent, float g, ProximiioPathfindingNode end) {
        node.setParent(parent);
        node.setG(g);
        node.setF(node.getDistance(end) + g);
    }

    /**
     * Follows parent links from the end back to the start, whose parent is null, and prepends each
     * node so the list runs start to end.
     */
    private ArrayList<ProximiioPathfindingNode> getReverseParents(ProximiioPathfindingNode end) {
        ArrayList<ProximiioPathfindingNode> parents = new ArrayList<>();
        ProximiioPathfindingNode current = end;
        while (current != null) {
            parents.add(0, current);
            current = current.getParent();
        }
        return parents;
    }

    /**
     * Handles each direction separately: A→B becomes A→temp→B only if A→B exists, so a one-way
     * edge stays one-way through the temporary node.
     */
    private void setTemporaryRelations(ProximiioPathfindingNode temp, ProximiioPathfindingNode start, ProximiioPathfindingNode end) {
        if (start.containsNeighbour(end)) {
            start.addNeighbour(temp);
            start.removeNeighbour(end);
            temp.addNeighbour(end);
        }

        if (end.containsNeighbour(start)) {
            end.addNeighbour(temp);
            end.removeNeighbour(start);
            temp.addNeighbour(start);
        }
    }

    /**
     * Reverses `setTemporaryRelations()` per direction, restoring the original direct link
     * wherever the temporary node had taken over.
     */
    private void undoTemporaryRelations(ProximiioPathfindingNode temp, ProximiioPathfindingNode start, ProximiioPathfindingNode end) {
        if (temp.containsNeighbour(end)) {
            start.addNeighbour(end);
            temp.removeNeighbour(end);
            start.removeNeighbour(temp);
        }

        if (temp.containsNeighbour(start)) {
            end.addNeighbour(start);
            temp.removeNeighbour(start);
            end.removeNeighbour(temp);
        }
    }

    @Nullable
    private ProximiioPathfindingNode[] getClosestNodes(double lat, double lon, @Nullable String floor) {
        double distance = Double.POSITIVE_INFINITY;
        ProximiioPathfindingNode nearestFirst = null;
        ProximiioPathfindingNode nearestSecond = null;

        for (ProximiioPathfindingNode node : nodes) {
            // A null floor accepts edges on any floor; otherwise both ends of an edge must be on
            // that floor.
            if (floor == null || node.getFloorID().equals(floor)) {
                for (ProximiioPathfindingNode neighbour : node.getNeighbours()) {
                    if (floor == null || neighbour.getFloorID().equals(floor)) {
                        // Every directed edge is checked, and the strict `<` keeps the first of
                        // equally near edges.
                        double newDistance = ProximiioMath.distanceToLine(lat, lon, node.getLat(), node.getLon(), neighbour.getLat(), neighbour.getLon());
                        if (newDistance < distance) {
                            distance = newDistance;
                            nearestFirst = node;
                            nearestSecond = neighbour;
                        }
                    }
                }
            }
        }

        // Returns the nearest edge as {from, to}, or null when no edge qualified.
        return nearestFirst != null && nearestSecond != null ? new ProximiioPathfindingNode[]{nearestFirst, nearestSecond} : null;
    }

}
