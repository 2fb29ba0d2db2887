/*
 * Shows a club's contacts as a list grouped by type, or a placeholder when there are none.
 * Contacts arrive either as JSON in the arguments, decoded in onCreate, or later through
 * onDataChanged. onDataChanged rebuilds the list at once only when the views already exist;
 * otherwise onCreateView builds it. Taps on phone lines open the dialer and taps on mail lines
 * open a mail-app chooser, through the ContactClickListener methods.
 */
package pl.wm.snapclub.modules.clubs.contact;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import pl.wm.snapclub.R;
import pl.wm.snapclub.base.BaseFragment;
import pl.wm.snapclub.helpers.FragmentCreator;
import pl.wm.snapclub.model.ClubContact;
import pl.wm.snapclub.modules.clubs.utils.DataTransfer;
import pl.wm.snapclub.modules.clubs.views.ClubRecyclerView;

public class ClubContactFragment extends BaseFragment implements ContactClickListener, DataTransfer<ClubContact> {

    public static final String TAG = "ClubContactFragment";
    /**
     * The argument key is built from TAG, giving "ClubContactFragmentJSON".
     */
    public static final String JSON = TAG + "JSON";
    /**
     * This MIME type makes the send chooser offer apps that handle mail messages.
     */
    public static final String MESSAGE_TYPE = "message/rfc822";

    private ClubRecyclerView recycler;
    private TextView emptyList;

    private ClubContactAdapter adapter;

    private List<ClubContact> data;

    /**
     * Only a non-null list is serialised. For a null list the JSON key is left out of the Bundle.
     */
    public static ClubContactFragment newInstance(@Nullable List<ClubContact> list){
        Bundle bundle = new Bundle(1);
        ClubContactFragment fragment = new ClubContactFragment();
        if(list != null){
            bundle.putString(JSON, FragmentCreator.getJsonFromObject(list));
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are always present when the fragment is made through newInstance, which sets a
        // Bundle even when it is empty.
        if(getArguments() != null){
            String json = getArguments().getString(JSON);
            data = FragmentCreator.getObjectFromJson(json, new TypeToken<List<ClubContact>>(){});
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_club_info, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_club_contact, container, false);
        bind(v);
        setupViews();
        return v;
    }

    @Override
    protected void bind(View v) {
        recycler = v.findViewById(R.id.recycler);
        emptyList = v.findViewById(R.id.empty_list);
    }

    @Override
    protected void setupViews() {

        recycler.allowScroll(false);

        // A null or empty list shows the placeholder and takes the old adapter off the recycler.
        if(data == null || data.isEmpty()){
            emptyList.setVisibility(View.VISIBLE);
            recycler.setAdapter(null);
            return;
        }

        emptyList.setVisibility(View.GONE);

        // The adapter gets its own copy, so it does not share the list that onDataChanged later
        // replaces.
        List<ClubContact> list = new ArrayList<>(data);

        //get all types contact
        List<String> types = new ArrayList<>();
        for(ClubContact c : list){
            String type = c.getType();
            if(!types.contains(type)){
                types.add(type);
            }
        }

        //set order contact
        List<String> typesFixed = new ArrayList<>();

        // Rows are always ordered address, phone, then one mail row. For example, contact types
        // [www, phone] give [PHONE_TYPE, MAIL_TYPE].
        if(types.contains(ClubContact.ADRESS_TYPE)){
            typesFixed.add(ClubContact.ADRESS_TYPE);
        }

        if(types.contains(ClubContact.PHONE_TYPE)){
            typesFixed.add(ClubContact.PHONE_TYPE);
        }

        // Social and www contacts have no row of their own. They share the mail row, because the
        // adapter's third bucket takes every non-address, non-phone contact.
        if(types.contains(ClubContact.MAIL_TYPE) || types.contains(ClubContact.SOCIAL_TYPE)
                || types.contains(ClubContact.WWW_TYPE)){
            typesFixed.add(ClubContact.MAIL_TYPE);
        }

        adapter = new ClubContactAdapter(list, this, typesFixed);
        // A fresh layout manager is made on each call because setupViews runs again whenever data
        // changes.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);

    }

    @Override
    public String getToolbarTittle() {
        // When nested, the title is taken from the parent fragment, which must then be a
        // BaseFragment for this cast to work.
        return getParentFragment() != null ?
                ((BaseFragment)getParentFragment()).getToolbarTittle() : getString(R.string.menu_party_name);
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
    public void onPhoneClick(String number) {
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
        // trim drops surrounding whitespace that would otherwise end up in the tel URI.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number.trim(), null));
        startActivity(intent);
    }

    @Override
    public void onMailClick(String email) {
        String mail = email.trim();

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(MESSAGE_TYPE);
        // EXTRA_EMAIL expects an array of recipients, so the single address is wrapped in one.
        send.putExtra(Intent.EXTRA_EMAIL, new String[] { mail });
        send.putExtra(Intent.EXTRA_SUBJECT, " ");
        send.putExtra(Intent.EXTRA_TEXT, " ");

        // If no app can handle the chooser, ActivityNotFoundException is caught and a short toast
        // is shown instead of crashing.
        try {
            startActivity(Intent.createChooser(send, getString(R.string.send_mail_title)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.send_mail_exception, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDataChanged(List<ClubContact> list) {
        // The list is stored even before the views exist. onCreateView's call to setupViews then
        // uses it.
        data = list;
        if(recycler!= null){
            setupViews();
        }
    }
}
