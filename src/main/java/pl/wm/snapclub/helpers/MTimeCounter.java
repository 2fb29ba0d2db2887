/*
 * Counts down to an absolute expiry time in epoch milliseconds, showing the remaining time in a
 * TextView once a second, optionally under a prefix line. A java.util.Timer fires on its own
 * thread and posts each update through a Handler made in the constructor, so the counter must be
 * built on a thread with a Looper, normally the UI thread. When time runs out the count ends, the
 * optional listener is told, and the timer stops itself.
 */
package pl.wm.snapclub.helpers;

import android.os.Handler;
import android.text.SpannableString;
import android.util.Log;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import pl.wm.snapclub.modules.clubs.info.SnapExpireInterface;

public class MTimeCounter {

    /**
     * Limits on the remaining milliseconds that pick the display form; the smallest marks where
     * the count ends without touching the text.
     */
    private static final long MILISECOND = 10;
    private static final long SECOND = 1000;
    private static final long MINUTE = 60000;
    private static final long HOUR = 3600000;
    private static final long DAY = 86400000;

    private long expireTime;
    private Timer timer;
    private TimerTask timerTask;
    private TextView tvToUpdate;
    private final Handler handler;
    private String prefix;
    private SnapExpireInterface listener;

    /**
     * expireTime is compared with System.currentTimeMillis, so it must be an absolute time, not a
     * duration.
     */
    public MTimeCounter(TextView tvToUpdate, long expireTime) {
        this.tvToUpdate = tvToUpdate;
        this.expireTime = expireTime;
        this.prefix  = null;
        handler = new Handler();
    }

    public MTimeCounter(TextView tvToUpdate, long expireTime, SnapExpireInterface listener) {
        if (listener == null) {
            Log.d("onSnapExpired", "PARSED NULL LISTENER");
        }
        this.tvToUpdate = tvToUpdate;
        this.expireTime = expireTime;
        this.prefix  = null;
        handler = new Handler();
        this.listener = listener;
    }

    public MTimeCounter(TextView tvToUpdate, long expireTime, String prefix) {
        this.tvToUpdate = tvToUpdate;
        this.expireTime = expireTime;
        this.prefix = prefix;
        handler = new Handler();
    }

    public void startTimer(){
        timer = new Timer();
        initializeTimerTask();
        // The first tick runs at once, then one every 1000 ms.
        timer.schedule(timerTask, 0, 1000);
    }

    public void stopTimer(){
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                // update the view on the thread that created the counter
                handler.post(new Runnable() {
                    public void run() {
                        if(tvToUpdate != null){
                            setTime();
                        }
                    }
                });
            }
        };
    }

    private void setTime() {
        long now = System.currentTimeMillis();
        long diff = expireTime - now;
        if(diff <= 0) {
            // A tick that comes late, after the expiry, ends the count like the last one
            tvToUpdate.setText("00:00");
            if(listener!=null) {
                listener.onSnapExpired();
            }
            stopTimer();
            return;
        }

        String display;

        // Example: 90,061,000 ms left is 1 day plus 3,661,000 ms, which splits into 1 hour, 1
        // minute and 1 second and shows "1 dzień 01:01:01"; any other day count uses the plural
        // word.
        if(diff > DAY) {
            long dayCounter = diff / DAY;
            long rest = diff - dayCounter * DAY;
            long hourCounter = rest / HOUR;
            rest -= hourCounter * HOUR;
            long minuteCounter = rest / MINUTE;
            long secondCounter = (rest - minuteCounter * MINUTE) / SECOND;
            display = dayCounter + (dayCounter == 1 ? " dzień " : " dni ") + getTwoDigits(hourCounter) + ":" + getTwoDigits(minuteCounter) + ":" + getTwoDigits(secondCounter);
        } else if(diff > HOUR) {
            long hourCounter = diff / HOUR;
            long rest = diff - hourCounter * HOUR;
            long minuteCounter = rest / MINUTE;
            long secondCounter = (rest - minuteCounter * MINUTE) / SECOND;
            display = getTwoDigits(hourCounter) + ":" + getTwoDigits(minuteCounter) + ":" + getTwoDigits(secondCounter);
        } else if(diff > MINUTE) {
            long minuteCounter = diff / MINUTE;
            long secondCounter = (diff - minuteCounter * MINUTE) / SECOND;
            display = getTwoDigits(minuteCounter) + ":" + getTwoDigits(secondCounter);
        } else {
            // Seconds are truncated, so 1,500 ms shows "00:01", and exactly 60,000 ms shows
            // "00:60".
            if(diff > SECOND) {
                display = "00:" + getTwoDigits(diff / SECOND);
            } else if(diff > MILISECOND) {
                tvToUpdate.setText("00:00");
                if(listener!=null) {
                    listener.onSnapExpired();
                }
                stopTimer();
                return;
            } else {
                if(listener!=null) {
                    Log.d("onSnapExpired", "listener NOT null");
                    listener.onSnapExpired();
                } else {
                    Log.d("onSnapExpired", "listener NULL");
                }
                stopTimer();
                return;
            }
        }
        if(prefix != null) {
            display = prefix + "\n" + display;
        }
        SpannableString spannableString = new SpannableString(display);
        tvToUpdate.setText(spannableString);
    }

    /**
     * Left-pads values below 10 with a zero; larger values print as they are.
     */
    private String getTwoDigits(long value) {
        return value < 10 ? "0" + value : value + "";
    }

    private String getLastTwoDigits(long value) {
        String result;
        String s = String.valueOf(value);
        if(s.length() == 1) {
            return "0" + s;
        } else if(s.length() < 2) {
            return "00";
        }

        int stringIndex = s.length() - 3;
        int stringIndexLast =  s.length() - 1;
        if(stringIndex < 0) {
            stringIndex = 0;
        }
        if(stringIndexLast < 0) {
            stringIndexLast = 0;
        }

        result = s.substring(stringIndex, stringIndexLast);

        return result;
    }
}
