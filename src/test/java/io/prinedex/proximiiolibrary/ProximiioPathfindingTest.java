package io.prinedex.proximiiolibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules routes rest on: ProximiioPlace.getPath over its nodes through ProximiioPathfinding. */
@RunWith(RobolectricTestRunner.class)
public class ProximiioPathfindingTest {
    // A grid of about 11 m squares at the equator: x eastwards, y northwards
    private static final double X = 0.9933e-4, Y = 1e-4;

    /**
     * Grid units to degrees. The node takes latitude before longitude, so y comes first.
     */
    private static ProximiioPathfindingNode node(String id, double x, double y, String floor, String... neighbours) {
        return new ProximiioPathfindingNode(y * Y, x * X, id, neighbours, floor);
    }

    /**
     * No nodes gives a null node list rather than an empty one.
     */
    private static ProximiioPlace place(ProximiioPathfindingNode... nodes) {
        return new ProximiioPlace("Venue", 0, 0, "p", null, null, new String[0], nodes.length == 0 ? null : new ArrayList<>(Arrays.asList(nodes)));
    }

    /**
     * Prints the path as "id@floor". The search's own points carry no id and show as "null".
     * Answers null when there is no route.
     */
    private static List<String> route(ProximiioPlace place, double x1, double y1, double x2, double y2, String floor1, String floor2) {
        ProximiioPathfindingResult result = place.getPath(y1 * Y, x1 * X, y2 * Y, x2 * X, floor1, floor2);
        if (result == null) {
            return null;
        }
        List<String> route = new ArrayList<>();
        for (ProximiioPathfindingNode node : result.getPath()) {
            route.add(node.getID() + "@" + node.getFloorID());
        }
        return route;
    }

    @Test
    public void routeIsTheShortestEvenWhenAShorterWayToAWaitingNodeTurnsUpLater() {
        // From a, 5-1-2 is first in line, but 5-3-4-2 is shorter: 4 is first reached from 1 and then, shorter, from 3
        ProximiioPlace place = place(node("a", 1, 10, "F", "5"), node("1", 8, 8, "F", "2", "4", "5"), node("2", 6, 8, "F", "1", "4", "b"),
                node("3", 5, 7, "F", "4", "5"), node("4", 4, 7, "F", "1", "2", "3"), node("5", 1, 3, "F", "a", "1", "3"), node("b", 10, 8, "F", "2"));
        // In grid units, 5-1-2 is 8.60 + 2 = 10.60 and 5-3-4-2 is 5.66 + 1 + 2.24 = 8.90. 4 is
        // first reached at 8.60 + 4.12 = 12.72 and later at 6.66.
        List<String> expected = Arrays.asList("null@F", "null@F", "5@F", "3@F", "4@F", "2@F", "null@F", "null@F");
        assertEquals(expected, route(place, 1, 10, 10, 8, "F", "F"));
        // the temporary links into the edges are undone: the same search gives the same route
        assertEquals(expected, route(place, 1, 10, 10, 8, "F", "F"));
    }

    @Test
    public void routesKeepToFloorsAndOneWayEdges() {
        // b and c share a spot on two floors, so the edge between them is the stairs.
        ProximiioPlace place = place(node("a", 0, 0, "G", "b"), node("b", 10, 0, "G", "c"), node("c", 10, 0, "U", "d"), node("d", 0, 0, "U"));
        // one-way a-b, b-c (stairs) and c-d; two points by one edge: a straight line between them
        assertEquals(Arrays.asList("null@G", "null@G"), route(place, 2, 1, 8, 1, "G", "G"));
        // up the one-way stairs b-c, onto the floor asked for
        assertEquals(Arrays.asList("null@G", "null@G", "b@G", "c@U", "null@U", "null@U"), route(place, 2, 1, 8, 1, "G", "U"));
        // Nothing leads down from U, since no node on U lists one on G.
        assertNull(route(place, 2, 1, 8, 1, "U", "G"));
        // A floor with no nodes, and a place with no nodes, have no route.
        assertNull(route(place, 2, 1, 8, 1, "G", "X"));
        assertNull(route(place(), 2, 1, 8, 1, null, null));
    }
}
