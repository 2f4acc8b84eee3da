/*
 * Drives the SonyActions plugin through a Page, as the web page would, and checks what comes back:
 * the numeric answer of isDeviceOwner, the reboot call reaching DevicePolicyManager, the
 * INVALID_ACTION answer for an unknown action, and the toasts and APK file handling of
 * updateApplication. Results read "CALLBACKID STATUS keep=... PAYLOAD", and the callback ids count
 * every exec on the page, whether it was answered or not.
 */
package com.teltedor.sony.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.teltedor.sony.Page;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * Because RebootRecorder extends ShadowDevicePolicyManager, it keeps that shadow's device-owner
 * handling, which Page.owner relies on, and adds only the reboot method.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SonyActionsTest.RebootRecorder.class)
public class SonyActionsTest {

    /**
     * Records the reboot request, for which Robolectric has no shadow.
     */
    @Implements(DevicePolicyManager.class)
    public static class RebootRecorder extends ShadowDevicePolicyManager {
        /**
         * Static, so the test reads it through the class without reaching the shadow instance; it
         * holds the admin passed to the latest reboot call.
         */
        static ComponentName rebootedBy;

        @Implementation
        protected void reboot(ComponentName admin) {
            rebootedBy = admin;
        }
    }

    @Test
    public void isDeviceOwnerOnceTheAppIsOwner() throws Exception {
        Page page = new Page();
        // Before the device owner is set, the answer is 0; after Page.owner, it becomes 1.
        assertEquals("[SonyActions1 OK keep=false 0]", page.exec("SonyActions", "isDeviceOwner", "[]").toString());
        Page.owner();
        assertEquals("[SonyActions2 OK keep=false 1]", page.exec("SonyActions", "isDeviceOwner", "[]").toString());
    }

    @Test
    public void rebootAsksTheDevicePolicyManagerAndUnknownIsInvalid() throws Exception {
        Page page = new Page();
        // reboot queues no result for the page, so only the recorded admin shows that it ran.
        assertEquals("[]", page.exec("SonyActions", "reboot", "[]").toString());
        assertEquals(new ComponentName("com.teltedor.sony", "com.teltedor.sony.MyDeviceAdminReceiver"), RebootRecorder.rebootedBy);
        // The id is SonyActions2 because the unanswered reboot call already used SonyActions1.
        assertEquals("[SonyActions2 INVALID_ACTION keep=false Invalid action]", page.exec("SonyActions", "nope", "[]").toString());
    }

    @Test
    public void updateApplicationInstallsTheApkAndDeletesIt() throws Exception {
        Page page = new Page();
        File apk = File.createTempFile("update", ".apk");
        // The test works on a temporary copy so that target/update.apk stays in place, since the
        // action is expected to delete the file it installs.
        Files.copy(Paths.get("target/update.apk"), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        List<String> seen = new ArrayList<>();
        // No result is queued at once; the outcome shows up later, as a toast.
        assertEquals("[]", page.exec("SonyActions", "updateApplication", "[\"" + apk + "\"]").toString());
        Page.letPass(1500, List.of(page), (p, line) -> seen.add(line));
        Page.installed(apk.getPath());
        Page.letPass(3000, List.of(page), (p, line) -> seen.add(line));
        // Over both waits only this toast comes back, and no plugin result reaches the page.
        assertEquals("[toast Install done]", seen.toString());
        assertFalse(apk.exists());
    }

    @Test
    public void updateApplicationFailsOnABrokenApkOrARefusedInstall() throws Exception {
        Page page = new Page();
        List<String> seen = new ArrayList<>();
        File broken = File.createTempFile("broken", ".apk");
        // Text that is not an archive makes the install request fail within the first wait.
        Files.write(broken.toPath(), "not an apk".getBytes());
        page.exec("SonyActions", "updateApplication", "[\"" + broken + "\"]");
        Page.letPass(1500, List.of(page), (p, line) -> seen.add(line));
        assertEquals("[toast Request APK install failure]", seen.toString());

        File apk = File.createTempFile("update", ".apk");
        Files.copy(Paths.get("target/update.apk"), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        page.exec("SonyActions", "updateApplication", "[\"" + apk + "\"]");
        Page.letPass(1500, List.of(page), (p, line) -> seen.add(line));
        // What the installer sends to the session's status intent when the install is refused or cancelled
        page.activity.sendBroadcast(new Intent("com.teltedor.sony.ACTION_INSTALL_COMPLETE")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        Page.letPass(1500, List.of(page), (p, line) -> seen.add(line));
        // seen keeps both phases, and each failure raises its own Toast object, so letPass reports
        // the same text twice.
        assertEquals("[toast Request APK install failure, toast Request APK install failure]", seen.toString());
        // A refused install leaves the APK in place, whereas a finished one deletes it.
        assertTrue(apk.exists());
    }
}
