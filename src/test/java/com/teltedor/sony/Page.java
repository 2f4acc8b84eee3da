package com.teltedor.sony;

import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.Toast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the page's part, as cordova.js does, through Cordova's own bridge: one MainActivity with
 * its web view, and the device stand-ins that the runner and the tests share.
 */
public class Page {
    public final MainActivity activity;
    private final WebView webView;
    private final ExposedJsApi bridge;
    private final int secret;
    private int callbackCount;

    public Page() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /**
     * Calls SERVICE.ACTION with ARGS (a JSON array) and returns the results queued so far, each
     * as "CALLBACKID STATUS keep=true|false PAYLOAD".
     */
    public List<String> exec(String service, String action, String args) throws Exception {
        String callbackId = service + (++callbackCount);
        return decode(bridge.exec(secret, service, action, callbackId, args));
    }

    /**
     * The results queued since the last call.
     */
    public List<String> poll() throws Exception {
        return decode(bridge.retrieveJsMessages(secret, false));
    }

    private List<String> decode(String messages) throws Exception {
        List<String> results = new ArrayList<>();
        while (messages != null && !messages.isEmpty()) {
            if (messages.startsWith("*")) {
                messages = bridge.retrieveJsMessages(secret, false);
                continue;
            }
            int space = messages.indexOf(' ');
            int end = space + 1 + Integer.parseInt(messages.substring(0, space));
            String message = messages.substring(space + 1, end);
            messages = messages.substring(end);
            if (message.charAt(0) != 'S' && message.charAt(0) != 'F') {
                continue;
            }
            String[] parts = message.substring(2).split(" ", 3);
            results.add(parts[1] + " " + PluginResult.Status.values()[Integer.parseInt(parts[0])]
                    + " keep=" + (message.charAt(1) == '1') + " " + payload(parts.length > 2 ? parts[2] : ""));
        }
        return results;
    }

    private static String payload(String encoded) {
        switch (encoded.isEmpty() ? ' ' : encoded.charAt(0)) {
            case 's':
            case 'n':
                return encoded.substring(1);
            case 't':
                return "true";
            case 'f':
                return "false";
            default:
                return encoded;
        }
    }

    /**
     * Lets MS milliseconds pass in real time for the network threads and on the main looper's
     * clock, handing each step's results and toasts to the sink.
     */
    public static void letPass(long ms, List<Page> pages, BiConsumer<Page, String> sink) throws Exception {
        for (long passed = 0; passed < ms; passed += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            for (Page page : pages) {
                for (String result : page.poll()) {
                    sink.accept(page, result);
                }
            }
            if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
                lastToast = ShadowToast.getLatestToast();
                sink.accept(null, "toast " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    private static Toast lastToast;

    /**
     * The device stand-in makes the app its device owner, as dpm set-device-owner does.
     */
    public static void owner() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName("com.teltedor.sony", "com.teltedor.sony.MyDeviceAdminReceiver"));
    }

    /**
     * The package installer stand-in finishes an install of the package that the APK holds.
     */
    public static void installed(String apk) {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apk, 0);
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
    }

    /**
     * The device's decoder stood in: URL is a clip of MS ms whose every frame is one colour.
     */
    public static void media(String url, int ms) {
        DataSource dataSource = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url));
        ShadowMediaPlayer.addMediaInfo(dataSource, new ShadowMediaPlayer.MediaInfo(ms, 0));
        Bitmap frame = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        frame.eraseColor(colour(url));
        for (long time = 0; time <= ms; time++) {
            ShadowMediaMetadataRetriever.addFrame(dataSource, time * 1000, frame);
        }
    }

    public static int colour(String url) {
        return Color.rgb(url.hashCode() & 0xFF, (url.hashCode() >> 8) & 0xFF, (url.hashCode() >> 16) & 0xFF);
    }

    /**
     * Keeps the JVM alive where the app ends its process: the device would start it again.
     */
    public static void refuseExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }
}
