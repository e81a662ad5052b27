/*
 * Serves an asynchronous "ui_alert_view" bridge function that shows a native alert dialog and
 * answers with a "result" of "ok", "cancel" or "neutral". init records the activity's class, and
 * each call fetches the current activity through that class's static getContext by reflection. The
 * builder is prepared on the calling thread, and the dialog is created and shown only on the UI
 * thread. stop clears the class and re-registers the name with a handler that answers "cancel" at
 * once.
 */
package gms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import gms.nativeBridge.NativeBridge;

import org.json.JSONObject;

public class UINative {
	/**
	 * A class rather than an instance is kept, and getContext is invoked with a null receiver, so
	 * it must be a static method returning the live activity.
	 */
	private static Class<?> _activityClass;
    static private String TAG = "UINative";

    /**
     * Wraps the choice as {"result": result}; if put fails, the empty object is returned.
     */
    protected static JSONObject makeResult(String result) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("result", result);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return ret;
    }
	
	public static void init (Activity activity)
	{
	    _activityClass = activity.getClass();

        NativeBridge.registerAsyncFunction("ui_alert_view", (JSONObject json, NativeBridge.NativeFunctionCallback callback) -> {

            try {
                // A class without a static getContext throws here and the call answers "cancel".
                Activity act = (Activity) _activityClass.getMethod("getContext").invoke(null);

                if (act.isFinishing() || act.isDestroyed()) {
                    callback.call(makeResult("cancel"));
                    return;
                }

                // If any of these three keys is missing, the call is answered "cancel".
                String title = json.getString("title");
                String text = json.getString("text");
                String okButtonText = json.getString("okButtonText");
                // optString gives "" when the key is absent, which drops that button below.
                String cancelText = json.optString("cancelButtonText");
                String neutralText = json.optString("neutralButtonText");
                // Absent theme gives 0, which AlertDialog.Builder treats as the context's default
                // alert theme.
                int theme = json.optInt("themeId");
                // Absent flag gives false, so back and outside touches do not dismiss the dialog
                // or reach the cancel listener.
                boolean isCancelable = json.optBoolean("isCancelable");

                AlertDialog.Builder builder = new AlertDialog.Builder(act, theme);
                builder.setTitle(title)
                    .setMessage(text)
                    .setCancelable(isCancelable)
                    .setOnCancelListener((DialogInterface dialog) -> {
                        callback.call(makeResult("cancel"));
                    })
                    .setPositiveButton(okButtonText, (DialogInterface dialog, int which) -> {
                        callback.call(makeResult("ok"));
                    });

                if (!cancelText.isEmpty()) {
                    builder.setNegativeButton(cancelText, (DialogInterface dialog, int which) -> {
                        callback.call(makeResult("cancel"));
                    });
                }

                if (!neutralText.isEmpty()) {
                    builder.setNeutralButton(neutralText, (DialogInterface dialog, int which) -> {
                        callback.call(makeResult("neutral"));
                    });
                }

                // Dialog creation and showing must happen on the UI thread, whatever thread the
                // bridge called from.
                act.runOnUiThread(() -> {
                    AlertDialog dialog = builder.create();
                    dialog.show();
                });
            }catch (Exception e) {
                Log.e(TAG, e.getMessage());
                callback.call(makeResult("cancel"));
            }
        });
	}
	
	public static void stop()
	{
		_activityClass = null;

        // Replacing the handler keeps callers after stop from reaching reflection on the null
        // class.
        NativeBridge.registerAsyncFunction("ui_alert_view", (JSONObject json, NativeBridge.NativeFunctionCallback callback) -> {
            callback.call(makeResult("cancel"));
        });
	}
}
