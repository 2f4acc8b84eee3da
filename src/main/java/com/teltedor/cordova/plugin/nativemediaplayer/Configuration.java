/*
 * Turns the init JSON into player settings: the playbackMode string must name a PlaybackMode
 * constant, and a name valueOf rejects, or a missing one, gives UNKNOWN.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import org.json.JSONObject;

/**
 * The player configuration that JavaScript passes to init.
 */
public class Configuration {
    private PlaybackMode playbackMode;

    public Configuration(JSONObject config) {
        try {
            this.playbackMode = PlaybackMode.valueOf(config.optString("playbackMode"));
        } catch (Exception e) {
            this.playbackMode = PlaybackMode.UNKNOWN;
        }
    }

    public PlaybackMode getPlaybackMode() {
        return playbackMode;
    }
}
