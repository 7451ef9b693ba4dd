// Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognition (only its API token is used).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class ActivityRecognition {
    public static final Api API = new Api("ActivityRecognition.API");

    private ActivityRecognition() {
    }
}
