package quaveno.amazingscreenoff;

import android.app.admin.DeviceAdminReceiver;

/**
 * This app's device admin. Its force-lock policy (res/xml/device_admin.xml) lets
 * ScreenOffActivity call DevicePolicyManager.lockNow.
 */
public class DevicesAdminReceiver extends DeviceAdminReceiver {
}
