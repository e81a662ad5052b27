/*
 * Registers one synchronous bridge function that appends the caller's "message" string to the
 * Crashlytics log. A missing message is printed, and an empty object is returned either way.
 */
package gms.crashlyticsLog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import gms.nativeBridge.NativeBridge;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashlyticsLogger {
    public static void init() {
        NativeBridge.registerFunction("CrashlyticsLogger_log", (args) -> {
            try {
                FirebaseCrashlytics.getInstance().log(args.getString("message"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new JSONObject();
        });
    }
}
