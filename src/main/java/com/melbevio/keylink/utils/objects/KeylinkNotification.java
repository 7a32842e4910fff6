/*
 * Posts and removes a notification the user cannot swipe away, using the Context given at
 * construction. createNotification builds it with a tap action that opens MainActivity and a Stop
 * button that broadcasts a stop action to BootReceiver. clearNotification cancels by the same id
 * 0, so both methods must keep using that id.
 */
package com.melbevio.keylink.utils.objects;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.melbevio.keylink.R;
import com.melbevio.keylink.services.android.BootReceiver;
import com.melbevio.keylink.ui.MainActivity;

public class KeylinkNotification {

    Context context;

    public KeylinkNotification(Context context) {
        this.context = context;
    }

    public void createNotification() {
        // Create intent that will bring our app to the front, as if it was tapped in the app
        // launcher
        Intent showTaskIntent = new Intent(context, MainActivity.class);

        // The request code comes from the current time, so each call makes a distinct
        // PendingIntent; FLAG_IMMUTABLE meets the mutability flag newer Android versions demand.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, (int) System.currentTimeMillis(), showTaskIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(context, BootReceiver.class);
        stopIntent.setAction("com.melbevio.keylink.STOP_ACTION");

        // A fixed request code, so repeated calls reuse the same stop PendingIntent.
        PendingIntent piStop = PendingIntent.getBroadcast(context, 12345, stopIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        // From Android O a notification shows only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel id does not duplicate it, so calling this on every
            // post is fine.
            notificationManager.createNotificationChannel(new NotificationChannel("keylink_channel", "Keylink", NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId("keylink_channel");
        }
        Notification notification = builder
                .setContentTitle("Keylink")
                .setContentText("App is running ")
                .setSmallIcon(R.drawable.keylink_ic)
                .setAutoCancel(false)
                .addAction(R.drawable.keylink_ic, "Stop", piStop)
                .setContentIntent(contentIntent)
                .build();

        // FLAG_NO_CLEAR keeps a clear-all from removing it, so it stays until cancelled in code,
        // for example by clearNotification.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(0, notification);
    }

    public void clearNotification() {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
    }
}
