// Replaces the recorder library com.zlw.main.recorderlib: only the members RecordAudio calls.
package com.zlw.main.recorderlib.recorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** The ongoing notification shown while recording, set up by these process-wide fields. */
public class RecordService {

    public static boolean isShowNotification;
    public static String notificationName;
    public static String notificationText;

    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "RecordAudio";

    /** Posts the notification, or posts it again with the current text. */
    public static void showNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        manager.notify(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(notificationName).setContentText(notificationText).setOngoing(true).build());
    }

    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
