// Stand-in for the native game, the calling end of NativeBridge, and the way the app is started
// here: run under Robolectric by the README's start command, it starts AppActivity, makes the
// calls of the file that -Dcalls names and prints each reply. A line is `call NAME JSON`
// (NativeBridge.call) or `async NAME JSON` (NativeBridge.callAsync with the next callback id);
// async answers and events are printed by NativeLibrary as they come.
package nativegame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvilor.mfa.AppActivity;

import gms.nativeBridge.NativeBridge;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativeGame {
    @Test
    public void run() throws Exception {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        int callbackId = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2 || parts[0].startsWith("#")) {
                continue;
            }
            String json = parts.length == 3 ? parts[2] : "{}";
            if (parts[0].equals("async")) {
                callbackId++;
                System.out.println("async " + callbackId + " " + parts[1] + " " + json + " -> "
                        + NativeBridge.callAsync(parts[1], json, callbackId));
            } else {
                System.out.println("call " + parts[1] + " " + json + " -> " + NativeBridge.call(parts[1], json));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        app.destroy();
    }
}
