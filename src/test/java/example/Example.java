/*
 * Plays the host's part once for each piece of project code and prints what comes back: scans in
 * both modes, a scan that connects, discovery and a read on that connection, both result handlers,
 * the row mapper, a migration, the bootstrap lookup and the orientation table. The console sink is
 * registered first, so events the plug-in sends on that stream from then on are printed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.database.MatrixCursor;
import android.os.Looper;

import bluetooth.gatt.BluetoothPlugin;
import bluetooth.gatt.GattConnection;
import db.migration.Migration;
import event.store.EventRowMapper;
import screen.orientation.OrientationSwitchMap;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the plug-in host's part and no more, under Robolectric, which stands in for Android and its
 * Bluetooth stack, and prints what the project's code sends and returns. Started with
 * mvn -q test -Dtest=Example; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * One raw record serves both scan paths: it is passed unchanged to the legacy callbacks and
     * parsed with ScanRecord.parseFromBytes into each ScanResult, so both modes see the same
     * input.
     */
    private static final byte[] ADVERTISEMENT = {4, 9, 'T', 'a', 'g', 5, -1, 0x34, 0x12, -86, -69, 3, 3, 0x0D, 0x18};

    private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

    private static final UUID CHARACTERISTIC = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    /**
     * Byte arrays print by content, not as an identity string, and map values are rendered
     * recursively so arrays inside events show too; everything else, null included, goes through
     * String.valueOf.
     */
    private static String show(Object value) {
        if (value instanceof byte[]) {
            return Arrays.toString((byte[]) value);
        }
        if (!(value instanceof Map)) {
            return String.valueOf(value);
        }
        StringJoiner joiner = new StringJoiner(", ", "{", "}");
        ((Map<?, ?>) value).forEach((key, entry) -> joiner.add(key + "=" + show(entry)));
        return joiner.toString();
    }

    /**
     * Mode 0 is fed to the LeScanCallbacks on the adapter, other modes to the LE scanner's
     * ScanCallbacks; idling the main looper for the 2000 ms given to startScan then runs work the
     * plug-in posted for that span.
     */
    private static void scanAndAdvertise(BluetoothPlugin plugin, int mode, BluetoothDevice device) {
        System.out.println("-- startScan(mode " + mode + ")");
        plugin.startScan(mode, 2000);
        BluetoothAdapter adapter = plugin.bluetoothAdapter;
        if (mode == 0) {
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                callback.onLeScan(device, -60, ADVERTISEMENT);
            }
        } else {
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ADVERTISEMENT), -60, 0);
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(1, result);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    @Test
    public void run() throws Exception {
        BluetoothPlugin plugin = new BluetoothPlugin(RuntimeEnvironment.getApplication());
        plugin.connectionStreamHandler.onListen(null, event -> System.out.println("event: " + show(event)));
        BluetoothDevice device = plugin.bluetoothAdapter.getRemoteDevice("00:11:22:33:44:55");

        scanAndAdvertise(plugin, 0, device);
        scanAndAdvertise(plugin, 1, device);

        System.out.println("-- scan-to-connect " + device.getAddress());
        // Set before startScan; the lines below expect the matching result to leave a
        // GattConnection in plugin.connections under the device's address.
        plugin.connectByScan = true;
        plugin.connectDeviceId = device.getAddress();
        plugin.connectTimeout = 5000;
        plugin.startScan(1, 10000);
        ScanResult found = new ScanResult(device, ScanRecord.parseFromBytes(ADVERTISEMENT), -60, 0);
        for (ScanCallback callback : shadowOf(plugin.bluetoothAdapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, found);
        }
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);

        GattConnection connection = plugin.connections.get(device.getAddress());
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic heartRate = new BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        heartRate.setValue(new byte[] {72});
        service.addCharacteristic(heartRate);
        // The service must be on the shadow before discoverServices runs, or discovery finds
        // nothing for getCharacteristic to look up by UUID string.
        shadowOf(connection.gatt).addDiscoverableService(service);
        System.out.println("-- discoverServices");
        connection.gatt.discoverServices();
        System.out.println("-- readCharacteristic");
        connection.gatt.readCharacteristic(connection.getCharacteristic(SERVICE.toString(), CHARACTERISTIC.toString()));

        // Grant result 0 is PackageManager.PERMISSION_GRANTED and result code -1 is
        // Activity.RESULT_OK; each print shows whether the plug-in's handler claimed the result.
        System.out.println("-- permission result 5, granted");
        System.out.println("handled: " + plugin.permissionResultHandler.onPermissionsResult(5, new String[] {"android.permission.BLUETOOTH_SCAN"}, new int[] {0}));
        System.out.println("-- activity result 4, RESULT_OK");
        System.out.println("handled: " + plugin.enableResultHandler.onActivityResult(4, -1, null));

        // The cursor is not moved first, so both rows are mapped, unlike the unit test, where
        // moveToFirst drops row 1.
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "backend_name", "priority", "extras"});
        cursor.addRow(new Object[] {1, "backend-a", 0, "AQI="});
        cursor.addRow(new Object[] {2, "backend-b", 2, null});
        System.out.println("-- EventRowMapper: " + EventRowMapper.INSTANCE.apply(cursor));
        cursor.close();

        U0.a_2 database = new U0.a_2() {
            @Override
            public String toString() {
                return "database";
            }
        };
        // Passing the wrapping O0.a_2 makes the connection overload hand the inner database to
        // this override, printed through its toString; startVersion and endVersion are the
        // constructor's 1 and 2.
        new Migration(1, 2) {
            @Override
            public void migrate(U0.a_2 db) {
                System.out.println("-- Migration " + startVersion + " to " + endVersion + " migrates " + db);
            }
        }.migrate(new O0.a_2(database));

        // Class.forName initialises the class and runs its static code; the lookup after it
        // matches PluginBootstrapTest's, which expects 17 and 5.
        Class.forName("plugin.bootstrap.PluginBootstrap");
        A2.c_2 holder = (A2.c_2) I.v0_2.c.a.get(l2.e0_2.a());
        System.out.println("-- PluginBootstrap entry: holder " + holder.a + " with factory " + holder.b.a);

        // ORIENTATION_CASES is indexed by ordinal, so LANDSCAPE_LEFT prints case 3.
        System.out.println("-- OrientationSwitchMap: LANDSCAPE_LEFT is case "
                + OrientationSwitchMap.ORIENTATION_CASES[b3.h_2.LANDSCAPE_LEFT.ordinal()]);
    }
}
