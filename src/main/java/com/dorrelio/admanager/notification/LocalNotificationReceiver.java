/*
 * Turns the alarm broadcast from LocalNotificationManager into a visible notification. It reads
 * the title, message, package, activity name and icon from the extras. It rebuilds the full
 * activity class name and posts a high-priority notification whose tap opens that activity. The
 * opening intent carries the user data and a notif_is_notification flag of 1.
 */
package com.dorrelio.admanager.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dorrelio.admanager.utils.Log;

public class LocalNotificationReceiver extends BroadcastReceiver {
    private final static String TAG = "LocalNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String notificationMessage = intent.getStringExtra("notif_message");
        try {
            // Defaults to 0 when the extra is absent, the same value the manager always sends.
            int userData = intent.getIntExtra("notif_userdata", 0);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notifIntent = new Intent();
            String notifPackage = intent.getStringExtra("notif_package");
            String notifActivity = intent.getStringExtra("notif_activity");
            // Expands the relative name from getLocalClassName. With package "com.example.game",
            // "MainActivity" becomes "com.example.game.MainActivity" and ".ui.Main" becomes
            // "com.example.game.ui.Main"; a name that already holds a dot but doesn't start with
            // one is kept as is. A missing extra makes this line throw, which the catch below
            // logs.
            if (!notifActivity.contains(".")) {
                notifActivity = notifPackage + "." + notifActivity;
            } else if (notifActivity.startsWith(".")) {
                notifActivity = notifPackage + notifActivity;
            }
            Log.d(TAG, "received local notification");
            notifIntent.setClassName(notifPackage, notifActivity);
            notifIntent.putExtra("notif_userdata", userData);
            notifIntent.putExtra("notif_is_notification", 1);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentIntent(PendingIntent.getActivity(context, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(false)
                    .setContentTitle(intent.getStringExtra("notif_title"))
                    .setContentText(notificationMessage)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(notificationMessage))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setSmallIcon(intent.getIntExtra("notif_iconresource", 0))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), intent.getIntExtra("notif_iconresource", 0)))
                    .setTicker(intent.getStringExtra("notif_title"))
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(NotificationCompat.CATEGORY_EVENT);
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Must equal the channel id created in LocalNotificationManager.onActivityCreate,
                // or the notification has no channel on Android O and later.
                builder.setChannelId(notifPackage + ".notif");
            }
            // The fixed id 0 means a newer reminder replaces one still on screen instead of adding
            // a second.
            notificationManager.notify(0, builder.build());
        } catch (Exception e) {
            Log.e(TAG, "exception receiving notification: " + e.toString(), e);
        } catch (Error e) {
            Log.e(TAG, "error receiving notification: " + e.toString(), e);
        }
    }
}
