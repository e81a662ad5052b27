package com.ralvilor.mfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationsTest extends RunningApp {
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // The alarm goes off: its broadcast reaches AlarmReceiver.
    private void fire() throws Exception {
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
    }

    @Test
    public void theAlarmShowsANotificationThatOpensTheApp() throws Exception {
        long now = System.currentTimeMillis();
        call("notifications_init", "{\"title\":\"Energy\",\"text\":\"Your energy is full\",\"delay\":60,\"tag\":3}");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= now + 60000 && alarm.getTriggerAtMs() < now + 70000);
        fire();

        Notification notification = shadowOf(notifications()).getNotification(3);
        assertEquals("Energy", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon_notif, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(3, tap.getIntExtra("notifId", 0));
    }

    @Test
    public void anEmptyTitleFallsBackToTheAppName() throws Exception {
        call("notifications_init", "{\"title\":\"\",\"text\":\"Come back\",\"delay\":1,\"tag\":4}");
        fire();

        assertEquals(activity.getString(R.string.app_name),
                shadowOf(notifications()).getNotification(4).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelRemovesTheAlarmAndTheShownNotification() throws Exception {
        call("notifications_init", "{\"title\":\"A\",\"text\":\"shown\",\"delay\":1,\"tag\":5}");
        fire();
        call("notifications_init", "{\"title\":\"B\",\"text\":\"waiting\",\"delay\":600,\"tag\":5}");
        assertNotNull(alarms().peekNextScheduledAlarm());

        call("notifications_cancel", "{\"tag\":5}");

        assertNull(alarms().peekNextScheduledAlarm());
        assertNull(shadowOf(notifications()).getNotification(5));
    }

    @Test
    public void remoteAnswersThePushToken() throws Exception {
        JSONObject first = call("notifications_remote", "{}");

        assertFalse(first.has("error"));
        assertFalse(first.getString("token").isEmpty());
        assertEquals(first.getString("token"), call("notifications_remote", "{}").getString("token"));
    }
}
