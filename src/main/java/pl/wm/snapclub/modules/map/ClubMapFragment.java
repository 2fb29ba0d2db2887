/*
 * Shows clubs as markers on a Google map and opens a club's details when its info window is
 * tapped. onCreateView starts the map asynchronously. onMapReady then sets up location display,
 * registers a load callback that picks the first camera view, and calls downloadClubs.
 * downloadClubs draws cached clubs at once and redraws them when the server list arrives.
 * markerList and markers together hold the drawn markers and the club behind each, and
 * clearMarkers, setupMapMarker and updateClub keep the two in step. The user's position comes from
 * the location managers in onStart and from onLocationChanged, and it feeds the camera zooms and
 * the distance sort.
 */
package pl.wm.snapclub.modules.map;

import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.wm.snapclub.R;
import pl.wm.snapclub.SnapActivity;
import pl.wm.snapclub.api.BaseCallback;
import pl.wm.snapclub.api.Connection;
import pl.wm.snapclub.api.responses.BaseListResponse;
import pl.wm.snapclub.base.BaseFragment;
import pl.wm.snapclub.base.ClubPreferences;
import pl.wm.snapclub.helpers.AlertDialogManager;
import pl.wm.snapclub.helpers.FragmentCreator;
import pl.wm.snapclub.helpers.SOHelper;
import pl.wm.snapclub.helpers.location.LocationManager;
import pl.wm.snapclub.helpers.location.LocationUtils;
import pl.wm.snapclub.helpers.location.ProximityManager;
import pl.wm.snapclub.interfaces.MLocationListener;
import pl.wm.snapclub.interfaces.PermissionsGrantedInterface;
import pl.wm.snapclub.model.Club;
import pl.wm.snapclub.modules.clubs.ClubInfoFragment;
import pl.wm.snapclub.modules.clubs.utils.ReloadHomeBottomInfo;
import pl.wm.snapclub.user.UserPreferences;
import pl.wm.snapclub.view.ProgressDialogManager;

/**
 * Implements the map, marker and info-window callbacks plus location updates and permission
 * grants, so this one instance receives all of them.
 */
