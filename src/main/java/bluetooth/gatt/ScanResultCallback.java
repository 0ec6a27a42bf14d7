/*
 * Receives BLE scan results and branches on plugin.connectByScan. In report mode it unpacks the
 * advertisement into plain values: device, RSSI, raw bytes, service UUIDs, name and manufacturer
 * data. It then passes them to plugin.notifyScanResult. Otherwise it hands the found device to
 * plugin.connectScannedDevice.
 */
package bluetooth.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScanResultCallback extends ScanCallback {
    public final BluetoothPlugin plugin;

    public ScanResultCallback(BluetoothPlugin plugin) {
        this.plugin = plugin;
    }
    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        // Either hand over the full advertisement data or only the found device
        if (!plugin.connectByScan) {
            ScanRecord scanRecord = result.getScanRecord();
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();
            byte[] scanBytes = scanRecord.getBytes();

            // This stays null when the record lists no service UUIDs, so the plugin receives null
            // rather than an empty array.
            ParcelUuid[] parcelUuids = null;
            List<ParcelUuid> uuids = scanRecord.getServiceUuids();
            if (uuids != null) {
                parcelUuids = new ParcelUuid[uuids.size()];
                uuids.toArray(parcelUuids);
            }

            String deviceName = scanRecord.getDeviceName();
            SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
            // This stays null when there is no manufacturer data. Otherwise each SparseArray key,
            // a manufacturer id, maps to its payload; for example, one advertised entry gives a
            // one-entry map.
            Map<Integer, byte[]> map = null;
            if (manufacturerData.size() > 0) {
                map = new HashMap<>(manufacturerData.size());
                for (int i = 0, count = manufacturerData.size(); i < count; i++) {
                    map.put(manufacturerData.keyAt(i), manufacturerData.valueAt(i));
                }
            }
            plugin.notifyScanResult(device, rssi, scanBytes, parcelUuids, deviceName, map);
        } else {
            // In connect mode no advertisement fields are read, and only the device is handed
            // over.
            plugin.connectScannedDevice(result.getDevice());
        }
    }
}
