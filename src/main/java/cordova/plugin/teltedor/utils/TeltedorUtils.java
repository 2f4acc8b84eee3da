/*
 * Serves a Cordova plugin that dispatches action strings to device queries and controls. These
 * cover system-stream volume, time zones, the firmware build string, CPU maximum frequency, screen
 * size, and window-level screen on/off. It also restarts the activity or the whole process. Screen
 * state lives only in the activity window's attributes: turnScreenOff, turnScreenOn and appStart
 * write them, and getScreenOnOffStatus reads the brightness override back. Numeric results are
 * returned as integers, and several actions reply 1 without doing any work. The device-owner
 * time-zone path creates a MyDevicePolicyManager on each call and acts through its mDPM and
 * mAdminComponent.
 */
package cordova.plugin.teltedor.utils;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.teltedor.sony.actions.MyDevicePolicyManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Teltedor Utils Plugin
 */

public class TeltedorUtils extends CordovaPlugin {


    /**
     * setCurrentTimeZoneAsDO overwrites this on each call, and nothing else reads it.
     */
    private MyDevicePolicyManager mMyDevicePolicyManager;

    @Override
    public boolean execute(
        String action,
        JSONArray args,
        final CallbackContext callbackContext) throws JSONException {

        // Every matched action returns true. Anything unmatched falls through to false, which
        // Cordova treats as unhandled.
        if (action.equals("getAudioVolume")) {
            getAudioVolume(callbackContext);
            return true;
        } else if (action.equals("getMaxVolume")) {
            getMaxVolume(callbackContext);
            return true;
        } else if (action.equals("isMuted")) {
            isMuted(callbackContext);
            return true;
        } else if (action.equals("getAvailableTimeZones")) {
            getAvailableTimeZones(callbackContext);
            return true;
        } else if (action.equals("getCurrentTimeZone")) {
            getCurrentTimeZone(callbackContext);
            return true;
        } else if (action.equals("setCurrentTimeZone")) {
            // The reply of 1 is sent only if the call returns. A JSONException for a missing
            // argument, or any exception from the setter, leaves execute instead.
            setCurrentTimeZone(args.getString(0));
            callbackContext.success(1);
            return true;
        } else if (action.equals("setCurrentTimeZoneAsDO")) {
            setCurrentTimeZoneAsDO(args.getString(0));
            callbackContext.success(1);
            return true;
        } else if (action.equals("getCurrentFirmwareVersion")) {
            getCurrentFirmwareVersion(callbackContext);
            return true;
        } else if (action.equals("turnScreenOff")) {
            turnScreenOff(callbackContext);
            return true;
        } else if (action.equals("turnScreenOn")) {
            turnScreenOn(callbackContext);
            return true;
        } else if (action.equals("getScreenOnOffStatus")) {
            getScreenOnOffStatus(callbackContext);
            return true;
        } else if (action.equals("updateApplication")) {
            // This and the next three actions reply 1 without performing any work.
            callbackContext.success(1);
            return true;
        } else if (action.equals("reboot")) {
            callbackContext.success(1);
            return true;
        } else if (action.equals("takeScreenshot")) {
            callbackContext.success(1);
            return true;
        } else if (action.equals("updateFirmware")) {
            callbackContext.success(1);
            return true;
        } else if (action.equals("getMaxCPUSpeed")) {
            getMaxCPUSpeed(callbackContext);
            return true;
        } else if (action.equals("appStart")) {
            appStart(callbackContext);
            return true;
        } else if (action.equals("warmRestart")) {
            // The reply is sent before the recreate actually happens, because the recreate is only
            // posted to the UI thread.
            doWarmRestart();
            callbackContext.success(1);
            return true;
        } else if (action.equals("coldRestart")) {
            // When a relaunch intent exists, doColdRestart calls System.exit, so this success line
            // never runs. The reply is sent only when no launch intent was found.
            doColdRestart();
            callbackContext.success(1);
            return true;
        } else if (action.equals("getScreenWidth")) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // getRealMetrics measures the full display, including areas used by system bars, in
            // the current rotation.
            cordova.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            callbackContext.success(displayMetrics.widthPixels);
            return true;
        } else if (action.equals("getScreenHeight")) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            cordova.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            callbackContext.success(displayMetrics.heightPixels);
            return true;
        }

        return false;
    }


    private void getAudioVolume(CallbackContext callbackContext) {
        AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
        // STREAM_SYSTEM is used, not the media stream. The value ranges from 0 to what
        // getMaxVolume returns for the same stream.
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        callbackContext.success(volume);
    }

    private void getMaxVolume(CallbackContext callbackContext) {
        AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        callbackContext.success(maxVolume);
    }

    private void isMuted(CallbackContext callbackContext) {
        AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
        boolean isMuted = audioManager.isStreamMute(AudioManager.STREAM_SYSTEM);
        callbackContext.success(isMuted ? 1 : 0);
    }

    private void getAvailableTimeZones(CallbackContext callbackContext) {
        try {
            // The JSONArray holds every zone ID the Java runtime knows, not only the zones the
            // device offers in its settings.
            callbackContext.success(new JSONArray(TimeZone.getAvailableIDs()));
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void getCurrentTimeZone(CallbackContext callbackContext) {
        // This is the process's default zone, which on Android follows the system zone.
        TimeZone tz = TimeZone.getDefault();
        callbackContext.success(tz.getID());
    }

    private void setCurrentTimeZone(String newTzId) {
        AlarmManager am = (AlarmManager)cordova.getActivity().getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.setTimeZone changes the zone system-wide, not just for this process.
        am.setTimeZone(newTzId);
    }

    /**
     * Set current timezone as Device Owner.
     * @param newTzId
     */
    private void setCurrentTimeZoneAsDO(String newTzId) {
        // The order matters. The permission is granted first, then automatic time zone is switched
        // off, and only then is the zone set. DevicePolicyManager.setTimeZone does not apply the
        // zone while automatic time zone is on.
        mMyDevicePolicyManager = new MyDevicePolicyManager(cordova.getActivity().getApplicationContext());
        // The grant targets whatever package carries this literal name.
        mMyDevicePolicyManager.mDPM.setPermissionGrantState(
            mMyDevicePolicyManager.mAdminComponent,
            "cordova-plugin-teltedor-utils",
            Manifest.permission.SET_TIME_ZONE,
            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

        mMyDevicePolicyManager.mDPM.setGlobalSetting(
            mMyDevicePolicyManager.mAdminComponent,
            Settings.Global.AUTO_TIME_ZONE,
            "0");

        mMyDevicePolicyManager.mDPM.setTimeZone(
            mMyDevicePolicyManager.mAdminComponent,
            newTzId);
    }

    /**
     * Get current Firmware Version.
     * @param callbackContext
     */
    private void getCurrentFirmwareVersion(CallbackContext callbackContext) {
        // INCREMENTAL is the build's internal increment string, so it can contain letters and not
        // just digits.
        String firmwareVersion = Build.VERSION.INCREMENTAL;
        callbackContext.success(firmwareVersion);
    }

    /**
     * Turn Screen Off.
     * @param callbackContext
     */
    private void turnScreenOff(CallbackContext callbackContext) {
        final Window window = cordova.getActivity().getWindow();
        cordova.getActivity().runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams layoutParams = window
                        .getAttributes();
                    // Keeping FLAG_KEEP_SCREEN_ON stops the device from sleeping. The screen only
                    // looks off because of the brightness override below, which
                    // getScreenOnOffStatus reads back.
                    layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
                    window.setAttributes(layoutParams);
                }
            });
        // The reply of 0 is sent before the posted change has been applied.
        callbackContext.success(0);
    }

    private void turnScreenOn(CallbackContext callbackContext) {
        final Window window = cordova.getActivity().getWindow();
        cordova.getActivity().runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE; // Use system brightness
                    window.setAttributes(layoutParams);
                    // The flag is added again so that a window reached only through appStart or
                    // turnScreenOff also stays awake.
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        callbackContext.success(1);
    }

    /**
     * Keep the screen on when the app starts.
     * @param callbackContext
     */
    private void appStart(CallbackContext callbackContext) {
        final Window window = cordova.getActivity().getWindow();
        cordova.getActivity().runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    window.setAttributes(layoutParams);
                }
            });

        callbackContext.success(1);
    }

    /**
     * Get Screen on/off Status from app.
     * @param callbackContext
     */
    private void getScreenOnOffStatus(CallbackContext callbackContext) {
        final Window window = cordova.getActivity().getWindow();
        // This reflects only this window's brightness override, not the display's real power
        // state. After turnScreenOff it reports "off", and after turnScreenOn or no override it
        // reports "on".
        if (window.getAttributes().screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF) {
            callbackContext.success("off");
        } else {
            callbackContext.success("on");
        }
    }

    /**
     * Get max CPU speed in MHz.
     * @param callbackContext
     */
    private void getMaxCPUSpeed(CallbackContext callbackContext) {

        String speed;
        try {
            Process cmd;
            // cat reads cpu0's maximum frequency in kHz from sysfs, so other cores are not
            // consulted.
            cmd = new ProcessBuilder(
                "/system/bin/cat",
                "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")
                .start();

            InputStream in = cmd.getInputStream();
            byte[] re = new byte[1024];
            speed = "";
            while (in.read(re) != -1) {
                // new String(re) converts the whole 1024-byte buffer, so unfilled zero bytes are
                // appended as well. The trim below strips them, because trim removes every
                // character up to a space.
                speed = speed + new String(re);
            }
            in.close();
        } catch (IOException ex) {
            speed = "0";
        }

        speed = speed.trim();
        // For example, "1800000\n" trims to 1800000, and 1800000 / 1000 gives 1800 MHz. Empty
        // output gives 0, and an IOException sets "0", which also gives 0.
        callbackContext.success(speed.isEmpty() ? 0 : Integer.parseInt(speed) / 1000);
    }

    /**
     * Restart Cordova container - without process destruction.
     */
    protected void doWarmRestart() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // recreate must run on the UI thread, and any exception from it is silently
                    // dropped.
                    cordova.getActivity().recreate();
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Restart container - process level.
     */
    protected void doColdRestart() {
        // Any exception is rethrown as a RuntimeException to execute's caller. When a context,
        // package manager or launch intent is null, the method just returns without restarting.
        try {
            Context context = cordova.getActivity().getApplicationContext();
            if (context != null) {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
                    if (intent != null) {
                        // Pending intent so the process starts after the original has been destroyed
                        int mPendingIntentId = 223344;
                        // The number only serves as the request code. FLAG_CANCEL_CURRENT replaces
                        // an earlier pending intent with the same code, and FLAG_IMMUTABLE stops
                        // the intent from being altered.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        // Use an alarm manager to trigger a new start intent.
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // The alarm fires on wall-clock time 100 ms from now, which gives
                        // System.exit below time to end the process before the launch intent
                        // restarts the app.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);

                        // Kill this process, alarm manager will take care of restarting activity
                        System.exit(0);
                    }
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
