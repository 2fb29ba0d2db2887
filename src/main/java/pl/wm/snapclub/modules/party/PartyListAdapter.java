/*
 * RecyclerView adapter for party rows. setData fills its own list. Each bind fills a row's name,
 * type, date and poster, and, unless isFromClub is set, its place and distance. It also tags the
 * row with its party so that a click passes that party to the OnItemFromAdapterClick listener.
 * refreshLocation asks the layout manager for on-screen rows and rewrites only their distance
 * texts, without rebinding them.
 */
package pl.wm.snapclub.modules.party;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import pl.wm.snapclub.R;
import pl.wm.snapclub.interfaces.OnItemFromAdapterClick;

public class PartyListAdapter extends RecyclerView.Adapter<PartyListAdapter.ViewHolder> {

    private List<DistanceParty> partyList = new ArrayList<>();
    private OnItemFromAdapterClick<DistanceParty> onItemFromAdapterClick;
    private RecyclerView.LayoutManager manager;
    private boolean isFromClub;

    public PartyListAdapter(OnItemFromAdapterClick<DistanceParty> onItemFromAdapterClick, RecyclerView.LayoutManager manager, boolean isFromClub) {
        this.onItemFromAdapterClick = onItemFromAdapterClick;
        this.manager = manager;
        this.isFromClub = isFromClub;
    }

    /**
     * Copies the references into the adapter's own list, so later changes to the caller's list do
     * not reach the adapter until setData runs again.
     */
    public void setData(List<DistanceParty> partyList) {
        this.partyList.clear();
        this.partyList.addAll(partyList);
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list; changes made through it are not announced to the
     * RecyclerView.
     */
    public List<DistanceParty> getList(){
        return this.partyList;
    }

    /**
     * Index i of parties is taken as adapter position i, so the list must be in adapter order.
     * Rows with no view are skipped and get their text on their next bind, which reads the
     * adapter's own list.
     */
    public void refreshLocation(List<DistanceParty> parties){
        for(int i = 0; i < parties.size(); i++){
            DistanceParty distanceParty = parties.get(i);
            View view = manager.findViewByPosition(i);
            if(view != null){
                TextView distance = (TextView) view.findViewById(R.id.distance);
                if(distance != null) distance.setText(distanceParty.getDistanceString());
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_party, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DistanceParty party = partyList.get(position);
        holder.setElement(party);
        // The click handler reads the tag at click time, so a recycled row reports the party it
        // currently shows.
        holder.itemView.setTag(party);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DistanceParty party = (DistanceParty) v.getTag();
                onItemFromAdapterClick.onItemClick(party);
            }
        });
    }

    @Override
    public int getItemCount() {
        return partyList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView partyName, partyPlace, type, distance, date;
        private ImageView partyPoster;
        private View distanceBgShape;
        private int index;

        public ViewHolder(View itemView) {
            super(itemView);
            partyName = (TextView) itemView.findViewById(R.id.event_name);
            partyPlace = (TextView) itemView.findViewById(R.id.place_name);
            type = (TextView) itemView.findViewById(R.id.type);
            distance = (TextView) itemView.findViewById(R.id.distance);
            date = (TextView) itemView.findViewById(R.id.date);
            partyPoster = (ImageView) itemView.findViewById(R.id.party_poster);
            distanceBgShape = itemView.findViewById(R.id.distance_bg);
        }


        private void setElement(DistanceParty party){
            index = partyList.indexOf(party);
            int size = partyList.size();
            partyName.setText(party.getName());
            // Club lists hide place and distance with INVISIBLE rather than GONE, so these views
            // keep their space and the row layout is the same in both modes.
            if(!isFromClub) {
                partyPlace.setText(party.getClub().getName());
                distance.setText(party.getDistanceString());
                partyPlace.setVisibility(View.VISIBLE);
                distance.setVisibility(View.VISIBLE);
                distanceBgShape.setVisibility(View.VISIBLE);
            }
            else {
                partyPlace.setVisibility(View.INVISIBLE);
                distance.setVisibility(View.INVISIBLE);
                distanceBgShape.setVisibility(View.INVISIBLE);
            }
            type.setText(party.getEvent_type().getName());
            date.setText(party.getStartdate("dd.MM.yy, HH:mm"));
            if(party.hasPoster()){
                // Query parameters ask the server for a 720x720 proportional version of the
                // poster.
                String url = party.getPoster() + "?width=720&height=720&type=proportional";
                ImageLoader.getInstance().displayImage(url, partyPoster, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        partyPoster.setImageDrawable(partyPoster.getContext().getDrawable(R.drawable.background_gradient));
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        partyPoster.setImageDrawable(partyPoster.getContext().getDrawable(R.drawable.background_gradient));
                    }
                });
            } else partyPoster.setImageDrawable(partyPoster.getContext().getDrawable(R.drawable.background_gradient));
            itemView.setVisibility(View.VISIBLE);
        }
    }
}
