/*
 * Posts a local notification when an alarm scheduled by NotificationsService fires. onReceive
 * reads the id, title, text and package name that initLocalNotification put into the intent
 * extras. It builds a notification whose tap relaunches the app's launcher activity and posts it
 * under that id. Subclasses supply the large and small icons and may supply a custom content view.
 */
package gms.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

public abstract class BaseAlarmReceiver extends  BroadcastReceiver{

    public void onReceive(Context context, Intent intent) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Bundle extras = intent.getExtras();
            // The id is the tag given to initLocalNotification; it keys the channel name, the
            // PendingIntent request code and the posted notification, so
            // cancelLocalNotifications(tag) can remove it.
            int notifId = extras.getInt(NotificationsService.notifIdKey);
            String text = extras.getString(NotificationsService.textKey);
            String title = extras.getString(NotificationsService.titleKey);
            String packageName = extras.getString(NotificationsService.packageNameKey);

            // A null extras bundle or a package without a launcher activity leads to a
            // NullPointerException, which the first catch below logs.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

            launchIntent.putExtra(NotificationsService.notifIdKey, notifId);
            launchIntent.setPackage(null);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), getIcon());

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // One channel per id, e.g. id 7 gives notification_channel_7, labelled with the
                // title; creating a channel whose id already exists does not add a second one.
                String channelId = "notification_channel_" + notifId;

                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        title,
                        NotificationManager.IMPORTANCE_DEFAULT
                );

                manager.createNotificationChannel(channel);
                builder = new Notification.Builder(context, channelId);
            }else{
                builder = new Notification.Builder(context);
            }

            // Using notifId as the request code keeps the pending intents of different
            // notifications apart; FLAG_ONE_SHOT lets each be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    notifId,
                    launchIntent,
                    PendingIntent.FLAG_ONE_SHOT
            );

            builder.setContentTitle(title)
                    .setContentText(text)
                    .setLargeIcon(icon)
                    .setSmallIcon(getSmallIcon())
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            // The default implementation returns null, which keeps the standard title and text
            // layout.
            RemoteViews custom_notification = createCustomNotificationView(packageName, title, text);
            if(custom_notification != null)
                builder.setContent(custom_notification);

            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            manager.notify(notifId, notification);

            Log.i("AlarmReceiver", "notification sended: " + title + " " + text);
        } catch (NullPointerException err) {
            Log.e("AlarmReceiver", err.getLocalizedMessage() != null ? err.getLocalizedMessage() : err.toString());
        }catch (RuntimeException err){
            Log.e("AlarmReceiver", err.getLocalizedMessage() != null ? err.getLocalizedMessage() : err.toString());
        }
    }

    protected abstract Class<? extends  Activity> getActivityClass();
    protected abstract int getIcon();
    protected abstract int getSmallIcon();
    /**
     * Subclasses can override this to return a custom layout; packageName is the app's own
     * package, as stored by initLocalNotification.
     */
    protected RemoteViews createCustomNotificationView(String packageName, String contentTitle, String contentText) {
        return null;
    }
}
