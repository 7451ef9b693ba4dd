// Stand-in for the IndoorAtlas SDK's com.indooratlas.android.sdk.IALocationListener.
package com.indooratlas.android.sdk;

import android.os.Bundle;

public interface IALocationListener {
    void onLocationChanged(IALocation location);

    void onStatusChanged(String provider, int status, Bundle extras);
}
