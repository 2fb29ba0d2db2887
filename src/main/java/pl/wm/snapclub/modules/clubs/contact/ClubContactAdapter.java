/*
 * Shows club contacts with one row per contact type. The constructor sorts contacts into an
 * address bucket, a phone bucket and a third bucket for every other type. The caller's types list
 * fixes how many rows there are and in what order. A row for the address type uses the address
 * bucket, the mail type uses the third bucket, and any other type uses the phone bucket. Phone and
 * mail lines carry their content as the view tag and forward taps to the ContactClickListener.
 */
package pl.wm.snapclub.modules.clubs.contact;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import pl.wm.snapclub.R;
import pl.wm.snapclub.model.ClubContact;
import pl.wm.snapclub.view.NSTextView;

public class ClubContactAdapter extends RecyclerView.Adapter<ClubContactAdapter.ViewHolder> {

    private List<ClubContact> data = new ArrayList<>();
    private List<ClubContact> dataPhone = new ArrayList<>();
    /**
     * Address contacts are deduplicated with equals through contains. Phone and other contacts are
     * not, so a repeated phone entry appears twice.
     */
    private List<ClubContact> dataAdress = new ArrayList<>();
    private List<ClubContact> dataMail = new ArrayList<>();

    private ContactClickListener callback;

    private List<String> types;

    public ClubContactAdapter(List<ClubContact> objects, ContactClickListener callback,
                              List<String> types){

        this.data = objects;
        this.types = types;
        this.callback = callback;

        if(objects != null && !objects.isEmpty()){
            for(ClubContact c : objects){
                if(c.isAdressType()){
                    if(!dataAdress.contains(c)){
                        dataAdress.add(c);
                    }
                } else if(c.isPhoneType()){
                    dataPhone.add(c);
                } else {
                    // Any contact that is neither an address nor a phone type lands here and is
                    // shown in the mail row.
                    dataMail.add(c);
                }
            }
        }
    }

    /**
     * Each call builds a new listener. The tapped view's tag must be a String, which setElement
     * sets to the contact content.
     */
    public View.OnClickListener phoneClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onPhoneClick((String)v.getTag());
            }
        };
    }

    public View.OnClickListener mailClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onMailClick((String)v.getTag());
            }
        };
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.row_club_contact, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The position is stored on the row before setElement runs, because setElement reads it
        // back to pick the row's type and icon.
        holder.itemView.setTag(position);
        String type = types.get(position);

        List<ClubContact> list;

        // Matching ignores case, so type strings that differ only in letter case still pick the
        // same bucket.
        if(type.equalsIgnoreCase(ClubContact.ADRESS_TYPE)){
            list = new ArrayList<>(dataAdress);
        } else if(type.equalsIgnoreCase(ClubContact.MAIL_TYPE)){
            list = new ArrayList<>(dataMail);
        } else {
            // Every type that is neither address nor mail falls through to the phone bucket.
            list = new ArrayList<>(dataPhone);
        }

        holder.setElement(list);
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        private int index;
        private Context context;
        private ImageView icon;
        private LinearLayout container;

        public ViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();

            icon = itemView.findViewById(R.id.icon);
            container = itemView.findViewById(R.id.container);
        }

        private void setElement(List<ClubContact> list){

            // If no inflater service is returned, the loop below adds no lines and the row shows
            // only its icon.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            index = (int) itemView.getTag();

            String type = types.get(index);

            if(type.equalsIgnoreCase(ClubContact.ADRESS_TYPE)){
                icon.setImageResource(R.drawable.club_menu_contact_ic_location);
            } else if(type.equalsIgnoreCase(ClubContact.MAIL_TYPE)){
                icon.setImageResource(R.drawable.club_menu_contact_ic_mail);
            } else {
                icon.setImageResource(R.drawable.club_menu_contact_ic_call);
            }

            // A rebound row drops the lines it showed before
            container.removeAllViews();
            for(ClubContact c : list){
                if(inflater != null){
                    // The layout is inflated with a null parent, so the root of
                    // row_club_contact_item must be an NSTextView and its own layout params are
                    // not applied.
                    NSTextView nsTextView = (NSTextView) inflater.inflate(R.layout.row_club_contact_item, null);

                    if(!type.equalsIgnoreCase(ClubContact.ADRESS_TYPE)){
                        nsTextView.setText(c.getContent());
                    } else {
                        // Each comma in an address gets a line break after it. For example, "Main
                        // St 1, Town" becomes "Main St 1," and " Town" on the next line.
                        nsTextView.setText(c.getContent().replace(",", ",\n"));
                    }

                    // A line gets a tag and a listener only if it is a phone or a mail contact.
                    // Lines for which neither check holds stay inert.
                    if(c.isPhoneType()){
                        nsTextView.setTag(c.getContent());
                        nsTextView.setOnClickListener(phoneClickListener());
                    }

                    if(c.isMailType()){
                        nsTextView.setTag(c.getContent());
                        nsTextView.setOnClickListener(mailClickListener());
                    }

                    container.addView(nsTextView);
                }
            }
        }
    }
}
