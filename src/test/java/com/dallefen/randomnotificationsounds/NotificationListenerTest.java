/*
 * Creates NotificationListener as a Robolectric service, gives it a fake StatusBarNotification
 * from com.x with high priority and no sound, and checks the package, priority, sound and ongoing
 * extras of the service Intent it starts.
 */
package com.dallefen.randomnotificationsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: each posted notification starts NotificationPlayerService with its details. */
@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {

    @Test
    public void postedNotificationStartsPlayerServiceWithItsDetails() {
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication())
                .setPriority(Notification.PRIORITY_HIGH).build();
        // The notification sets no sound, so the sound extra arrives as the text "null" rather
        // than a missing extra, and with no ongoing flag isOnGoing must be false.
        listener.onNotificationPosted(new StatusBarNotification("com.x", "com.x", 1, null, 0, 0,
                notification, Process.myUserHandle(), null, 0));

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationPlayerService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.x", started.getStringExtra("package"));
        assertEquals(Notification.PRIORITY_HIGH, started.getIntExtra("priority", 0));
        assertEquals("null", started.getStringExtra("sound"));
        assertFalse(started.getBooleanExtra("isOnGoing", true));
    }
}
