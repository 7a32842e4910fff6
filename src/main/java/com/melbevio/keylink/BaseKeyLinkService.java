/*
 * Base service that, on Android 8.0 and later, registers a notification channel and moves itself
 * to the foreground with an ongoing, minimum-priority KeyLink notification as soon as it is
 * created. Earlier versions skip both steps and run as a plain started service.
 */
package com.melbevio.keylink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

public abstract class BaseKeyLinkService extends Service {

    public String sNotificationTitle;
    public int notificationID;

    @Override
    public void onCreate() {
        super.onCreate();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String NOTIFICATION_CHANNEL_ID;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NOTIFICATION_CHANNEL_ID = createNotificationChannel(mNotificationManager);
            } else {
                // If earlier version channel ID is not used
                NOTIFICATION_CHANNEL_ID = "";
            }
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.keylink_ic)
                    .setContentTitle("KeyLink")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // notificationID is set to 100 only on this path; it stays 0 on older versions.
            notificationID = 100;
            // Called from onCreate, so the service is in the foreground before onStartCommand
            // runs.
            startForeground(notificationID, notification);

        }
    }

    /**
     * Runs each time a service is created, but re-registering the same channel id does not add a
     * second channel. Importance is lowered to none before registration, so the channel shows no
     * visible alert, and lock-screen visibility is private.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager) {
        String channelId = "my_service_channelid";
        String channelName = "My Foreground Service";
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

}
