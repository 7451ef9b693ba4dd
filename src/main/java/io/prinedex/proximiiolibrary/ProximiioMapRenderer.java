/*
 * Draws map items for a Google Maps cluster manager, deciding for each cluster whether to draw it
 * as one cluster marker and styling each single marker by item type. The cluster state and
 * application are set by the constructor or the setters and are read on every render call.
 * ALWAYS_CLUSTER uses the default renderer's rule, USE_APPLICATION uses it only while the
 * application is in remote mode, and any other state draws every item on its own.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

class ProximiioMapRenderer extends DefaultClusterRenderer<ProximiioMapItem> {
    private ProximiioApplication currentApplication;
    /**
     * Hue passed to BitmapDescriptorFactory.defaultMarker, which expects degrees from 0 to 360.
     */
    private float inputColor;
    private float geofenceColor;
    private ProximiioGoogleMapHelper.ClusterState clusterState;

    void setApplication(ProximiioApplication application) {
        this.currentApplication = application;
    }

    void setClusterState(ProximiioGoogleMapHelper.ClusterState clusterState) {
        this.clusterState = clusterState;
    }

    void setInputColor(float color) {
        this.inputColor = color;
    }

    void setGeofenceColor(float color) {
        this.geofenceColor = color;
    }

    ProximiioMapRenderer(Context context, GoogleMap map, ClusterManager<ProximiioMapItem> clusterManager, ProximiioApplication currentApplication, float inputColor, float geofenceColor, ProximiioGoogleMapHelper.ClusterState clusterState) {
        super(context, map, clusterManager);
        this.currentApplication = currentApplication;
        this.inputColor = inputColor;
        this.geofenceColor = geofenceColor;
        this.clusterState = clusterState;
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<ProximiioMapItem> cluster) {
        // Starts false, so a state matched by no case below never groups items.
        boolean shouldRender = false;
        switch (clusterState) {
            case ALWAYS_CLUSTER:
                shouldRender = super.shouldRenderAsCluster(cluster);
                break;
            case USE_APPLICATION:
                // Reads the application here, so it must be set whenever this state is in use.
                if (currentApplication.isRemoteMode()) {
                    shouldRender = super.shouldRenderAsCluster(cluster);
                }
                break;
        }
        return shouldRender;
    }

    @Override
    protected void onBeforeClusterItemRendered(ProximiioMapItem item, MarkerOptions markerOptions) {

        // Items of any other type keep the default marker options, with no title set.
        switch (item.getType()) {
            case INPUTS:
                markerOptions.title(item.getTitle());
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(inputColor));
                break;
            case GEOFENCES:
                markerOptions.title(item.getTitle());
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(geofenceColor));
                break;
        }
    }
}
