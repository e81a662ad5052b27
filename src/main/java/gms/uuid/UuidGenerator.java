/*
 * Registers a "generateUUID" bridge function that answers with a random version-4 UUID string
 * under "result".
 */
package gms.uuid;

import android.app.Activity;

import gms.nativeBridge.NativeBridge;

import java.util.UUID;

import org.json.JSONObject;

public class UuidGenerator {
    public static void init(Activity activity) {
        NativeBridge.registerFunction("generateUUID", (JSONObject json) -> {
            JSONObject retval = new JSONObject();

            try {
                UUID uuid = UUID.randomUUID();
                retval.put("result", uuid.toString());
            } catch (Exception e) {
            }

            // If put fails, an empty object is returned.
            return retval;
        });
    }
}
