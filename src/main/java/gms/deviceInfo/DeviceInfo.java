/*
 * Exposes device, locale, storage, memory, display and advertising facts to native code by
 * registering synchronous bridge functions under "DeviceInfo_" names. Each function answers with a
 * JSON object holding "result", or an empty object if reading the value threw. init also starts a
 * background thread that fetches the advertising id into a shared volatile field, which
 * DeviceInfo_getIDFA later reads. The notch-size function relies on getDPI and convertDpToPixel
 * for its pre-API-28 heuristic.
 */
package gms.deviceInfo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import gms.nativeBridge.NativeBridge;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class DeviceInfo {
    /**
     * Written once by the background requestIDFA thread and read from bridge calls. It is volatile
     * so readers see the update, and it stays empty until the fetch succeeds with ad tracking
     * allowed.
     */
    private static volatile String advertID = "";

    public static void init(Activity activity) {
        // The advertising-id lookup blocks on Google Play services, so it runs off the calling
        // thread. Functions registered below can be called before it finishes.
        new Thread(() -> requestIDFA(activity)).start();

        // for lambda
        final Context context = activity.getApplicationContext();
        // Captured once so DeviceInfo_getUsedRam reads the same Runtime on every call.
        final Runtime runtime = Runtime.getRuntime();

        NativeBridge.registerFunction("DeviceInfo_getDeviceRam", (args) -> {
            JSONObject ret = new JSONObject();
            try {
                ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                actManager.getMemoryInfo(memInfo);
                // totalMem is in bytes and is converted to MiB, for example 4,294,967,296 bytes
                // gives 4096.
                long totalMemory = memInfo.totalMem / 1024L / 1024L;

                ret.put("result", (int) totalMemory);
            } catch (Exception ignored) {
            }
            return ret;
        });

        NativeBridge.registerFunction("DeviceInfo_getFreeSpace", (object) -> {
            JSONObject ret = new JSONObject();
            try {
                // Measures the volume behind the external storage directory, not internal app
                // storage.
                File root = Environment.getExternalStorageDirectory();
                StatFs rfs = new StatFs(root.getPath());
                long size;
                long avail;
                // The long getters exist from API 18. Before that, the int variants are used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    size = rfs.getBlockSizeLong();
                    avail = rfs.getAvailableBlocksLong();
                } else {
                    size = rfs.getBlockSize();
                    avail = rfs.getAvailableBlocks();
                }

                // Multiplies available blocks by block size to get bytes, then converts to MiB.
                // For example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000 bytes, which
                // becomes 3906 after integer division. The final int cast truncates the long.
                ret.put("result", (int) (avail * size / 1024L / 1024L));
            }catch (Exception ignored) {

            }
            return ret;
        });

        NativeBridge.registerFunction("DeviceInfo_getUsedRam", (args) -> {
            JSONObject ret = new JSONObject();

            try {
                // Sums Java heap in use (total minus free) and native heap allocated, each
                // converted to MiB with its own integer division, so the result is a long.
                ret.put("result", (runtime.totalMemory() - runtime.freeMemory()) / 1024L / 1024L + Debug.getNativeHeapAllocatedSize() / 1024L / 1024L);
            } catch (Exception ignored) {
            }

            return ret;
        });

        NativeBridge.registerFunction("DeviceInfo_getModel", (args) -> {
            JSONObject ret = new JSONObject();
            try {
                // Joins manufacturer and model with a single space.
                ret.put("result", Build.MANUFACTURER + " " + Build.MODEL);
            } catch (Exception ignored) {
            }
            return ret;
        });

        NativeBridge.registerFunction("DeviceInfo_getSystemVersion", (args) -> {
            JSONObject ret = new JSONObject();
            try {
                ret.put("result", Build.VERSION.RELEASE);
            } catch (Exception ignored) {
            }
            return ret;
        });

        NativeBridge.registerFunction("DeviceInfo_getLocale", (args) -> {
            JSONObject ret = new JSONObject();
            try {
                // Uses Locale.toString, giving a form such as "en_US", with an empty country part
                // omitted.
                ret.put("result", Locale.getDefault().toString());
            } catch (Exception ignored) {
            }
            return ret;
        });

        NativeBridge.registerFunction("DeviceInfo_getCountryCode", (args) -> {
            JSONObject ret = new JSONObject();
            try {
                ret.put("result", Locale.getDefault().getCountry());
            } catch (Exception ignored) {
            }
            return ret;
        });

        NativeBridge.registerFunction("DeviceInfo_getLanguageCode", (args) -> {
            JSONObject ret = new JSONObject();
            try {
                ret.put("result", Locale.getDefault().getLanguage());
            } catch (Exception ignored) {
            }
            return ret;
        });

        NativeBridge.registerFunction("DeviceInfo_getCarrierName", (args) -> {
            JSONObject ret = new JSONObject();

            try {
                // Takes the service from the activity rather than the application context. If no
                // telephony manager is returned, the result stays an empty string.
                TelephonyManager tManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                String carrierName = "";
                if (tManager != null) {
                    carrierName = tManager.getNetworkOperatorName();
                }
                ret.put("result", carrierName);
            } catch (Exception ignored) {
            }

            return ret;
        });

        NativeBridge.registerFunction("DeviceInfo_getTimeZone", (args) -> {
            JSONObject ret = new JSONObject();
            try {
                // The Calendar only supplies the current instant. SimpleDateFormat formats it in
                // the default time zone, so "Z" yields the device's offset, such as "+0530".
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
                Date currentLocalTime = cal.getTime();
                DateFormat date = new SimpleDateFormat("Z");
                String localTime = date.format(currentLocalTime);
                ret.put("result", localTime);
            } catch (Exception ignored) {
            }
            return ret;
        });

        NativeBridge.registerFunction("DeviceInfo_getIDFA", (args) -> {
            JSONObject ret = new JSONObject();

            try {
                // Returns an empty string while the background fetch is pending, when it failed,
                // or when limit-ad-tracking is on.
                ret.put("result", advertID);
            } catch (Exception ignored) {
            }

            return ret;
        });

        NativeBridge.registerFunction("DeviceInfo_getAppsFlyerUID", (args) -> {
            JSONObject ret = new JSONObject();
            try {
                ret.put("result", AppsFlyerLib.getInstance().getAppsFlyerUID(activity));
            } catch (Exception ignored) {
            }
            return ret;
        });

        NativeBridge.registerFunction("DeviceInfo_isTablet", (args) -> {
            // Counts LARGE and XLARGE screen-size classes as tablets, because the masked size
            // constants increase in that order.
            boolean isTablet = (context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= Configuration.SCREENLAYOUT_SIZE_LARGE;

            JSONObject ret = new JSONObject();
            try {
                ret.put("result", isTablet);
            } catch (Exception ignored) {
            }
            return ret;
        });

        NativeBridge.registerFunction("DeviceInfo_isNotchLeft", (args) -> {
            int orientation = context.getResources().getConfiguration().orientation;
            // Rotation comes from the default display, while orientation comes from the resource
            // configuration.
            int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            // Only ROTATION_90 turns the top of the device, and its notch, to the left.
            boolean isNotchLeft = (orientation == Configuration.ORIENTATION_LANDSCAPE && rotation == Surface.ROTATION_90);

            JSONObject ret = new JSONObject();
            try {
                ret.put("result", isNotchLeft);
            } catch (Exception ignored) {
            }
            return ret;
        });

        // Returns a pixel width: the cutout's safe inset on API 28 and later, otherwise an
        // estimate taken from the status bar height.
        NativeBridge.registerFunction("DeviceInfo_notchSize", (object) -> {
            int result = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final DisplayCutout displayCutout;
                // A missing window, decor view or root insets leaves displayCutout null, so the
                // result stays 0.
                if (activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
                    displayCutout = null;
                } else {
                    WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
                    if (insets == null) {
                        displayCutout = null;
                    } else {
                        displayCutout = insets.getDisplayCutout();
                    }
                }
                if (displayCutout != null) {
                    // Checks the left inset first and uses the right one only when the left is
                    // zero. Top and bottom insets are never reported.
                    if (displayCutout.getSafeInsetLeft() != 0) {
                        result = displayCutout.getSafeInsetLeft();
                    } else if (displayCutout.getSafeInsetRight() != 0) {
                        result = displayCutout.getSafeInsetRight();
                    }
                }
            } else {
                if (context.getResources() != null) {
                    int statusBarHeight = 0;
                    // Looks up the framework dimension by name. An id of 0 means it was not found,
                    // and the height stays 0.
                    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
                    }
                    // Treats a status bar taller than 24 dp plus 2 px as holding a notch. At
                    // density 3.0, 24 dp is 72 px, so a bar must exceed 74 px.
                    if (statusBarHeight > convertDpToPixel(activity, 24) + 2) {
                        result = statusBarHeight;
                    }
                }
            }

            JSONObject ret = new JSONObject();
            try {
                ret.put("result", result);
            } catch (Exception ignored) {
            }

            return ret;
        });
    }

    /**
     * Blocks while Play services answers, which is why init calls it on its own thread. Failures
     * leave advertID unchanged.
     */
    private static void requestIDFA(Activity activity) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
        } catch (IOException | GooglePlayServicesNotAvailableException e) {
            // Unrecoverable error connecting to Google Play services.
        } catch (GooglePlayServicesRepairableException e) {
            // Encountered a recoverable error connecting to Google Play services.
            Log.i("DeviceInfo", e.getLocalizedMessage());
        }

        if (adInfo != null) {
            // When the user has limited ad tracking, the id is not stored.
            if (!adInfo.isLimitAdTrackingEnabled()) {
                advertID = adInfo.getId();
            }
        }
    }

    /**
     * Derives dpi from the logical density rather than reading densityDpi. For example, density
     * 2.75 gives 160 × 2.75 = 440. It returns -1 when the activity, window manager or display is
     * null.
     */
    public static int getDPI(Activity activity) {
        final int result;
        if (activity == null) {
            result = -1;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = activity.getWindowManager();
            if (windowManager == null) {
                result = -1;
            } else {
                Display display = windowManager.getDefaultDisplay();
                if (display == null) {
                    result = -1;
                } else {
                    display.getMetrics(displayMetrics);
                    float dpi = DisplayMetrics.DENSITY_DEFAULT * displayMetrics.density;
                    result = (int) dpi;
                }
            }
        }
        return result;
    }

    public static int convertDpToPixel(Activity activity, float dp) {
        // Dividing by 160 turns dpi back into a scale factor, so 440 dpi gives 2.75 and 24 dp
        // becomes 66 px. If getDPI returns -1, the scale is -1/160, and 24 dp rounds to 0.
        float scale = getDPI(activity) / (float) DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(dp * scale);
    }
}
