package io.prinedex.proximiiolibrary;

import android.location.Location;

class ProximiioMath {

    /**
     * Mean Earth radius in kilometres, so the Cartesian coordinates are in kilometres too.
     */
    private static final double R =  6371.0;

    /**
     * Maps latitude and longitude in degrees to a point on a sphere of radius R. For example, (0,
     * 0) becomes (6371, 0, 0).
     */
    static double[] toCartesian(double lat, double lng) {
        lat = Math.toRadians(lat);
        lng = Math.toRadians(lng);

        double x =  R * Math.cos(lat) * Math.cos(lng);
        double y =  R * Math.cos(lat) * Math.sin(lng);
        double z =  R * Math.sin(lat);

        return new double[]{x, y, z};
    }

    static double[] fromCartesian(double x, double y, double z) {
        // This assumes the point lies on the sphere. Interpolated chord points lie inside it, so z
        // / R gives a nearby latitude.
        double lats =  Math.asin(z / R);
        double longs = Math.atan2(y, x);

        return new double[]{Math.toDegrees(lats),Math.toDegrees(longs)};
    }

    /**
     * Projects point a onto the straight chord from b to c in 3D and clamps the result to that
     * chord. It returns {lat, lng} in degrees.
     */
    static double [] closestPointOnLine(double aLat, double aLng, double bLat, double bLng, double cLat, double cLng) {

        double [] b = toCartesian(bLat, bLng);
        double [] c = toCartesian(cLat, cLng);
        double [] a = toCartesian(aLat, aLng);

        double [] ba = new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2]};
        double [] bc = new double[] { c[0] - b[0], c[1] - b[1], c[2] - b[2]};



        // Calculate the t, position a projects onto the bc vector
        double t = ba[0] * bc[0] + ba[1] * bc[1] + ba[2] * bc[2];
        double sm = bc[0] * bc[0] + bc[1] * bc[1] + bc[2] * bc[2];
        if ( sm != 0 ) {
            t /= sm;
        } else {
            // With a zero-length segment, t below zero selects the first end point.
            t = -1;
        }

        double x,y,z;

        if (t < 0) {
            // The closest point is below line segment
            x = b[0];
            y = b[1];
            z = b[2];

        } else if (t > 1) {
            // The closest point is above line segment
            x = c[0];
            y = c[1];
            z = c[2];

        } else {
            // Find the point by using t on the bc vector
            x = b[0] + t * bc[0];
            y = b[1] + t * bc[1];
            z = b[2] + t * bc[2];
        }

        return fromCartesian(x,y,z);
    }

    /**
     * Returns the distance in metres from (aLat, aLng) to the nearest point on segment b to c. It
     * is measured on the ellipsoid by Location.distanceBetween, not along the chord.
     */
    static double distanceToLine(double aLat, double aLng, double bLat, double bLng, double cLat, double cLng) {
        double [] result = closestPointOnLine(aLat, aLng, bLat, bLng, cLat, cLng);

        float [] res = new float[1];
        Location.distanceBetween(aLat, aLng, result[0], result[1], res);

        return res[0];
    }

}
