package com.teltedor.sony;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin component, which MyDevicePolicyManager names.
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
}
