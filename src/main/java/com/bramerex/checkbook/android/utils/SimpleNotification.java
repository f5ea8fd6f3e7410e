/*
 * Posts a notification that opens the given activity when tapped. On Android 8.0 and later, it
 * first registers the high-importance channel "bramerex_notifications_id", named from an app
 * string. The builder then posts to that same id, and older versions ignore the channel id. A
 * random notification id means a new call usually adds a notification rather than replacing the
 * last one.
 */
package com.bramerex.checkbook.android.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bramerex.checkbook.android.R;

import java.util.Random;

public class SimpleNotification {

    public static void send(Context context, int icon, String title, String message, Class notification_activity){

        PendingIntent pendingIntent;
        Intent intent = new Intent(context, notification_activity);
        // Request code 0 and no flags: calls for the same activity class match, so the system
        // returns the existing PendingIntent.
        pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String name = context.getString(R.string.bramerex_checkbook);
            String NOTIFICATION_CHANNEL_ID = "bramerex_notifications_id";
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);

            if (mNotificationManager != null) {
                // Creating a channel whose id already exists adds no second channel, so repeating
                // this on every send is fine.
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        // Must equal the id registered above, or on Android 8.0 and later the notification has no
        // channel and is not shown.
        String NOTIFICATION_CHANNEL_ID = "bramerex_notifications_id";
        Notification noti = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSmallIcon(icon)
                .setShowWhen(true)
                .setColor(context.getResources().getColor(R.color.colorPrimary))
                .setLocalOnly(true)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(new Random().nextInt(),noti);

    }

}
