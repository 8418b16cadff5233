/*
 * Wakes the device on a repeating alarm and turns each broadcast into a wakeful start of
 * NotificationIntentService. setupCheckVerificationFile schedules the alarm with a PendingIntent
 * that carries the start action and points back at this receiver. getDeleteIntent builds a
 * PendingIntent with the delete action, for use when a notification is swiped or cleared.
 * onReceive maps each action to the matching service intent, and the service must release the wake
 * lock when it is done.
 */
package com.peldavia.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * BroadcastReceiver to handle AlarmManager events (StartNotification). Also handles delete notification event as trigger by the
 * user via swipe or clear all.
 *
 */

public class NotificationEventReceiver extends WakefulBroadcastReceiver {

    private static final String ACTION_START_NOTIFICATION_SERVICE = "ACTION_START_NOTIFICATION_SERVICE";
    private static final String ACTION_DELETE_NOTIFICATION = "ACTION_DELETE_NOTIFICATION";

    public static void setupCheckVerificationFile(Context context) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getStartPendingIntent(context);

        // The first trigger is now, then roughly every 3000 ms. Inexact repeating lets the system
        // shift and batch deliveries, and RTC_WAKEUP wakes the device for them.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 3000, alarmIntent);

    }

    private static PendingIntent getStartPendingIntent(Context context) {

        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_START_NOTIFICATION_SERVICE);

        // Request code 0 is shared with the delete intent, but the different action keeps the two
        // apart. FLAG_UPDATE_CURRENT reuses an existing PendingIntent, so calling setup again
        // replaces the earlier alarm.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    public static PendingIntent getDeleteIntent(Context context) {

        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_DELETE_NOTIFICATION);

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        Intent serviceIntent = null;
        if (ACTION_START_NOTIFICATION_SERVICE.equals(action)) {
            Log.d("DocumentNavigatorMobile", "NotificationEventReceiver >> onReceive from alarm, starting notification service");
            serviceIntent = NotificationIntentService.createIntentStartNotificationService(context);
        }
        else if (ACTION_DELETE_NOTIFICATION.equals(action)) {
            Log.d("DocumentNavigatorMobile", "NotificationEventReceiver >> onReceive delete notification action, starting notification service to handle delete");
            serviceIntent = NotificationIntentService.createIntentDeleteNotification(context);
        }

        // An unknown or null action leaves serviceIntent null, so no service starts and no wake
        // lock is taken.
        if (serviceIntent != null) {
            startWakefulService(context, serviceIntent);
        }
    }
}
