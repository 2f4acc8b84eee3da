/*
 * Supplies the single-asset player's video view, a SurfaceView that the base class places behind
 * the web view. Its surface goes to the MediaPlayer when created and is withdrawn when destroyed.
 * Loading, playback and events all come from TeltedorMediaPlayerBase.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Plays one asset on a full-size SurfaceView.
 */
public class TeltedorAndroid4MediaPlayer extends TeltedorMediaPlayerBase {

    public TeltedorAndroid4MediaPlayer(CordovaInterface cordova, CordovaWebView webView) {
        super(cordova, webView);
    }

    @Override
    protected View createVideoView(Activity activity) {
        SurfaceView surfaceView = new SurfaceView(activity);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // This also reaches a MediaPlayer loaded before the surface existed, because
                // setSurface passes the surface on.
                setSurface(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                setSurface(null);
            }
        });
        return surfaceView;
    }
}
