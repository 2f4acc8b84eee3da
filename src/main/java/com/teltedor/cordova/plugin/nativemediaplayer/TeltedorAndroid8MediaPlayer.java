package com.teltedor.cordova.plugin.nativemediaplayer;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Plays a playlist on a SurfaceView: each play call plays the next item, after the last the first.
 * The completion listener makes the next item ready.
 */
public class TeltedorAndroid8MediaPlayer extends TeltedorAndroid4MediaPlayer {
    private MediaItems mediaItems;
    private int index;

    public TeltedorAndroid8MediaPlayer(CordovaInterface cordova, CordovaWebView webView) {
        super(cordova, webView);
    }

    @Override
    public void prepare(MediaItems mediaItems) {
        this.mediaItems = mediaItems;
        index = 0;
        super.prepare(mediaItems);
    }

    @Override
    protected void onItemCompleted() {
        super.onItemCompleted();
        index = (index + 1) % mediaItems.size();
        load(mediaItems.get(index), false);
    }
}
