/*
 * Collects static helpers used across screens: string and URL formatting, unit conversions, view
 * measurement and visibility, date checks, and launching other apps through intents for links,
 * calendar events, calls, maps, email and sharing. openURL, openDial, openNavigation and openEmail
 * return early on a null argument. openURL, openCalendar, openDial and openNavigation swallow
 * ActivityNotFoundException, so a missing handler app simply does nothing. Item and app links are
 * built from a fixed base address plus the path_prefix string resource. Image loading options come
 * from a single builder that uses one placeholder drawable.
 */
package pl.wm.snapclub.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.wm.snapclub.R;

public class SOHelper {

    /**
     * Replaces every "/n/" path segment with the quality code, so "a/n/b.jpg" with "m" becomes
     * "a/m/b.jpg". A URL without that segment is returned unchanged.
     */
    public static String convertImageUrl(String urlName, String quality) {
        return urlName.replace("/n/", "/" + quality + "/");
    }

    public static void shake(View v, Context mCtx) {
        // Load the animation like this
        Animation shake = AnimationUtils.loadAnimation(mCtx,
                R.anim.shake);
        // start the animation
        v.startAnimation(shake);
    }

    public static boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty covers null as well as "", so neither reaches the matcher.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Scales by the display's logical density through applyDimension. dpToPx below scales by xdpi
     * divided by 160, so the two can give different pixel values on the same device.
     */
    public static float dip2px(Context c, float dip) {
        DisplayMetrics r = c.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r);
    }

    public static int dpToPx(Context c, int dp) {
        DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static float dpToPx(Context c, float dp) {
        DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
        // The float overload also rounds, so its result is always a whole number.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Reads the whole raw resource with a single read of available() bytes and decodes it with the
     * platform default charset; any exception yields null.
     */
    public static String stringFromResource(Context context, int resourceId) {
        try {
            InputStream inputReader = context.getResources().openRawResource(resourceId);
            byte[] inputBuffer = new byte[inputReader.available()];
            inputReader.read(inputBuffer);
            inputReader.close();
            return new String(inputBuffer);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Picks a word-form index from a count. It returns 1 only for exactly 1, then 3 when the last
     * two digits are 12 to 14, then 2 when the last digit is 2 to 4, and 3 otherwise. For example,
     * 22 gives 2, 113 gives 3, 5 gives 3 and 101 gives 3. The subtractions compute n mod 100 and n
     * mod 10, which are negative for a negative n, so any negative count gives 3.
     */
    public static int getWordForm(int int_number) {
        if (int_number == 1) {
            return 1;
        }
        if ((((int_number - (int_number / 100) * 100)) >= 12)
            && (((int_number - (int_number / 100) * 100)) <= 14))
            return 3;
        if (((((int_number) - ((int_number) / 10) * 10)) >= 2)
            && ((((int_number) - ((int_number) / 10) * 10)) <= 4))
            return 2;
        return 3;
    }

    public static boolean isStringEmpty(String s) {
        return (s == null) || s.isEmpty();
    }

    /**
     * Maps "" to null, so its result can be passed to setTextOrHide to hide the view for an empty
     * value.
     */
    public static String nullStringIfEmpty(String s) {
        if (s != null && s.isEmpty()) {
            return null;
        } else {
            return s;
        }
    }

    /**
     * null hides the view; a non-null text only sets the text and leaves visibility as it was.
     */
    public static void setTextOrHide(String text, TextView tv) {
        if (text == null) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(text);
        }
    }

    public static void setTextOrHide(SpannableString text, TextView tv) {
        if (text == null) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(text);
        }
    }

    /**
     * Uses each element's toString, so a null element throws NullPointerException.
     */
    public static String[] arrayToCharSeqence(List<?> list) {
        String[] output = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            output[i] = list.get(i).toString();
        }
        return output;
    }

    /**
     * Returns the centre of target relative to the top-left corner of src on screen. For example,
     * src at (10,20) and target at (50,80) with size 40x20 give (50-10+20, 80-20+10) = (60,70).
     */
    public static Point getLocationInView(View src, View target) {
        final int[] l0 = new int[2];
        src.getLocationOnScreen(l0);

        final int[] l1 = new int[2];
        target.getLocationOnScreen(l1);

        l1[0] = l1[0] - l0[0] + target.getWidth() / 2;
        l1[1] = l1[1] - l0[1] + target.getHeight() / 2;

        return new Point(l1[0], l1[1]);
    }

    public static int containerHeight(Activity ctx) {
        DisplayMetrics metrics = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int screenHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * A distance of 0 gives "". Up to 1000 it shows whole metres, below 10000 kilometres with one
     * decimal, and otherwise whole kilometres. For example, 500 gives "500 m", 2500 gives "2.5 km"
     * and 12345 gives "12 km". Locale.US keeps the decimal point a dot.
     */
    public static String distanceReadable(double distance) {
        String text = "";
        if (distance == 0) {
            return text;
        }
        if (distance <= 1000) {
            text = String.format(Locale.US, "%.0f m", distance);
        } else if (distance < 10000) {
            text = String.format(Locale.US, "%.1f km", distance / 1000.0);
        } else {
            text = String.format(Locale.US, "%.0f km", distance / 1000.0);
        }
        return text;
    }

    /**
     * Replaces the digits 1 to 7 with day abbreviations in order, then adds a space after each
     * comma, so "1,3" becomes "Pn, Śr". The digits 8, 9 and 0 are left as they are.
     */
    public static String changeDigitsDayToWord(String text) {
        String[] full_dates = {"Pn", "Wt", "Śr", "Czw", "Pt", "Sob", "Nie"};
        for (int i = 0; i < full_dates.length; i++) {
            text = text.replace(Integer.toString(i + 1), full_dates[i]);
        }
        text = text.replace(",", ", ");
        return text;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Below API 16 only the older method name exists; @TargetApi lets the newer call compile
        // without a lint error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Only writes into an existing arguments bundle; a null fragment or a fragment without
     * arguments is left untouched.
     */
    public static void setFragmentArgs(final Fragment f, String key, long id) {
        if (f == null) {
            return;
        }
        Bundle args = f.getArguments();
        if (args == null) {
            return;
        }
        args.putLong(key, id);
    }

    public static int getBackStackCount(FragmentActivity a) {
        return a.getSupportFragmentManager().getBackStackEntryCount();
    }

    public static boolean isUrlValid(String s) {
        if (s == null) {
            return false;
        }
        return Patterns.WEB_URL.matcher(s).matches();
    }

    public static void openURL(final Context c, String url) {
        if (url == null) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            c.startActivity(i);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void openCalendar(final Context c, long start_millis, long end_millis,
                                    String title, String local, Spanned desc) {
        // Opens an event editor prefilled from the extras. allDay is always true, so the event is
        // marked all-day whatever the begin and end times are.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("title", title);
        intent.putExtra("beginTime", start_millis);
        intent.putExtra("endTime", end_millis);
        intent.putExtra("allDay", true);
        if (local != null) {
            intent.putExtra("eventLocation", local);
        }
        if (desc != null) {
            intent.putExtra("description", desc);
        }

        try {
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void openDial(final Context c, String number) {
        if (number == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        try {
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void openNavigation(final Context c, String address) {
        if (address == null) {
            return;
        }
        // The geo URI with a 0,0 point and a query lets the maps app search for the address text.
        // setPackage pins the intent to one app package, so when that app is absent the start
        // throws and the exception is swallowed.
        String GOOGLE_MAPS_URI = "geo:0,0?q=";
        try {
            Uri mapUri = Uri.parse(GOOGLE_MAPS_URI + address);
            Intent mapViewIntent = new Intent(Intent.ACTION_VIEW, mapUri);
            mapViewIntent.setPackage("com.google.android.apps.maps");
            c.startActivity(mapViewIntent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void openEmail(final Context c, String address) {
        if (address == null) {
            return;
        }
        // message/rfc822 limits the chooser to apps that accept email. This launcher does not
        // catch ActivityNotFoundException.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");

        email.putExtra(Intent.EXTRA_EMAIL, new String[]{address});

        c.startActivity(Intent.createChooser(email, ""));
    }

    public static void openEmailShare(final Context c, String title, Spanned share_msg,
                                      Uri image_uri, String app_name) {
        Intent share_intent = new Intent(Intent.ACTION_SEND);
        share_intent.setType("application/image");
        share_intent.putExtra(Intent.EXTRA_EMAIL, "");
        share_intent.putExtra(Intent.EXTRA_SUBJECT, title);
        share_intent.putExtra(Intent.EXTRA_TEXT, share_msg);
        if (image_uri != null) {
            share_intent.putExtra(Intent.EXTRA_STREAM, image_uri);
        }

        c.startActivity(Intent.createChooser(share_intent, app_name));
    }

    public static String createTextWithDate(String format, Date d) {
        // A new formatter is built on each call and uses the device's default locale for names
        // such as months.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(d);
    }

    public static boolean checkWhetherPromotionIsToday(Date promotion_end_date) {
        return DateUtils.isToday(promotion_end_date.getTime());
    }

    public static String getTrailUrl(Context c, long trail_id) {
        return getItemUrl(c, "t", trail_id);
    }

    public static String getObjectUrl(Context c, long object_id) {
        return getItemUrl(c, "o", object_id);
    }

    /**
     * Clears the time on both the promotion date and today-plus-one-day, then compares them, so
     * any moment on tomorrow's date matches. Setting DATE to one past its current value rolls over
     * through Calendar's lenient mode, so 31 January becomes 1 February.
     */
    public static boolean checkWhetherPromotionIsTomorow(Date promotion_end_date) {
        Calendar cal = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        cal.setTime(promotion_end_date);

        Calendar pStartDay = setZeroToTime(cal);
        tomorrow.set(Calendar.DATE, tomorrow.get(Calendar.DATE) + 1);
        Calendar pTomorow = setZeroToTime(tomorrow);

        if (pStartDay.compareTo(pTomorow) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * null gives "". A string that already matches WEB_URL is returned as is; anything else is
     * treated as a relative media path and appended to the media base address.
     */
    public static String imageUrl(String media_path) {
        if(media_path == null) {
            return "";
        }
        if(Patterns.WEB_URL.matcher(media_path).matches()) {
            return media_path;
        }
        return "https://web.night.example/media/" + media_path;
    }

    /**
     * Mutates the given Calendar and returns that same instance, not a copy.
     */
    public static Calendar setZeroToTime(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static String getAppUrl(Context c) {
        // Taking the first 25 characters drops the base address's final slash before the
        // path_prefix text is appended.
        return "https://web.night.example/".substring(0, 25) + c.getString(R.string.path_prefix);
    }

    private static String getItemUrl(Context c, String item_code, long item_id) {
        // Builds base, then path_prefix, then the item code, "/" and the id; getTrailUrl with id 7
        // ends in the prefix followed by "t/7".
        return "https://web.night.example/".substring(0, 25) + c.getString(R.string.path_prefix) + item_code + "/" + item_id;
    }

    public static DisplayImageOptions displayImageOptions(int resource_id) {
        // Delegates unchanged to instantDisplayImageOptions.
        return instantDisplayImageOptions(resource_id);
    }

    public static DisplayImageOptions instantDisplayImageOptions(int resource_id) {
        // Shows the same drawable for an empty URI, a failed load and while loading. RGB_565
        // stores 2 bytes per pixel with no alpha. Resetting the view clears a recycled view's old
        // image before the new one loads.
        return new DisplayImageOptions.Builder()
                .showImageForEmptyUri(resource_id)
                .showImageOnFail(resource_id)
                .showImageOnLoading(resource_id)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .build();
    }

    public static String emptyStringIfNull(String str) {
        // Lets callers concatenate or display the value without a null check.
        if (str == null) {
            return "";
        }
        return str;
    }
}
