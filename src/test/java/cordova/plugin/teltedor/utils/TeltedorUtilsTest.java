package cordova.plugin.teltedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.teltedor.sony.MainActivity;
import com.teltedor.sony.Page;

import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class TeltedorUtilsTest {
    private Page page;

    @Before
    public void setUp() {
        // Each test gets its own activity and bridge, with callback ids counting from 1.
        page = new Page();
    }

    private String answer(String action, String args) throws Exception {
        List<String> results = page.exec("TeltedorUtils", action, args);
        // Each action here must answer at once with exactly one result; when it does not, the
        // failure message names the action and lists what came back.
        assertEquals(action + ": " + results, 1, results.size());
        // Drops the callback id, so "TeltedorUtils1 OK keep=false 3" becomes "OK keep=false 3".
        return results.get(0).split(" ", 2)[1];
    }

    @Test
    public void audioAnswersTheDevicesNumbers() throws Exception {
        AudioManager audioManager = (AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE);
        // A volume of 3 on the system stream is what getAudioVolume must then report.
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 3, 0);
        assertEquals("OK keep=false 3", answer("getAudioVolume", "[]"));
        assertEquals("OK keep=false " + audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), answer("getMaxVolume", "[]"));
        assertEquals("OK keep=false 0", answer("isMuted", "[]"));
        // Muting the system stream through the shadow turns isMuted from 0 to 1.
        shadowOf(audioManager).setIsStreamMute(AudioManager.STREAM_SYSTEM, true);
        assertEquals("OK keep=false 1", answer("isMuted", "[]"));
    }

    @Test
    public void timeZonesAreListedReadAndSet() throws Exception {
        // The list arrives as JSON text with its slashes escaped, hence the \/ in the zone id
        // searched for.
        assertTrue(answer("getAvailableTimeZones", "[]").contains("\"Europe\\/London\""));
        assertEquals("OK keep=false " + TimeZone.getDefault().getID(), answer("getCurrentTimeZone", "[]"));
        // setCurrentTimeZone answers 1, and getCurrentTimeZone then reads the new zone back.
        assertEquals("OK keep=false 1", answer("setCurrentTimeZone", "[\"Asia/Tokyo\"]"));
        assertEquals("OK keep=false Asia/Tokyo", answer("getCurrentTimeZone", "[]"));

        // setCurrentTimeZoneAsDO goes through DevicePolicyManager, so the app is made device owner
        // first, and the zone is checked on that manager's shadow.
        Page.owner();
        assertEquals("OK keep=false 1", answer("setCurrentTimeZoneAsDO", "[\"Europe/Paris\"]"));
        assertEquals("Europe/Paris", shadowOf((DevicePolicyManager) page.activity.getSystemService(Context.DEVICE_POLICY_SERVICE)).getTimeZone());
    }

    @Test
    public void firmwareVersionIsTheIncrementalBuild() throws Exception {
        assertEquals("OK keep=false " + Build.VERSION.INCREMENTAL, answer("getCurrentFirmwareVersion", "[]"));
    }

    @Test
    public void screenTurnsOffAndOnAndStaysOn() throws Exception {
        assertEquals("OK keep=false 1", answer("appStart", "[]"));
        // appStart answers 1 and leaves FLAG_KEEP_SCREEN_ON set on the activity's window.
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("OK keep=false on", answer("getScreenOnOffStatus", "[]"));
        // turnScreenOff answers 0 while turnScreenOn answers 1; the status reads off, then on
        // again.
        assertEquals("OK keep=false 0", answer("turnScreenOff", "[]"));
        assertEquals("OK keep=false off", answer("getScreenOnOffStatus", "[]"));
        assertEquals("OK keep=false 1", answer("turnScreenOn", "[]"));
        assertEquals("OK keep=false on", answer("getScreenOnOffStatus", "[]"));
    }

    @Test
    public void screenSizeIsTheDisplaysRealMetrics() throws Exception {
        DisplayMetrics metrics = new DisplayMetrics();
        // The expected sizes come from the same display's real metrics, so the check follows the
        // screen the runner is configured with.
        page.activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        assertEquals("OK keep=false " + metrics.widthPixels, answer("getScreenWidth", "[]"));
        assertEquals("OK keep=false " + metrics.heightPixels, answer("getScreenHeight", "[]"));
    }

    @Test
    public void maxCpuSpeedIsZeroWithoutCpufreq() throws Exception {
        // With no cpufreq data available in the test environment, the action answers 0.
        assertEquals("OK keep=false 0", answer("getMaxCPUSpeed", "[]"));
    }

    @Test
    public void warmRestartRecreatesTheActivity() throws Exception {
        MainActivity before = page.activity;
        assertEquals("OK keep=false 1", answer("warmRestart", "[]"));
        // The recreation runs on the main looper, so the looper must be idled before the old
        // activity reports itself destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(before.isDestroyed());
    }

    @Test
    public void coldRestartSetsTheRelaunchAlarmAndEndsTheProcess() throws Exception {
        // Without this, the action's System.exit would end the test JVM.
        Page.refuseExit();
        try {
            // The process would end here; refused, the exit is the error that the page gets.
            assertEquals("ERROR keep=false java.lang.SecurityException: exit 0", answer("coldRestart", "[]"));
        } finally {
            // Removes the exit-refusing manager even when the assertion fails, so it does not
            // outlive this test.
            System.setSecurityManager(null);
        }
        // The alarm is read after the refused exit, so the action must have set it before it tried
        // to exit.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) page.activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm's pending intent must start MainActivity, which relaunches the app.
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void placeholderActionsAnswerOneAndUnknownIsInvalid() throws Exception {
        // Each of these four actions takes no arguments here and answers 1.
        for (String action : new String[] {"updateApplication", "reboot", "takeScreenshot", "updateFirmware"}) {
            assertEquals("OK keep=false 1", answer(action, "[]"));
        }
        assertEquals("INVALID_ACTION keep=false Invalid action", answer("nope", "[]"));
    }
}
