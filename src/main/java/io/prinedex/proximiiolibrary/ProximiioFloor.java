/*
 * Represents a floor and the geometry that places its floor-plan image on the map. Geometry is
 * either passed in explicitly or, when the first constructor is asked to resolve the plan, derived
 * by resolveAnchors from corner coordinates. That geometry is a pivot at their mean, side lengths
 * in meters, a mirror flag, a heading and a bounding width and height. requestFloorPlanImage loads
 * the image with Picasso, corrects its aspect ratio to the measured sides, mirrors and rotates it,
 * and passes it with the size and pivot to the callback. update copies another floor's geometry,
 * and Comparator orders floors by number.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.annotation.Nullable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Arrays;

public class ProximiioFloor extends ProximiioNetworkObject {

    private final static boolean LOGGING = false;

    private final static String TAG = "ProximiioFloor";
    private final static int MAX_FLOORPLAN_DIMENSION = 750;

    @Nullable
    private String indoorAtlasFloorPlanID;
    @Nullable
    private String floorPlanURL;

    /**
     * Corner coordinates as [latitude, longitude] pairs, stored by reference; resolveAnchors reads
     * at least four of them and swaps entries 2 and 3 in place, which also changes the caller's
     * array.
     */
    @Nullable
    private double[][] anchors;
    /**
     * Mean latitude and longitude of the anchors, the point the image is placed around.
     */
    @Nullable
    private double[] floorPlanPivot;
    /**
     * Side lengths in meters from resolveAnchors: width averages the sides starting at
     * even-indexed anchors, height the odd ones; the image is rescaled so its pixels per meter
     * match on both axes.
     */
    private float floorPlanSideWidth;
    private float floorPlanSideHeight;
    /**
     * Extent in meters of the anchors' latitude/longitude bounding box, which can exceed the side
     * lengths when the plan is rotated.
     */
    private float floorPlanWidth;
    private float floorPlanHeight;
    private boolean floorPlanFlipped;
    private float floorPlanHeading;
    @Nullable
    private Integer floorNumber;

    /**
     * Holds the Picasso target of the load in progress; non-null means a request is running, so
     * further requests are refused until a result arrives.
     */
    @Nullable
    private Target target;

    @Nullable
    public String getFloorPlanURL() {
        return floorPlanURL;
    }

    @Nullable
    public String getIndoorAtlasFloorPlanID() { return indoorAtlasFloorPlanID; }

    /**
     * Copies only the outer array; the inner coordinate pairs are still shared with this floor.
     */
    @Nullable
    public double[][] getAnchors() { return anchors != null ? Arrays.copyOf(anchors, anchors.length) : null; }

    @Nullable
    public double[] getFloorPlanPivot() { return floorPlanPivot != null ? Arrays.copyOf(floorPlanPivot, floorPlanPivot.length) : null; }

    public float getFloorPlanSideWidth() { return floorPlanSideWidth; }

    public float getFloorPlanSideHeight() { return floorPlanSideHeight; }

    public float getFloorPlanWidth() { return floorPlanWidth; }

    public float getFloorPlanHeight() { return floorPlanHeight; }

    public float getFloorPlanHeading() { return floorPlanHeading; }

    public boolean getFloorPlanFlipped() { return floorPlanFlipped; }

    @Nullable
    public Integer getFloorNumber() {
        return floorNumber;
    }

    /**
     * Returns false without loading when there is no plan or a load is already running, otherwise
     * true; the callback is later told either loaded or failed.
     */
    public boolean requestFloorPlanImage(Context context, final ProximiioImageCallback callback) {
        if (!hasFloorPlan() || target != null) {
            return false;
        }

        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Pixels per meter along each axis; their ratio shows how far the bitmap is
                // stretched. For a 750x500 bitmap with 50 m sides, 15 and 10 give 0.667, so x is
                // scaled by 0.667 and the result is 500x500.
                float pixelsPerWidth = (float) bitmap.getWidth() / floorPlanSideWidth;
                float pixelsPerHeight = (float) bitmap.getHeight() / floorPlanSideHeight;
                float skewFactor = pixelsPerHeight / pixelsPerWidth;

                float kx, ky;
                // Shrinks whichever axis has more pixels per meter, so the bitmap is only ever
                // scaled down here, never enlarged.
                if (skewFactor > 1) {
                    kx = 1;
                    ky = 1f / skewFactor;
                } else {
                    kx = skewFactor;
                    ky = 1;
                }

                Matrix matrix = new Matrix();
                // A negative x scale mirrors the image horizontally when the plan is flipped;
                // rotation by the heading is applied after the scale.
                matrix.preScale(kx * (floorPlanFlipped ? -1 : 1), ky);
                matrix.postRotate(floorPlanHeading);
                Bitmap transformedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                // Cleared before the callback so the callback itself may start a new request.
                target = null;
                callback.loaded(transformedBitmap, floorPlanWidth, floorPlanHeight, getFloorPlanPivot());
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                target = null;
                callback.failed();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {}
        };
        // Picasso is asked for at most 750 by 750 pixels and never enlarges; the aspect correction
        // above uses the decoded bitmap's own size.
        Picasso.with(context)
                .load(floorPlanURL)
                .resize(MAX_FLOORPLAN_DIMENSION, MAX_FLOORPLAN_DIMENSION)
                .onlyScaleDown()
                .into(target);

        return true;
    }

    /**
     * A plan needs a non-empty image URL and anchors; without anchors there is no geometry to
     * place the image.
     */
    public boolean hasFloorPlan() {
        return floorPlanURL != null && !floorPlanURL.isEmpty() && anchors != null;
    }

    /**
     * Geometry arguments are passed as null so init leaves them at their defaults; with
     * resolvePlan set they are computed from the anchors instead.
     */
    ProximiioFloor(String name, @Nullable String indoorAtlasFloorPlanID, @Nullable String floorPlanURL, String placeID, String id, @Nullable double[][] anchors, @Nullable Integer floorNumber, boolean resolvePlan) {
        super(id, placeID, ObjectType.FLOORS, name);
        init(indoorAtlasFloorPlanID, floorPlanURL, anchors, floorNumber, null, null, null, null, null, null, null);
        if (resolvePlan) {
            resolveAnchors();
        }
    }

    ProximiioFloor(String id, String name, String placeID, @Nullable String indoorAtlasFloorPlanID, String floorPlanURL, double[][] anchors, @Nullable Integer floorNumber, boolean flipped, float width, float height, float rotation, float sideWidth, float sideHeight, double[] pivot) {
        super(id, placeID, ObjectType.FLOORS, name);
        init(indoorAtlasFloorPlanID, floorPlanURL, anchors, floorNumber, flipped, width, height, rotation, sideWidth, sideHeight, pivot);

    }

    @Override
    boolean update(ProximiioNetworkObject object) {
        if (object instanceof ProximiioFloor) {
            ProximiioFloor f = (ProximiioFloor) object;
            // Every primitive is boxed here and so always copied; the pivot is kept when the other
            // floor has none. Arrays are shared with the other floor, not copied.
            init(f.indoorAtlasFloorPlanID, f.floorPlanURL, f.anchors, f.floorNumber, f.floorPlanFlipped, f.floorPlanWidth, f.floorPlanHeight, f.floorPlanHeading, f.floorPlanSideWidth, f.floorPlanSideHeight, f.floorPlanPivot);
        }
        return super.update(object);
    }

    /**
     * Boxed parameters let callers skip a value with null, leaving the current field untouched;
     * the URL, ID, anchors and floor number are always overwritten, even with null.
     */
    private void init(@Nullable String indoorAtlasFloorPlanID, @Nullable String floorPlanURL, @Nullable double[][] anchors, @Nullable Integer floorNumber, @Nullable Boolean floorPlanFlipped, @Nullable Float floorPlanWidth, @Nullable Float floorPlanHeight, @Nullable Float floorPlanHeading, @Nullable Float floorPlanSideWidth, @Nullable Float floorPlanSideHeight, @Nullable double[] floorPlanPivot) {
        this.indoorAtlasFloorPlanID = indoorAtlasFloorPlanID;
        this.floorPlanURL = floorPlanURL;
        this.anchors = anchors;
        this.floorNumber = floorNumber;
        if (floorPlanFlipped != null) this.floorPlanFlipped = floorPlanFlipped;
        if (floorPlanWidth != null) this.floorPlanWidth = floorPlanWidth;
        if (floorPlanHeight != null) this.floorPlanHeight = floorPlanHeight;
        if (floorPlanHeading != null) this.floorPlanHeading = floorPlanHeading;
        if (floorPlanSideWidth != null) this.floorPlanSideWidth = floorPlanSideWidth;
        if (floorPlanSideHeight != null) this.floorPlanSideHeight = floorPlanSideHeight;
        if (floorPlanPivot != null) this.floorPlanPivot = floorPlanPivot;
    }

    private void resolveAnchors() {
        if (anchors == null) return;

        // Swaps anchors 2 and 3 so that walking the array in order, wrapping from the last to the
        // first, follows the plan's sides as the loop below expects.
        double[] tmp = anchors[3];
        anchors[3] = anchors[2];
        anchors[2] = tmp;

        double avgLat = 0.0;
        double avgLon = 0.0;
        for (double[] anchor : anchors) {
            avgLat += anchor[0];
            avgLon += anchor[1];
        }

        avgLat = avgLat / anchors.length;
        avgLon = avgLon / anchors.length;
        floorPlanPivot = new double[]{avgLat, avgLon};
        float[] res0 = new float[3];
        float[] res1 = new float[3];
        Location.distanceBetween(avgLat, avgLon, anchors[0][0], anchors[0][1], res0);
        Location.distanceBetween(avgLat, avgLon, anchors[1][0], anchors[1][1], res1);
        // Each bearing is the mean of the initial and final bearing from the pivot to the anchor.
        float h0 = getAverage(res0[1], res0[2]);
        float h1 = getAverage(res1[1], res1[2]);
        float angle = sanitizeAngle(h1 - h0);
        // Flipped when anchor 1 lies 180 degrees or more clockwise from anchor 0 around the pivot:
        // bearings 10 and 100 give 90, not flipped; 100 and 10 give -90, sanitized to 270,
        // flipped.
        floorPlanFlipped = angle >= 180;

        floorPlanSideWidth = 0;
        floorPlanSideHeight = 0;
        floorPlanHeading = 0;
        float[] angles = new float[anchors.length];
        for (int i = 0; i < anchors.length; ++i) {

            int j = i + 1;
            if (j >= anchors.length) j = 0;
            float[] res = new float[3];
            Location.distanceBetween(anchors[i][0], anchors[i][1], anchors[j][0], anchors[j][1], res);
            if (i % 2 == 0) {
                floorPlanSideWidth += res[0];
            } else {
                floorPlanSideHeight += res[0];
            }

            // Subtracting the bearing each side would have at heading zero leaves the plan's
            // rotation: unflipped sides 0 to 3 are expected at 90, 180, 270 and 0 degrees, i.e.
            // east, south, west, north; a flipped plan turns even-numbered sides by a further 180.
            int aux = j * 90;
            if (floorPlanFlipped && i % 2 == 0) {
                aux += 180;
            }
            angles[i] = getAverage(res[1], res[2]) - aux;
        }

        //average out the sides
        floorPlanSideWidth = floorPlanSideWidth / (anchors.length * 0.5f);
        floorPlanSideHeight = floorPlanSideHeight / (anchors.length * 0.5f);

        //generate vector sum
        float x = 0, y = 0;
        // Averaging the residual angles as unit vectors handles wraparound: 359 and 1 degrees give
        // a heading of 0, where a plain mean would give 180.
        for (float a : angles) {
            x += Math.cos(Math.toRadians(a));
            y += Math.sin(Math.toRadians(a));
        }

        //generate angle from vector:
        floorPlanHeading = (float) Math.toDegrees(Math.atan2(y, x));

        //compute shortest lat/lon distances on plane
        double minLat = Double.POSITIVE_INFINITY;
        double minLon = Double.POSITIVE_INFINITY;
        double maxLat = Double.NEGATIVE_INFINITY;
        double maxLon = Double.NEGATIVE_INFINITY;

        for (double[] anchor : anchors) {
            if (anchor[0] < minLat) minLat = anchor[0];
            if (anchor[1] < minLon) minLon = anchor[1];
            if (anchor[0] > maxLat) maxLat = anchor[0];
            if (anchor[1] > maxLon) maxLon = anchor[1];
        }

        float[] res = new float[1];
        // Width runs east-west along the minimum latitude, height north-south along the minimum
        // longitude.
        Location.distanceBetween(minLat, minLon, minLat, maxLon, res);
        floorPlanWidth = res[0];
        Location.distanceBetween(minLat, minLon, maxLat, minLon, res);
        floorPlanHeight = res[0];
    }

    /**
     * Brings any finite angle into the range from 0 inclusive to 360 exclusive, e.g. -90 becomes
     * 270.
     */
    private float sanitizeAngle(float angle) {
        while (angle < 0) angle += 360.0f;
        while (angle >= 360.0f) angle -= 360.0f;
        return angle;
    }

    /**
     * Plain arithmetic mean of two bearings in degrees.
     */
    private float getAverage(float bearing1, float bearing2) {
        return (bearing1 + bearing2) * 0.5f;
    }

    /**
     * Orders by ascending floor number; a null floor or one without a number sorts before any
     * numbered floor, and two such compare equal.
     */
    public static class Comparator implements java.util.Comparator<ProximiioFloor> {
        @Override
        public int compare(@Nullable ProximiioFloor a, @Nullable ProximiioFloor b) {
            Integer x = a != null ? a.getFloorNumber() : null;
            Integer y = b != null ? b.getFloorNumber() : null;
            if (x != null && y != null) {
                return x - y;
            } else if (x != null) {
                return 1;
            } else if (y != null) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
