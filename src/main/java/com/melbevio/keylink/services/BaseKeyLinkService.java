/*
 * Base for KeyLink services: on Android O and later, onCreate builds an ongoing, minimum-priority
 * notification on its own channel and promotes the service to the foreground with it. On older
 * versions the service starts without any notification.
 */
package com.melbevio.keylink.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.melbevio.keylink.R;

public abstract class BaseKeyLinkService extends Service {


    public BaseKeyLinkService() {
    }


    /**
     * Stays 0 unless onCreate runs on Android O or later, where it becomes 100.
     */
    public int notificationID;

    @Override
    public void onCreate() { // Service is started!
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  // Fire notification
        {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = createNotificationChannel(notificationManager);
            }

            android.app.Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.keylink_ic)
                    .setContentTitle("KeyLink")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build();


            // A fixed ID, so repeated onCreate calls reuse the same notification slot.
            notificationID = 100;
            startForeground(notificationID, notification);

        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager) {
        String channelId = "my_service_channelid";
        String channelName = "My Foreground Service";
        NotificationChannel channel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_MIN);
        // Importance is lowered from MIN to NONE before registration, so the registered channel
        // uses NONE.
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }

}
