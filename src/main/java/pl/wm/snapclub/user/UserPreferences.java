/*
 * Keeps the signed-in user and some app state in one private SharedPreferences file, behind a
 * process-wide instance that getInstance returns as null until initInstance has created it. The
 * user is stored as one Gson JSON string under KEY_TOKEN. The club registration flag gates reads
 * of the stored club location and club object. Coupon counters live as a single JSON array that
 * each change reads, edits and writes back whole. All writes go through apply(), which updates the
 * in-memory values at once and writes to disk in the background.
 */
package pl.wm.snapclub.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import pl.wm.snapclub.api.Connection;
import pl.wm.snapclub.helpers.FragmentCreator;
import pl.wm.snapclub.model.Club;
import pl.wm.snapclub.model.CouponCounter;
import pl.wm.snapclub.model.CouponCounterArray;

public class UserPreferences {

    public static final String TAG = "UserPreferences";
    /**
     * Replaced on every initInstance call; code holding an older instance keeps using that one.
     */
    private static UserPreferences instance;
    public static final String FILENAME = "UserPreferences_Snap";
    private SharedPreferences preferences;
    private Context context;
    public static final String SILVER = "silver";

    public static final String KEY_TOKEN = "UserPreferences.KEY_TOKEN";

    public static final String REGISTERED_CLUB_LAT = "UserPreferences.CLUB.LAT";
    public static final String REGISTERED_CLUB_LNG = "UserPreferences.CLUB.LNG";
    public static final String REGISTERED_CLUB_ID = "UserPreferences.CLUB.ID";
    public static final String IS_REGISTERED_CLUB = "UserPreferences.CLUB.REGISTERED";

    public static final String REQUESTED_LOCATION_PERMISSION = "UserPreferences.REQUESTED.LOCATION.PERMISSION";

    public static final String CLUB_OBJECT = "UserPreferences.CLUB.CLUB_OBJECT";

    public static final String COUPON_OBJ = "UserPreferences.COUPON.OBJ";

    public static final String HOME_ANIMATION = "UserPreferences.HOME.ANIMATION";

