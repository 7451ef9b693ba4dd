package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helper class used to interface with the GoogleMap object
 * Use ProximiioGoogleMapHelper.Builder to construct this class
 */
public class ProximiioGoogleMapHelper implements SensorEventListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationButtonClickListener {
    private static final String TAG = "ProximiioGoogleMap";
    private static final int HEADING_UPDATE_RATE = 1000000;
    private static final int MIN_MAP_UPDATE_RATE = 4;
    private static final int SAMPLES = 14;

    private Context context;
    private GoogleMap map;

    private boolean showFloorPlan;
    private boolean showInputMarkers;
    private boolean showGeofenceMarkers;
    private boolean showHeatMap;
    private boolean showFloorIndicator;
    private boolean pathfinding;
    private boolean followPositioning;
    private boolean autoRotateAndFollow;
    private int maxHeatMapEntries;
    private int pathWidth;
    private double pathEndDistance;
    private ClusterState clusterMarkers;
    @Nullable
    private String floorID;
    private int pathColor;
    private int heatMapColor;
    private float inputMarkerColor;
    private float geofenceMarkerColor;
    private int inputMarkerAreaColor;
    private int geofenceMarkerAreaColor;
    private float initialPositioningZoom;
    @Nullable
    private String[] includeMarkers;
    @Nullable
    private String[] excludeMarkers;

    /**
     * Listener used to get callbacks on certain events
     */
    @SuppressWarnings({"unused", "EmptyMethod"})
    public static abstract class Listener {
        // Called with null when the view has no floor.
        public void changedFloor(@Nullable ProximiioFloor floor) {}
    }
    @Nullable
    private Listener listener;

    private HashMap<String, Polyline> path;
    private HashMap<String, ArrayList<GroundOverlay>> pathImages;
    private ArrayList<ProximiioFloor> currentFloors;
    private ArrayList<ProximiioFloor> floors;
    private ArrayList<ProximiioInput> inputs;
    private ArrayList<ProximiioGeofence> geofences;
    private LinkedHashMap<Circle, String> heatMapEntries;
    private HashSet<ProximiioNetworkObject> markerQueue;
    private HashMap<String, ProximiioMapItem> currentInputs;
    private HashMap<String, ProximiioMapItem> currentGeofences;
    private HashMap<ProximiioMapItem, Circle> geofencesShown;
    private HashMap<ProximiioMapItem, Circle> inputsShown;
    private HashMap<ProximiioMapItem, Polygon> polygonsShown;

    private float previousAccuracy;
    private SensorManager sensorManager;
    private Sensor sensor;
    private boolean zoomed;
    private boolean positioning;
    private boolean locationEnabled;
    private float declination;
    private double[] angles;
    private int angleIndex;
    private boolean anglesFull;
    private double lastMean;
    private long lastUpdate;
    private boolean clusterInit;
    private boolean followingPositioning;

    private int floorIndicatorStatus;
    @Nullable
    private ProximiioFloor currentFloor;
    @Nullable
    private ProximiioFloor realFloor;
    private int currentFloorIndex;
    private LatLng heatMapPosition;
    private Marker floorIndicator;
    @Nullable
    private Location lastLocation;
    @Nullable
    private ClusterManager<ProximiioMapItem> clusterManager;
    @Nullable
    private ProximiioMapRenderer clusterRenderer;
    private ProximiioAPI proximiioAPI;
    @Nullable
    private ProximiioPathfindingResult pathInfo;
    private LocationSource.OnLocationChangedListener locationListener;
    @Nullable
    private GroundOverlay floorPlan;
    private ProximiioImageCallback imageCallback;

