/*
 * Wraps the data map of a Firebase push message in a Parcelable value, so it can travel inside an
 * Intent or Bundle. One constructor reads seven string keys from the message data. The other
 * restores the same fields from a Parcel, in the order writeToParcel writes them. The getters turn
 * the raw strings into typed values: ids and badge become ints with 0 for absent, and the url is
 * returned only when it looks like a web address.
 */
package pl.wm.snapclub.modules.fcm;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.firebase.messaging.RemoteMessage;

public class FCMMessage implements Parcelable {

    public static final String TAG = "FcmMessage";

    /**
     * Each field keeps the raw string from the push data, or null when the key was absent;
     * conversion happens only in the getters.
     */
    private String notification_item_id;

    private String notification_id;
    private String title;
    private String image;
    private String body;
    private String url;
    private String badge;

    /**
     * Reads only the message's data map, never its notification block; the text body comes from
     * the key message.
     */
    public FCMMessage(RemoteMessage message) {
        notification_item_id = message.getData().get("notification_item_id");
        notification_id = message.getData().get("notification_id");
        image = message.getData().get("image");
        title = message.getData().get("title");
        body = message.getData().get("message");
        url = message.getData().get("url");
        badge = message.getData().get("badge");
    }

    /**
     * Reads fields in the order writeToParcel writes them (item id, id, title, image, body, url,
     * badge); changing the order on one side alone would mix up the fields.
     */
    public FCMMessage(Parcel in) {
        notification_item_id = in.readString();
        notification_id = in.readString();
        title = in.readString();
        image = in.readString();
        body = in.readString();
        url = in.readString();
        badge = in.readString();
    }

    public boolean isValid() {
        return title != null;
    }

    /**
     * An absent id gives 0; a present value is parsed as a decimal int, so "17" gives 17 and a
     * non-numeric string throws NumberFormatException.
     */
    public int getNotification_item_id() {
        return notification_item_id == null ? 0 : Integer.valueOf(notification_item_id);
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return body;
    }

    public String getUrl() {
        if (!isUrlValid(url)) {
            return null;
        }
        return url;
    }

    public String getImageUrl() {
        return image;
    }

    public String getBadge() {
        return badge;
    }

    /**
     * Unlike the ids, bad input falls back to 0: null or empty gives 0, "3" gives 3, and "x" is
     * caught and gives 0.
     */
    public int getBadgeCount() {
        if (TextUtils.isEmpty(badge)) {
            return 0;
        }

        try {
            return Integer.parseInt(badge);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isUrlValid(String url) {
        if (url == null) {
            return false;
        }
        return Patterns.WEB_URL.matcher(url).matches();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(notification_item_id);
        dest.writeString(notification_id);
        dest.writeString(title);
        dest.writeString(image);
        dest.writeString(body);
        dest.writeString(url);
        dest.writeString(badge);
    }

    public int getNotification_id() {
        return notification_id == null ? 0 : Integer.valueOf(notification_id);
    }

    public void setNotification_id(String notification_id) {
        this.notification_id = notification_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FCMMessage> CREATOR = new Creator<FCMMessage>() {
        @Override
        public FCMMessage createFromParcel(Parcel in) {
            return new FCMMessage(in);
        }

        @Override
        public FCMMessage[] newArray(int size) {
            return new FCMMessage[size];
        }
    };
}
