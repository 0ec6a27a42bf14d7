/*
 * Turns activity results for two request codes into allow or deny events sent through
 * plugin.sendEvent. For code 3 it reads the current location provider state and ignores
 * resultCode. For code 4 it relies on resultCode alone. It returns true when it has sent an event
 * and false for any other request code, so those results are not treated as handled here.
 */
package bluetooth.gatt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import channel.ActivityResultListener;

import java.util.HashMap;
import java.util.Map;

public final class EnableResultHandler implements ActivityResultListener {
    public final BluetoothPlugin plugin;

    public EnableResultHandler(BluetoothPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final boolean onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        // A capacity of 1 fits the single eventName entry that each handled case puts in.
        final Map<String, String> event = new HashMap<>(1);
        switch (requestCode) {
            case 3:
                // Location settings screen: allowed if any location provider is on
                LocationManager locationManager = (LocationManager)plugin.context.getSystemService(Context.LOCATION_SERVICE);
                // The provider state read after the settings screen closes decides the outcome.
                // For example, with the network provider off and GPS on, the handler still sends
                // allowLocationFunction.
                boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                boolean isGPSProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if(isNetworkProviderEnabled || isGPSProviderEnabled) {
                    event.put("eventName", "allowLocationFunction");
                } else {
                    event.put("eventName", "denyLocationFunction");
                }

                plugin.sendEvent(event);
                return true;
            case 4:
                // A cancel or any other code reports a denial.
                if (resultCode == Activity.RESULT_OK) {
                    event.put("eventName", "allowOpenBluetooth");
                } else {
                    event.put("eventName", "denyOpenBluetooth");
                }

                plugin.sendEvent(event);
                return true;
            default:
                return false;
        }
    }
}
