/*
 * Serves two bridge functions that read and write string values in an app-private
 * SharedPreferences file. init stores the activity and registers both handlers. Each call resolves
 * the file name again through getPreferences, which uses the class's simple name unless
 * application meta-data overrides it. A write is applied and then reported to the backup manager.
 */
package gms.secureStorage;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import gms.nativeBridge.NativeBridge;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureStorage {
    private static final String valueKey = "value";
    private static final String keyKey = "key";

    private static final String resultKey = "result";

    /**
     * Set by init and used for package lookup, preferences access and the backup notification, so
     * getPreferences depends on init having run.
     */
    private static Activity activity;

    private static SharedPreferences getPreferences() {
        // Default file name, "SecureStorage", kept when no override is found.
        String backupName = SecureStorage.class.getSimpleName();
        try {
            ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            String fileName  = bundle == null ? "no-value" : bundle.getString("com.zenvoro.backup_name", "no-value");
            // "no-value" is the sentinel for absent meta-data or entry, which keeps the default
            // name.
            if(fileName.compareTo("no-value") != 0) {
                backupName  = fileName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup leaves the default file name in place instead of aborting.
            e.printStackTrace();
        }

        return activity.getSharedPreferences(backupName, Context.MODE_PRIVATE);
    }

    public static void init(Activity activity) {
        SecureStorage.activity = activity;
        NativeBridge.registerFunction("SecureStorage_getStorageValue", (JSONObject json) -> {
            JSONObject retval = new JSONObject();

            try {
                String key = json.getString(SecureStorage.keyKey);
                // An unset key reads as the empty string, so callers cannot tell it apart from a
                // stored empty value.
                String value = getPreferences().getString(key, "");

                retval.put(SecureStorage.resultKey, value);
            } catch (JSONException e) {
                // A request without "key" gets an object with no "result" field.
                e.printStackTrace();
            }

            return retval;
        });

        NativeBridge.registerFunction("SecureStorage_setStorageValue", (JSONObject json) -> {
            // The reply stays empty whether the write succeeds or a field is missing, so callers
            // get no confirmation.
            JSONObject retval = new JSONObject();

            try {
                String key = json.getString(SecureStorage.keyKey);
                String value = json.getString(SecureStorage.valueKey);

                SharedPreferences.Editor spe = getPreferences().edit();
                spe.putString(key, value);
                // apply commits asynchronously, so the backup notification can precede the disk
                // write.
                spe.apply();
                BackupManager.dataChanged(SecureStorage.activity.getPackageName());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return retval;
        });
    }
}
