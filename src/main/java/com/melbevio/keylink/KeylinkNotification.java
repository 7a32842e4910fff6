/*
 * Posts and removes one persistent notification under id 0. Tapping it opens MainActivity, and its
 * "Stop" action sends the com.melbevio.keylink.STOP_ACTION broadcast. Both methods use id 0, so
 * clearNotification cancels what createNotification posted.
 */
package com.melbevio.keylink;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class KeylinkNotification {
    Context context;

    public KeylinkNotification(Context context){
        this.context = context;
    }

    public void createNotification(){
        Intent intent2 = new Intent(context,MainActivity.class);
        // The request code is the current time cut to an int, so calls made at different times
        // usually get distinct PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent2, PendingIntent.FLAG_IMMUTABLE);
        Intent _intent = new Intent();
        _intent.setAction("com.melbevio.keylink.STOP_ACTION");
        // The fixed request code plus FLAG_UPDATE_CURRENT makes repeated calls reuse and refresh a
        // single broadcast PendingIntent.
        PendingIntent _pendingIntent = PendingIntent.getBroadcast(context, 12345, _intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = new Notification.Builder(context)
                    .setContentTitle("Keylink")
                    .setContentText("App is running ")
                    .setSmallIcon(R.drawable.keylink_ic)
                    .setAutoCancel(false)
                    .addAction(R.drawable.keylink_ic, "Stop", _pendingIntent)
                    .setContentIntent(pendingIntent)
                    .build();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        // FLAG_NO_CLEAR keeps the user's clear-all from removing it; only cancel(0) in
        // clearNotification takes it away.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(0,notification);
    }

    public void clearNotification(){

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
    }
}
