// Stand-in for Google Play services' com.google.android.gms.common.api.Status.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

public final class Status {

    private static final int SUCCESS = 0;
    private static final int RESOLUTION_REQUIRED = 6;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= SUCCESS;
    }

    // The resolution here is the platform location settings screen.
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Code 6 alone opens a screen here; the real class acts only on a pending intent, which
        // Status(int) lacks.
        if (statusCode == RESOLUTION_REQUIRED) {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
        }
    }
}
