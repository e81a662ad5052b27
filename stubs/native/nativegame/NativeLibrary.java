// Stand-in for the game's native library, the receiving end of NativeBridge: a Robolectric shadow
// of its two native methods, registered for every run in robolectric.properties. It prints each
// async answer and event and keeps them, in order, for the tests and the start (NativeGame).
package nativegame;

import gms.nativeBridge.NativeBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeBridge.class)
public class NativeLibrary {
    // "callback <id> <json>" and "event <name> <json>" lines, in the order they came.
    private static final List<String> received = new ArrayList<>();

    @Implementation
    protected static void callback(int callbackId, String json) {
        receive("callback " + callbackId + " " + json);
    }

    @Implementation
    protected static void nativeDispatchEvent(String name, String json) {
        receive("event " + name + " " + json);
    }

    private static void receive(String line) {
        System.out.println(line);
        synchronized (received) {
            received.add(line);
        }
    }

    // The answers to async call callbackId, oldest first.
    public static List<JSONObject> callbacks(int callbackId) throws JSONException {
        return matching("callback " + callbackId + " ");
    }

    // The events of that name, oldest first.
    public static List<JSONObject> events(String name) throws JSONException {
        return matching("event " + name + " ");
    }

    private static List<JSONObject> matching(String prefix) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        synchronized (received) {
            for (String line : received) {
                if (line.startsWith(prefix)) {
                    found.add(new JSONObject(line.substring(prefix.length())));
                }
            }
        }
        return found;
    }

    // Forgets what came so far.
    public static void reset() {
        synchronized (received) {
            received.clear();
        }
    }
}
