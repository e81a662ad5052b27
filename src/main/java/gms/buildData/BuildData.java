/*
 * Registers two synchronous bridge functions that read this app's own package info from the
 * PackageManager and return the version name or version code as a string under "result". If the
 * lookup fails, the exception is swallowed and an empty JSON object is returned.
 */
package gms.buildData;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;

import gms.nativeBridge.NativeBridge;

import org.json.JSONObject;

public class BuildData {
    public static void init(Activity activity) {
        NativeBridge.registerFunction("BuildData_getVersionName", (args) -> {
            JSONObject ret = new JSONObject();

            try {
                // String.valueOf turns a null versionName into the text "null" rather than
                // omitting the key.
                ret.put("result", String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName));
            } catch (Exception ignored) {
            }

            return ret;
        });

        NativeBridge.registerFunction("BuildData_getVersionCode", (args) -> {
            JSONObject ret = new JSONObject();

            try {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                long versionCode;
                // From API 28, getLongVersionCode returns the full 64-bit code. Older releases
                // only expose the int versionCode field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode = packageInfo.getLongVersionCode();
                } else {
                    versionCode = packageInfo.versionCode;
                }
                ret.put("result", String.valueOf(versionCode));
            } catch (Exception ignored) {
            }

            return ret;
        });
    }
}
