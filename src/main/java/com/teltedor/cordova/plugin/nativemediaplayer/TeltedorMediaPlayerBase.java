/*
 * Drives one MediaPlayer at a time for whichever player mode is in use, and subclasses only build
 * the video view and pass its surface to setSurface. init puts that view behind the web view and
 * makes the web view transparent. prepare and load replace the MediaPlayer, play and pause act on
 * the UI thread and start or stop a once-a-second time update, and close releases the player and
 * removes the view. All events go to the Callbacks, which must be set before init. Captures and
 * merged images are saved as PNGs in the app cache and returned as file URLs.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the players share: one android.media.MediaPlayer for the current item, shown on a video
 * view behind the transparent web view, and the events sent back to the PluginController.
 */
public abstract class TeltedorMediaPlayerBase implements TeltedorMediaPlayer {
    private static final String LOG_TAG = "TeltedorNativeAndroidMediaPlayer";
    private static final int TIME_UPDATE_INTERVAL = 1000;

    private final CordovaWebView webView;
    private Callbacks callbacks;
    private Activity activity;
    private View videoView;
    private Surface surface;
    private MediaPlayer mediaPlayer;
    private MediaItems.MediaItem currentItem;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeUpdate = new Runnable() {
        @Override
        public void run() {
            // Reports the position and reposts itself, so updates repeat every interval until
            // removeCallbacks cancels them.
            callbacks.OnTimeUpdate(mediaPlayer.getCurrentPosition());
            handler.postDelayed(this, TIME_UPDATE_INTERVAL);
        }
    };

    public interface Callbacks {
        void OnInitialized();
        void OnPrepared();
        void OnPlaying();
        void OnTimeUpdate(int milliseconds);
        void OnCompleted(String assetId);
        void OnPaused();
        void OnClosed();
        void OnError(String message);
    }

    public TeltedorMediaPlayerBase(CordovaInterface cordova, CordovaWebView webView) {
        this.webView = webView;
    }

    /**
     * The view that shows the video; it hands its surface to setSurface once it has one.
     */
    protected abstract View createVideoView(Activity activity);

    @Override
    public void init(Configuration config, Activity activity) {
        this.activity = activity;
        videoView = createVideoView(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Index 0 makes the video view the content frame's first child, drawn beneath the other
        // children, so the web view stays on top.
        content.addView(videoView, 0);
        webView.getView().setBackgroundColor(Color.TRANSPARENT);
        callbacks.OnInitialized();
    }

    /**
     * A single-asset player plays the first item.
     */
    @Override
    public void prepare(MediaItems mediaItems) {
        load(mediaItems.get(0), true);
    }

    /**
     * Makes a MediaPlayer ready for the item; only a prepare request is answered with OnPrepared.
     */
    protected void load(MediaItems.MediaItem item, boolean announce) {
        // Releasing the old player first keeps a single MediaPlayer and cancels its time updates.
        releaseMediaPlayer();
        currentItem = item;
        mediaPlayer = new MediaPlayer();
        // The surface may not exist yet, and setSurface attaches it to this player later when the
        // view provides it.
        mediaPlayer.setSurface(surface);
        mediaPlayer.setOnPreparedListener(mp -> {
            // Only prepare passes true, so the playlist's load of its next item raises no
            // OnPrepared.
            if (announce) {
                callbacks.OnPrepared();
            }
        });
        // Completion goes through the overridable onItemCompleted, where the playlist moves on to
        // its next item.
        mediaPlayer.setOnCompletionListener(mp -> onItemCompleted());
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            handler.removeCallbacks(timeUpdate);
            callbacks.OnError("Media player error: what " + what + ", extra " + extra);
            // Returning true marks the error as handled, so MediaPlayer skips the completion
            // listener.
            return true;
        });
        try {
            mediaPlayer.setDataSource(activity, item.uri);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(LOG_TAG, "TeltedorMediaPlayerBase.load(): " + e.getMessage());
            callbacks.OnError(e.getMessage());
        }
    }

    protected void onItemCompleted() {
        handler.removeCallbacks(timeUpdate);
        callbacks.OnCompleted(currentItem.assetId);
    }

    /**
     * A null surface from a destroyed view detaches the current player, and a stored surface
     * reaches players loaded later.
     */
    protected void setSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void play() {
        activity.runOnUiThread(() -> {
            mediaPlayer.start();
            callbacks.OnPlaying();
            // Removing before posting leaves one pending update even if play runs twice, and the
            // first report comes one interval after start.
            handler.removeCallbacks(timeUpdate);
            handler.postDelayed(timeUpdate, TIME_UPDATE_INTERVAL);
        });
    }

    @Override
    public void pause() {
        activity.runOnUiThread(() -> {
            handler.removeCallbacks(timeUpdate);
            mediaPlayer.pause();
            callbacks.OnPaused();
        });
    }

    @Override
    public void close() {
        activity.runOnUiThread(() -> {
            releaseMediaPlayer();
            ((ViewGroup) videoView.getParent()).removeView(videoView);
            callbacks.OnClosed();
        });
    }

    private void releaseMediaPlayer() {
        handler.removeCallbacks(timeUpdate);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The current item's frame at the current position, saved as a PNG.
     */
    @Override
    public String getScreenCapture() throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(activity, currentItem.uri);
        // The retriever wants microseconds and MediaPlayer gives milliseconds, so 1200 ms becomes
        // 1200000. OPTION_CLOSEST takes the nearest frame, not just a sync frame.
        Bitmap frame = retriever.getFrameAtTime(mediaPlayer.getCurrentPosition() * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
        retriever.release();
        return savePNG(frame, "capture");
    }

    /**
     * Draws the first image into its rectangle of an image of its size, and the second over it.
     */
    @Override
    public String mergeImages(JSONObject firstImageDetails, JSONObject secondImageDetails) throws JSONException, IOException {
        // The canvas takes the first image's width and height, so drawing outside that area is
        // clipped, and the second image, drawn after, lies on top.
        Bitmap merged = Bitmap.createBitmap(firstImageDetails.getInt("width"), firstImageDetails.getInt("height"), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        drawImage(canvas, firstImageDetails);
        drawImage(canvas, secondImageDetails);
        return savePNG(merged, "merged");
    }

    private void drawImage(Canvas canvas, JSONObject imageDetails) throws JSONException {
        Bitmap image = BitmapFactory.decodeFile(Uri.parse(imageDetails.getString("url")).getPath());
        int x = imageDetails.getInt("x");
        int y = imageDetails.getInt("y");
        // A null source rectangle scales the whole image into x, y to x+width, y+height. For
        // example, x 30, y 10, width 10, height 10 fills 30,10 to 40,20.
        canvas.drawBitmap(image, null, new Rect(x, y, x + imageDetails.getInt("width"), y + imageDetails.getInt("height")), null);
    }

    private String savePNG(Bitmap bitmap, String name) throws IOException {
        // The millisecond timestamp gives each saved image its own file name in the cache.
        File file = new File(activity.getCacheDir(), name + "_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returned as a file URL, which drawImage turns back into a path when it reads such an
        // image.
        return Uri.fromFile(file).toString();
    }

    @Override
    public void setCallbackHandler(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
