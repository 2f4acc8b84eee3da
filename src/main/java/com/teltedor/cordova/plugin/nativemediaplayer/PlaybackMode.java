package com.teltedor.cordova.plugin.nativemediaplayer;

/**
 * The kinds of player that the plugin can create. UNKNOWN stands for a missing or unknown name.
 */
public enum PlaybackMode {
    ANDROID4_SINGLE_ASSET,
    ROTATED_VIDEO_SINGLE_ASSET,
    ANDROID8_PLAYLIST,
    UNKNOWN
}
