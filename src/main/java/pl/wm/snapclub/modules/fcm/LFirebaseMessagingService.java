/*
 * Turns incoming Firebase messages into system notifications that open SnapActivity. A message
 * whose notification block has a body is shown from that block. Otherwise the data map is read
 * into instance fields, and a notification is posted only if it carries a title and a
 * notification_id. That data path copies the fields into Intent extras, so the activity can tell
 * which item and action were tapped. Both paths create the shared channel before posting, and the
 * fields must be set before the two-argument sendNotification runs, because it reads them.
 */
package pl.wm.snapclub.modules.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

import pl.wm.snapclub.R;
import pl.wm.snapclub.SnapActivity;

public class LFirebaseMessagingService extends FirebaseMessagingService {

    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION_ITEM_ID = "notification_item_id";
    public static final String NOTIFICATION_TITLE = "title";
    private static final String NOTIFICATION_CHANNEL_ID = "rabatol_notification_channel";
    public static final String NOTIFICATION_TYPE = "notification_type";
    public static final String NOTIFICATION_ACTION = "notification_action";
    public static final String NOTIFICATION_BODY = "body";
    /**
     * Per-message state: onMessageReceived fills these from the data map and the two-argument
     * sendNotification reads them, so they describe only the latest message handled.
     */
    private long id;
    private String notificationAfter;
    String body, title, notificationId, itemId, type;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // A notification block with a body takes priority; the data map is read only when that
        // block is missing or has no body.
        if (notification != null && notification.getBody() != null) {
            notifyFromNotificationBlock(notification);
        } else {
            Map<String, String> message = remoteMessage.getData();
            Log.e("JSON_OBJECT", (new JSONObject(message)).toString());
            notificationId = message.get(NOTIFICATION_ID);
            itemId = message.get(NOTIFICATION_ITEM_ID);
            type = message.get(NOTIFICATION_TYPE);
            notificationAfter = message.get(NOTIFICATION_ACTION);
            title = message.get(NOTIFICATION_TITLE);
            body = message.get(NOTIFICATION_BODY);

            Log.d("MSG", "notification_id: " + notificationId + " item_id: " + itemId + " type: " + type);
            // Both title and notificationId are required because notificationId becomes the
            // request code and the notification id; an empty map is dropped as well.
            if (message.size() > 0 && title != null && notificationId != null) {

                sendNotification(title, body);

            } else {
                Log.d("MSG", "notification == null || notification.getBody() == null");
            }
        }
    }

    public void notifyFromNotificationBlock(RemoteMessage.Notification notification) {
        Intent intent = new Intent(this, SnapActivity.class);
        sendNotification(notification, R.mipmap.ic_launcher, getString(R.string.app_name), intent);

    }

    /**
     * Serves only the notification-block path: a tap opens SnapActivity with no extras, and the
     * title shown is the app name rather than the message title.
     */
    private void sendNotification(RemoteMessage.Notification notification, int iconId, String title, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 means all notifications from this path share one PendingIntent, which
        // each of them can fire.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(iconId)
                .setColor(ContextCompat.getColor(this,R.color.colorPrimary))
                .setContentTitle(title)
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The same channel as the data path posts in, made here too in case this path comes first.
        createNotificationChannel(notificationManager);

        // The notification id comes from the notification object's hash code, not from payload
        // data.
        notificationManager.notify(notification.hashCode(), notificationBuilder.build());
    }

    private void sendNotification(String title, String body) {
        Intent intent = new Intent(this, SnapActivity.class);

        // The extras repeat the message fields so SnapActivity can act on the tapped notification;
        // the boolean flag marks that the launch came from a notification.
        intent.putExtra("fromNofificationIntent", true);
        intent.putExtra(NOTIFICATION_ID, notificationId);
        intent.putExtra(NOTIFICATION_ITEM_ID, itemId);
        intent.putExtra(NOTIFICATION_TYPE, type);
        intent.putExtra(NOTIFICATION_ACTION, notificationAfter);
        intent.putExtra(LFirebaseMessagingService.NOTIFICATION_TITLE, title);
        intent.putExtra(LFirebaseMessagingService.NOTIFICATION_BODY, body);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using notification_id as the request code gives each id its own PendingIntent. With id
        // "42", the request code and the notify id are both 42. A later message with 42 replaces
        // the extras and the shown notification, while 43 posts a separate one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Integer.valueOf(notificationId) /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        createNotificationChannel(notificationManager);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        try {
            notificationManager.notify(Integer.parseInt(notificationId), notificationBuilder.build());
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    private void createNotificationChannel(NotificationManager notificationManager) {
        // Channels exist only from API 26; below that, the builder's channel id has no effect.
        // Creating a channel whose id already exists does not add a second one, so calling this
        // before every post still leaves a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "VIP Karta", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Kanał powiadomień");
            notificationChannel.enableLights(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setLightColor(ContextCompat.getColor(this, R.color.colorAccent));
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
