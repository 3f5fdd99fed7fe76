package com.ralrario.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;

import com.ralrario.service.notification.NotificationEvent;

import java.util.HashMap;
import java.util.Map;

public class NotificationScheduler {

    /**
     * Delay in milliseconds before a chat notification is shown, so it can still be withdrawn.
     */
    private static final Integer chatDelay = 3000;

    private NotificationManager notificationManager;
    private PowerManager powerManager;
    private AlarmManager alarmManager;
    /**
     * Holds at most one pending display runnable per notification id. Entries are added and
     * removed under synchronized methods. It is static and made once, so it outlives the
     * scheduler that NotificationService makes anew each time it is created.
     */
    private static final Map<Integer, Runnable> notificationRunnables = new HashMap<>();
    /**
     * Handler() binds to the Looper of the constructing thread, so construction must happen on a
     * thread that has one.
     */
    private Handler notificationDisplayHandler = new Handler();

    NotificationScheduler(NotificationManager notificationManager, PowerManager powerManager, AlarmManager alarmManager) {
        this.notificationManager = notificationManager;
        this.powerManager = powerManager;
        this.alarmManager = alarmManager;
    }

    private static synchronized void addRunnable(Runnable runnable, Integer id) {
        notificationRunnables.put(id, runnable);
    }

    private static synchronized Runnable removeRunnable(Integer id) {
        return notificationRunnables.remove(id);
    }

    /** Removes the runnable only while it is the one registered for the id. */
    private static synchronized boolean removeRunnable(Integer id, Runnable runnable) {
        return notificationRunnables.get(id) == runnable && notificationRunnables.remove(id) != null;
    }

    private void lightUpScreen() {
        PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        // The wake lock releases itself after 10000 ms (10 s).
        wl.acquire(10000);
    }

    void publishNotification(Integer notifId, Notification notif) {
        notificationManager.notify(notifId, notif);
        lightUpScreen();
    }

    void publishDelayedNotification(final Integer notifId, final Notification notification) {
        Runnable displayRunnable = new Runnable() {
            @Override
            public void run() {
                // A runnable publishes only if it is still registered. cancelNotification removing
                // it first, or a newer runnable for the same id replacing it, suppresses the display.
                if (removeRunnable(notifId, this)) {
                    publishNotification(notifId, notification);
                }
            }
        };

        addRunnable(displayRunnable, notifId);
        notificationDisplayHandler.postDelayed(displayRunnable, chatDelay);
    }

    /**
     * If the notification is still pending, its post is dropped and nothing is shown. Otherwise
     * the visible notification is cancelled.
     */
    void cancelNotification(Integer notifId) {
        Runnable r = removeRunnable(notifId);
        if (r == null ) {
            notificationManager.cancel(notifId);
        }
        else {
            notificationDisplayHandler.removeCallbacks(r);
        }
    }

    void publishDelayedEvent(Context context, Integer notifId, NotificationEvent event, long delayMillis) {
        Intent notificationEventIntent = NotificationService.notificationEventIntent(context, event);
        // notifId is the request code. With FLAG_UPDATE_CURRENT, a later call for the same id
        // replaces the event extras, and setExact replaces the trigger time.
        PendingIntent pIntent = PendingIntent.getService(context, notifId, notificationEventIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC_WAKEUP uses wall-clock time and wakes the device when it fires.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pIntent);
    }

    void cancelDelayedEvent(Context context, Integer notifId) {
        // Matching ignores extras, so an intent without the event still finds the scheduled one
        // when request code, action and component agree.
        PendingIntent pIntent = PendingIntent.getService(context, notifId, NotificationService.notificationEventIntentEmpty(context), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pIntent);
        notificationManager.cancel(notifId);
    }

}
