/*
 * Shows one party's details and keeps its distance to the club current. The party travels as JSON
 * in the arguments and is rebuilt in onCreate; setupViews then fills the texts, the poster and the
 * first distance from it. Between onStart and onStop the fragment listens to LocationManager. Each
 * location update recomputes the great-circle distance to the club, stores it in the party and
 * rewrites the distance text. The toolbar menu item fetches the full club by id and replaces the
 * screen with that club's ClubInfoFragment.
 */
package pl.wm.snapclub.modules.party;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import pl.wm.snapclub.R;
import pl.wm.snapclub.SnapActivity;
import pl.wm.snapclub.api.BaseCallback;
import pl.wm.snapclub.api.Connection;
import pl.wm.snapclub.api.responses.BaseResponse;
import pl.wm.snapclub.base.BaseFragment;
import pl.wm.snapclub.helpers.FragmentCreator;
import pl.wm.snapclub.helpers.location.LocationManager;
import pl.wm.snapclub.helpers.location.ProximityManager;
import pl.wm.snapclub.interfaces.MLocationListener;
import pl.wm.snapclub.model.Club;
import pl.wm.snapclub.modules.clubs.ClubInfoFragment;

public class PartyInfoFragment extends BaseFragment implements MLocationListener {

    public static final String JSON = "PartyInfoFragment.json";

    public static final String TAG = "PartyInfoFragment";

    private DistanceParty party;

    private ImageView partyPoster;

    private TextView clubName, partyType, distance, partyDate, partyDesc;
    private LatLng currentLocation;

    public static PartyInfoFragment newInstance(DistanceParty party){
        // The party is serialized by FragmentCreator, and onCreate parses it back through a
        // TypeToken of DistanceParty, distance included.
        String partyJson = FragmentCreator.getJsonFromObject(party);
        Bundle bundle = new Bundle(1);
        PartyInfoFragment partyInfoFragment = new PartyInfoFragment();
        bundle.putString(JSON, partyJson);
        partyInfoFragment.setArguments(bundle);
        return  partyInfoFragment;
    }


    public PartyInfoFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            party = FragmentCreator.getObjectFromJson(getArguments().getString(JSON), new TypeToken<DistanceParty>(){});
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_party_info, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Only the party's club id is used here; the full club is fetched before its screen
            // opens, and a party without a club does nothing.
            case R.id.toolbar_menu_party_note:{
                Club club = party.getClub();
                if(club != null) {
                    Connection.get().getClub(club.getId(), new BaseCallback<BaseResponse<Club>>() {
                        @Override
                        protected void onMSuccess(BaseResponse<Club> clubBaseResponse) {
                            // The reply can arrive after the fragment has detached, so the
                            // response, the item and the activity are each checked before the
                            // transaction. The host must be a SnapActivity, and onMError ignores
                            // errors.
                            if (clubBaseResponse != null) {
                                Club club = clubBaseResponse.getItem();
                                if (club != null)
                                    if (getActivity() != null)
                                        ((SnapActivity) getActivity()).clearAndAttach(ClubInfoFragment.newInstance(club, false), "ClubInfoFragment");
                            }
                        }

                        @Override
                        public void onMError(String message) {

                        }
                    });
                }
                break;
            }
        }
        // Every item, including the handled one, is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_party_info, container, false);
        bind(view);
        setupViews();
        return view;
    }

    @Override
    protected void bind(View root_view) {
        partyPoster = (ImageView) root_view.findViewById(R.id.party_poster);
        clubName = (TextView) root_view.findViewById(R.id.party_name);
        partyType = (TextView) root_view.findViewById(R.id.type);
        partyDate = (TextView) root_view.findViewById(R.id.date);
        partyDesc = (TextView) root_view.findViewById(R.id.description);
        distance = (TextView) root_view.findViewById(R.id.distance);
    }

    @Override
    protected void setupViews() {
        // The club and the event type are read without null checks, so the party must carry both.
        clubName.setText(party.getClub().getName());
        partyType.setText(party.getEvent_type().getName());
        partyDate.setText(party.getStartdate("dd.MM.yy, HH:mm"));
        partyDesc.setText(party.getDescription());
        refreshDistance();
        // The fallback background is shown when loading fails, when it is cancelled, and when the
        // party has no poster.
        if(party.hasPoster()) {
            ImageLoader.getInstance().displayImage(party.getPoster(), partyPoster, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    partyPoster.setImageResource(R.drawable.home_bg_short);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    partyPoster.setImageResource(R.drawable.home_bg_short);
                }
            });
        }else partyPoster.setImageResource(R.drawable.home_bg_short);
    }

    public void refreshDistance(){
        // Guarded so it can run before the views are bound or while the party is unset.
        if(distance != null && party != null) distance.setText(party.getDistanceString());
    }

    @Override
    public String getToolbarTittle() {
        return party.getName();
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

    @Override
    public void onStart() {
        super.onStart();
        LocationManager.get().registerListener(this);
        // ProximityManager's best fix seeds currentLocation, and LocationManager's current fix
        // overwrites it when present. The distance text keeps the value passed in until the first
        // onLocationChanged.
        LatLng latLng = ProximityManager.getCurentBestLocation();
        if(latLng != null) currentLocation = latLng;
        Location location = LocationManager.get().getCurrentLocation();
        if(location  != null) currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onStop() {
        // The listener is removed before super.onStop, so a stopped fragment gets no more location
        // updates.
        LocationManager.get().unregisterListener(this);
        super.onStop();
    }

    @Override
    public void onLocationChanged(Location location) {
        if(location != null){
            currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            // Relies on the club having a location.
            LatLng clubLocation = party.getClub().getLocation();
            // computeDistanceBetween returns metres as a double, and the cast truncates it, e.g.
            // 1499.8 becomes 1499, shown as "1499 m".
            int distance = (int) SphericalUtil.computeDistanceBetween(currentLocation, clubLocation);
            party.setDistance(distance);
            refreshDistance();
        }
    }
}
