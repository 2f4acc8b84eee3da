/*
 * Wraps single values in one-key JSONObjects for plugin results: the error message, currentTime in
 * milliseconds, the completed assetId and an image url, all built by createJSONObject.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.util.Log;

import org.json.JSONObject;

/**
 * The result objects that the plugin sends to JavaScript.
 */
public class Utils {
    private static final String LOG_TAG = "TeltedorNativeAndroidMediaPlayer";

    public static JSONObject createJSONErrorObject(String message) {
        return createJSONObject("message", message);
    }

    public static JSONObject createJSONTimeUpdateObject(int milliseconds) {
        return createJSONObject("currentTime", milliseconds);
    }

    public static JSONObject createJSONCompleteResultObject(String assetId) {
        return createJSONObject("assetId", assetId);
    }

    public static JSONObject createJSONScreenCaptureObject(String url) {
        return createJSONObject("url", url);
    }

    private static JSONObject createJSONObject(String key, Object value) {
        JSONObject object = new JSONObject();
        try {
            // If put fails, the error is logged and the object is returned empty, so callers still
            // get a non-null object.
            object.put(key, value);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Utils.createJSONObject(): " + ex.getMessage());
        }
        return object;
    }
}
