/*
 * Schedules and cancels local notifications and fetches a remote-notification token for
 * NativeBridge callers. init stores the context, the alarm receiver class and a default title,
 * then registers three bridge functions. notifications_init sets an alarm that later broadcasts to
 * the receiver class, which posts the notification; notifications_cancel removes both the alarm
 * and any shown notification for a tag; notifications_remote returns a token or an error. init
 * must run before the other methods, since all of them read the static context.
 */
package gms.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import gms.nativeBridge.NativeBridge;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsService {

    /**
     * These keys name both the bridge event fields and the intent extras that BaseAlarmReceiver
     * reads back.
     */
    public static final String delayKey = "delay";
    public static final String tagKey = "tag";
    public static final String textKey = "text";
    public static final String titleKey = "title";
    public static final String notifIdKey = "notifId";
    public static final String packageNameKey = "packageName";
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static Context context;
    private static Class<? extends BroadcastReceiver> receiverClass;
    private static String notifDefaultTitle;

    public static void init(Context context, Class<? extends BroadcastReceiver> receiver, String title) {
        NotificationsService.context = context;
        receiverClass = receiver;
        notifDefaultTitle = title;

        // A missing or mistyped field makes its getter throw JSONException, so nothing is
        // scheduled, the stack trace is printed and an empty object is still returned.
        NativeBridge.registerFunction("notifications_init", (JSONObject event) -> {
            try {
                String text = event.getString(NotificationsService.textKey);
                String notifTitle = event.getString(NotificationsService.titleKey);
                int delay = event.getInt(NotificationsService.delayKey);
                int tag = event.getInt(NotificationsService.tagKey);
                NotificationsService.initLocalNotification(notifTitle, text, delay, tag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new JSONObject();
        });

        NativeBridge.registerFunction("notifications_cancel", (JSONObject event) -> {
            try {
                int tag = event.getInt(NotificationsService.tagKey);
                NotificationsService.cancelLocalNotifications(tag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new JSONObject();
        });

        // The result holds either token or error, e.g. {"error":"Token is null"} when Play
        // services is available but no token has been issued yet.
        NativeBridge.registerFunction("notifications_remote", (JSONObject event) -> {
            JSONObject result = new JSONObject();
            try {
                String error = null;
                if (NotificationsService.checkPlayServices()) {
                    String token = NotificationsService.registerForRemoteNotifications();
                    if (token != null) {
                        result.put("token", token);
                    } else {
                        error = "Token is null";
                    }
                } else {
                    error = "Play services is unavailable";
                }
                if (error != null) {
                    result.put("error", error);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        });

    }

    public static void initLocalNotification(String title, String text, int delay, int tag){
        Intent intent = new Intent(NotificationsService.context, receiverClass);

        // The delay is in seconds from now, e.g. 60 gives a time one minute ahead; zero or a
        // negative delay gives a time already passed, which AlarmManager delivers right away.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, delay);

        intent.putExtra(NotificationsService.textKey, text);
        // A null or empty title falls back to the default title passed to init.
        intent.putExtra(NotificationsService.titleKey, title == null || title.isEmpty() ? notifDefaultTitle : title);
        intent.putExtra(NotificationsService.notifIdKey, tag);
        intent.putExtra(NotificationsService.packageNameKey, NotificationsService.context.getPackageName());

        // The tag is the request code, so scheduling again with the same tag replaces the earlier
        // alarm via FLAG_CANCEL_CURRENT, while different tags coexist.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(NotificationsService.context, tag, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) NotificationsService.context.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    public static void cancelLocalNotifications(int tag){
        try {
            Intent intent = new Intent(NotificationsService.context, receiverClass);
            // PendingIntent matching ignores extras, so the same receiver class and tag match the
            // intent built in initLocalNotification, giving the alarm to cancel.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(NotificationsService.context, tag, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) NotificationsService.context.getSystemService(Context.ALARM_SERVICE);

            alarmManager.cancel(pendingIntent);

            // The shown notification is removed by the same tag, which BaseAlarmReceiver used as
            // its notification id.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                NotificationManager manager = (NotificationManager) NotificationsService.context.getSystemService(Context.NOTIFICATION_SERVICE);
                if(manager != null)
                    manager.cancel(tag);
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static String registerForRemoteNotifications(){
        return FirebaseInstanceId.getInstance().getToken();
    }

    public static boolean checkPlayServices() {
        try {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            // When an error dialog is needed, the stored context is cast to Activity; if it is not
            // one, the ClassCastException is caught below and false is returned.
            int resultCode = apiAvailability.isGooglePlayServicesAvailable(NotificationsService.context);

            if (resultCode != ConnectionResult.SUCCESS) {
                if (apiAvailability.isUserResolvableError(resultCode)) {
                    Dialog mResultDialog = apiAvailability.getErrorDialog((Activity) NotificationsService.context, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                    mResultDialog.show();
                }
                return false;
            }
            return true;
        } catch (RuntimeException err) {
            return false;
        }
    }
}
