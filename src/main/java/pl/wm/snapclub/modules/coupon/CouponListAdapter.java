/*
 * Binds coupons to RecyclerView rows showing image, title, discount, signature and club name, and
 * reports taps through OnItemFromAdapterClick. The constructor keeps the given list itself.
 * setData swaps in a copy and redraws every row. Each row carries its current coupon in the row
 * view's tag, so the shared click code can tell which coupon was tapped.
 */
package pl.wm.snapclub.modules.coupon;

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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import pl.wm.snapclub.R;
import pl.wm.snapclub.interfaces.OnItemFromAdapterClick;
import pl.wm.snapclub.model.Club;
import pl.wm.snapclub.model.Coupon;

public class CouponListAdapter extends RecyclerView.Adapter<CouponListAdapter.ViewHolder> {

    private List<Coupon> data = new ArrayList<>();
    private OnItemFromAdapterClick<Coupon> onItemFromAdapterClick;

    public CouponListAdapter(List<Coupon> data, OnItemFromAdapterClick<Coupon> onItemFromAdapterClick) {
        // Kept by reference, so getList returns this same list and outside edits appear after the
        // next notify.
        this.data = data;
        this.onItemFromAdapterClick = onItemFromAdapterClick;
    }

    public void setData(List<Coupon> data) {
        // Copying keeps later changes to the caller's list from altering rows behind the adapter's
        // back.
        this.data = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    public List<Coupon> getList() {
        return this.data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_coupon, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Coupon element = data.get(position);
        holder.setElement(element);

        // The tag is reset on every bind, so a recycled row reports the coupon it now shows, not
        // the one it first held.
        holder.itemView.setTag(element);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Coupon element = (Coupon) v.getTag();
                // The listener is called without a null check, so one must be supplied.
                onItemFromAdapterClick.onItemClick(element);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView subprocent;
        TextView procent;
        TextView club;
        ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);

            // Child views are looked up once per holder and reused on every bind.
            title = (TextView) itemView.findViewById(R.id.title);
            subprocent = (TextView) itemView.findViewById(R.id.subprocent);
            procent = (TextView) itemView.findViewById(R.id.procent);
            club = (TextView) itemView.findViewById(R.id.club);
            image = (ImageView) itemView.findViewById(R.id.image);
        }

        private void setElement(Coupon element) {

            if (element.hasImage()) {
                // Failed or cancelled loads fall back to the blue background colour.
                ImageLoader.getInstance().displayImage(element.getImage(), image, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        image.setImageResource(R.color.color_blue_background);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        image.setImageResource(R.color.color_blue_background);
                    }
                });
            } else {
                // Cancelling any pending load stops an earlier request for this recycled ImageView
                // from replacing the placeholder later.
                ImageLoader.getInstance().cancelDisplayTask(image);
                image.setImageResource(R.color.color_blue_background);
            }
            title.setText(element.getTitle());

            subprocent.setText(element.getSignature());
            if (element.getUnit() != null) {
                // A discount of 20 with unit "%" shows "20%". Without a unit, only the discount is
                // shown.
                procent.setText(MessageFormat.format("{0}{1}", element.getDiscount(), element.getUnit()));
            }else {
                procent.setText(element.getDiscount());
            }

            Club elementClub = element.getClub();

            // Both branches set visibility, so a recycled row does not keep the previous coupon's
            // club state.
            if (elementClub != null){
                club.setVisibility(View.VISIBLE);
                club.setText(elementClub.getName());
            } else {
                club.setVisibility(View.GONE);
            }
        }
    }

}
