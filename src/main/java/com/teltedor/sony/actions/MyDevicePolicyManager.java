/*
 * Wraps the platform device policy service together with the admin component that its owner-only
 * calls take as their first argument. It also reports whether the fixed application id is the
 * device owner.
 */
package com.teltedor.sony.actions;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

public class MyDevicePolicyManager {

  private static final String TAG = "SonyActions";
  private static final String APP_ID = "com.teltedor.sony";
  public final DevicePolicyManager mDPM;
  public final ComponentName mAdminComponent;

  public MyDevicePolicyManager(Context context) {
    mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    // The admin component names a receiver class inside the caller's own package. The policy calls
    // in SonyActions and TeltedorUtils pass it as the acting admin.
    mAdminComponent = new ComponentName(
        context.getPackageName(),
        context.getPackageName() + ".MyDeviceAdminReceiver");
  }

  /**
   * Is this app device owner?
   */
  public boolean isDeviceOwnerApp() {
    // The owner check runs twice, once for the log line and once for the returned value.
    Log.i(TAG, "Is App " + APP_ID + " Device Owner?: " + mDPM.isDeviceOwnerApp(APP_ID));
    return mDPM.isDeviceOwnerApp(APP_ID);
  }
}
