/*
 * Tests for the cross-promotion wall and the local notification, driven from MainActivity's static
 * calls. The wall tests write a "crosspromo" feed into "admanager_prefs" before launching, and
 * then run the CrossPromoActivity that the launch intent names. From there they inspect its list
 * rows, clicks and icon loading, whose background tasks the test can capture. The notification
 * test follows one alarm from activity stop to start. It then posts the notification by hand
 * through the receiver, using the intent saved from that alarm.
 */
package com.dorrelio.admanager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrelio.AppHarness;
import com.dorrelio.admanager.crosspromo.CrossPromoActivity;
import com.dorrelio.admanager.notification.LocalNotificationReceiver;
import com.dorrelio.mahjong.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cross-promotion wall and the local notification, from MainActivity's calls.
 */
public class CrossPromoAndNotificationTest extends AppHarness {

    /**
     * Builds one feed entry with an icon URL on the loopback address, a title, a package and a
     * priority. The JSON is joined by hand, so titles must not contain quotes.
     */
    private static String app(String title, String pkg, int priority) {
        return "{\"icon\": \"http://127.0.0.1:9/" + pkg + ".png\", \"title\": \"" + title + "\", \"package\": \"" + pkg + "\", \"priority\": " + priority + "}";
    }

    @Test
    public void wallListsOtherAppsNotInstalledFirstByPriorityAndOpensTheTappedOne() {
        // Five entries: an installed app, two others with priorities 2 and 1, this app's own
        // package, and one with no icon or priority.
        app.getSharedPreferences("admanager_prefs", 0).edit().putString("crosspromo", "{\"apps\": ["
                + app("Installed", "com.example.installed", 1) + ", " + app("Second", "com.example.second", 2) + ", "
                + app("This one", "com.dorrelio.mahjong", 1) + ", " + app("First", "com.example.first", 1) + ", "
                + "{\"title\": \"No icon\", \"package\": \"com.example.noicon\"}]}").commit();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);
        launchWithAds();
        assertTrue(MainActivity.isOfferwallReady());

        MainActivity.showOfferwall();
        Intent wall = shadowOf(activity).getNextStartedActivity();
        assertEquals(CrossPromoActivity.class.getName(), wall.getComponent().getClassName());
        CrossPromoActivity promo = Robolectric.buildActivity(CrossPromoActivity.class, wall).setup().get();
        // The wall's root layout holds a header at child 0 and the list at child 1.
        ViewGroup page = (ViewGroup) ((ViewGroup) promo.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) page.getChildAt(1);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            // View id 2 is the row's title and id 3 its button. The button reads Install or Open
            // depending on whether the package is installed.
            rows.add(((TextView) row.findViewById(2)).getText() + " " + ((Button) row.findViewById(3)).getText());
        }
        // This app and the icon-less entry are dropped. Apps that are not installed come first in
        // ascending priority (1 before 2), and the installed one comes last.
        assertEquals(List.of("First Install", "Second Install", "Installed Open"), rows);

        // Tapping row 0 opens the store page of the app in that row.
        list.performItemClick(null, 0, 0);
        assertEquals("market://details?id=com.example.first", shadowOf(promo).getNextStartedActivity().getDataString());

        ViewGroup header = (ViewGroup) ((ViewGroup) page.getChildAt(0)).getChildAt(0);
        // The header's second child closes the wall and logs the closing.
        header.getChildAt(1).performClick();
        assertTrue(promo.isFinishing());
        assertTrue(logged("Grumpy", "onCrossPromoWallClosed"));
    }

    @Test
    public void aRecycledRowKeepsTheIconOfTheAppItNowShows() {
        // A file URI to a real PNG, so this icon's download gives a bitmap while the loopback one
        // does not.
        String icon = new File("src/main/res/mipmap/ic_launcher.png").toURI().toString();
        app.getSharedPreferences("admanager_prefs", 0).edit().putString("crosspromo", "{\"apps\": [" + app("Broken", "com.example.broken", 1)
                + ", {\"icon\": \"" + icon + "\", \"title\": \"Drawn\", \"package\": \"com.example.drawn\", \"priority\": 2}]}").commit();
        launchWithAds();
        MainActivity.showOfferwall();
        CrossPromoActivity promo = Robolectric.buildActivity(CrossPromoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) promo.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        List<Runnable> downloads = new ArrayList<Runnable>();
        // Icon downloads are queued rather than run, so the test decides the order in which they
        // finish.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        // The row view made for position 0 is reused for position 1. That queues a second download
        // while the first is still pending.
        list.getAdapter().getView(1, row, list);
        downloads.get(1).run();
        idle();
        downloads.get(0).run(); // the broken icon's download ends last
        idle();
        // The late failing download for the old position must not clear the icon of the app the
        // row now shows.
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(1)).getDrawable()).getBitmap());
    }

    @Test
    public void wallWithoutAppsIsNotReadyAndFailsToShow() {
        app.getSharedPreferences("admanager_prefs", 0).edit().putString("crosspromo", "{\"apps\": []}").commit();
        launchWithAds();
        assertFalse(MainActivity.isOfferwallReady());
        MainActivity.showOfferwall();
        // No activity is started at all when the feed is empty.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(logged("Grumpy", "onCrossPromoWallFailedToShow"));
    }

    @Test
    public void localNotificationIsScheduledOnStopCancelledOnStartAndPostedByTheReceiver() {
        launchWithAds();
        // The delay is in seconds. 3600 becomes an alarm 3,600,000 ms ahead, and the check allows
        // a 60-second margin.
        MainActivity.enableLocalNotification("Come back", "Your tiles miss you", 3600);
        long now = System.currentTimeMillis();
        controller.pause().stop();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 3600 * 1000L) < 60 * 1000L);
        // The fired intent is saved now, because starting the activity again cancels the alarm.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();

        controller.start();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        // The receiver is run directly with the saved intent, standing in for the alarm firing.
        new LocalNotificationReceiver().onReceive(app, fired);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("com.dorrelio.mahjong.notif", posted.getChannelId());
        assertNotNull(notifications.getNotificationChannel("com.dorrelio.mahjong.notif"));
        assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
