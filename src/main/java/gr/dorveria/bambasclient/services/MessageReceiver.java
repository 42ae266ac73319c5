/*
 * Turns incoming Firebase Cloud Messaging notifications into local Android notifications.
 * onMessageReceived ignores data-only messages, reads the title, body, icon name and sound from
 * the notification part, and passes them to showNotifications. That method builds a tap intent for
 * ACNavigation, resolves the icon, attaches a bundled sound and, on Android 8.0 and later,
 * registers the "default" channel before posting.
 */
package gr.dorveria.bambasclient.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalderia.utils.Utils;

import gr.dorveria.R;
import gr.dorveria.bambasclient.activities.ACNavigation;

public class MessageReceiver extends FirebaseMessagingService {


    /**
     * Fixed request code: with FLAG_UPDATE_CURRENT, every call returns the same PendingIntent, and
     * its contents are replaced by the newest intent.
     */
    private static final int REQUEST_CODE = 1;

    public MessageReceiver() {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // A message with only a data payload has no notification to show.
        if (message.getNotification() == null) {
            return;
        }
        String title = message.getNotification().getTitle();
        String messageBody = message.getNotification().getBody();
        // Drawable name that showNotifications resolves to a resource id; it is null when the
        // message sets no icon.
        String icon = message.getNotification().getIcon();
        String sound = message.getNotification().getSound();
        System.out.println("onMessageReceived: " + sound);

        showNotifications(icon, title, messageBody, sound);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    private void showNotifications(String icon, String title, String messageBody, String sound) {


        Intent intent = new Intent(this, ACNavigation.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every notification shares this pending intent (same request code), so it stays usable
        // after a tap. CLEAR_TOP closes any activities above an existing ACNavigation in the task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The builder and the channel must use this same id, or Android 8.0 and later will not
        // show the notification.
        String channelId = "default";
        String channelTitle = getString(R.string.notification_channel_name);
        String channelDescription = getString(R.string.notification_channel_description);

        // Fall back to the default icon when the requested drawable is not found
        int pushIcon = R.drawable.logo_white_detailed;
        int smallIcon = R.drawable.logo_white_detailed;
        try {
            // getIdentifier returns 0 for an unknown name; if it throws instead, pushIcon keeps
            // the default logo id.
            pushIcon= getApplicationContext().getResources().getIdentifier(icon,"drawable", getPackageName());
        } catch (Exception e) {

        }
        // Zero means the lookup failed, so the default logo stays in smallIcon.
        if (pushIcon != 0) {
            smallIcon = pushIcon;
        }
        int notificationColor  = Color.RED;


        // URI of the bundled raw sound, used by both the builder and the channel.
        String SOUND_DIR = "android.resource://" + getApplicationContext().getPackageName() + "/raw/" + R.raw.all;
        Uri soundPath = Uri.parse(SOUND_DIR);

        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a Builder object using NotificationCompat's builder
            // constructor and pass it the app's Context and the notification
            // channel ID.
            notificationBuilder =
                    new NotificationCompat.Builder(this, channelId);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }
        notificationBuilder
                .setContentText(messageBody)
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setSmallIcon(smallIcon)
                .setSound(soundPath)
                .setLights(notificationColor, 2000, 2000)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        ;
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel whose id already exists does not change its sound or importance, so
        // these settings only take effect the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a NotificationChannel
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelTitle, NotificationManager.IMPORTANCE_HIGH);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            notificationChannel.setSound(soundPath, audioAttributes);
            notificationChannel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The id is the hashCode of title, body and a 9-character suffix joined together, for
        // example "A" + "B" + suffix. notify replaces any shown notification with the same id, so
        // the suffix decides whether a repeated title and body stack or replace.
        notificationManager.notify((title + messageBody + Utils.randomAlphaNumeric(9)).hashCode(), notificationBuilder.build());

    }
}
