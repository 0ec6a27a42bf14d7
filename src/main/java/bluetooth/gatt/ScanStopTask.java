/*
 * A Runnable that ends a BLE scan and reports the outcome. Mode 0 stops a stopLeScan-style scan,
 * and any other mode stops the BluetoothLeScanner scan. A plain scan then sends scanTimeout. A
 * scan started to connect to connectDeviceId reports a connect timeout when connectTimeout is
 * positive, and otherwise a disconnect without notify.
 */
package bluetooth.gatt;

import java.util.HashMap;

public final class ScanStopTask implements Runnable {

    public final BluetoothPlugin plugin;

    public final int mode;

    public ScanStopTask(BluetoothPlugin plugin,int apiMode){
        this.mode = apiMode;
        this.plugin = plugin;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                ConnectionStreamHandler eventChannel = plugin.connectionStreamHandler;
                plugin.bluetoothAdapter.stopLeScan(this.plugin.leScanCallback);
                // Example: with connectByScan true and connectTimeout 0, the task calls
                // notifyDisconnected(connectDeviceId, false).
                if (!this.plugin.connectByScan) {
                    HashMap<String, Object> map = new HashMap<>(1);
                    map.put("eventName", "scanTimeout");
                    this.plugin.sendEvent(map);
                } else {
                    if (this.plugin.connectTimeout > 0) {
                        eventChannel.notifyConnectTimeout(this.plugin.connectDeviceId);
                    } else {
                        eventChannel.notifyDisconnected(this.plugin.connectDeviceId, false);
                    }
                }
                break;
            }
            default: {
                ConnectionStreamHandler eventChannel = plugin.connectionStreamHandler;
                // stopScan matches only a scan started with the same callback object, so
                // getScanCallback must return that instance.
                plugin.bluetoothAdapter.getBluetoothLeScanner().stopScan(this.plugin.getScanCallback());
                if (!this.plugin.connectByScan) {
                    HashMap<String, Object> map = new HashMap<>(1);
                    map.put("eventName", "scanTimeout");
                    this.plugin.sendEvent(map);
                } else {
                    if (this.plugin.connectTimeout > 0) {
                        eventChannel.notifyConnectTimeout(this.plugin.connectDeviceId);
                    } else {
                        eventChannel.notifyDisconnected(this.plugin.connectDeviceId, false);
                    }
                }
            }
        }
    }
}
