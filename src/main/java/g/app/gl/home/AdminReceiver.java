package g.app.gl.home;

import android.app.admin.DeviceAdminReceiver;

/**
 * The launcher's device admin, with the force-lock policy (res/xml/device_admin.xml) that the
 * "lock screen" action needs.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
