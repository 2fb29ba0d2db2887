/*
 * Lists clubs in a RecyclerView, one row_club row per club, showing name, address, an optional
 * distance badge, the registered-user count and an image loaded through Universal Image Loader.
 * The adapter keeps its own ArrayList of clubs, filled in the constructor and replaced wholesale
 * by setData. A tap on a row is passed to the Integer item-click listener as the position the row
 * was last bound at.
 */
package pl.wm.snapclub.modules.clubs;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import pl.wm.snapclub.R;
import pl.wm.snapclub.api.interfaces.OnItemClickListener;
import pl.wm.snapclub.model.Club;
import pl.wm.snapclub.user.UserPreferences;

public class ClubListAdapter extends RecyclerView.Adapter<ClubListAdapter.ViewHolder> {

    /**
     * The constructor and setData copy elements into this list, so later changes to the caller's
     * list are not seen here.
     */
    private List<Club> list = new ArrayList<>();
    private OnItemClickListener<Integer> itemClickListener;
    private UserPreferences preferences;

    public ClubListAdapter(List<Club> objects, OnItemClickListener<Integer> listener,
                           UserPreferences preferences){
        this.itemClickListener = listener;
        this.preferences = preferences;
        this.list.addAll(objects);
    }

    /**
     * Clears and refills the same list instance, so a reference taken earlier from getList sees
     * the new clubs. notifyDataSetChanged then rebinds every visible row.
     */
    public void setData(List<Club> list){
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, not a copy. Changes made through it reach the screen only
     * after a later notify call.
     */
    public List<Club> getList(){
        return this.list;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.row_club, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Club club = list.get(position);

        holder.setContext(holder.itemView.getContext());
        holder.setElement(club);
        // The position is stored on the row view and read back when it is clicked. A recycled row
        // therefore reports the position from its latest bind.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (Integer) v.getTag();
                itemClickListener.onItemClick(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        private TextView place;
        private TextView title;
        private TextView distance;
        private View distanceBg;
        private TextView registered;
        private ImageView image;
        private RelativeLayout border;
        private Context context;

        /**
         * Views are looked up once per holder and reused on every bind. border is never assigned
         * here, and context is filled on each bind by setContext.
         */
        ViewHolder(View itemView) {
            super(itemView);
            place = itemView.findViewById(R.id.place);
            title = itemView.findViewById(R.id.title);
            distance = itemView.findViewById(R.id.distance);
            distanceBg = itemView.findViewById(R.id.distance_bg);
            registered = itemView.findViewById(R.id.registered_numer);
            image = itemView.findViewById(R.id.image);
        }

        void setContext(Context context){
            this.context = context;
        }

        void setElement(Club club){

            if(preferences.getIsRegisteredInClub()){
                preferences.getRegisteredInClubId();
            }

            // Any distance above -1 shows the badge and its background, for example 0 or 2.5. A
            // distance of -1 or less hides both, though the text is still set on the next line.
            if(club.getDistance() > -1){
                distance.setVisibility(View.VISIBLE);
                distanceBg.setVisibility(View.VISIBLE);
            } else {
                distance.setVisibility(View.GONE);
                distanceBg.setVisibility(View.GONE);
            }
            distance.setText(club.getDistanceString());

            // Null address or name are shown as empty strings, so a recycled row does not keep the
            // previous club's text.
            place.setText(club.getAddress() == null ? "" : club.getAddress());
            title.setText(club.getName() != null ? club.getName() : "");

            if(club.hasImage()){
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.getInstance().displayImage(club.getImage(), image,
                        new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // A failed or cancelled load leaves the view filled with black instead of
                        // a broken or stale picture.
                        image.setImageResource(R.color.black);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        image.setImageResource(R.color.black);
                    }
                });
            } else {
                // Without an image the view is filled with black, which also clears a picture left
                // from the club this recycled row showed before.
                image.setImageResource(R.color.black);
            }

            // The count is turned into a String because setText(int) would treat the number as a
            // resource id.
            registered.setText(String.valueOf(club.getCountUser()));

        }

    }
}
