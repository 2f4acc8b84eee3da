package com.teltedor.cordova.plugin.nativemediaplayer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * Sends one plugin result, with or without an object, on a Cordova callback context.
 */
public class CordovaCallbackResponse {
    private final CallbackContext callbackContext;

    public CordovaCallbackResponse(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public void send(PluginResult.Status status, boolean keepCallback) {
        send(new PluginResult(status), keepCallback);
    }

    public void send(PluginResult.Status status, JSONObject object, boolean keepCallback) {
        send(new PluginResult(status, object), keepCallback);
    }

    private void send(PluginResult result, boolean keepCallback) {
        // A reset controller or a failed execute can leave no context to answer.
        if (callbackContext == null) {
            return;
        }
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }
}
