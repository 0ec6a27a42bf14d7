/*
 * Connects a host event stream to Android Bluetooth LE on the main-thread handler. A scan runs in
 * legacy or scanner mode, and each hit comes back through notifyScanResult as a scanResult map.
 * When connectByScan is set, hits go to connectScannedDevice instead: it stops the scan and opens
 * a GattConnection, which it keeps by address. The scan stop task is shared between startScan and
 * connectScannedDevice. Its saved mode decides which stop call matches the way the scan was
 * started.
 */
package bluetooth.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import channel.EventStreamSink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The plug-in that the host creates from a Context. It creates its parts and holds them for the
 * host: connectionStreamHandler for the event stream, enableResultHandler for activity results
 * and permissionResultHandler for permission results. Every event goes out through sendEvent.
 */
public final class BluetoothPlugin {

    public final Context context;

    /**
     * Main-looper handler: scan-stop tasks posted here run on the main thread, and every
     * GattConnection receives this same handler.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final BluetoothAdapter bluetoothAdapter;

    public final ConnectionStreamHandler connectionStreamHandler = new ConnectionStreamHandler(this);

    /**
     * One EventEmitter serves every GattConnection and is passed in for four of its parameters.
     */
    public final EventEmitter eventEmitter = new EventEmitter(this);

    public final EnableResultHandler enableResultHandler = new EnableResultHandler(this);

    public final PermissionResultHandler permissionResultHandler = new PermissionResultHandler(this);

    /**
     * A single instance for all legacy scans, so stopLeScan receives the same object that
     * startLeScan registered.
     */
    public final LegacyScanCallback leScanCallback = new LegacyScanCallback(this);

    // Connections made by scan-to-connect, by device address.
    public final Map<String, GattConnection> connections = new HashMap<>();

    public EventStreamSink eventSink;

    // Scan-to-connect: the scan looks for connectDeviceId and connects to it with connectTimeout.
    public boolean connectByScan = false;

    public String connectDeviceId;

    /**
     * Handed unchanged to GattConnection.connect as its timeout.
     */
    public int connectTimeout;

    /**
     * Created lazily by getScanCallback and then reused, so stopScan gets the callback that
     * startScan registered.
     */
    private ScanResultCallback scanCallback;

    /**
     * The pending stop of the latest scan; connectScannedDevice cancels it and reads its mode.
     */
    private ScanStopTask scanStopTask;

    public BluetoothPlugin(Context context) {
        this.context = context;
        this.bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public ScanResultCallback getScanCallback() {
        if (scanCallback == null) {
            scanCallback = new ScanResultCallback(this);
        }
        return scanCallback;
    }

    /**
     * Events are dropped while nobody listens.
     */
    public void sendEvent(Map<String, ?> event) {
        if (eventSink != null) {
            eventSink.success(event);
        }
    }

    /**
     * Mode 0 scans with the legacy LeScanCallback API, any other mode with BluetoothLeScanner.
     * ScanStopTask ends the scan after timeout milliseconds.
     */
    public void startScan(int mode, int timeout) {
        if (mode == 0) {
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            bluetoothAdapter.getBluetoothLeScanner().startScan(getScanCallback());
        }
        // The task keeps the mode so that whoever stops the scan later calls the stop method that
        // matches the start.
        scanStopTask = new ScanStopTask(this, mode);
        // timeout is a delay in milliseconds on the main looper; startScan itself returns at once.
        handler.postDelayed(scanStopTask, timeout);
    }

    public void notifyScanResult(BluetoothDevice device, int rssi, byte[] scanRecord, ParcelUuid[] uuids, String name, Map<Integer, byte[]> manufacturerData) {
        // uuidList stays null when no UUIDs came in, so the event carries null rather than an
        // empty list.
        List<String> uuidList = null;
        if (uuids != null) {
            uuidList = new ArrayList<>(uuids.length);
            for (ParcelUuid uuid : uuids) {
                // ParcelUuid.toString gives the plain UUID form, e.g.
                // "0000180d-0000-1000-8000-00805f9b34fb".
                uuidList.add(uuid.toString());
            }
        }
        // Capacity 7 for the seven keys; name, scanRecord, serviceUuids and manufacturerData may
        // be null.
        HashMap<String, Object> map = new HashMap<>(7);
        map.put("eventName", "scanResult");
        map.put("id", device.getAddress());
        map.put("name", name);
        map.put("rssi", rssi);
        map.put("scanRecord", scanRecord);
        map.put("serviceUuids", uuidList);
        map.put("manufacturerData", manufacturerData);
        sendEvent(map);
    }

    /**
     * Only connectDeviceId is taken: its scan ends, and its GattConnection connects.
     */
    public void connectScannedDevice(BluetoothDevice device) {
        // A null connectDeviceId or another address leaves the result ignored and the scan still
        // running.
        if (!device.getAddress().equals(connectDeviceId)) {
            return;
        }
        // The pending stop is removed before stopping here, so no scanTimeout follows this scan.
        handler.removeCallbacks(scanStopTask);
        if (scanStopTask.mode == 0) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        } else {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(getScanCallback());
        }
        // Cleared so that later legacy callbacks go to notifyScanResult instead of connecting
        // again.
        connectByScan = false;
        // A new connection on every match, put under the address and replacing any earlier entry
        // for that device.
        GattConnection connection = new GattConnection(context, handler, device, connectionStreamHandler, eventEmitter, eventEmitter, eventEmitter, eventEmitter, 0);
        connections.put(device.getAddress(), connection);
        // It is put in the map before connect, so the entry can be read while the attempt is still
        // running.
        connection.connect(connectTimeout, false);
    }
}
