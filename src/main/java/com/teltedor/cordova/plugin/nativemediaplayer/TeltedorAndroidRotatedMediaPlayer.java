/*
 * Supplies a TextureView as the video view, turned 90 degrees about its centre. The base class
 * does the loading and playback. The texture's surface is passed to it through setSurface as it
 * appears and vanishes.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Plays one asset on a TextureView turned 90 degrees, its sides swapped so that the turned video
 * fills the screen.
 */
public class TeltedorAndroidRotatedMediaPlayer extends TeltedorMediaPlayerBase {

    public TeltedorAndroidRotatedMediaPlayer(CordovaInterface cordova, CordovaWebView webView) {
        super(cordova, webView);
    }

    @Override
    protected View createVideoView(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        TextureView textureView = new TextureView(activity);
        // Width and height are the display's real pixels swapped. A 1920 by 1080 display gets a
        // 1080 by 1920 view centred in the content frame, and after the turn it covers 1920 by
        // 1080.
        textureView.setLayoutParams(new FrameLayout.LayoutParams(displayMetrics.heightPixels, displayMetrics.widthPixels, Gravity.CENTER));
        textureView.setRotation(90);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // A new Surface wraps the texture each time it becomes available.
                setSurface(new Surface(surfaceTexture));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                setSurface(null);
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        return textureView;
    }
}