    private UserPreferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
    }

    public static UserPreferences getInstance() {
        return instance;
    }

    public static void initInstance(Context context) {
        instance = new UserPreferences(context);
    }

    @Nullable
    public Context getContext() {
        return context;
    }

    /**
     * Same as save: the whole user, not only its token, is written as JSON under KEY_TOKEN,
     * overwriting any earlier user.
     */
    public void login(User user) {
        Gson gson = Connection.get().getClient().getGson();
        String json = gson.toJson(user);

        preferences.edit().putString(KEY_TOKEN, json).apply();
    }

    public void save(User user) {
        Gson gson = Connection.get().getClient().getGson();
        String json = gson.toJson(user);

        preferences.edit().putString(KEY_TOKEN, json).apply();
    }

    public User getUser() {
        String json = preferences.getString(KEY_TOKEN, null);

        if (json == null)
            return null;

        // The anonymous subclass captures the User type for Gson.
        Type userType = new TypeToken<User>() {
        }.getType();

        return Connection.get().getClient().getGson().fromJson(json, userType);
    }

    public void logout() {
        // Writes an empty string rather than removing the key, so getUser gets past its null
        // check; Gson gives null for empty JSON, so getToken then returns an empty string and
        // hasUser returns false.
        preferences.edit().putString(KEY_TOKEN, "").apply();
        // Clearing the flag hides the stored club location and club object from their getters,
        // though the id, coordinates and club JSON stay stored.
        setIsRegisteredInClub(false);
    }

    public String getToken() {
        User user = getUser();
        // The user's own token may still be null; hasUser treats null and empty the same.
        return user == null ? "" : user.getToken();
    }

    public boolean hasUser() {
        String token = getToken();
        return token != null && !token.isEmpty();
    }

    public boolean getIsRegisteredInClub() {
        return preferences.getBoolean(IS_REGISTERED_CLUB, false);
    }

    public void setIsRegisteredInClub(boolean isRegisteredInClub) {
        preferences.edit().putBoolean(IS_REGISTERED_CLUB, isRegisteredInClub).apply();
    }

    @Nullable
    public LatLng getRegisteredInClubLocation() {
        if (!getIsRegisteredInClub())
            return null;

        // Read back as float and widened; if the flag is set but no coordinates were saved, this
        // yields 0,0.
        double lat = preferences.getFloat(REGISTERED_CLUB_LAT, 0);
        double lng = preferences.getFloat(REGISTERED_CLUB_LNG, 0);

        return new LatLng(lat, lng);
    }

    public void setRegisteredInClubLocation(LatLng latLng) {
        // Coordinates are cut to float, keeping about seven significant digits, so 52.2296756
        // comes back only near 52.22968; each coordinate is written by its own apply.
        preferences.edit().putFloat(REGISTERED_CLUB_LAT, (float) latLng.latitude).apply();
        preferences.edit().putFloat(REGISTERED_CLUB_LNG, (float) latLng.longitude).apply();
    }

    public void setRequestedLocationPermission(boolean requestedLocationPermission) {
        preferences.edit().putBoolean(REQUESTED_LOCATION_PERMISSION, requestedLocationPermission).apply();
    }

    public boolean requestedLocationPermission() {
        return preferences.getBoolean(REQUESTED_LOCATION_PERMISSION, false);
    }

    @Nullable
    public Club getClubObject() {
        // Same gate as the location: null whenever the registered flag is false.
        if (!getIsRegisteredInClub())
            return null;

        String json = preferences.getString(CLUB_OBJECT, null);

        if (json != null) {
            return FragmentCreator.getObjectFromJson(json, new TypeToken<Club>() {
            });
        }

        return null;
    }

    public void setClubObject(Club obj) {
        String json = FragmentCreator.getJsonFromObject(obj);
        preferences.edit().putString(CLUB_OBJECT, json).apply();
    }

    public long getRegisteredInClubId() {
        // 0 when no id was ever saved.
        return preferences.getLong(REGISTERED_CLUB_ID, 0);
    }

    public void setRegisteredInClubId(long id) {
        preferences.edit().putLong(REGISTERED_CLUB_ID, id).apply();
    }

    public void setCouponCounter(CouponCounter couponCounter) {
        // Read, change, write back: the whole counter array is rewritten on each call, and
        // getCouponCounterArray first creates an empty one if none is stored.
        CouponCounterArray array = getCouponCounterArray();
        array.add(couponCounter);

        setCouponCounterArray(array);
    }

    public void removeCouponCounter(long couponId) {
        CouponCounterArray array = getCouponCounterArray();
        array.remove(couponId);
        setCouponCounterArray(array);
    }

    @Nullable
    public CouponCounter getCouponCounter(long couponId) {
        // Reads the raw JSON itself, so a lookup with nothing stored returns null without writing
        // an empty array.
        String json = preferences.getString(COUPON_OBJ, null);

        if (json != null) {

            CouponCounterArray couponCounterArray = FragmentCreator.getObjectFromJson(json, new TypeToken<CouponCounterArray>() {
            });

            if (couponCounterArray != null) {

                CouponCounter couponCounter = couponCounterArray.get(couponId);

                if (couponCounter != null) {
                    long counterId = couponCounter.getCouponId();
                    // Returns the counter only when its id is not -1 and equals the one asked for;
                    // every other path ends in null.
                    if (counterId != -1) {
                        if (couponId == counterId) {
                            return couponCounter;
                        }
                    }
                }
            }
        }

        return null;
    }

    public CouponCounterArray getCouponCounterArray() {

        String json = preferences.getString(COUPON_OBJ, null);
        CouponCounterArray couponCounterArray = FragmentCreator.getObjectFromJson(json, new TypeToken<CouponCounterArray>() {
        });

        // Whenever the helper yields null, a new empty array is saved and returned, so callers
        // always get a non-null array.
        if (couponCounterArray != null) {
            return couponCounterArray;
        }

        couponCounterArray = new CouponCounterArray();
        couponCounterArray.setList(new ArrayList<CouponCounter>());

        setCouponCounterArray(couponCounterArray);

        return couponCounterArray;
    }

    public void setCouponCounterArray(CouponCounterArray arr) {
        String json = FragmentCreator.getJsonFromObject(arr);
        preferences.edit().putString(COUPON_OBJ, json).apply();
    }

    public void setAnimateHome(boolean animateHome) {
        preferences.edit().putBoolean(HOME_ANIMATION, animateHome).apply();
    }

    public boolean canAnimateHome() {
        // False until setAnimateHome(true) has been called.
        return preferences.getBoolean(HOME_ANIMATION, false);
    }

    public void setTestString(String key) {
        preferences.edit().putString(key, "blabla").apply();
    }

    public void getTestString() {
        preferences.getString("blabla", "blabla");
    }
}
