/*
 * Forwards each posted notification to NotificationPlayerService as an Intent. The Intent carries
 * the posting package, the priority, the sound as text, the ongoing flag and, from Lollipop on,
 * the current interruption filter.
 */
package com.dallefen.randomnotificationsounds;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class NotificationListener extends NotificationListenerService {

    public NotificationListener() {
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.i("Package",sbn.getPackageName());
        Intent notificationPackage = new Intent(this, NotificationPlayerService.class);

        // getCurrentInterruptionFilter exists only from API 21, so on older devices the extra is
        // left out and the receiver must cope without it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            int interruptionFilter = getCurrentInterruptionFilter();
            notificationPackage.putExtra("interruptionFilter",interruptionFilter);
        }

        Notification notification = sbn.getNotification();

        int priority = notification.priority;
        notificationPackage.putExtra("priority",priority);
        notificationPackage.putExtra("package",sbn.getPackageName());
        // String.valueOf turns a null sound Uri into the text "null" instead of failing.
        notificationPackage.putExtra("sound",String.valueOf(notification.sound));
        notificationPackage.putExtra("isOnGoing",sbn.isOngoing());
        // Each notification starts the service again with a new Intent, and nothing is batched
        // here.
        startService(notificationPackage);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.i("IT STARTED","GUESS WHAT ITS WORKING");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // From Android N the listener asks the system to rebind it after it is destroyed, so
        // notifications keep arriving.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)

            NotificationListenerService.requestRebind(new ComponentName(this, NotificationListener.class.getName()));
    }
}
