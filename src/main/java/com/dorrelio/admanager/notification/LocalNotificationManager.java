/*
 * Shows one reminder notification a set number of seconds after the app's activity stops, and
 * withdraws it when the activity starts again. enableLocalNotification only stores the title,
 * message and delay. onActivityStop then books an AlarmManager broadcast to
 * LocalNotificationReceiver, and onActivityStart cancels it, so the reminder fires only if the app
 * stays in the background for the whole delay. On Android O and later, onActivityCreate first
 * creates the channel that the receiver posts to. The single shared instance comes from
 * getInstance.
 */
package com.dorrelio.admanager.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import java.util.Calendar;

public class LocalNotificationManager extends Worker {
    private static final String TAG = "LocalNotificationManager";
    /**
     * Created lazily on the first getInstance call; every later call returns the same object, so
     * all the settings below live for the whole process.
     */
    private static LocalNotificationManager m_singleton;

    private boolean m_localNotificationEnabled;
    private String m_localNotificationTitle;
    private String m_localNotificationMessage;
    private int m_localNotificationDelay;
    private boolean m_initialized;

    public static LocalNotificationManager getInstance() {
        if (m_singleton == null) {
            m_singleton = new LocalNotificationManager();
        }
        return m_singleton;
    }

    @Override
    public void onActivityCreate(Activity activity) {
        // Guarded so the channel is registered only once, even though onActivityCreate runs for
        // every activity creation.
        if (!m_initialized) {
            m_initialized = true;
            // Set up a notification channel if we are on Android O or later:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    String packageName = activity.getApplicationContext().getPackageName();
                    // The channel id is the package name plus ".notif"; LocalNotificationReceiver
                    // builds the same id for setChannelId, so changing one side means changing
                    // both.
                    NotificationChannel channel = new NotificationChannel(packageName + ".notif", "Notification", NotificationManager.IMPORTANCE_HIGH);
                    channel.setShowBadge(true);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "error in onActivityCreate: " + t.toString(), t);
                }
            }
        }
    }


    @Override
    public void onActivityStart(Activity activity) {
        if (m_localNotificationEnabled) {
            // Removes an alarm booked by the last stop, so returning to the app before the delay
            // ends means the reminder never shows.
            cancelLocalNotification(activity);
        }
    }

    @Override
    public void onActivityStop(Activity activity) {
        if (m_localNotificationEnabled) {
            // User data is always 0 on this path.
            scheduleLocalNotification(activity, m_localNotificationTitle, m_localNotificationMessage, m_localNotificationDelay, 0);
        }
    }

    /**
     * Nothing is booked here; the values take effect at the next onActivityStop.
     */
    public void enableLocalNotification(Activity activity, String title, String message, int delaySeconds) {
        m_localNotificationEnabled = true;
        m_localNotificationTitle = title;
        m_localNotificationMessage = message;
        m_localNotificationDelay = delaySeconds;
    }

    public void disableLocalNotification(Activity activity) {
        // The cancel only runs while enabled; afterwards the fields are cleared, so a later stop
        // books nothing.
        if (m_localNotificationEnabled) {
            cancelLocalNotification(activity);
        }
        m_localNotificationEnabled = false;
        m_localNotificationTitle = null;
        m_localNotificationMessage = null;
        m_localNotificationDelay = 0;
    }

    private void scheduleLocalNotification(Activity activity, String title, String message, int delaySeconds, int userData) {
        try {
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            int iconResource = 0;
            try {
                iconResource = activity.getApplicationInfo().icon;
            } catch (Exception e) {
                // keep the default icon resource
            }
            // Fire time is now plus the delay, so a delay of 3600 rings one hour after the stop;
            // RTC_WAKEUP below lets it fire even if the device is asleep.
            calendar.add(Calendar.SECOND, delaySeconds);
            Intent intent = new Intent(activity, LocalNotificationReceiver.class);
            intent.putExtra("notif_title", title);
            intent.putExtra("notif_message", message);
            intent.putExtra("notif_package", activity.getApplicationContext().getPackageName());
            // This is the activity name relative to the package; the receiver expands it back to a
            // full class name.
            intent.putExtra("notif_activity", activity.getLocalClassName());
            intent.putExtra("notif_iconresource", iconResource);
            intent.putExtra("notif_userdata", userData);

            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this intent, so the new
            // extras are used; cancelling before set removes an alarm still pending from an
            // earlier stop.
            PendingIntent sender = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(sender);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        } catch (Throwable t) {
            Log.e(TAG, "error in scheduleLocalNotification: " + t.toString(), t);
        }
    }

    private void cancelLocalNotification(Activity activity) {
        try {
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(activity, LocalNotificationReceiver.class);
            // This finds the alarm booked above because PendingIntent matching compares the
            // component and request code 0 and ignores extras.
            PendingIntent sender = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(sender);
        } catch (Throwable t) {
            Log.e(TAG, "error in cancelLocalNotifications: " + t.toString(), t);
        }
    }
}
