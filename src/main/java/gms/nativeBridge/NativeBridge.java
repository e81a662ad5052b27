/*
 * Keeps two static, name-keyed registries of Java functions that native code invokes by name,
 * passing JSON text in and getting JSON text back. Synchronous functions return their result
 * inside the reply. Asynchronous functions receive a callback that forwards their result to the
 * native callback method tagged with the caller's id. A name must be registered before it is
 * called, or the reply carries a not-found error. Events travel the other way through
 * dispatchEvent.
 */
package gms.nativeBridge;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NativeBridge {
    @FunctionalInterface
    public interface NativeFunction {
        JSONObject call(JSONObject object);
    }

    @FunctionalInterface
    public interface NativeFunctionCallback {
        void call(JSONObject object);
    }

    @FunctionalInterface
    public interface AsyncNativeFunction {
        void call(JSONObject object, NativeFunctionCallback callback);
    }

    /**
     * Registering an existing name replaces the earlier function, since both maps are plain
     * HashMaps.
     */
    static Map<String, NativeFunction> nameToFunction = new HashMap<>();
    static Map<String, AsyncNativeFunction> nameToAsyncFunction = new HashMap<>();

    // register sync function
    public static void registerFunction(String name, NativeFunction callback) {
        nameToFunction.put(name, callback);
    }

    // register async function
    public static void registerAsyncFunction(String name, AsyncNativeFunction callback) {
        nameToAsyncFunction.put(name, callback);
    }

    // unregister async function
    public static void unregisterAsyncFunction(String name) {
        nameToAsyncFunction.remove(name);
    }

    // call native sync function
    public static String call(String name, String arg) throws Error {
        JSONObject reply = new JSONObject();
        try {
            if (nameToFunction.containsKey(name)) {
                NativeFunction function = nameToFunction.get(name);
                try {
                    JSONObject object = function.call(new JSONObject(arg));
                    reply.put("result", object);
                } catch (Exception e) {
                    System.out.println(name);
                    System.out.println(e.getMessage());
                    reply.put("error", "NativeBridge " + name + " call error: " + e.getMessage());
                }
            } else {
                reply.put("error", "NativeBridge " + name + " not found");
            }
        } catch (Exception ex) {
            System.out.println(name);
            System.out.println(ex.getMessage());
        }
        return reply.toString();
    }

    // call native async function
    public static String callAsync(String name, String arg, int callbackId) {
        JSONObject error = new JSONObject();
        try {
            if (nameToAsyncFunction.containsKey(name)) {
                AsyncNativeFunction function = nameToAsyncFunction.get(name);
                try {
                    function.call(new JSONObject(arg), object -> callback(callbackId, object.toString()));
                } catch (Exception e) {
                    System.out.println(name);
                    System.out.println(e.getMessage());
                    error.put("error", "NativeBridge " + name + " call error: " + e.getMessage());
                }
            } else {
                error.put("error", "NativeBridge " + name + " not found");
            }
        } catch (Exception ex) {
            System.out.println(name);
            System.out.println(ex.getMessage());
        }
        return error.toString();
    }

    // dispatch event to native side
    public static void dispatchEvent(String name, JSONObject object) {
        nativeDispatchEvent(name, object.toString());
    }

    /**
     * Prepares a Looper on threads that lack one before calling, so registered functions that need
     * a Looper on the current thread can run there.
     */
    public static String callWithPrepare(String name, String arg) {
        if(Looper.myLooper() == null) {
            Looper.prepare();
        }
        return call(name, arg);
    }

    /**
     * Implemented on the native side through JNI. This delivers an async result for the given id.
     */
    public native static void callback(int callbackId, String json);
    public native static void nativeDispatchEvent(String name, String json);
}