    /**
     * Private constructor
     * Use ProximiioGoogleMapHelper.Builder to construct this class
     * @param context application context reference
     * @param googleMap GoogleMap reference
     * @param positioning should positioning be enabled
     * @param showFloorPlan should floor plan be enabled
     * @param showInputMarkers should input markers be enabled
     * @param showGeofenceMarkers should geofence markers be enabled
     * @param showHeatMap should the real time position heat map be enabled
     * @param showFloorIndicator should the floor indicator be enabled
     * @param pathfinding should pathfinding be enabled
     * @param followPositioning should the map follow the position when it updates
     * @param autoRotateAndFollow should the map rotation be locked to the heading and keep the position centered
     * @param maxHeatMapEntries how many heat map entries are kept on the map at once
     * @param pathWidth width of the pathfinding path on map in pixels
     * @param pathEndDistance distance where the pathfinding path ends when approaching
     * @param pathColor color of the pathfinding line
     * @param heatMapColor color of the heat map entries
     * @param inputMarkerColor hue of the input markers
     * @param geofenceMarkerColor hue of the geofence markers
     * @param inputMarkerAreaColor color of the input marker area if opened
     * @param geofenceMarkerAreaColor color of the approximate marker area if opened
     * @param clusterMarkers should marker clustering be enabled
     * @param floorID the initial floor to show, or null to follow the current floor
     * @param initialPositioningZoom initial zoom when retrieving the first position update
     * @param includeMarkers list of id's to include markers for
     * @param excludeMarkers list of id's to exclude markers for
     * @param listener Listener used to get callbacks on certain events
     */
    private ProximiioGoogleMapHelper(@NonNull Context context, @NonNull GoogleMap googleMap, boolean positioning,
                                     boolean showFloorPlan, boolean showInputMarkers, boolean showGeofenceMarkers,
                                     boolean showHeatMap, boolean showFloorIndicator, boolean pathfinding,
                                     boolean followPositioning, boolean autoRotateAndFollow, int maxHeatMapEntries,
                                     int pathWidth, double pathEndDistance, int pathColor, int heatMapColor,
                                     float inputMarkerColor, float geofenceMarkerColor, int inputMarkerAreaColor,
                                     int geofenceMarkerAreaColor,
                                     ClusterState clusterMarkers, @Nullable String floorID, float initialPositioningZoom,
                                     @Nullable String[] includeMarkers, @Nullable String[] excludeMarkers, @Nullable Listener listener) {
        super();
        this.context = context;
        map = googleMap;
        this.showFloorPlan = showFloorPlan;
        this.showInputMarkers = showInputMarkers;
        this.showGeofenceMarkers = showGeofenceMarkers;
        this.showHeatMap = showHeatMap;
        this.showFloorIndicator = showFloorIndicator;
        this.pathfinding = pathfinding;
        this.followPositioning = followPositioning;
        this.autoRotateAndFollow = autoRotateAndFollow;
        this.maxHeatMapEntries = maxHeatMapEntries;
        this.pathWidth = pathWidth;
        this.pathEndDistance = pathEndDistance;
        this.clusterMarkers = clusterMarkers;
        this.floorID = floorID;
        this.pathColor = pathColor;
        this.heatMapColor = heatMapColor;
        this.inputMarkerColor = inputMarkerColor;
        this.geofenceMarkerColor = geofenceMarkerColor;
        this.inputMarkerAreaColor = inputMarkerAreaColor;
        this.geofenceMarkerAreaColor = geofenceMarkerAreaColor;
        this.initialPositioningZoom = initialPositioningZoom;
        this.includeMarkers = includeMarkers;
        this.excludeMarkers = excludeMarkers;
        this.listener = listener;

        path = new HashMap<>();
        pathImages = new HashMap<>();
        currentFloors = new ArrayList<>();
        floors = new ArrayList<>();
        inputs = new ArrayList<>();
        geofences = new ArrayList<>();
        heatMapEntries = new LinkedHashMap<>();
        markerQueue = new HashSet<>();
        currentInputs = new HashMap<>();
        currentGeofences = new HashMap<>();
        geofencesShown = new HashMap<>();
        inputsShown = new HashMap<>();
        polygonsShown = new HashMap<>();
        angles = new double[SAMPLES];
        followingPositioning = true;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        // Without a rotation-vector sensor, heading-based rotation is impossible, so the option is
        // forced off. setAutoRotateAndFollow repeats this check later.
        if (sensor == null) {
            this.autoRotateAndFollow = false;
        }

        // The positioning field starts out false, so passing true here performs the full enable
        // path: location layer, sensor and custom location source.
        setPositioning(positioning);

        imageCallback = new ProximiioImageCallback() {
            @Override
            public void loaded(Bitmap image, float width, float height, double[] pivot) {
                // Any previous overlay is removed first, so only one floor plan overlay exists at
                // a time. zIndex 0 keeps it below circles, paths and markers.
                deleteFloorPlan();
                if (ProximiioGoogleMapHelper.this.showFloorPlan) {
                    //noinspection ConstantConditions
                    floorPlan = map.addGroundOverlay(new GroundOverlayOptions().image(BitmapDescriptorFactory.fromBitmap(image)).position(new LatLng(pivot[0], pivot[1]), width, height).zIndex(0f));
                }
            }

            @Override
            public void failed() {
                // A failed download is retried at once on the current floor for as long as floor
                // plans are shown; there is no delay or limit.
                if (ProximiioGoogleMapHelper.this.showFloorPlan && currentFloor != null) {
                    currentFloor.requestFloorPlanImage(ProximiioGoogleMapHelper.this.context, this);
                }
            }
        };

        proximiioAPI = new ProximiioAPI(TAG, context);
        proximiioAPI.setListener(new ProximiioListener() {
            @Override
            public void position(double lat, double lon, double accuracy) {
                setPosition(lat, lon, accuracy);
            }

            @Override
            public void changedFloor(@Nullable ProximiioFloor floor) {
                ProximiioFloor previous = realFloor;
                realFloor = floor;

                // The view stays where it is when a floor is pinned by floorID, or when the user
                // is browsing another floor of the same building the device is in. In that case
                // only the floor indicator is refreshed. Otherwise the view follows the device to
                // its new floor.
                if (ProximiioGoogleMapHelper.this.floorID != null || (currentFloor != null && currentFloor != previous && currentFloors.contains(floor))) {
                    if (currentFloor != null && realFloor != null) {
                        updateFloorIndicator();
                    }
                } else {
                    setFloor(floor, true);
                }
            }

            @Override
            public void addedFloor(ProximiioFloor floor) {
                floors.add(floor);
                // A pinned floor that arrives before any floor is shown is selected as soon as its
                // ID appears. Other floors are appended to currentFloors only if they share the
                // parent object of the shown floor, and the list is then re-sorted.
                if (ProximiioGoogleMapHelper.this.floorID != null && currentFloor == null) {
                    if (ProximiioGoogleMapHelper.this.floorID.equals(floor.getID())) {
                        setFloor(floor, true);
                    }
                } else if (currentFloor != null && floor.getParent() != null && floor.getParent() == currentFloor.getParent()) {
                    currentFloors.add(floor);
                    updateFloors();
                }
            }

            @Override
            public void updatedFloor(ProximiioFloor floor) {
                if (currentFloors.contains(floor)) {
                    updateFloors();
                }
            }

            @Override
            public void removedFloor(ProximiioFloor floor) {
                currentFloors.remove(floor);
            }

            @Override
            public void addedInput(ProximiioInput input) {
                inputs.add(input);
                if (ProximiioGoogleMapHelper.this.showInputMarkers) {
                    possibleEntry(input);
                }
            }

            @Override
            public void addedGeofence(ProximiioGeofence geofence) {
                geofences.add(geofence);
                if (ProximiioGoogleMapHelper.this.showGeofenceMarkers) {
                    possibleEntry(geofence);
                }
            }

            @Override
            public void updatedInput(ProximiioInput input) {
                ProximiioMapItem marker = currentInputs.get(input.getID());
                if (marker != null) {
                    // An update that makes the object fail the filters removes its marker. An
                    // unknown object that now passes is added as a new marker.
                    if (testEntry(input)) {
                        marker.setPosition(new LatLng(input.getLat(), input.getLon()));
                        marker.setTitle(input.getName());
                        if (clusterRenderer != null) {
                            Marker real = clusterRenderer.getMarker(marker);
                            if (real != null) {
                                real.setTitle(marker.getTitle());
                                real.setPosition(marker.getPosition());
                            }
                        }
                        Circle circle = inputsShown.get(marker);
                        if (circle != null) {
                            circle.setCenter(marker.getPosition());
                        }
                    } else {
                        removedInput(input);
                    }
                } else if (ProximiioGoogleMapHelper.this.showInputMarkers) {
                    possibleEntry(input);
                }
            }

            @Override
            public void updatedGeofence(ProximiioGeofence geofence) {
                ProximiioMapItem marker = currentGeofences.get(geofence.getID());
                if (marker != null) {
                    if (testEntry(geofence)) {
                        marker.setPosition(new LatLng(geofence.getLat(), geofence.getLon()));
                        marker.setTitle(geofence.getName());
                        marker.setRadius(geofence.getRadius());
                        if (clusterRenderer != null) {
                            Marker real = clusterRenderer.getMarker(marker);
                            if (real != null) {
                                real.setTitle(marker.getTitle());
                                real.setPosition(marker.getPosition());
                            }
                        }
                        Circle circle = geofencesShown.get(marker);
                        if (circle != null) {
                            // A geofence that gained a polygon loses its open circle, and one that
                            // lost its polygon loses its open polygon. The new shape appears only
                            // on the next tap.
                            if (geofence.getPolygon() == null) {
                                circle.setCenter(marker.getPosition());
                                circle.setRadius(marker.getRadius());
                            } else {
                                circle.remove();
                                geofencesShown.remove(marker);
                            }
                        }
                        Polygon poly = polygonsShown.get(marker);
                        if (poly != null) {
                            double[][] polygon = geofence.getPolygon();
                            if (polygon != null) {
                                marker.setPolygon(polygon);
                                poly.setPoints(marker.getPolygon());
                            } else {
                                poly.remove();
                                polygonsShown.remove(marker);
                            }
                        }
                    } else {
                        removedGeofence(geofence);
                    }
                } else if (ProximiioGoogleMapHelper.this.showGeofenceMarkers) {
                    possibleEntry(geofence);
                }
            }

            @Override
            public void removedInput(ProximiioInput input) {
                ProximiioMapItem marker = currentInputs.remove(input.getID());
                // Markers only exist once a cluster manager exists, so with a null manager there
                // is nothing to remove here.
                if (marker != null && clusterManager != null) {
                    clusterManager.removeItem(marker);
                    Circle circle = inputsShown.remove(marker);
                    if (circle != null) {
                        circle.remove();
                    }
                    clusterManager.cluster();
                }
            }

            @Override
            public void removedGeofence(ProximiioGeofence geofence) {
                ProximiioMapItem marker = currentGeofences.remove(geofence.getID());
                if (marker != null && clusterManager != null) {
                    clusterManager.removeItem(marker);
                    Circle circle = geofencesShown.remove(marker);
                    if (circle != null) {
                        circle.remove();
                    }
                    Polygon poly = polygonsShown.remove(marker);
                    if (poly != null) {
                        poly.remove();
                    }
                    clusterManager.cluster();
                }
            }

            @Override
            public void itemsLoaded() {
                // This runs the one deferred clustering pass when loading finished while bulk
                // insertion was still marked as in progress.
                if (clusterInit) {
                    clusterInit = false;
                    if (clusterManager != null) {
                        clusterManager.cluster();
                    }
                }
            }

            @Override
            public void activatedApplication(@NonNull ProximiioApplication application) {
                if (clusterManager == null) {
                    setClusterManager(application);
                } else if (clusterRenderer != null) {
                    clusterRenderer.setApplication(application);
                }
            }

            @Override
            public void foundDevice(ProximiioBLEDevice device, boolean registered) {
                // For a registered beacon linked to an input, the open area circle of that input
                // is resized to the measured distance.
                if (registered && device.getInput() != null && device.getDistance() != null) {
                    ProximiioMapItem marker = currentInputs.get(device.getInput().getID());
                    if (marker != null) {
                        Circle circle = inputsShown.get(marker);
                        if (circle != null) {
                            circle.setRadius(device.getDistance());
                        }
                    }
                }
            }
        });
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public boolean onMyLocationButtonClick() {
        // With no pinned floor, pressing the location button also switches the view back to the
        // device's real floor. Returning false keeps the map's default behaviour of moving the
        // camera to the location.
        if (floorID == null && currentFloor != realFloor) {
            setFloor(realFloor, true);
        }
        followingPositioning = true;

        return false;
    }

    @Override
    public void onMapClick(LatLng position) {
        pathfindingTo(position.latitude, position.longitude, currentFloor != null ? currentFloor.getID() : null, false);
    }

    /**
     * Start pathfinding from the current position to given position
     * setPathfinding needs to be enabled (default)
     *
     * @param lat latitude to pathfind towards
     * @param lon longitude to pathfind towards
     * @param floorID id of floor to pathfind towards or null
     * @param api whether the method has been called from the public API
     */
    private void pathfindingTo(double lat, double lon, @Nullable String floorID, boolean api) {
        if (pathfinding && positioning && lastLocation != null && realFloor != null && currentFloor != null) {
            boolean deleted = pathInfo != null;
            if (deleted) {
                deletePathfinding();
            }
            // A map tap while a route exists only clears it (it acts as a toggle). A call through
            // the public API clears the old route and always computes a new one.
            if (!deleted || api) {
                ProximiioPlace place = (ProximiioPlace)realFloor.getParent();
                if (place != null) {
                    String currentID = realFloor.getID();
                    ProximiioPathfindingResult result = place.getPath(lastLocation.getLatitude(), lastLocation.getLongitude(), lat, lon, currentID, floorID);
                    if (result != null) {
                        ArrayList<LatLng> segment = new ArrayList<>(result.getPath().size());
                        String previousFloorID = null;
                        double communicationLat = 0;
                        double communicationLon = 0;
                        for (ProximiioPathfindingNode node: result.getPath()) {
                            // At each change of floor along the route, the segment so far is
                            // closed on the old floor. An arrow is then placed at the last point
                            // before the change and at the first point after it, each pointing
                            // toward the other floor.
                            if (previousFloorID != null && !previousFloorID.equals(node.getFloorID())) {
                                addPathImage(previousFloorID, communicationLat, communicationLon, node.getFloorID());
                                addPathImage(node.getFloorID(), node.getLat(), node.getLon(), previousFloorID);
                                addPathPolyline(previousFloorID, segment);
                                segment.clear();
                            }
                            previousFloorID = node.getFloorID();
                            communicationLat = node.getLat();
                            communicationLon = node.getLon();
                            segment.add(new LatLng(node.getLat(), node.getLon()));
                        }
                        // A trailing segment with a single point would be a degenerate line, so
                        // only the final segment with at least two points is drawn.
                        if (segment.size() > 1 && previousFloorID != null) {
                            addPathPolyline(previousFloorID, segment);
                        }

                        pathInfo = result;
                        //noinspection ConstantConditions
                        updatePathfindingFloor(currentFloor.getID());
                    }
                }
            }
        }
    }

    /**
     * Add polyline segment on given floor
     *
     * @param floorID floor to show segment on
     * @param segment polyline points
     */
    private void addPathPolyline(String floorID, ArrayList<LatLng> segment) {
        path.put(floorID, map.addPolyline(new PolylineOptions().addAll(segment).zIndex(3f).clickable(false).color(pathColor).width(pathWidth)));
    }

    /**
     * Add path marker according to floor comparison
     *
     * @param communicationFloor id of floor to show marker on
     * @param lat latitude of marker
     * @param lon longitude of marker
     * @param externalFloor id of opposite floor
     */
    private void addPathImage(String communicationFloor, double lat, double lon, String externalFloor) {
        ProximiioFloor floor1 = null;
        ProximiioFloor floor2 = null;
        ArrayList<GroundOverlay> images = pathImages.get(communicationFloor);
        if (images == null) {
            images = new ArrayList<>();
            pathImages.put(communicationFloor, images);
        }
        ProximiioFloor.Comparator comparator = new ProximiioFloor.Comparator();
        for (ProximiioFloor floor: currentFloors) {
            if (floor.getID().equals(communicationFloor)) {
                floor1 = floor;
            } else if (floor.getID().equals(externalFloor)) {
                floor2 = floor;
            }
        }
        // The icon is chosen from the comparator's ordering of the marker's floor against the
        // opposite floor: below zero gives the up arrow, above zero gives the down arrow, and zero
        // gives the two-way arrow.
        int compare = comparator.compare(floor1, floor2);
        int markerResource = compare < 0 ? R.drawable.arrow_up_black : compare > 0 ? R.drawable.arrow_down_black : R.drawable.arrow_up_down;
        images.add(map.addGroundOverlay(new GroundOverlayOptions().image(BitmapDescriptorFactory.fromResource(markerResource)).zIndex(4f).position(new LatLng(lat, lon), 1f)));
    }

    /**
     * Delete pathfinding polylines and pathfinding images
     */
    private void deletePathfinding() {
        if (pathInfo != null) {
            pathInfo = null;
            for (Polyline poly: path.values()) {
                poly.remove();
            }
            path.clear();

            for (ArrayList<GroundOverlay> images: pathImages.values()) {
                for (GroundOverlay image: images) {
                    image.remove();
                }
            }
            pathImages.clear();
        }
    }

    /**
     * Try to enable location on map
     */
    private void tryEnableLocation() {
        if (positioning && !locationEnabled) {
            try {
                map.setMyLocationEnabled(true);
                if (autoRotateAndFollow) {
                    // The rate is given in microseconds, so 1000000 asks for roughly one heading
                    // sample per second.
                    sensorManager.registerListener(this, sensor, HEADING_UPDATE_RATE);
                }
                locationEnabled = true;
            } catch (SecurityException ignore) {}
        }
    }

    /**
     * Disable location on map
     */
    private void tryDisableLocation() {
        if (locationEnabled) {
            try {
                map.setMyLocationEnabled(false);
            } catch (SecurityException ignore) {}
            // locationEnabled is cleared even if disabling threw, so a later enable attempt is not
            // skipped.
            locationEnabled = false;
        }
    }

    /**
     * Update blue dot position
     *
     * @param lat Latitude position
     * @param lon Longitude position
     * @param accuracy Horizontal accuracy of the position
     */
    private void setPosition(double lat, double lon, double accuracy) {
        if (positioning) {
            if (!locationEnabled) {
                tryEnableLocation();
            }

            Location location = new Location("Proximiio");
            location.setLatitude(lat);
            location.setLongitude(lon);
            // An infinite or negative accuracy is replaced by the last valid value, so the blue
            // dot and the heat map radius never receive an unusable number. Before any valid fix,
            // previousAccuracy is 0.
            if (Double.isInfinite(accuracy) || accuracy < 0) {
                accuracy = previousAccuracy;
            } else {
                previousAccuracy = (float) accuracy;
            }
            location.setAccuracy((float) accuracy);

            // Declination depends on position and time, so it is recomputed on every fix at sea
            // level (altitude 0). The rotation vector azimuth is magnetic, and getBearing adds
            // this value to turn it into a true bearing.
            GeomagneticField field = new GeomagneticField((float) lat, (float) lon, 0, System.currentTimeMillis());
            declination = field.getDeclination();

            if (autoRotateAndFollow) {
                location.setBearing(getBearing());
            }

            lastLocation = location;
            LatLng position = new LatLng(lat, lon);
            // The first fix after positioning is (re)enabled jumps straight to
            // initialPositioningZoom without animating. Later fixes either re-center with the
            // heading in auto-rotate mode, or pan only while the user has not dragged the map
            // away.
            if (!zoomed) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, initialPositioningZoom));
                zoomed = true;
            } else if (autoRotateAndFollow) {
                followingPositioning = true;
                // Resetting lastUpdate here makes onSensorChanged wait another full interval, so a
                // position update and a sensor update do not both animate the camera back to back.
                lastUpdate = System.nanoTime();
                updateCameraBearing();
            } else if (followPositioning && followingPositioning) {
                map.animateCamera(CameraUpdateFactory.newLatLng(position));
            }

