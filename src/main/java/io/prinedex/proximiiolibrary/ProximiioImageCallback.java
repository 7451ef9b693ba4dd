package io.prinedex.proximiiolibrary;

import android.graphics.Bitmap;

/**
 * Receives a floor plan image requested with ProximiioFloor.requestFloorPlanImage.
 */
public interface ProximiioImageCallback {
    void loaded(Bitmap image, float width, float height, double[] pivot);

    /**
     * The other outcome of a floor plan image request.
     */
    void failed();
}
