package com.zenvoro.mobilesdk.util;

import java.util.Map;

import org.json.JSONObject;

public class JsonHelper {
    /**
     * The map as a JSON object, each key to its value.
     */
    public static JSONObject toJSON(Map<String, String> map) {
        return new JSONObject(map);
    }
}
