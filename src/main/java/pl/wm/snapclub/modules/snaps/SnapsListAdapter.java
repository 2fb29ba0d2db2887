/*
 * Feeds a RecyclerView with snap rows, optionally led by an "add snap" header row, and runs a live
 * expiry countdown for each unexpired snap. setData puts a blank Snap at index 0 to hold the
 * header slot, while setDataWithoutHeader leaves it out and switches every row to the snap layout.
 * Binding a snap row creates an MTimeCounter and stores it in the shared handlers map under the
 * snap id. The same counter is tagged on the row's expiry TextView, so a recycled row can stop it,
 * and stopHandlers/startHandlers can pause or resume all running counters. Row clicks go to the
 * OnItemFromAdapterClick callback, which gets null for the header row and the bound Snap
 * otherwise.
 */
package pl.wm.snapclub.modules.snaps;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.util.Log;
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
import java.util.Calendar;
import java.util.List;

import pl.wm.snapclub.R;
import pl.wm.snapclub.helpers.DateSingleton;
import pl.wm.snapclub.helpers.MTimeCounter;
import pl.wm.snapclub.interfaces.OnItemFromAdapterClick;
import pl.wm.snapclub.model.Club;
import pl.wm.snapclub.model.Snap;
import pl.wm.snapclub.modules.clubs.info.SnapExpireInterface;
import pl.wm.snapclub.user.UserPreferences;

