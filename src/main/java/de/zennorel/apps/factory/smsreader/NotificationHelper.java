/*
 * Posts and removes the one ongoing notification that shows SMS reading is on, always under
 * notification id 0. On Android 8.0 and later it also creates the channel NOTIFICATION_CHANNEL_ID
 * before posting and deletes it when cancelling. Main creates one helper in onCreate, calls
 * createNotification from startService and cancelNotification from stopService.
 */
package de.zennorel.apps.factory.smsreader;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {

    private Context mContext;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    // The id of the channel.
    public static final String NOTIFICATION_CHANNEL_ID = "10001";

    public NotificationHelper(Context context) {
        this.mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    public void createNotification(String title, String body){
        // Tapping the notification opens Main. Request code 0 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent and refreshes its contents on each call.
        Intent notificationIntent = new Intent(mContext, Main.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent = PendingIntent.getActivity(mContext, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setSmallIcon(R.drawable.ic_noti);

        // Ongoing and not auto-cancelled, so the notification stays until cancelNotification
        // removes it.
        mBuilder.setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(intent);

        // From API 26 a notification needs a channel. Creating a channel whose id already exists
        // does not make a second one, so repeated calls are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = "NOTIFICATION_CHANNEL_NAME";
            // The importance of the channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            // The pattern alternates off and on times in milliseconds, starting with a 100 ms
            // pause.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // Always id 0, so a second call replaces the first notification and cancel(0) removes it.
        mNotificationManager.notify(0, mBuilder.build());
    }
    public void cancelNotification(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // delete the channel together with the notification
            mNotificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID);
        }
        mNotificationManager.cancel(0);
    }
}
