/*
 * Model of a club snap, a photo or a video by type, with author, timing strings and a thumbnail
 * path. The getters supply fallbacks for a missing description or author. They parse the sent and
 * expiry strings into Calendars and build the image URL from a system-property base. isEqualTo
 * decides whether two snaps carry the same compared data.
 */
package pl.wm.snapclub.model;

import android.support.annotation.Nullable;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Snap {
    private String type;
    private long id;
    private String description;
    private String thumbs;
    private String token;
    private Club club;
    private String author;
    private String duration;
    private String sended;
    private String expire;
    private boolean me;

    public String getType() {
        return type;
    }

    public boolean isVideo() {
        // Exact, case-sensitive match; any other type is treated as a photo by
        // getDefaultDescription.
        return type.equals("video");
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        // A null or empty description is replaced by the type-based default, "Video" or "Foto".
        if (description != null && description.length() > 0)
            return description;
        else
            return getDefaultDescription();
    }

    public String getAuthor() {
        if (author != null && author.length() > 0)
            return author;
        else
            return "Anonim";
    }

    private String getDefaultDescription() {
        if (isVideo())
            return "Video";
        else
            return "Foto";
    }

    public String getDuration() {
        return duration;
    }

    public String getSended() {
        return sended;
    }

    @Nullable
    public Calendar getCalendar() {
        // A null or unparseable sended value gives null, so callers must check the result.
        if (sended == null)
            return null;
        else {
            Calendar calendar = Calendar.getInstance();
            // A new SimpleDateFormat is made on each call, and the string must match yyyy-MM-dd
            // HH:mm:ss in the default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                calendar.setTime(sdf.parse(sended));
                return calendar;
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
    @Nullable
    public Calendar getExpireCalendar() {
        // Uses the same parsing rules as getCalendar, applied to expire, and logs a debug line on
        // failure.
        if (expire == null)
            return null;
        else {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                calendar.setTime(sdf.parse(expire));
                return calendar;
            } catch (ParseException e) {
                Log.d("onSnapExpired","getExpireCalendar() ParseException return NULL");
                e.printStackTrace();
                return null;
            }
        }
    }

    public String getImage() {
        // The base is added in front with no check of thumbs; hasImage reports whether thumbs is
        // set.
        return System.getProperty("snapclub.service.url", "https://panel.service.example/") + thumbs;
    }

    public String getToken() {
        return token;
    }

    public boolean hasImage() {
        // Needs more than one character, so a one-character thumbs such as "/" counts as no image.
        return thumbs != null && thumbs.length() > 1;
    }

    public Club getClub() {
        return club;
    }

    public boolean isMe() {
        return me;
    }

    public void setMe(boolean me) {
        this.me = me;
    }
    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    /**
     * Two snaps are equal when they share the id and whether they have an image. Then token,
     * description, duration and expire must each be null in both or equal ignoring case. type,
     * author, sended, club and me are not compared.
     */
    public boolean isEqualTo(Snap snap) {

        //sprawdź id i obecność obrazka, dalej po kolei porównuj... pozostałe parametry snapa
        if (this.id == snap.getId()
                && this.hasImage() == snap.hasImage()) {

            //sprawdz token
            if (token != null && snap.token != null) {
                if (!token.equalsIgnoreCase(snap.token))
                    return false;
            } else if (token != null || snap.token != null)
                //tylko jeden ze snapów ma token
                return false;


            //sprawdz opis
            if (description != null && snap.description != null) {
                if (!description.equalsIgnoreCase(snap.description))
                    return false;
            } else if (description != null || snap.description != null)
                //tylko jeden ze snapów ma opis
                return false;

            //sprawdz czas trwania
            if (duration != null && snap.duration!= null) {
                if (!duration.equalsIgnoreCase(snap.duration))
                    return false;
            } else if (duration != null || snap.duration!= null)
                //tylko jeden ze snapów ma czas trwania
                return false;

            //sprawdz czas wygaśnięcia
            if (expire != null && snap.expire != null) {
                if (!expire.equalsIgnoreCase(snap.expire))
                    return false;
            } else if (expire != null || snap.expire != null)
                //tylko jeden ze snapów ma czas wygaśnięcia
                return false;


        } else return false;
        // Reached only when every compared field matched.
        return true;
    }
}