            // The heat map is drawn one fix behind: the circle is placed at the previous position,
            // using the accuracy that was just stored. The very first fix after enabling only
            // records heatMapPosition. A repeated identical coordinate adds nothing, so standing
            // still does not stack circles.
            if (showHeatMap && heatMapPosition != null && (heatMapPosition.latitude != lat || heatMapPosition.longitude != lon)) {
                String floorID = null;
                if (realFloor != null) {
                    floorID = realFloor.getID();
                }
                // The radius is clamped to at least 1.5 m so that a fix with very small or zero
                // accuracy still leaves a visible dot. Circles recorded on another floor are
                // created hidden and are shown again by updateHeatMapFloor when that floor is
                // selected.
                Circle circle = map.addCircle(new CircleOptions().center(heatMapPosition).fillColor(heatMapColor).strokeColor(0).strokeWidth(0).radius(Math.max(previousAccuracy, 1.5f)).zIndex(2f).visible(testHeatMapEntry(floorID)));
                heatMapEntries.put(circle, floorID);

                // LinkedHashMap keeps insertion order, so the first key is always the oldest
                // circle. Evicting one per insertion keeps the count at maxHeatMapEntries, for
                // example at most 25 with the Builder default.
                if (heatMapEntries.size() > maxHeatMapEntries) {
                    circle = heatMapEntries.keySet().iterator().next();
                    heatMapEntries.remove(circle);
                    circle.remove();
                }
            }
            heatMapPosition = position;

            if (locationListener != null && locationEnabled) {
                locationListener.onLocationChanged(lastLocation);
            }

            // The route is dropped automatically once the position comes within pathEndDistance of
            // its end, for example 2 m by default. The real floor is passed along so that arriving
            // on another floor does not count.
            if (pathInfo != null && pathInfo.isFinished(lat, lon, pathEndDistance, realFloor != null ? realFloor.getID() : null)) {
                deletePathfinding();
            }

