/*
 * Sets out the player's operations. In TeltedorMediaPlayerBase the callbacks must be set before
 * init, which reports at once, and init must come before prepare, play or pause.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.app.Activity;

import org.json.JSONObject;

/**
 * The native video player that the PluginController drives.
 */
public interface TeltedorMediaPlayer {
    void init(Configuration config, Activity activity);

    void prepare(MediaItems mediaItems);

    void play();

    void pause();

    void close();

    String getScreenCapture() throws Exception;

    String mergeImages(JSONObject firstImageDetails, JSONObject secondImageDetails) throws Exception;

    void setCallbackHandler(TeltedorMediaPlayerBase.Callbacks callbacks);
}
