/*
 * Robolectric tests of the NativeMediaPlayer plugin driven through a Page. setUp registers media
 * at two URLs, a.mp4 lasting 2500 ms and b.mp4 lasting 1500 ms. call runs an action and letPass
 * collects later results, both dropping each result's first word. The tests check playback in
 * every mode, playlist order, pause and time updates, close and re-init, capture, merging and
 * refused calls.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.teltedor.sony.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode lets Bitmap compress, decode and getPixel work on real pixels, which the
 * capture and merge tests read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPlayerTest {
    private static final String CLIP_A = "[{\"assetId\": \"A\", \"url\": \"file:///sdcard/a.mp4\"}]";
    private Page page;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        page = new Page();
        Page.media("file:///sdcard/a.mp4", 2500);
        Page.media("file:///sdcard/b.mp4", 1500);
    }

    private String call(String action, String args) throws Exception {
        List<String> now = page.exec("NativeMediaPlayer", action, args);
        // Returns the first immediate result without its first word, or an empty string when the
        // action has not answered yet.
        return now.isEmpty() ? "" : now.get(0).split(" ", 2)[1];
    }

    private List<String> letPass(long ms) throws Exception {
        results.clear();
        Page.letPass(ms, List.of(page), (p, result) -> results.add(result.split(" ", 2)[1]));
        return results;
    }

    private void initAndPrepare(String mode, String items) throws Exception {
        assertEquals("OK keep=false OK", call("init", "[{\"playbackMode\": \"" + mode + "\"}]"));
        call("prepare", "[" + items + "]");
        assertEquals("[OK keep=false OK]", letPass(50).toString());
    }

    @Test
    public void eachModePlaysTheClipToItsEnd() throws Exception {
        // The same clip plays to its end in each mode, with close between modes so the next init
        // is accepted.
        for (String mode : new String[] {"ANDROID4_SINGLE_ASSET", "ROTATED_VIDEO_SINGLE_ASSET", "ANDROID8_PLAYLIST"}) {
            initAndPrepare(mode, CLIP_A);
            call("play", "[]");
            assertEquals(mode, "[OK keep=false {\"assetId\":\"A\"}]", letPass(3000).toString());
            assertEquals("OK keep=false OK", call("close", "[]"));
        }
    }

    @Test
    public void playlistPlaysItsItemsInOrder() throws Exception {
        initAndPrepare("ANDROID8_PLAYLIST", CLIP_A.replace("]", ", {\"assetId\": \"B\", \"url\": \"file:///sdcard/b.mp4\"}]"));
        call("play", "[]");
        assertEquals("[OK keep=false {\"assetId\":\"A\"}]", letPass(3000).toString());
        call("play", "[]");
        // After A completed, the playlist loaded B without announcing it, so this play starts B,
        // and after B it wraps back to A.
        assertEquals("[OK keep=false {\"assetId\":\"B\"}]", letPass(2000).toString());
        call("play", "[]");
        assertEquals("[OK keep=false {\"assetId\":\"A\"}]", letPass(3000).toString());
    }

    @Test
    public void pauseAndResumeWithTimeUpdates() throws Exception {
        call("onTimeUpdate", "[]");
        initAndPrepare("ANDROID4_SINGLE_ASSET", CLIP_A);
        call("play", "[]");
        // One report comes after 1000 ms of play, and the next would come at 2000, after this 1200
        // ms window.
        assertEquals("[OK keep=true {\"currentTime\":1000}]", letPass(1200).toString());
        assertEquals("OK keep=false OK", call("pause", "[]"));
        // Paused for 2 s, nothing arrives and the position holds at 1200.
        assertEquals("[]", letPass(2000).toString());
        call("play", "[]");
        // Resuming at 1200, the next update comes 1000 ms later at 2200, and the clip ends 300 ms
        // after that, inside the 1400 ms window.
        assertEquals("[OK keep=true {\"currentTime\":2200}, OK keep=false {\"assetId\":\"A\"}]", letPass(1400).toString());
    }

    @Test
    public void closeAllowsANewInit() throws Exception {
        assertEquals("OK keep=false OK", call("close", "[]"));
        initAndPrepare("ANDROID4_SINGLE_ASSET", CLIP_A);
        // A second init while a player exists is refused, and only close makes room for the next
        // one.
        assertEquals("ERROR keep=false {\"message\":\"Error instantiating media player. Media player already exists and we can only have one instance.\"}",
                call("init", "[{\"playbackMode\": \"ANDROID4_SINGLE_ASSET\"}]"));
        assertEquals("OK keep=false OK", call("close", "[]"));
        initAndPrepare("ROTATED_VIDEO_SINGLE_ASSET", CLIP_A);
    }

    @Test
    public void screenCaptureHoldsTheClipsFrame() throws Exception {
        initAndPrepare("ANDROID4_SINGLE_ASSET", CLIP_A);
        call("play", "[]");
        letPass(500);
        String url = new JSONObject(call("getScreenCapture", "[]").split(" ", 3)[2]).getString("url");
        Bitmap capture = BitmapFactory.decodeFile(Uri.parse(url).getPath());
        // Pixel 8,8 of the capture must have the colour Page gives the clip a.mp4.
        assertEquals(Page.colour("file:///sdcard/a.mp4"), capture.getPixel(8, 8));
    }

    @Test
    public void mergeImagesDrawsBothIntoTheirRectangles() throws Exception {
        String red = png(Color.RED);
        String blue = png(Color.BLUE);
        initAndPrepare("ANDROID4_SINGLE_ASSET", CLIP_A);
        // Red fills the 40 by 20 canvas, and blue, 4 by 4 scaled to 10 by 10, covers x 30 to 40
        // and y 10 to 20.
        String answer = call("mergeImages", "[{\"url\": \"" + red + "\", \"x\": 0, \"y\": 0, \"width\": 40, \"height\": 20}, "
                + "{\"url\": \"" + blue + "\", \"x\": 30, \"y\": 10, \"width\": 10, \"height\": 10}]");
        Bitmap merged = BitmapFactory.decodeFile(Uri.parse(new JSONObject(answer.split(" ", 3)[2]).getString("url")).getPath());
        assertEquals(40, merged.getWidth());
        assertEquals(20, merged.getHeight());
        assertEquals(Color.RED, merged.getPixel(5, 5));
        // Pixel 35,5 lies above the blue square, so it stays red, while 35,15 lies inside the
        // square.
        assertEquals(Color.RED, merged.getPixel(35, 5));
        assertEquals(Color.BLUE, merged.getPixel(35, 15));
    }

    private String png(int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    @Test
    public void wrongCallsAreRefused() throws Exception {
        assertTrue(call("play", "[]").startsWith("ERROR keep=false {\"message\""));
        // VR names no PlaybackMode, so Configuration gives UNKNOWN and init refuses it.
        assertEquals("ERROR keep=false {\"message\":\"Error instantiating media player for playback mode: UNKNOWN\"}",
                call("init", "[{\"playbackMode\": \"VR\"}]"));
        assertEquals("INVALID_ACTION keep=false Invalid action", call("nope", "[]"));
    }
}