public class ClubMapFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
                                                             GoogleMap.OnInfoWindowClickListener, MLocationListener,
                                                             PermissionsGrantedInterface {
    public static final String TAG = ClubMapFragment.class.getSimpleName();
    private static final int MY_PERMISSIONS = 52;
    /**
     * Argument key for the optional LatLng, stored as JSON text.
     */
    public static final String JSON = TAG + ".JSON";
    public static final String FAVORITE = TAG + ".FAVORITE";
    /**
     * Serves both as the Bundle key for the club id string and as the pattern that splits it in
     * filterResponse; since split reads it as a regular expression, each dot matches any single
     * character around an @.
     */
    public static final String REGEX = ".@.";
    private MapView mapView;
    /**
     * Last non-empty club list passed to setupMapMarker.
     */
    private List<Club> clubList;
    /**
     * Maps each drawn marker to its club for onInfoWindowClick and updateClub; it holds exactly
     * the markers in markerList.
     */
    private HashMap<Marker, Club> markers = new HashMap<>();
    /**
     * Drawn markers in the order their clubs were added; the first one becomes selectedMarker.
     */
    private List<Marker> markerList = new ArrayList<>();
    private GoogleMap googleMap;
    private boolean favorite;
    /**
     * Latest known user position; while it is null, the zoom helpers fall back to fitting all
     * clubs or do nothing.
     */
    private LatLng currentLocation;
    public Location location;
    private Marker selectedMarker;
    /**
     * Position passed in through the JSON argument; when set, it takes priority over
     * currentLocation for the first camera move.
     */
    private LatLng parsedLocation;
    private String emptyClubs;
    /**
     * Club ids joined by separators that match REGEX; null means every club is shown.
     */
    private String clubsIdList;


    private boolean requestLocationShowed = false;
    private boolean isFirstMove = true;
    /**
     * Radii in metres for the first zoom; the smaller one is used when the user is registered in a
     * club.
     */
    public static final int DISPLAYED_RADIUS_USER = 500;
    public static final int DISPLAYED_RADIUS = 20000;

    public static ClubMapFragment newInstance() {
        Bundle args = new Bundle();
        ClubMapFragment fragment = new ClubMapFragment();
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * With no id string, clubsIdList stays null and filterResponse leaves the club list
     * unfiltered.
     */
    public static ClubMapFragment newInstance(@Nullable LatLng userlocation, boolean favorite) {
        Bundle args = new Bundle(2);
        args.putString(JSON, FragmentCreator.getJsonFromObject(userlocation));
        args.putBoolean(FAVORITE, favorite);
        ClubMapFragment fragment = new ClubMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The id string limits the markers to those clubs, for example "12-@-7" keeps clubs 12 and 7.
     */
    public static ClubMapFragment newInstance(@Nullable LatLng userlocation, boolean favorite, String clubsId) {
        Bundle args = new Bundle(3);
        args.putString(JSON, FragmentCreator.getJsonFromObject(userlocation));
        args.putString(REGEX, clubsId);
        args.putBoolean(FAVORITE, favorite);
        ClubMapFragment fragment = new ClubMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        parsedLocation = null;
        if (getArguments() != null) {
            // Reads back the location stored under JSON; parsedLocation stays null when there are
            // no arguments.
            parsedLocation = FragmentCreator
                    .getObjectFromJson(getArguments().getString(JSON), new TypeToken<LatLng>() {
                    });
            favorite = getArguments().getBoolean(FAVORITE, false);
            clubsIdList = getArguments().getString(REGEX, null);
        }
        // Depends on favorite, so it must run after the argument read above.
        emptyClubs = getString(!favorite ? R.string.no_club : R.string.no_favorite_club);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map, container, false);
        bind(v);
        // The library is initialized before the MapView is created, and the MapView then needs its
        // lifecycle calls forwarded, which onResume, onPause and onDestroy do.
        MapsInitializer.initialize(getContext());
        mapView.onCreate(savedInstanceState);
        // onMapReady runs later, once the map is available.
        getMapAsync(mapView);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_allclub_filter_clublist, menu);
    }

    @Override
    public void bind(View view) {
        mapView = (MapView) view.findViewById(R.id.mapView);
    }

    /**
     * Fits the camera to a box that reaches radius in each direction from location. For example,
     * radius 500 gives 0.00445 degrees of latitude. The longitude offset is divided by the cosine
     * of lat times 0.018, so it grows as latitude moves away from zero. Does nothing while the map
     * is not ready.
     */
    public void zoomWithRadius(int radius, LatLng location, boolean animationNeeded) {
        // Approximate offset in degrees for the given radius in metres
        double offsetInDegrees = radius * 0.000008900;
        double lat = location.latitude;
        double lon = location.longitude;
        double rightLatitude = lat + offsetInDegrees;
        double rightLongitude = lon + (offsetInDegrees / Math.cos(lat * 0.018));
        double leftLatitude = lat - offsetInDegrees;
        double leftLongitude = lon - (offsetInDegrees / Math.cos(lat * 0.018));

        if (googleMap != null) {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(rightLatitude, rightLongitude));
            builder.include(new LatLng(leftLatitude, leftLongitude));
            LatLngBounds latLngBounds = builder.build();
            // Zero padding, so the box fills the map view edge to edge.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 0);
            if (animationNeeded) {

                googleMap.animateCamera(cameraUpdate);
            } else {
                googleMap.moveCamera(cameraUpdate);
            }
        }
    }

    /**
     * Fits all drawn markers into view, or falls back to showCountry when there are none. The work
     * runs only from the map-loaded callback registered here, and it reads markerList at that
     * later moment. Padding is 30 dp, or 200 px when the fragment has no context.
     */
    @Override
    public void toolbarActionAllClub() {

        if (googleMap != null) {
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    if (markerList != null && !markerList.isEmpty()) {
                        for (Marker m : markerList) {
                            builder.include(m.getPosition());
                        }
                        LatLngBounds bounds = builder.build();
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
                                getContext() != null ? SOHelper.dpToPx(getContext(), 30) : 200);
                        googleMap.animateCamera(cameraUpdate);
                    } else {
                        showCountry();
                    }
                }


            });
        }
    }

    /**
     * Zooms to 1500 m around the user, an offset of 0.01335 degrees of latitude, or shows all
     * clubs when no location is known.
     */
    @Override
    public void toolbarActionInitialPosition() {
        if (googleMap != null) {
            if (currentLocation != null) {
                int ZOOM = 1500;
                zoomWithRadius(ZOOM, currentLocation, true);
            } else {
                toolbarActionAllClub();
            }
        }
    }

    /**
     * Wide view of 400000 m around the user, an offset of 3.56 degrees of latitude; without a
     * location it does nothing.
     */
    public void showCountry() {
        if (null != currentLocation) {
            int ZOOM = 400000;
            zoomWithRadius(ZOOM, currentLocation, true);
        }
    }


    @Override
    public boolean getFavoriteClubList() {
        return favorite;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * googleMap is stored first because setupMapMarker, reached through downloadClubs at the end,
     * returns early while it is null.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        // Turns on the my-location layer only when permission is already held;
        // onLocationPermissionsGranted covers a later grant.
        if (LocationUtils.get(getActivity()).hasPermissions(true)) {

            try {
                this.googleMap.setMyLocationEnabled(true);
                this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            } catch (SecurityException e) {
                Log.e("PermissionsFALSE!!!", e.getLocalizedMessage());
            }
        }
        // Chooses the first camera view once the map loads. The passed location comes first. Next
        // is the user's position, with a 500 m radius for club members or 20000 m otherwise.
        // Failing both, all club markers are fitted.
        this.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

                if (parsedLocation != null) {
                    moveTo(parsedLocation);
                } else if (currentLocation != null) {
                    int ZOOM_DISPLAY_RADIUS = UserPreferences.getInstance().getIsRegisteredInClub() ?
                            DISPLAYED_RADIUS_USER : DISPLAYED_RADIUS;
                    zoomWithRadius(ZOOM_DISPLAY_RADIUS, currentLocation, false);
                } else {
                    toolbarActionAllClub();
                }
            }
        });

        // A missing style resource is printed and the default style stays.
        try {
            googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style));

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        downloadClubs();
    }


    /**
     * Draws cached clubs at once while the server request runs. If the cache is non-empty,
     * setupMapMarker dismisses the progress dialog straight away, so the dialog stays up only when
     * nothing cached can be shown.
     */
    private void downloadClubs() {
        Connection.get().getClubsList(favorite, getCallback());
        ProgressDialogManager.get().show(getContext());
        setupMapMarker(filterResponse(ClubPreferences.getInstance().getClubList()));
    }

    /**
     * An error closes the progress dialog and shows the message. An empty list shows emptyClubs,
     * fits the view and removes all markers. A non-empty list is cached in distance order and
     * drawn after filtering. A null item list only closes the dialog.
     */
    public BaseCallback<BaseListResponse<Club>> getCallback() {
        return new BaseCallback<BaseListResponse<Club>>() {
            @Override
            public void onMError(String errorMessage) {
                ProgressDialogManager.get().dismiss();
                AlertDialogManager.get().show(getContext(), errorMessage);
            }

            @Override
            protected void onMSuccess(BaseListResponse<Club> result) {
                ProgressDialogManager.get().dismiss();
                if (result.getItem() != null) {
                    if (result.getItem().isEmpty()) {
                        AlertDialogManager.get().show(getContext(), emptyClubs);
                        toolbarActionAllClub();
                        clearMarkers();
                    } else {
                        // The cache gets a sorted copy, while the markers keep the response's own
                        // order after filtering.
                        ClubPreferences.getInstance().save(sort(new ArrayList<>(result.getItem())));
                        setupMapMarker(filterResponse(result.getItem()));
                    }
                }
            }

        };

    }

    /**
     * Keeps only clubs whose id appears in clubsIdList, in the response's order; a repeated id
     * adds a club once because of the break. Each piece after splitting must parse as a long, or
     * Long.parseLong throws. For example, "12-@-7" splits into 12 and 7.
     */
    private List<Club> filterResponse(List<Club> response) {
        if (clubsIdList == null) {
            return response;
        }
        String[] longIds = clubsIdList.split(REGEX);
        List<Long> ids = new ArrayList<>();
        for (String l : longIds) {
            ids.add(Long.parseLong(l));
        }


        List<Club> result = new ArrayList<>();
        for (int i = 0; i < response.size(); i++) {
            Club club = response.get(i);
            for (Long id : ids) {
                if (club.getId() == id.longValue()) {
                    result.add(club);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns a copy sorted by distance from currentLocation, nearest first, or an unsorted copy
     * when no location is known. Distances are cut to whole metres, so clubs 10.2 m and 10.9 m
     * away compare equal and keep their order, since Collections.sort is stable.
     */
    private List<Club> sort(final List<Club> clubList) {

        final List<Club> sortedList = new ArrayList<>(clubList);
        if (currentLocation != null) {
            Collections.sort(sortedList, new Comparator<Club>() {
                @Override
                public int compare(Club firstClub, Club secondClub) {
                    Integer distance1 =
                            (int) SphericalUtil.computeDistanceBetween(currentLocation, firstClub.getLocation());
                    Integer distance2 =
                            (int) SphericalUtil.computeDistanceBetween(currentLocation, secondClub.getLocation());
                    return distance1.compareTo(distance2);
                }
            });
        }

        return sortedList;
    }

    public void getMapAsync(MapView mapView) {
        mapView.getMapAsync(this);
    }

    /**
     * Empties both marker collections and the map together so they stay matched; googleMap must be
     * set before this is called.
     */
    public void clearMarkers() {
        markers.clear();
        markerList.clear();
        googleMap.clear();
    }

    /**
     * The parameter shadows the markerList field, which is reached as this.markerList below. Null
     * or empty input changes nothing. Otherwise the list is kept in clubList even when the map is
     * not ready, and all markers are redrawn from scratch.
     */
    public void setupMapMarker(List<Club> markerList) {
        if (markerList != null && !markerList.isEmpty()) {
            ProgressDialogManager.get().dismiss();
            clubList = markerList;

            if (googleMap == null) {
                return;
            }
            clearMarkers();

            for (Club c : clubList) {
                LatLng location = new LatLng(c.getLat(), c.getLng());
                addMarker(c, location);
            }

            // Non-empty input adds one marker per club, so index 0 exists here.
            selectedMarker = this.markerList.get(0);
            this.googleMap.setOnMarkerClickListener(this);
            this.googleMap.setOnInfoWindowClickListener(this);
            // Info windows show only the marker title in the custom layout; because getInfoWindow
            // returns a view, getInfoContents is not used.
            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    View v = getLayoutInflater().inflate(R.layout.custom_info_marker, null);
                    TextView tvLocality = (TextView) v.findViewById(R.id.title);
                    tvLocality.setText(marker.getTitle());

                    return v;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }
            });
        }
    }

    /**
     * Adds one marker titled with the club name and records it in both collections. It gets the
     * special icon only for the club the user is registered in. MarkerIconCreator.init must have
     * run first, because get returns the instance created there.
     */
    public void addMarker(Club club, LatLng pos) {
        MarkerOptions markerOptions = new MarkerOptions();


        markerOptions.position(pos);
        markerOptions.title(club.getName());
        if (UserPreferences.getInstance().getIsRegisteredInClub()) {
            long savedId = UserPreferences.getInstance().getRegisteredInClubId();
            if (club.getId() == savedId) {
                markerOptions.icon(MarkerIconCreator.get().getSpecialIcon());
            } else {
                markerOptions.icon(MarkerIconCreator.get().getDefaultIcon());
            }
        } else {
            markerOptions.icon(MarkerIconCreator.get().getDefaultIcon());
        }
        Marker m = googleMap.addMarker(markerOptions);
        markerList.add(m);
        markers.put(m, club);
    }


    /**
     * Returning false keeps the map's default behaviour of centring on the marker and opening its
     * info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Finds the club through the markers map, which updateClub also refills with its rebuilt
        // markers.
        Club club = markers.get(marker);
        if (getActivity() != null) {
            ((SnapActivity) getActivity())
                    .attach(ClubInfoFragment.newInstance(club, favorite), "ClubInfoFragment", true);
        }
    }


    /**
     * Centres on pos and raises the zoom to at least 12: from zoom 8 it jumps to 12, and at 15 it
     * stays at 15.
     */
    public void moveTo(LatLng pos) {
        CameraUpdate cameraUpdate;
        if (googleMap.getCameraPosition().zoom < 12) {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(pos, 12);
        } else {
            cameraUpdate = CameraUpdateFactory.newLatLng(pos);
        }
        googleMap.moveCamera(cameraUpdate);
    }


    @Override
    public String getToolbarTittle() {
        return getString(R.string.menu_map_name);
    }

    @Override
    public String getToolbarSubtittle() {
        return null;
    }

    @Override
    public int getBackPressType() {
        return 1;
    }

    @Override
    public int getHomeType() {
        return 2;
    }

    /**
     * Registers with EventBus, the permission listener and LocationManager on every start; onStop
     * undoes the EventBus and LocationManager registrations.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        if (getActivity() != null) {
            LocationUtils.get(getActivity()).registerLocationPermissionsListener(this);
        }

        LocationManager.get().registerListener(this);

        LatLng bestlocation = ProximityManager.getCurentBestLocation();
        if (bestlocation != null) {
            currentLocation = bestlocation;
        }


        // Read after the proximity value, so this one wins when both exist.
        Location location = LocationManager.get().getCurrentLocation();
        if (location != null) {
            this.currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
        }

    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        LocationManager.get().unregisterListener(this);
        super.onStop();
    }

    /**
     * Only updates the stored position; the camera is not moved.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Turns on the my-location layer after a late permission grant, if the map is ready.
     */
    @Override
    public void onLocationPermissionsGranted() {
        if (googleMap != null) {
            try {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            } catch (SecurityException e) {
                Log.e("PermissionsFALSE!!!", e.getLocalizedMessage());
            }

        }
    }

    @Override
    protected void setupViews() {

    }


    /**
     * Redraws every marker when registration info changes, so the special icon follows the club
     * the user is now registered in. Clubs are looked up through the old markers map before both
     * collections are replaced.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateClub(ReloadHomeBottomInfo event) {
        // Before the map is ready there is nothing to redraw; onMapReady draws the clubs then
        if (googleMap == null)
            return;
        // Clearing removes the old markers from the map, but the Marker objects still serve as
        // keys in the old markers map for the lookups below.
        googleMap.clear();
        List<Marker> newMarkerList = new ArrayList<>();
        HashMap<Marker, Club> markersNew = new HashMap<>();
        MarkerOptions markerOptions;
        if (UserPreferences.getInstance().getIsRegisteredInClub()) {
            long savedId = UserPreferences.getInstance().getRegisteredInClubId();
            for (Marker m : markerList) {
                Club club = markers.get(m);
                markerOptions = new MarkerOptions();
                markerOptions.position(club.getLocation());
                markerOptions.title(club.getName());
                if (club.getId() == savedId) {
                    markerOptions.icon(MarkerIconCreator.get().getSpecialIcon());
                } else {
                    markerOptions.icon(MarkerIconCreator.get().getDefaultIcon());
                }
                Marker marker = googleMap.addMarker(markerOptions);
                newMarkerList.add(marker);
                markersNew.put(marker, club);
            }
        } else {
            for (Marker m : markerList) {
                Club club = markers.get(m);
                markerOptions = new MarkerOptions();
                markerOptions.position(club.getLocation());
                markerOptions.title(club.getName());
                markerOptions.icon(MarkerIconCreator.get().getDefaultIcon());
                Marker marker = googleMap.addMarker(markerOptions);
                newMarkerList.add(marker);
                markersNew.put(marker, club);
            }
        }
        markerList = new ArrayList<>(newMarkerList);
        markers = new HashMap<>(markersNew);

    }

    private void displayView(Marker marker) {
    }
}