            if (floorIndicator != null) {
                floorIndicator.setPosition(position);
            } else if (floorIndicatorStatus != 0) {
                createFloorIndicator();
            }
        }
    }

    /**
     * Sets a new current floor
     *
     * @param floor New current floor
     * @param setIndex Whether to set current floor index
     */
    private void setFloor(@Nullable ProximiioFloor floor, boolean setIndex) {
        // currentFloor has to be assigned before markers and heat map entries are rebuilt, because
        // testEntry and testHeatMapEntry filter against it.
        currentFloor = floor;
        markerQueue.clear();
        deleteAllMarkers();
        createAllMarkers();
        updateHeatMapFloor();
        updateFloorIndicator();
        // With no floor, or with floor plans turned off, this branch calls createFloorPlan, which
        // draws nothing in those cases; any existing overlay remains. An overlay is removed here
        // only when the new floor has no plan.
        if (floor == null || !showFloorPlan || floor.hasFloorPlan()) {
            createFloorPlan();
        } else {
            deleteFloorPlan();
        }

        if (floor != null) {
            // When the floor belongs to a building not yet in currentFloors, the list is rebuilt
            // from that building's children and sorted. The index is then always recalculated,
            // even when the caller passed setIndex = false.
            if (!currentFloors.contains(floor) && floor.getParent() != null) {
                currentFloors.clear();
                for (ProximiioNetworkObject item: floor.getParent().getChildren()) {
                    currentFloors.add((ProximiioFloor) item);
                }
                Collections.sort(currentFloors, new ProximiioFloor.Comparator());
                setIndex = true;
            }
            if (setIndex && currentFloors.contains(floor)) {
                currentFloorIndex = currentFloors.indexOf(floor);
            }
            updatePathfindingFloor(floor.getID());
        } else {
            // With no floor, the floor list is emptied, so floorUp and floorDown do nothing until
            // a floor is set again.
            currentFloors.clear();
        }

        if (listener != null) {
            listener.changedFloor(floor);
        }
    }

    /**
     * Sort currentFloors and update currentFloorIndex according to current floor
     */
    private void updateFloors() {
        Collections.sort(currentFloors, new ProximiioFloor.Comparator());
        if (currentFloor != null) {
            currentFloorIndex = currentFloors.indexOf(currentFloor);
            if (realFloor != null) {
                updateFloorIndicator();
            }
        }
    }

    /**
     * Update pathfinding polyline and image visibility based on floorID
     *
     * @param floorID Floor to show
     */
    private void updatePathfindingFloor(String floorID) {
        for (Map.Entry<String, Polyline> entry: path.entrySet()) {
            entry.getValue().setVisible(entry.getKey().equals(floorID));
        }
        for (Map.Entry<String, ArrayList<GroundOverlay>> entry: pathImages.entrySet()) {
            for (GroundOverlay image: entry.getValue()) {
                image.setVisible(entry.getKey().equals(floorID));
            }
        }
    }

    /**
     * Update heatmap visible entries based on current floor
     */
    private void updateHeatMapFloor() {
        for (Map.Entry<Circle, String> entry : heatMapEntries.entrySet()) {
            entry.getKey().setVisible(testHeatMapEntry(entry.getValue()));
        }
    }

    /**
     * Test if heat map entry is on current floor/no floor
     *
     * @param floor floor to test
     * @return test result
     */
    private boolean testHeatMapEntry(@Nullable String floor) {
        return currentFloor == null || currentFloor.getID().equals(floor);
    }

    /**
     * Update floor indicator based on current floor and real floor
     */
    private void updateFloorIndicator() {
        // The indicator is updated only when the device's real floor is in the same floor list as
        // the viewed floor. Otherwise the previous status and marker are left untouched.
        if (realFloor != null && currentFloor != null && currentFloors.contains(realFloor)) {
            ProximiioFloor.Comparator comparator = new ProximiioFloor.Comparator();
            int compare = comparator.compare(realFloor, currentFloor);
            int previous = floorIndicatorStatus;
            floorIndicatorStatus = compare;

            // The marker is rebuilt only when the sign of the comparison changes, because the
            // arrow icon and anchor depend on the sign alone. An equal floor removes the
            // indicator.
            if (compare < 0) {
                if (previous >= 0) {
                    deleteFloorIndicator();
                    createFloorIndicator();
                }
            } else if (compare > 0) {
                if (previous <= 0) {
                    deleteFloorIndicator();
                    createFloorIndicator();
                }
            } else {
                deleteFloorIndicator();
            }
        }
    }

    /**
     * Set floor from currentFloorIndex
     */
    private void setFloorFromIndex() {
        if (currentFloor != null && currentFloor.getParent() != null) {
            // Stepping past either end only pulls the index back into range and does not change
            // the floor. Only an index already in range switches floors, and it keeps that index
            // rather than searching for the floor again.
            if (currentFloorIndex < 0) {
                currentFloorIndex = 0;
            } else if (currentFloorIndex > currentFloors.size() - 1) {
                currentFloorIndex = currentFloors.size() - 1;
            } else {
                setFloor(currentFloors.get(currentFloorIndex), false);
            }
        }
    }

    /**
     * Create floor indicator depending on floor indicator status on current position
     */
    private void createFloorIndicator() {
        if (positioning && lastLocation != null && showFloorIndicator) {
            // The anchor places the arrow's tip on the location. With a positive status, the up
            // arrow hangs above the blue dot (anchor at the bottom edge). Otherwise, the down
            // arrow sits below it (anchor at the top edge). zIndex 5 keeps it above the path
            // layers.
            floorIndicator = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(floorIndicatorStatus > 0 ? R.drawable.arrow_up_black : R.drawable.arrow_down_black))
                    .anchor(.5f, floorIndicatorStatus > 0 ? 1f : 0f).position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())).zIndex(5));
        }
    }

    /**
     * Delete floor indicator
     */
    private void deleteFloorIndicator() {
        if (floorIndicator != null) {
            floorIndicator.remove();
            floorIndicator = null;
        }
    }

    /**
     * Create input/geofence markers depending on booleans showInputMarkers, showGeofenceMarkers
     */
    private void createAllMarkers() {
        markerQueue.clear();
        createTypeMarkers(showInputMarkers, inputs);
        createTypeMarkers(showGeofenceMarkers, geofences);
        if (clusterManager != null) {
            clusterManager.cluster();
        }
    }

    /**
     * Delete all markers
     */
    private void deleteAllMarkers() {
        if (clusterManager != null) {
            deleteTypeMarkers(ProximiioNetworkObject.ObjectType.INPUTS, currentInputs);
            deleteTypeMarkers(ProximiioNetworkObject.ObjectType.GEOFENCES, currentGeofences);
            clusterManager.cluster();
        } else {
            markerQueue.clear();
        }
    }

    /**
     * Create markers of type type
     *
     * @param enabled Whether the type of marker is enabled
     * @param networkObjects List to iterate through, source should contain pointers to network objects
     */
    private void createTypeMarkers(boolean enabled, ArrayList<? extends ProximiioNetworkObject> networkObjects) {
        if (enabled) {
            // clusterInit suppresses the re-cluster that itemToMap performs for every single item,
            // so a bulk load clusters once afterward. If the manager does not exist yet, items go
            // to markerQueue instead.
            clusterInit = true;
            for (ProximiioNetworkObject networkObject: networkObjects) {
                possibleEntry(networkObject);
            }
            clusterInit = false;
        }
    }

    /**
     * Create input markers depending on booleans showInputMarkers
     */
    private void createInputMarkers() {
        removeFromQueue(ProximiioNetworkObject.ObjectType.INPUTS);
        createTypeMarkers(showInputMarkers, inputs);
        if (clusterManager != null) {
            clusterManager.cluster();
        }
    }

    /**
     * Create geofence markers depending on boolean showGeofenceMarkers
     */
    private void createGeofenceMarkers() {
        removeFromQueue(ProximiioNetworkObject.ObjectType.GEOFENCES);
        createTypeMarkers(showGeofenceMarkers, geofences);
        if (clusterManager != null) {
            clusterManager.cluster();
        }
    }

    /**
     * Delete all markers of type type
     *
     * @param type Type of marker
     * @param listReference map of the shown markers of this type
     */
    private void deleteTypeMarkers(ProximiioNetworkObject.ObjectType type, HashMap<String, ProximiioMapItem> listReference) {
        // Without a cluster manager, no markers exist yet, so deletion means dropping the queued
        // objects of this type instead.
        if (clusterManager != null) {
            for (HashMap.Entry marker: listReference.entrySet()) {
                clusterManager.removeItem((ProximiioMapItem) marker.getValue());
            }
            listReference.clear();

            switch (type) {
                case GEOFENCES:
                    deleteGeofencesShown();
                    break;
                case INPUTS:
                    deleteInputsShown();
                    break;
                default:
                    break;
            }
        } else {
            removeFromQueue(type);
        }
    }

    /**
     * Delete all input circles that are showing
     */
    private void deleteInputsShown() {
        for (Circle circle: inputsShown.values()) {
            circle.remove();
        }
        inputsShown.clear();
    }

    /**
     * Delete all geofence circles and polygons that are showing
     */
    private void deleteGeofencesShown() {
        for (Circle circle: geofencesShown.values()) {
            circle.remove();
        }
        for (Polygon polygon: polygonsShown.values()) {
            polygon.remove();
        }
        geofencesShown.clear();
        polygonsShown.clear();
    }

    /**
     * Delete all input markers
     */
    private void deleteInputMarkers() {
        deleteTypeMarkers(ProximiioNetworkObject.ObjectType.INPUTS, currentInputs);
        if (clusterManager != null) {
            clusterManager.cluster();
        }
    }

    /**
     * Delete all geofence markers
     */
    private void deleteGeofenceMarkers() {
        deleteTypeMarkers(ProximiioNetworkObject.ObjectType.GEOFENCES, currentGeofences);
        if (clusterManager != null) {
            clusterManager.cluster();
        }
    }

    /**
     * Remove items of type type from marker queue
     *
     * @param type type of items to remove
     */
    private void removeFromQueue(ProximiioNetworkObject.ObjectType type) {
        Iterator<ProximiioNetworkObject> iterator = markerQueue.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getType() == type) {
                iterator.remove();
            }
        }
    }

    /**
     * Add networkObject to the map if it should be visible
     *
     * @param networkObject network object to test
     */
    private void possibleEntry(ProximiioNetworkObject networkObject) {
        if (testEntry(networkObject)) {
            addEntry(networkObject);
        }
    }

    /**
     * Test whether networkObject should be visible on map
     *
     * @param networkObject network object to test
     */
    private boolean testEntry(ProximiioNetworkObject networkObject) {
        // An object is shown only if its ID passes both lists and, when a floor is selected, the
        // second entry of getParents(2) is that same floor object. This is an identity comparison.
        // With no current floor, every listed object passes the floor test.
        return passInclude(networkObject.getID()) && passExclude(networkObject.getID()) && (currentFloor == null || networkObject.getParents(2)[1] == currentFloor);
    }

    /**
     * Checks whether given ID passes inclusion list check
     *
     * @param id network object to test
     */
    private boolean passInclude(String id) {
        return passCheck(id, includeMarkers, true);
    }

    /**
     * Checks whether given ID passes exclusion list check
     *
     * @param id network object to test
     */
    private boolean passExclude(String id) {
        return passCheck(id, excludeMarkers, false);
    }

    /**
     * Checks whether given ID passes given list check
     *
     * @param id network object to test
     * @param list list to check from
     * @param testResult result to return if found
     */
    private boolean passCheck(String id, @Nullable String[] list, boolean testResult) {
        // With no list, the check passes. With a list, the result is testResult on a match and its
        // opposite otherwise. This gives include = "only listed IDs" and exclude = "all but listed
        // IDs". An empty include array therefore hides every marker, while an empty exclude array
        // hides none.
        boolean pass = true;
        if (list != null) {
            pass = !testResult;
            for (String listID: list) {
                if (id.equals(listID)) {
                    pass = testResult;
                    break;
                }
            }
        }

        return pass;
    }

    /**
     * Add networkObject to be visible on map and to the pool of items
     *
     * @param networkObject network object to add
     */
    private void addEntry(ProximiioNetworkObject networkObject) {
        if (networkObject.getType() == ProximiioNetworkObject.ObjectType.INPUTS) {
            if (showInputMarkers) {
                inputToMap((ProximiioInput) networkObject);
            }
        } else if (networkObject.getType() == ProximiioNetworkObject.ObjectType.GEOFENCES && showGeofenceMarkers) {
            geofenceToMap((ProximiioGeofence) networkObject);
        }
    }

    /**
     * Create input marker
     *
     * @param input input to create map marker from
     */
    private void inputToMap(ProximiioInput input) {
        if (clusterManager != null) {
            ProximiioMapItem marker = new ProximiioMapItem(input.getLat(), input.getLon(), input.getName());
            currentInputs.put(input.getID(), marker);
            itemToMap(marker);
        } else {
            // Markers need the cluster manager, which only exists after an application is
            // activated. Until then the object itself is queued; the set removes duplicates when
            // the same object is queued twice.
            markerQueue.add(input);
        }
    }

    /**
     * Create geofence marker
     *
     * @param geofence geofence to create map marker from
     */
    private void geofenceToMap(ProximiioGeofence geofence) {
        if (clusterManager != null) {
            ProximiioMapItem marker;
            if (geofence.getPolygon() != null) {
                marker = new ProximiioMapItem(geofence.getLat(), geofence.getLon(), geofence.getPolygon(), geofence.getName());
            } else {
                marker = new ProximiioMapItem(geofence.getLat(), geofence.getLon(), geofence.getRadius(), geofence.getName());
            }

            currentGeofences.put(geofence.getID(), marker);
            itemToMap(marker);
        } else {
            markerQueue.add(geofence);
        }
    }

    /**
     * Add ProximiioMapItem to map
     */
    private void itemToMap(ProximiioMapItem marker) {
        if (clusterManager != null) {
            clusterManager.addItem(marker);
            if (!clusterInit) {
                clusterManager.cluster();
            }
        }
    }

    /**
     * Create ClusterManager and fill it with items from markerQueue
     *
     * @param application current application
     */
    private void setClusterManager(@NonNull ProximiioApplication application) {
        if (clusterManager == null && clusterRenderer == null) {
            clusterManager = new ClusterManager<>(context, map);
            clusterRenderer = new ProximiioMapRenderer(context, map, clusterManager, application, inputMarkerColor, geofenceMarkerColor, clusterMarkers);
            clusterManager.setRenderer(clusterRenderer);
            clusterRenderer.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ProximiioMapItem>() {
                @Override
                public boolean onClusterItemClick(ProximiioMapItem item) {
                    // Tapping an item toggles its area overlay. A second tap removes what the
                    // first one added. Returning false lets the map still run its default
                    // marker-click handling.
                    switch (item.getType()) {
                        case INPUTS:
                            Circle inputCircle = inputsShown.remove(item);
                            if (inputCircle == null) {
                                inputsShown.put(item, map.addCircle(new CircleOptions().center(item.getPosition()).strokeColor(inputMarkerAreaColor).strokeWidth(5).zIndex(1f)));
                            } else {
                                inputCircle.remove();
                            }
                            break;
                        case GEOFENCES:
                            // A geofence with a polygon toggles a filled polygon; one without a
                            // polygon toggles a circle with the geofence radius. Both use the area
                            // color at zIndex 1, below the heat map and the path.
                            if (item.getPolygon() != null) {
                                Polygon polygon = polygonsShown.remove(item);
                                if (polygon == null) {
                                    polygonsShown.put(item, map.addPolygon(new PolygonOptions().fillColor(geofenceMarkerAreaColor).addAll(item.getPolygon()).strokeColor(0).strokeWidth(0).zIndex(1f).geodesic(false)));
                                } else {
                                    polygon.remove();
                                }
                            } else {
                                Circle geofenceCircle = geofencesShown.remove(item);
                                if (geofenceCircle == null) {
                                    geofencesShown.put(item, map.addCircle(new CircleOptions().center(item.getPosition()).radius(item.getRadius()).fillColor(geofenceMarkerAreaColor).strokeColor(0).strokeWidth(0).zIndex(1f)));
                                } else {
                                    geofenceCircle.remove();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });

            // Objects that arrived before any application was activated were queued in
            // markerQueue. They are now added in bulk with a single clustering pass, and the queue
            // is emptied so they are not added twice.
            if (!markerQueue.isEmpty()) {
                clusterInit = true;
                for (ProximiioNetworkObject networkObject: markerQueue) {
                   addEntry(networkObject);
                }
                clusterManager.cluster();
                markerQueue.clear();
                clusterInit = false;
            }
        }
    }

    /**
     * Update cluster markers on camera idle
     */
    @Override
    public void onCameraIdle() {
        // The cluster manager needs camera idle events to recluster at the new zoom level.
        if (clusterManager != null) {
            clusterManager.onCameraIdle();
        }
    }

    /**
     * Notify cluster manager that marker is clicked
     *
     * @param marker marker clicked
     * @return whether the click event is consumed
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Without a cluster manager, the click is not consumed, so the map handles it by default.
        return clusterManager != null && clusterManager.onMarkerClick(marker);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only a user gesture stops following; camera moves started by this class or by API calls
        // do not.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            followingPositioning = false;
        }
    }

    /**
     * Update camera orientation when heading is updated
     *
     * @param event SensorEvent of the changed event
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] matrix = new float[16];
        SensorManager.getRotationMatrixFromVector(matrix, event.values);
        float[] orientation = new float[3];
        SensorManager.getOrientation(matrix, orientation);

        double azimuth = orientation[0];
        // The angles form a ring buffer of SAMPLES (14) azimuths in radians. Once the index wraps
        // back to 0, anglesFull stays true and every later mean uses all 14 slots.
        angles[angleIndex] = azimuth;
        if (angleIndex == angles.length-1) {
            angleIndex = 0;
            anglesFull = true;
        } else {
            angleIndex++;
        }

        double mean = 0;
        // Until the buffer has wrapped once, only the leading slots take part in the mean. The
        // single-slot case skips the trigonometry.
        int size = anglesFull ? angles.length : angleIndex;
        if (size == 1) {
            mean = angles[0];
        } else {
            // This is a circular mean: it sums unit vectors and takes atan2 of the totals instead
            // of averaging the raw radians. Without it, headings on both sides of the wrap point
            // would cancel out. For example, the plain average of +179° and -179° is 0°, while the
            // vector mean correctly gives 180°.
            double x = 0;
            double y = 0;
            for (int n = 0; n < size; n++) {
                double angle = angles[n];
                x += Math.sin(angle);
                y += Math.cos(angle);
            }

            mean = Math.atan2(x, y);
        }

        long now = System.nanoTime();

        // From here on the mean is in degrees, because getBearing adds it directly to the
        // declination, which is also in degrees.
        mean = Math.toDegrees(mean);

        lastMean = mean;

        // The elapsed time is cut to whole seconds by integer division before the comparison, so
        // the camera turns only once at least five full seconds have passed. For example, 4.9 s
        // gives 4, which is not above 4, while 5.0 s gives 5, which passes. This throttles camera
        // animations, whereas heading samples are still averaged on every event.
        if (map != null && lastLocation != null && (now - lastUpdate )/ 1000000000 > MIN_MAP_UPDATE_RATE) {
            lastUpdate = now;
            updateCameraBearing();
            lastLocation.setBearing(getBearing());
            if (locationListener != null) {
                locationListener.onLocationChanged(lastLocation);
            }
        }
    }

    /**
     * Required by sensor listener event
     *
     * @param sensor changed sensor
     * @param accuracy changed sensor accuracy
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Calculate bearing from the averaged heading and the magnetic declination
     *
     * @return heading bearing in degrees
     */
    private float getBearing() {
        // lastMean is the averaged magnetic azimuth in degrees; adding the declination gives a
        // true bearing. For example, 90° plus a declination of 5° gives 95°.
        return (float)(lastMean + declination);
    }

    /**
     * Update map camera bearing
     */
    private void updateCameraBearing() {
        if (lastLocation != null) {
            // The current zoom and tilt are copied from the camera, and only the target and the
            // bearing are replaced.
            map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder(map.getCameraPosition()).target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())).bearing(getBearing()).build()));
        }
    }

    /**
     * Delete heatmap circles and clear entries
     */
    private void deleteHeatMap() {
        for (Circle circle: heatMapEntries.keySet()) {
            circle.remove();
        }
        heatMapEntries.clear();
    }

    /**
     * Delete floor plan
     */
    private void deleteFloorPlan() {
        if (floorPlan != null) {
            floorPlan.remove();
        }
    }

    /**
     * Delete things related to positioning. Stop listening for events
     */
    private void disablePositioning() {
        // Clearing zoomed makes the next fix after re-enabling jump to the initial zoom again.
        zoomed = false;
        if (autoRotateAndFollow) {
            sensorManager.unregisterListener(this);
        }
        tryDisableLocation();
        deleteHeatMap();
        heatMapPosition = null;
        deleteFloorIndicator();
        deletePathfinding();
    }

    /**
     * Create floor plan of current floor
     */
    private void createFloorPlan() {
        if (currentFloor != null && showFloorPlan && currentFloor.hasFloorPlan()) {
            currentFloor.requestFloorPlanImage(context, imageCallback);
        }
    }

    /**
     * Move to the floor above
     */
    public void floorUp() {
        // A single floor gives nothing to step through. The index is moved first, and
        // setFloorFromIndex then range-checks it.
        if (currentFloors.size() > 1) {
            currentFloorIndex++;
            setFloorFromIndex();
        }
    }

    /**
     * Move to floor below
     */
    public void floorDown() {
        if (currentFloors.size() > 1) {
            currentFloorIndex--;
            setFloorFromIndex();
        }
    }

    /**
     * Start pathfinding from the current position to given position
     *
     * @param lat latitude to pathfind towards
     * @param lon longitude to pathfind towards
     * @param floor id of floor to pathfind towards or null
     * @see #pathfindingTo(double, double, String, boolean)
     */
    @SuppressWarnings("WeakerAccess")
    public void pathfindingTo(double lat, double lon, @Nullable String floor) {
        pathfindingTo(lat, lon, floor, true);
    }

    /**
     * Getter for autoRotateAndFollow
     *
     * @return enabled
     */
    public boolean isAutoRotateAndFollow() {
        return autoRotateAndFollow;
    }

    /**
     * Getter for positioning
     *
     * @return enabled
     */
    public boolean isPositioning() {
        return positioning;
    }

    /**
     * Getter for showFloorPlan
     *
     * @return enabled
     */
    public boolean isShowFloorPlan() {
        return showFloorPlan;
    }

    /**
     * Getter for showInputMarkers
     *
     * @return enabled
     */
    public boolean isShowInputMarkers() {
        return showInputMarkers;
    }

    /**
     * Getter for showGeofenceMarkers
     *
     * @return enabled
     */
    public boolean isShowGeofenceMarkers() {
        return showGeofenceMarkers;
    }

    /**
     * Getter for showHeatMap
     *
     * @return enabled
     */
    public boolean isShowHeatMap() {
        return showHeatMap;
    }

    /**
     * Getter for showFloorIndicator
     *
     * @return enabled
     */
    public boolean isShowFloorIndicator() {
        return showFloorIndicator;
    }

    /**
     * Getter for pathfinding
     *
     * @return enabled
     */
    public boolean isPathfinding() {
        return pathfinding;
    }

    /**
     * Getter for followPositioning
     *
     * @return enabled
     */
    public boolean isFollowPositioning() {
        return followPositioning;
    }

    /**
     * Getter for the preferred floorID
     *
     * @return ID of focused floor
     */
    @SuppressWarnings("UnusedDeclaration")
    @Nullable
    public String getFloorID() {
        return floorID;
    }

    /**
     * Getter for maxHeatMapEntries
     *
     * @return maxHeatMapEntries
     */
    @SuppressWarnings("unused")
    public int getMaxHeatMapEntries() {
        return maxHeatMapEntries;
    }

    /**
     * Getter for pathWidth
     *
     * @return pathWidth
     */
    @SuppressWarnings("WeakerAccess")
    public int getPathWidth() {
        return pathWidth;
    }

    /**
     * Getter for pathEndDistance
     *
     * @return pathEndDistance
     */
    @SuppressWarnings("unused")
    public double getPathEndDistance() {
        return pathEndDistance;
    }

    /**
     * Getter for clusterMarkers
     *
     * @return clusterMarkers
     */
    @SuppressWarnings("unused")
    public ClusterState getClusterMarkers() {
        return clusterMarkers;
    }

    /**
     * Getter for pathColor
     *
     * @return pathColor
     */
    @SuppressWarnings("unused")
    public int getPathColor() {
        return pathColor;
    }

    /**
     * Getter for heatMapColor
     *
     * @return heatMapColor
     */
    @SuppressWarnings("unused")
    public int getHeatMapColor() {
        return heatMapColor;
    }

    /**
     * Getter for inputMarkerColor
     *
     * @return inputMarkerColor
     */
    @SuppressWarnings("unused")
    public float getInputMarkerColor() {
        return inputMarkerColor;
    }

    /**
     * Getter for geofenceMarkerColor
     *
     * @return geofenceMarkerColor
     */
    @SuppressWarnings("unused")
    public float getGeofenceMarkerColor() {
        return geofenceMarkerColor;
    }

    /**
     * Getter for inputMarkerAreaColor
     *
     * @return inputMarkerAreaColor
     */
    public int getInputMarkerAreaColor() {
        return inputMarkerAreaColor;
    }

    /**
     * Getter for geofenceMarkerAreaColor
     *
     * @return geofenceMarkerAreaColor
     */
    public int getGeofenceMarkerAreaColor() {
        return geofenceMarkerAreaColor;
    }

    /**
     * Getter for initialPositioningZoom
     *
     * @return initialPositioningZoom
     */
    @SuppressWarnings("unused")
    public float getInitialPositioningZoom() {
        return initialPositioningZoom;
    }

    /**
     * Getter for listener
     *
     * @return listener
     */
    @SuppressWarnings("unused")
    @Nullable
    public Listener getListener() {
        return listener;
    }

    /**
     * Getter for includeMarkers
     *
     * @return includeMarkers
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    @Nullable
    public String[] getIncludeMarkers() {
        return includeMarkers;
    }

    /**
     * Getter for excludeMarkers
     *
     * @return excludeMarkers
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    @Nullable
    public String[] getExcludeMarkers() {
        return excludeMarkers;
    }

    /**
     * Setter for autoRotateAndFollow
     *
     * @param autoRotateAndFollow true to enable
     */
    public void setAutoRotateAndFollow(boolean autoRotateAndFollow) {
        boolean previous = this.autoRotateAndFollow;
        // The option can only be enabled when a rotation-vector sensor exists. The sensor listener
        // is registered or unregistered only when the effective value actually changes.
        this.autoRotateAndFollow = autoRotateAndFollow && sensor != null;
        if (!previous && this.autoRotateAndFollow) {
            sensorManager.registerListener(this, sensor, HEADING_UPDATE_RATE);
        } else if (previous && !this.autoRotateAndFollow) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Setter for positioning
     *
     * @param positioning true to enable
     */
    @SuppressWarnings("unused")
    public void setPositioning(boolean positioning) {
        boolean previous = this.positioning;
        this.positioning = positioning;
        if (this.positioning && !previous) {
            tryEnableLocation();
            // The map's blue dot is fed from this source, not from the platform provider.
            // setPosition pushes locations into the listener the map hands over on activate.
            map.setLocationSource(new LocationSource() {
                @Override
                public void activate(OnLocationChangedListener onLocationChangedListener) {
                    locationListener = onLocationChangedListener;
                }

                @Override
                public void deactivate() {
                    locationListener = null;
                }
            });
        } else if (!this.positioning && previous) {
            disablePositioning();
        }
    }

    /**
     * Setter for showFloorPlan
     *
     * @param showFloorPlan true to enable
     */
    public void setShowFloorPlan(boolean showFloorPlan) {
        boolean previous = this.showFloorPlan;
        this.showFloorPlan = showFloorPlan;
        if (this.showFloorPlan && !previous) {
            createFloorPlan();
        } else if (!this.showFloorPlan && previous) {
            deleteFloorPlan();
        }
    }

    /**
     * Setter for preferred floorID
     *
     * @param floorID floor to be set as default
     */
    public void setFloorID(@Nullable String floorID) {
        String previous = this.floorID;
        this.floorID = floorID;
        // Clearing the pin returns the view to the real floor. A new pin that matches no known
        // floor clears the view to no floor; addedFloor selects it later if a floor with that ID
        // arrives.
        if (floorID == null && previous != null) {
            setFloor(realFloor, true);
        } else if (floorID != null && (previous == null || !floorID.equals(previous))) {
            for (ProximiioFloor floor: floors) {
                if (floor.getID().equals(floorID)) {
                    setFloor(floor, true);
                    return;
                }
            }
            setFloor(null, true);
        }
    }

    /**
     * Setter for showInputMarkers
     *
     * @param showInputMarkers true to enable
     */
    @SuppressWarnings("unused")
    public void setShowInputMarkers(boolean showInputMarkers) {
        boolean previous = this.showInputMarkers;
        this.showInputMarkers = showInputMarkers;
        if (this.showInputMarkers != previous) {
            if (this.showInputMarkers) {
                createInputMarkers();
            } else {
                deleteInputMarkers();
            }
        }
    }

    /**
     * Setter for showGeofenceMarkers
     *
     * @param showGeofenceMarkers true to enable
     */
    @SuppressWarnings("unused")
    public void setShowGeofenceMarkers(boolean showGeofenceMarkers) {
        boolean previous = this.showGeofenceMarkers;
        this.showGeofenceMarkers = showGeofenceMarkers;
        if (this.showGeofenceMarkers != previous) {
            if (this.showGeofenceMarkers) {
                createGeofenceMarkers();
            } else {
                deleteGeofenceMarkers();
            }
        }
    }

    /**
     * Setter for showHeatMap
     *
     * @param showHeatMap true to enable
     */
    @SuppressWarnings("unused")
    public void setShowPositionHeatMap(boolean showHeatMap) {
        boolean previous = this.showHeatMap;
        this.showHeatMap = showHeatMap;
        if (!this.showHeatMap && previous) {
            deleteHeatMap();
        }
    }

    /**
     * Setter for showFloorIndicator
     *
     * @param showFloorIndicator true to enable
     */
    public void setShowFloorIndicator(boolean showFloorIndicator) {
        boolean previous = this.showFloorIndicator;
        this.showFloorIndicator = showFloorIndicator;
        if (!this.showFloorIndicator && previous) {
            deleteFloorIndicator();
        }
    }

    /**
     * Setter for pathfinding
     *
     * @param pathfinding true to enable
     */
    @SuppressWarnings("unused")
    public void setPathfinding(boolean pathfinding) {
        boolean previous = this.pathfinding;
        this.pathfinding = pathfinding;
        if (!this.pathfinding && previous) {
            deletePathfinding();
        }
    }

    /**
     * Setter for followPositioning
     *
     * @param followPositioning true to enable
     */
    @SuppressWarnings("unused")
    public void setFollowPositioning(boolean followPositioning) {
        this.followPositioning = followPositioning;
        this.followingPositioning = followPositioning;
    }

    /**
     * Setter for maxHeatMapEntries
     *
     * @param maxHeatMapEntries how many entries to show
     */
    @SuppressWarnings("unused")
    public void setMaxHeatMapEntries(int maxHeatMapEntries) {
        this.maxHeatMapEntries = maxHeatMapEntries;
        if (heatMapEntries.size() > maxHeatMapEntries) {
            Circle circle;
            Iterator<Circle> iterator = heatMapEntries.keySet().iterator();

            // The oldest circles come first in iteration order and are removed until the count
            // fits. A negative limit empties the whole heat map.
            while (heatMapEntries.size() > maxHeatMapEntries && iterator.hasNext()) {
                circle = iterator.next();
                iterator.remove();
                circle.remove();
            }
        }
    }

    /**
     * Setter for pathWidth
     *
     * @param pathWidth width in pixels
     */
    @SuppressWarnings("WeakerAccess")
    public void setPathWidth(int pathWidth) {
        int previous = this.pathWidth;
        this.pathWidth = pathWidth;
        if (previous != this.pathWidth) {
            for (Polyline poly: path.values()) {
                poly.setWidth(pathWidth);
            }
        }
    }

    /**
     * Setter for pathEndDistance
     *
     * @param pathEndDistance distance to stop pathfinding when approaching in meters
     */
    @SuppressWarnings("unused")
    public void setPathEndDistance(double pathEndDistance) {
        this.pathEndDistance = pathEndDistance;
    }

    /**
     * Setter for clusterMarkers
     *
     * @param clusterMarkers ClusterState for markers
     */
    public void setClusterMarkers(ClusterState clusterMarkers) {
        ClusterState previous = this.clusterMarkers;
        this.clusterMarkers = clusterMarkers;
        if (clusterRenderer != null && this.clusterMarkers != previous) {
            clusterRenderer.setClusterState(this.clusterMarkers);
            if (clusterManager != null) {
                clusterManager.cluster();
            }
        }
    }

    /**
     * Setter for pathColor
     *
     * @param pathColor color of the pathfinding polyline
     */
    @SuppressWarnings("WeakerAccess")
    public void setPathColor(int pathColor) {
        int previous = this.pathColor;
        this.pathColor = pathColor;
        if (previous != this.pathColor) {
            for (Polyline poly: path.values()) {
                poly.setColor(pathColor);
            }
        }
    }

    /**
     * Setter for heatMapColor
     *
     * @param heatMapColor color of a heat map entry
     */
    @SuppressWarnings("unused")
    public void setHeatMapColor(int heatMapColor) {
        int previous = this.heatMapColor;
        this.heatMapColor = heatMapColor;
        if (this.heatMapColor != previous) {
            for (Circle circle: heatMapEntries.keySet()) {
                circle.setFillColor(heatMapColor);
            }
        }
    }

    /**
     * Setter for inputMarkerColor
     *
     * @param inputMarkerColor base hue of an input marker
     */
    @SuppressWarnings("unused")
    public void setInputMarkerColor(float inputMarkerColor) {
        float previous = this.inputMarkerColor;
        this.inputMarkerColor = inputMarkerColor;
        if (clusterRenderer != null && previous != this.inputMarkerColor) {
            clusterRenderer.setInputColor(inputMarkerColor);
            for (ProximiioMapItem item: currentInputs.values()) {
                Marker marker = clusterRenderer.getMarker(item);
                if (marker != null) {
                    marker.setIcon(BitmapDescriptorFactory.defaultMarker(inputMarkerColor));
                }
            }
        }
    }

    /**
     * Setter for geofenceMarkerColor
     *
     * @param geofenceMarkerColor base hue of a geofence marker
     */
    @SuppressWarnings("unused")
    public void setGeofenceMarkerColor(float geofenceMarkerColor) {
        float previous = this.geofenceMarkerColor;
        this.geofenceMarkerColor = geofenceMarkerColor;
        if (clusterRenderer != null && previous != this.geofenceMarkerColor) {
            clusterRenderer.setGeofenceColor(geofenceMarkerColor);
            for (ProximiioMapItem item: currentGeofences.values()) {
                Marker marker = clusterRenderer.getMarker(item);
                if (marker != null) {
                    marker.setIcon(BitmapDescriptorFactory.defaultMarker(geofenceMarkerColor));
                }
            }
        }
    }

    /**
     * Setter for geofenceMarkerAreaColor
     *
     * @param geofenceMarkerAreaColor color of the marker area
     */
    public void setGeofenceMarkerAreaColor(int geofenceMarkerAreaColor) {
        int previous = this.geofenceMarkerAreaColor;
        this.geofenceMarkerAreaColor = geofenceMarkerAreaColor;
        if (previous != this.geofenceMarkerAreaColor) {
            for (Circle circle: geofencesShown.values()) {
                circle.setFillColor(geofenceMarkerAreaColor);
            }
            for (Polygon polygon: polygonsShown.values()) {
                polygon.setFillColor(geofenceMarkerAreaColor);
            }
        }
    }

    /**
     * Setter for inputMarkerAreaColor
     *
     * @param inputMarkerAreaColor color of the input marker area
     */
    public void setInputMarkerAreaColor(int inputMarkerAreaColor) {
        int previous = this.inputMarkerAreaColor;
        this.inputMarkerAreaColor = inputMarkerAreaColor;
        if (previous != this.inputMarkerAreaColor) {
            for (Circle circle: inputsShown.values()) {
                circle.setStrokeColor(inputMarkerAreaColor);
            }
        }
    }

    /**
     * Setter for initial positioning zoom level
     *
     * @param initialPositioningZoom zoom level
     */
    public void setInitialPositioningZoom(float initialPositioningZoom) {
        this.initialPositioningZoom = initialPositioningZoom;
    }

    /**
     * Setter for listener
     *
     * @param listener listener object
     */
    @SuppressWarnings("unused")
    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
        // A new listener is called once right away with the current floor, which may be null, so
        // it does not have to wait for the next floor change.
        if (listener != null) {
            listener.changedFloor(currentFloor);
        }
    }

    /**
     * Setter for includeMarkers field. This will cause markers to be drawn again
     *
     * @param includeMarkers include marker on object ids
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public void setIncludeMarkers(@Nullable String[] includeMarkers) {
        this.includeMarkers = includeMarkers;
        // The filter lists are applied only when markers are created, so every marker is removed
        // and rebuilt against the new list.
        deleteAllMarkers();
        createAllMarkers();
    }

    /**
     * Setter for excludeMarkers field. This will cause markers to be drawn again
     *
     * @param excludeMarkers exclude markers on object ids
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public void setExcludeMarkers(@Nullable String[] excludeMarkers) {
        this.excludeMarkers = excludeMarkers;
        deleteAllMarkers();
        createAllMarkers();
    }

    /**
     * Stops positioning, markers and removes listeners
     */
    @SuppressWarnings("unused")
    public void destroy() {
        // The API is shut down first so that no further callbacks recreate markers or positions
        // while the map objects are being removed.
        proximiioAPI.destroy(false);
        deleteAllMarkers();
        deleteFloorPlan();
        disablePositioning();
    }

    /**
     * Register listener
     */
    @SuppressWarnings("unused")
    public void onResume() {
        if (autoRotateAndFollow) {
            sensorManager.registerListener(this, sensor, HEADING_UPDATE_RATE);
        }
    }

    /**
     * Unregister listener
     */
    @SuppressWarnings("unused")
    public void onPause() {
        if (autoRotateAndFollow) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Helper class to alleviate number of constructors
     */
    @SuppressWarnings("unused")
    public static class Builder {
        private Context context;
        private GoogleMap googleMap;
        private boolean showFloorPlan;
        private boolean showInputMarkers;
        private boolean showGeofenceMarkers;
        private boolean showHeatMap;
        private boolean showFloorIndicator;
        private boolean pathfinding;
        private boolean positioning;
        private boolean followPositioning;
        private boolean autoRotateAndFollow;
        private int maxHeatMapEntries;
        private int pathWidth;
        private double pathEndDistance;
        private ClusterState clusterMarkers;
        @Nullable
        private String floorID;
        private int pathColor;
        private int heatMapColor;
        private float inputMarkerColor;
        private float geofenceMarkerColor;
        private int inputMarkerAreaColor;
        private int geofenceMarkerAreaColor;
        private float initialPositioningZoom;
        @Nullable
        private String[] includeMarkers;
        @Nullable
        private String[] excludeMarkers;
        @Nullable
        private Listener listener;

        public Builder(@NonNull Context context, @NonNull GoogleMap googleMap) {
            this.context = context;
            this.googleMap = googleMap;
            showFloorPlan = true;
            showInputMarkers = true;
            showGeofenceMarkers = true;
            showHeatMap = true;
            showFloorIndicator = true;
            pathfinding = true;
            positioning = true;
            followPositioning = true;
            autoRotateAndFollow = false;
            maxHeatMapEntries = 25;
            pathWidth = 5;
            pathEndDistance = 2;
            clusterMarkers = ClusterState.USE_APPLICATION;
            floorID = null;
            pathColor = Color.RED;
            // This is an ARGB color: alpha 0x0d (about 5% opacity) over blue, so overlapping heat
            // map circles build up density.
            heatMapColor = 0x0d0000ff;
            inputMarkerColor = BitmapDescriptorFactory.HUE_BLUE;
            geofenceMarkerColor = BitmapDescriptorFactory.HUE_RED;
            inputMarkerAreaColor = Color.BLUE;
            // ARGB with alpha 0x33 (about 20% opacity) red, so the area does not hide the floor
            // plan underneath.
            geofenceMarkerAreaColor = 0x33ff0000;
            // Zoom is applied only once, on the first position fix after positioning starts.
            initialPositioningZoom = 19.5f;
            includeMarkers = null;
            excludeMarkers = null;
            listener = null;
        }

        /**
         * Setter for positioning
         *
         * @param positioning true to enable
         */
        @SuppressWarnings("unused")
        public Builder positioning(boolean positioning) {
            this.positioning = positioning;
            return this;
        }

        /**
         * Setter for showFloorPlan
         *
         * @param showFloorPlan true to enable
         */
        public Builder showFloorPlan(boolean showFloorPlan) {
            this.showFloorPlan = showFloorPlan;
            return this;
        }

        /**
         * Setter for showInputMarkers
         *
         * @param showInputMarkers true to enable
         */
        @SuppressWarnings("unused")
        public Builder showInputMarkers(boolean showInputMarkers) {
            this.showInputMarkers = showInputMarkers;
            return this;
        }

        /**
         * Setter for showGeofenceMarkers
         *
         * @param showGeofenceMarkers true to enable
         */
        @SuppressWarnings("unused")
        public Builder showGeofenceMarkers(boolean showGeofenceMarkers) {
            this.showGeofenceMarkers = showGeofenceMarkers;
            return this;
        }

        /**
         * Setter for showHeatMap
         *
         * @param showHeatMap true to enable
         */
        @SuppressWarnings("unused")
        public Builder showPositionHeatMap(boolean showHeatMap) {
            this.showHeatMap = showHeatMap;
            return this;
        }

        /**
         * Setter for showFloorIndicator
         *
         * @param showFloorIndicator true to enable
         */
        @SuppressWarnings("unused")
        public Builder showFloorIndicator(boolean showFloorIndicator) {
            this.showFloorIndicator = showFloorIndicator;
            return this;
        }

        /**
         * Setter for pathfinding
         *
         * @param pathfinding true to enable
         */
        @SuppressWarnings("unused")
        public Builder pathfinding(boolean pathfinding) {
            this.pathfinding = pathfinding;
            return this;
        }

        /**
         * Setter for followPositioning
         *
         * @param followPositioning true to follow position
         */
        @SuppressWarnings("unused")
        public Builder followPositioning(boolean followPositioning) {
            this.followPositioning = followPositioning;
            return this;
        }

        /**
         * Setter for autoRotateAndFollow
         *
         * @param autoRotateAndFollow true to rotate the map with the heading and follow the position
         */
        @SuppressWarnings("unused")
        public Builder autoRotateAndFollow(boolean autoRotateAndFollow) {
            this.autoRotateAndFollow = autoRotateAndFollow;
            return this;
        }

        /**
         * Setter for maxHeatMapEntries
         *
         * @param maxHeatMapEntries how many entries to show
         */
        @SuppressWarnings("unused")
        public Builder heatMapEntries(int maxHeatMapEntries) {
            this.maxHeatMapEntries = maxHeatMapEntries;
            return this;
        }

        /**
         * Setter for pathWidth
         *
         * @param pathWidth width in pixels
         */
        @SuppressWarnings("unused")
        public Builder pathWidth(int pathWidth) {
            this.pathWidth = pathWidth;
            return this;
        }

        /**
         * Setter for pathEndDistance
         *
         * @param pathEndDistance distance to stop pathfinding when approaching in meters
         */
        @SuppressWarnings("unused")
        public Builder pathEndDistance(double pathEndDistance) {
            this.pathEndDistance = pathEndDistance;
            return this;
        }

        /**
         * Setter for pathColor
         *
         * @param pathColor color of the pathfinding polyline
         */
        public Builder pathColor(int pathColor) {
            this.pathColor = pathColor;
            return this;
        }

        /**
         * Setter for heatMapColor
         *
         * @param heatMapColor color of a heat map entry
         */
        @SuppressWarnings("unused")
        public Builder heatMapColor(int heatMapColor) {
            this.heatMapColor = heatMapColor;
            return this;
        }

        /**
         * Setter for inputMarkerColor
         *
         * @param inputMarkerColor base hue of an input marker
         */
        @SuppressWarnings("unused")
        public Builder inputMarkerColor(float inputMarkerColor) {
            this.inputMarkerColor = inputMarkerColor;
            return this;
        }

        /**
         * Setter for geofenceMarkerColor
         *
         * @param geofenceMarkerColor base hue of a geofence marker
         */
        @SuppressWarnings("unused")
        public Builder geofenceMarkerColor(float geofenceMarkerColor) {
            this.geofenceMarkerColor = geofenceMarkerColor;
            return this;
        }

        /**
         * Setter for inputMarkerAreaColor
         *
         * @param inputMarkerAreaColor color of the input marker area
         */
        @SuppressWarnings("unused")
        public Builder inputMarkerAreaColor(int inputMarkerAreaColor) {
            this.inputMarkerAreaColor = inputMarkerAreaColor;
            return this;
        }

        /**
         * Setter for geofenceMarkerAreaColor
         *
         * @param geofenceMarkerAreaColor color of the marker area
         */
        @SuppressWarnings("unused")
        public Builder geofenceMarkerAreaColor(int geofenceMarkerAreaColor) {
            this.geofenceMarkerAreaColor = geofenceMarkerAreaColor;
            return this;
        }

        /**
         * Setter for clusterMarkers
         *
         * @param clusterMarkers set behavior for clustering markers on map
         */
        @SuppressWarnings("unused")
        public Builder clusterMarkers(ClusterState clusterMarkers) {
            this.clusterMarkers = clusterMarkers;
            return this;
        }

        /**
         * Setter for preferred floorID
         *
         * @param floorID floor to be set as default
         */
        @SuppressWarnings("unused")
        public Builder floorID(@Nullable String floorID) {
            this.floorID = floorID;
            return this;
        }

        /**
         * Setter for initial positioning zoom level
         *
         * @param initialPositioningZoom zoom level
         */
        @SuppressWarnings("unused")
        public Builder initialPositioningZoom(float initialPositioningZoom) {
            this.initialPositioningZoom = initialPositioningZoom;
            return this;
        }

        /**
         * Setter for includeMarkers field
         *
         * @param includeMarkers include marker on object ids
         */
        @SuppressWarnings({"unused", "WeakerAccess"})
        public Builder includeMarkers(@Nullable String[] includeMarkers) {
            this.includeMarkers = includeMarkers;
            return this;
        }

        /**
         * Setter for excludeMarkers field
         *
         * @param excludeMarkers exclude markers on object ids
         */
        @SuppressWarnings({"unused", "WeakerAccess"})
        public Builder excludeMarkers(@Nullable String[] excludeMarkers) {
            this.excludeMarkers = excludeMarkers;
            return this;
        }

        /**
         * Setter for listener
         *
         * @param listener listener object
         */
        @SuppressWarnings("unused")
        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Construct ProximiioGoogleMapHelper
         *
         * @return constructed helper instance
         */
        public ProximiioGoogleMapHelper build() {
            return new ProximiioGoogleMapHelper(context, googleMap, positioning, showFloorPlan,
                    showInputMarkers, showGeofenceMarkers, showHeatMap, showFloorIndicator,
                    pathfinding, followPositioning, autoRotateAndFollow, maxHeatMapEntries, pathWidth,
                    pathEndDistance, pathColor, heatMapColor, inputMarkerColor,
                    geofenceMarkerColor, inputMarkerAreaColor, geofenceMarkerAreaColor, clusterMarkers, floorID,
                    initialPositioningZoom, includeMarkers, excludeMarkers, listener);
        }
    }

    /**
     * ClusterState used to set the method of clustering the markers
     */
    public enum ClusterState {
        /**
         * NEVER_CLUSTER and ALWAYS_CLUSTER override the setting; USE_APPLICATION defers to the
         * activated application.
         */
        NEVER_CLUSTER,
        ALWAYS_CLUSTER,
        USE_APPLICATION
    }
}
