/*
 * Lists club menu categories in a RecyclerView, one row per ClubMenu. Each row shows the category
 * name and builds its own product lines, with name and price, inside a LinearLayout container.
 * Clicking a row passes that row's ClubMenu to the OnItemFromAdapterClick callback. The row tag
 * carries the position first and then the item, so binding depends on a fixed order of steps.
 */
package pl.wm.snapclub.modules.clubs.menu;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.wm.snapclub.R;
import pl.wm.snapclub.interfaces.OnItemFromAdapterClick;
import pl.wm.snapclub.model.ClubMenu;
import pl.wm.snapclub.model.ClubMenuItem;

public class ClubMenuAdapter extends RecyclerView.Adapter<ClubMenuAdapter.ViewHolder> {
    private OnItemFromAdapterClick<ClubMenu> onItemFromAdapterClick;
    /**
     * The initial empty list is replaced by the constructor's list, which is held by reference
     * rather than copied.
     */
    private List<ClubMenu> data = new ArrayList<>();

    public ClubMenuAdapter(List<ClubMenu> data, OnItemFromAdapterClick<ClubMenu> onItemFromAdapterClick) {
        this.data = data;
        this.onItemFromAdapterClick = onItemFromAdapterClick;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_club_menu_parent, parent, false);

        return new ViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ClubMenu item = data.get(position);
        // The position tag exists only so setElement can read it into index. It is then replaced
        // by the item, which the click listener reads back. Swapping these steps would make the
        // int cast in setElement fail on a ClubMenu.
        holder.itemView.setTag(position);
        holder.setElement(item);
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reading the tag at click time gives the item most recently bound to this view,
                // not the one from an earlier binding.
                final ClubMenu menu = (ClubMenu) v.getTag();
                onItemFromAdapterClick.onItemClick(menu);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView headerName;
        private Context context;
        private int index;
        private LinearLayout container;

        public ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            headerName = (TextView) itemView.findViewById(R.id.category);
            container = (LinearLayout) itemView.findViewById(R.id.container);
        }


        private void setElement(ClubMenu item) {
            // Depends on onBindViewHolder having tagged itemView with an Integer position just
            // before this call.
            index = (int) itemView.getTag();
            headerName.setText(item.getName());

            final LayoutInflater productInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Iterates over a copy, so the ClubMenu's own list is not walked while the views are
            // built.
            List<ClubMenuItem> clubMenuItems = new ArrayList<>(item.getItems());
            // A rebound row drops the products it showed before
            container.removeAllViews();
            if (!clubMenuItems.isEmpty()) {
                for (ClubMenuItem singleItem : clubMenuItems) {
                    View productLayout = null;
                    // getSystemService may return null; in that case no product lines are added
                    // and only the header shows.
                    if (productInflater != null)
                        productLayout = productInflater.inflate(R.layout.row_club_menu_item, null);
                    if (productLayout != null) {
                        TextView productTextView = (TextView) productLayout.findViewById(R.id.product);
                        TextView priceTextView = (TextView) productLayout.findViewById(R.id.price);

                        productTextView.setText(singleItem.getName());
                        priceTextView.setText(singleItem.getPrice());

                        container.addView(productLayout);
                    }
                }
            }
        }
    }
}
