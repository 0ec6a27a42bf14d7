/*
 * Maps permission-request results to allow or deny events for request codes 2 and 5 and sends them
 * through plugin.sendEvent. A request counts as allowed only when every listed permission was
 * granted. Other codes return false without sending anything.
 */
package bluetooth.gatt;

import android.content.pm.PackageManager;

import channel.PermissionsResultListener;

import java.util.HashMap;
import java.util.Map;

public final class PermissionResultHandler implements PermissionsResultListener {
    public final BluetoothPlugin plugin;

    public PermissionResultHandler(BluetoothPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final boolean onPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        Map<String,String> event = new HashMap<>(1);
        // This starts true only if there are results, so an empty array counts as a denial, as
        // when the request was interrupted. Any single non-granted entry also denies; for example,
        // {GRANTED, DENIED} gives false.
        boolean allowPermission = grantResults.length > 0;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allowPermission = false;
                break;
            }
        }
        switch (requestCode) {
            case 2:
                if(allowPermission) {
                    event.put("eventName", "allowLocationPermission");
                } else {
                    event.put("eventName", "denyLocationPermission");
                }

                plugin.sendEvent(event);
                return true;
            case 5:
                if (allowPermission) {
                    event.put("eventName", "allowBluetoothPermission");

                } else {
                    event.put("eventName", "denyBluetoothPermission");
                }
                plugin.sendEvent(event);
                return true;
            // Unknown request codes send no event and report the result as not handled.
            default:
                return false;
        }
    }
}
