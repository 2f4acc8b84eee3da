/*
 * Exposes a Cordova plugin with three actions: device reboot, APK self-update and a device-owner
 * check. The reboot and device-owner paths share mMyDevicePolicyManager, whose mDPM and
 * mAdminComponent carry out the reboot. updateApplication runs on a worker thread. It writes the
 * APK into a PackageInstaller session through installPackageBySession. It then polls the
 * PackageManager until the installed version code matches the archive's, or until the commit
 * broadcast reports a non-success status. Progress and the outcome reach the user only as toasts,
 * never through the Cordova callback.
 */
package com.teltedor.sony.actions;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sony Actions Plugin
 *
 **/
public class SonyActions extends CordovaPlugin {

    /**
     * isDeviceOwner replaces this on every call, while reboot creates it only when it is still
     * null, so later calls reuse it.
     */
    private MyDevicePolicyManager mMyDevicePolicyManager;

    private static final String TAG  = "SonyActions";
    private CordovaInterface cordovaInterface;
    /**
     * The commit's PendingIntent broadcasts this action, and updateApplication's receiver listens
     * for it to learn a failed install status.
     */
    private static final String ACTION_INSTALL_COMPLETE = "com.teltedor.sony.ACTION_INSTALL_COMPLETE";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordovaInterface = cordova;
    }

    @Override
    public boolean execute(final String action,
                           final JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        Log.i(TAG, "execute(): " + action);

        // Unknown actions return false, which Cordova treats as unhandled. reboot and
        // updateApplication return true without ever calling the callback.
        switch (action) {
            case "reboot":
                reboot();
                break;
            case "updateApplication":
                // args.getString throws JSONException when args is empty, and execute rethrows it.
                String pathAPK = args.getString(0);
                updateApplication(pathAPK, cordovaInterface.getActivity());
                break;
            case "isDeviceOwner":
                mMyDevicePolicyManager = new MyDevicePolicyManager(cordovaInterface.getActivity());
                if(mMyDevicePolicyManager.isDeviceOwnerApp()) {
                    // The reply is the number 1 or 0, not a boolean.
                    callbackContext.success(1);
                } else {
                    callbackContext.success(0);
                }
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Reboot the current device.
     */
    private void reboot() {
        // Any failure, such as a SecurityException when the app is not device owner, is only
        // printed, and the caller gets no error.
        try {
            if (mMyDevicePolicyManager == null) {
                mMyDevicePolicyManager = new MyDevicePolicyManager(cordovaInterface.getActivity());
            }
            mMyDevicePolicyManager.mDPM.reboot(mMyDevicePolicyManager.mAdminComponent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showToast(final Context context, final String msg) {
        showToast(context, msg, Toast.LENGTH_LONG);
    }


    /**
     * The runnable posts the toast to the UI thread because updateApplication calls this from its
     * worker thread. The cast requires the context to be an Activity.
     */
    private void showToast(final Context context, final String msg, final int length) {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, msg, length).show();
            }
        });
    }

    /**
     * Install APK and wait until the new version is installed.
     */
    private void updateApplication(final String apkPath, final Context context) {
        // A separate thread is used because the loop below sleeps and polls for as long as the
        // install takes.
        Thread upgradeApkThread = new Thread(new Runnable() {
            public void run() {
                File file = new File(apkPath);
                final PackageManager packageManager = context.getPackageManager();
                // This is null when the file is missing or is not a parsable APK. In that case the
                // && below skips the session and the failure toast is shown.
                PackageInfo newPackageInfo = packageManager.getPackageArchiveInfo(
                        file.getPath(), 0);
                // The installer reports the session's end to ACTION_INSTALL_COMPLETE; a status other
                // than success means the new version will not come.
                final AtomicInteger installStatus = new AtomicInteger(PackageInstaller.STATUS_SUCCESS);
                BroadcastReceiver installReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        // When the extra is absent, the default of STATUS_SUCCESS leaves the
                        // polling loop running.
                        installStatus.set(intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
                    }
                };
                // The receiver is registered before the commit so that an early failure broadcast
                // is not missed.
                context.registerReceiver(installReceiver, new IntentFilter(ACTION_INSTALL_COMPLETE));
                boolean result = newPackageInfo != null && installPackageBySession(context, Uri.fromFile(file));
                if (!result) {
                    context.unregisterReceiver(installReceiver);
                    showToast(context, "Request APK install failure");
                    return;
                }
                // For example, with an archive versionCode of 42, an installed 41 keeps the loop
                // sleeping. Once 42 appears, it waits one more second and breaks.
                while (installStatus.get() == PackageInstaller.STATUS_SUCCESS) {
                    try {
                        Thread.sleep(1000);
                        PackageInfo newInstalledPackageInfo = packageManager
                                .getPackageInfo(newPackageInfo.packageName, 0);
                        if (newInstalledPackageInfo.getLongVersionCode() == newPackageInfo.getLongVersionCode()) {
                            Thread.sleep(1000);
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch(PackageManager.NameNotFoundException e) {
                        showToast(context, "Waiting...", Toast.LENGTH_SHORT);
                    }
                }
                context.unregisterReceiver(installReceiver);
                if (installStatus.get() != PackageInstaller.STATUS_SUCCESS) {
                    showToast(context, "Request APK install failure");
                    return;
                }
                // The APK file is deleted only after the versions match and no failure status has
                // arrived.
                if (file.exists()) {
                    file.delete();
                }
                showToast(context, "Install done");
            }
        });
        upgradeApkThread.start();
    }

    /**
     * Returns true once the commit has been requested, not when the install finishes. The real
     * result arrives later through the ACTION_INSTALL_COMPLETE broadcast.
     */
    private static boolean installPackageBySession(Context context, Uri uri) {
        Log.d(TAG, "installPackageBySession");
        PackageManager pm = context.getPackageManager();
        PackageInstaller packageInstaller = pm.getPackageInstaller();
        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        try {
            int mSessionId = packageInstaller.createSession(sessionParams);
            PackageInstaller.Session session = packageInstaller.openSession(mSessionId);
            // The name labels the written entry inside the session. An offset of 0 and a length of
            // -1 mean the size is not declared in advance.
            OutputStream out = session.openWrite("COSUU", 0, -1);
            byte[] buffer = new byte[65536];
            int c;
            long total = 0;
            InputStream in = context.getContentResolver().openInputStream(uri);
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
                total += c;
            }
            Log.d(TAG, "wrote " + total);
            // fsync forces the written bytes to storage before the session is committed.
            session.fsync(out);
            in.close();
            out.close();
            session.close();
            Intent broadcastIntent = new Intent(ACTION_INSTALL_COMPLETE);
            // Using the session id as the request code gives each session its own PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    mSessionId,
                    broadcastIntent,
                    0);
            session.commit(pendingIntent.getIntentSender());
            Log.d(TAG, "done");
        } catch (Exception e) {
            // Any failure to create, write or commit the session ends here and returns false.
            Log.d(TAG, "installPackageBySession failed:" + e);
            return false;
        }
        return true;
    }
}