public class SnapsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list that the adapter owns; setters copy the caller's items into it rather than
     * keeping the caller's list.
     */
    private List<Snap> snapList = new ArrayList<>();
    private OnItemFromAdapterClick<Snap> itemFromAdapterClick;
    /**
     * Set by the two data setters. When true, every row is a snap row, even position 0.
     */
    private boolean isFromClub;
    /**
     * Live countdowns keyed by snap id. A counter is put here when a row is bound and removed when
     * that row is rebound or when a new counter replaces it for the same snap.
     */
    private ArrayMap<Long, MTimeCounter> handlers;
    /**
     * Passed to every MTimeCounter this adapter creates.
     */
    private SnapExpireInterface listener;

    public SnapsListAdapter(final OnItemFromAdapterClick<Snap> itemFromAdapterClick, SnapExpireInterface listener) {
        this.itemFromAdapterClick = itemFromAdapterClick;
        if (handlers == null)
            handlers = new ArrayMap<>();
        this.listener = listener;
    }

    /**
     * Adds a placeholder Snap at index 0 so that position 0 can bind as the header. For example, 3
     * snaps give 4 rows, and data index i shows at position i+1.
     */
    public void setData(List<Snap> data) {
        this.snapList.clear();
        this.snapList.addAll(data);
        this.snapList.add(0, new Snap());
        isFromClub = false;
        notifyDataSetChanged();
    }

    public void setDataWithoutHeader(List<Snap> data) {
        this.snapList.clear();
        this.snapList.addAll(data);
        isFromClub = true;
        notifyDataSetChanged();
    }

    /**
     * Walks the map by index with keyAt, so each counter currently stored is stopped. Counters
     * stay in the map, so startHandlers can restart the same ones later.
     */
    public void stopHandlers() {
        if (handlers == null)
            return;
        for (int i = 0; i < handlers.size(); i++) {
            handlers.get(handlers.keyAt(i)).stopTimer();
        }
    }

    public void startHandlers() {
        if (handlers == null)
            return;
        for (int i = 0; i < handlers.size(); i++) {
            handlers.get(handlers.keyAt(i)).startTimer();
        }
    }

    /**
     * The argument is used as an index into the map's order, not as a snap id. Out-of-range values
     * are ignored.
     */
    public void stopHandler(int id) {
        if (handlers == null)
            return;
        if (id < 0 || id >= handlers.size())
            return;
        handlers.get(handlers.keyAt(id)).stopTimer();
    }

    /**
     * Returns a copy, so callers can't change the adapter's rows. In header mode the copy includes
     * the placeholder at index 0.
     */
    public List<Snap> getAdapterList() {
        return new ArrayList<>(this.snapList);
    }

    public void refreshData() {
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both layouts are inflated on every call, and only the one matching the chosen holder is
        // used.
        View mySnapView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_my_snap, parent, false);
        View addSnapView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_add_snap, parent, false);
        // Checked before viewType because getItemViewType reports 0 for position 0 in both modes.
        // Without this check, the first club row would get the header holder.
        if (this.isFromClub)
            return new SnapViewHolder(mySnapView);
        if (viewType == 0)
            return new AddSnapViewHolder(addSnapView);
        return new SnapViewHolder(mySnapView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Snap snap = snapList.get(position);
        // The isFromClub check must match onCreateViewHolder's choice. Otherwise, the casts below
        // would fail on a holder of the wrong type.
        if (position == 0 && !isFromClub) {
            AddSnapViewHolder addHolder = (AddSnapViewHolder) holder;
            addHolder.setElement();
            addHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Null tells the click handler that the header was tapped rather than a snap.
                    itemFromAdapterClick.onItemClick(null);
                }
            });
            return;
        }
        SnapViewHolder snapViewHolder = (SnapViewHolder) holder;
        snapViewHolder.setElement(snap);
        snapViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemFromAdapterClick.onItemClick(snap);
            }
        });
    }

    /**
     * Subtracts the header slot added by setData. An empty header-mode list gives 0.
     */
    public int getItemCountWithoutAddHeader() {
        return snapList.size() - 1;
    }

    @Override
    public int getItemCount() {
        return snapList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is type 0 whatever the mode; onCreateViewHolder decides whether that type
        // really means a header.
        if (position == 0)
            return 0;
        return 1;
    }

    public class SnapViewHolder extends RecyclerView.ViewHolder {

        private ImageView snapImage;
        private TextView snapName;
        private TextView createdAt, eventName, autorName, expireTextView;
        private ImageView snapType;
        private RelativeLayout typeBg, expireContainer;

        public SnapViewHolder(View itemView) {
            super(itemView);
            snapImage = (ImageView) itemView.findViewById(R.id.snap_image);
            snapName = (TextView) itemView.findViewById(R.id.snap_name);
            eventName = (TextView) itemView.findViewById(R.id.event_name);
            snapType = (ImageView) itemView.findViewById(R.id.snap_type);
            typeBg = (RelativeLayout) itemView.findViewById(R.id.type_bg);
            createdAt = (TextView) itemView.findViewById(R.id.snap_date);
            autorName = (TextView) itemView.findViewById(R.id.snap_autor);
            expireTextView = (TextView) itemView.findViewById(R.id.expire);
            expireContainer = (RelativeLayout) itemView.findViewById(R.id.expire_container);
        }

        /**
         * Both failure and cancel fall back to the same gradient background used for snaps without
         * an image.
         */
        ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                snapImage.setBackground(snapImage.getContext().getDrawable(R.drawable.toolbar_gradient));
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                snapImage.setBackground(snapImage.getContext().getDrawable(R.drawable.toolbar_gradient));
            }
        };

        public void setElement(final Snap snap) {
            snapName.setText(snap.getDescription());
            if (snap.hasImage())
                ImageLoader.getInstance().displayImage(snap.getImage(), this.snapImage, imageLoadingListener);
            else snapImage.setBackground(snapImage.getContext().getDrawable(R.drawable.toolbar_gradient));
            autorName.setText(snap.getAuthor());
            // The leading " / " separates the date from the author name shown next to it.
            createdAt.setText(" / " + DateSingleton.get().getCustomDayFormat("dd.MM.yy, HH:mm", snap.getSended()));
            eventName.setText(snap.getClub().getName());
            // The background and icon are both set in each branch, so a recycled row never keeps
            // the type styling of its previous snap.
            if (snap.isVideo()) {
                typeBg.setBackground(snapType.getContext().getDrawable(R.drawable.type_video_snap_bg));
                snapType.setImageDrawable(snapType.getContext().getDrawable(R.drawable.ic_video));
            } else {
                snapType.setImageDrawable(snapType.getContext().getDrawable(R.drawable.ic_picture));
                typeBg.setBackground(snapType.getContext().getDrawable(R.drawable.type_image_snap_bg));
            }
            // Read before the old counter is cleared. A null calendar means the snap has no
            // expiry, and the countdown is hidden.
            Calendar expireDate = snap.getExpireCalendar();
            // A recycled row first drops the countdown it showed for its previous snap
            if (expireTextView.getTag() instanceof MTimeCounter) {
                ((MTimeCounter) expireTextView.getTag()).stopTimer();
                // This removes only the map entry whose value is this row's counter, so counters
                // owned by other rows keep running.
                handlers.values().remove(expireTextView.getTag());
            }
            if (snap.getId() == 69) {
                String expireString = snap.getExpire();
                String me = snap.isMe() ? "TRUE" : "FALSE";
                Log.d("onSnapExpired", snap.getId() + "  " + expireString + "  " + me);
            }
            // The countdown is hidden for the user's own snaps as well as for snaps without an
            // expiry time.
            if (expireDate == null || snap.isMe()) {
                if (snap.getId() == 69)
                    Log.d("onSnapExpired", "expireDate == null || snap.isMe()");
                expireContainer.setVisibility(View.GONE);
            } else {
                // Only a future expiry gets a counter. For example, an expiry one minute from now
                // starts a timer, while one a minute ago hides the container.
                if (expireDate.after(Calendar.getInstance())) {
                    // A counter under this id can still exist when another row, not this one,
                    // showed the same snap.
                    MTimeCounter fromArray = handlers.get(snap.getId());
                    //Tworzy nowy timer
                    if (fromArray == null) {
                        expireContainer.setVisibility(View.VISIBLE);
                        MTimeCounter counter = new MTimeCounter(expireTextView, expireDate.getTimeInMillis(), listener);
                        if (listener == null)
                            Log.d("onSnapExpired", "(fromArray == null) PARSED NULL LISTENER");
                        counter.startTimer();
                        handlers.put(snap.getId(), counter);
                        // The tag links the counter to this row so that the next bind of this row
                        // can stop it.
                        expireTextView.setTag(counter);
                    } else {
                        expireContainer.setVisibility(View.VISIBLE);
                        //Stoppuje stary timer
                        fromArray.stopTimer();
                        handlers.remove(snap.getId());
                        if (listener == null)
                            Log.d("onSnapExpired", "(fromArray != null) PARSED NULL LISTENER");
                        //Zastepuje go nowym
                        MTimeCounter counter = new MTimeCounter(expireTextView, expireDate.getTimeInMillis(), listener);
                        counter.startTimer();
                        handlers.put(snap.getId(), counter);
                        // Like the fresh case, the replacement is both stored under the snap id
                        // and tagged on this row.
                        expireTextView.setTag(counter);
                    }
                } else {
                    Log.d("onSnapExpired", "SNAP is after EXPIRE");
                    // Expired snaps lose the countdown. No counter is created, and any counter
                    // this row had was already stopped above.
                    expireContainer.setVisibility(View.GONE);
                }
            }
        }

    }

    public class AddSnapViewHolder extends RecyclerView.ViewHolder {

        private ImageView snapImage;
        private TextView snapName;
        private ImageView snapType;
        private RelativeLayout typeBg;

        public AddSnapViewHolder(View itemView) {
            super(itemView);
            snapImage = (ImageView) itemView.findViewById(R.id.snap_image);
            snapName = (TextView) itemView.findViewById(R.id.snap_name);
            snapType = (ImageView) itemView.findViewById(R.id.snap_type);
            typeBg = (RelativeLayout) itemView.findViewById(R.id.type_bg);
        }

        /**
         * Chooses the header text from stored user state. An unregistered user gets the register
         * prompt. A registered user gets "add snap" only when the stored club allows adding, and
         * with no stored club that is treated as not allowed.
         */
        public void setElement() {
            final boolean isRegistered = UserPreferences.getInstance().getIsRegisteredInClub();
            final Club club = UserPreferences.getInstance().getClubObject();
            final boolean isAdd;
            if (club != null)
                isAdd = club.isAddSnap();
            else isAdd = false;
            if (isRegistered) {
                if (isAdd)
                    snapName.setText(snapName.getContext().getString(R.string.add_snap));
                else snapName.setText(snapName.getContext().getString(R.string.wait_to_party));
            } else {
                snapName.setText(snapName.getContext().getString(R.string.register_to_add));
            }

            // The header always uses the gradient and add icon, because there is no snap image to
            // load for it.
            snapImage.setBackground(snapImage.getContext().getDrawable(R.drawable.toolbar_gradient));
            typeBg.setBackground(snapType.getContext().getDrawable(R.drawable.type_image_snap_bg));
            snapType.setImageDrawable(snapType.getContext().getDrawable(R.drawable.ic_add));
        }

    }
}
