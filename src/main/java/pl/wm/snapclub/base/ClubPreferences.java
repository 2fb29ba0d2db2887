/*
 * Process-wide holder that stores a club list as JSON in a private SharedPreferences file and
 * reads it back. initInstance must run before getInstance, which returns null until then, and each
 * later call replaces the previous instance. Both save and getClubList take their Gson from
 * Connection.get().getClient(), so the list is written and read with the same client setup.
 */
package pl.wm.snapclub.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import pl.wm.snapclub.api.Connection;
import pl.wm.snapclub.model.Club;

/**
 * Singleton zapisujący i odczytujący listę klubów w SharedPreferences.
 */
public class ClubPreferences {

    public static final String TAG = "ClubPreferences";
    public static final String FILENAME = TAG + "_SnapClub";
    /**
     * The club list JSON is stored under this key.
     */
    public static final String KEY_TOKEN = TAG + ".KEY_TOKEN";
    public static final String CLUB_LIST = TAG + ".CLUB_LIST.OBJ";

    private static ClubPreferences instance;

    private SharedPreferences preferences;
    private Context context;

    public static ClubPreferences getInstance() {
        return instance;
    }

    public static void initInstance(Context context) {
        instance = new ClubPreferences(context);
    }

    private ClubPreferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
    }

    @Nullable
    public Context getContext() {
        return context;
    }

    public void save(List<Club> clubs) {
        Gson gson = Connection.get().getClient().getGson();
        String json = gson.toJson(clubs);
        // apply writes to disk in the background but updates the in-memory value at once, so a
        // getClubList call right after save already sees the new list.
        preferences.edit().putString(KEY_TOKEN, json).apply();
    }

    public List<Club> getClubList() {
        String json = preferences.getString(KEY_TOKEN, null);
        // Returns null, not an empty list, when nothing has been saved yet.
        if (json == null) {
            return null;
        }
        // The anonymous TypeToken subclass keeps the generic List<Club> type, so Gson builds Club
        // objects rather than plain maps.
        Type type = new TypeToken<List<Club>>(){}.getType();
        Gson gson = Connection.get().getClient().getGson();
        return gson.fromJson(json, type);
    }

}
