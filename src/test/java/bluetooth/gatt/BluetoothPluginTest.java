/*
 * Runs the plug-in under Robolectric with the Android Bluetooth shadows. Each test builds a fresh
 * plug-in and records every event map the stream delivers. It then drives scans, GATT callbacks
 * and permission or activity results directly and checks the recorded maps. Time moves only
 * through idle, which runs the delayed main-looper tasks such as the scan and connect timeouts.
 * The helpers scanToConnect and connect bring a connection to the attempting or the connected
 * stage, so later tests can start from there.
 */
package bluetooth.gatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    // Complete local name "Tag", manufacturer 0x1234 with payload AA BB, 16-bit service 0x180D.
    private static final byte[] ADVERTISEMENT = {4, 9, 'T', 'a', 'g', 5, -1, 0x34, 0x12, -86, -69, 3, 3, 0x0D, 0x18};

    /**
     * The 0x180D from the record's last field (03 03 0D 18), widened with the Bluetooth base UUID,
     * matching what both parsers build.
     */
    private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

    private static final UUID CHARACTERISTIC = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    private static final UUID DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Every map delivered through the stream, in order of arrival; lastEvent reads the newest one.
     */
    private final List<Map<?, ?>> events = new ArrayList<>();

    private BluetoothPlugin plugin;

    private BluetoothDevice device;

    @Before
    public void setUp() {
        plugin = new BluetoothPlugin(RuntimeEnvironment.getApplication());
        // Registered before any test step, so every event sent from then on is appended to events.
        plugin.connectionStreamHandler.onListen(null, event -> events.add((Map<?, ?>) event));
        // The device object for ADDRESS that the scan helpers deliver and the GATT shadows track.
        device = plugin.bluetoothAdapter.getRemoteDevice(ADDRESS);
    }

    private void idle(long millis) {
        // Runs every main-looper task due within millis, including ones posted with postDelayed,
        // without real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Map<?, ?> lastEvent() {
        // Throws IndexOutOfBoundsException when no event has arrived yet.
        return events.get(events.size() - 1);
    }

    private void deliverScanResult(int mode) {
        // Mode 0 hands the raw record to each registered LeScanCallback. Mode 1 parses it with the
        // platform ScanRecord and goes through the scanner's callbacks, so both parsers see the
        // same bytes.
        if (mode == 0) {
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(plugin.bluetoothAdapter).getLeScanCallbacks()) {
                callback.onLeScan(device, -60, ADVERTISEMENT);
            }
        } else {
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ADVERTISEMENT), -60, 0);
            for (ScanCallback callback : shadowOf(plugin.bluetoothAdapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** A scan-to-connect that finds the device; the connection is still being made. */
    private GattConnection scanToConnect(int connectTimeout) {
        plugin.connectByScan = true;
        plugin.connectDeviceId = ADDRESS;
        plugin.connectTimeout = connectTimeout;
        // Scanner mode; the 10000 ms stop task is cancelled as soon as the device is found.
        plugin.startScan(1, 10000);
        deliverScanResult(1);
        // connectScannedDevice has stored the new connection under the address by the time the
        // result is delivered.
        return plugin.connections.get(ADDRESS);
    }

    /** A scan-to-connect, then the device's answer that the link is up. */
    private GattConnection connect() {
        GattConnection connection = scanToConnect(0);
        // Afterwards the first recorded event is the connected one, which later tests skip with
        // subList(1, ...).
        connection.gatt.connect();
        return connection;
    }

    @Test
    public void eventStreamDeliversUntilCancelled() {
        // Request code 2 with a granted first result reports allowLocationPermission.
        plugin.permissionResultHandler.onPermissionsResult(2, new String[0], new int[] {0});
        // After onCancel the same result produces no event, so only the first one is counted.
        plugin.connectionStreamHandler.onCancel();
        plugin.permissionResultHandler.onPermissionsResult(2, new String[0], new int[] {0});

        assertEquals(1, events.size());
        assertEquals("allowLocationPermission", lastEvent().get("eventName"));
    }

    @Test
    public void legacyScanReportsParsedRecordThenTimesOut() {
        plugin.startScan(0, 5000);
        deliverScanResult(0);

        Map<?, ?> result = events.get(0);
        assertEquals("scanResult", result.get("eventName"));
        assertEquals(ADDRESS, result.get("id"));
        assertEquals("Tag", result.get("name"));
        assertEquals(-60, result.get("rssi"));
        // assertSame shows that the raw array reaches the event as the same object.
        assertSame(ADVERTISEMENT, result.get("scanRecord"));
        assertEquals(Collections.singletonList(SERVICE.toString()), result.get("serviceUuids"));
        // Manufacturer data is keyed by the Integer id 0x1234, built from the little-endian bytes
        // 34 12.
        assertArrayEquals(new byte[] {-86, -69}, (byte[]) ((Map<?, ?>) result.get("manufacturerData")).get(0x1234));

        // After the full timeout the stop task reports scanTimeout, and the legacy callback is
        // unregistered.
        idle(5000);
        assertEquals("scanTimeout", lastEvent().get("eventName"));
        assertTrue(shadowOf(plugin.bluetoothAdapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scannerScanReportsRecordThenTimesOut() {
        // The scanner path reports the same fields through the platform's parse of the record.
        plugin.startScan(1, 5000);
        deliverScanResult(1);

        Map<?, ?> result = events.get(0);
        assertEquals("Tag", result.get("name"));
        assertEquals(Collections.singletonList(SERVICE.toString()), result.get("serviceUuids"));
        assertArrayEquals(new byte[] {-86, -69}, (byte[]) ((Map<?, ?>) result.get("manufacturerData")).get(0x1234));

        idle(5000);
        // Exactly two events, the result and the timeout, with nothing in between.
        assertEquals(2, events.size());
        assertEquals("scanTimeout", lastEvent().get("eventName"));
        assertTrue(shadowOf(plugin.bluetoothAdapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanToConnectConnectsToTheFoundDeviceOnly() {
        plugin.connectByScan = true;
        plugin.connectDeviceId = ADDRESS;
        plugin.startScan(0, 5000);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(plugin.bluetoothAdapter).getLeScanCallbacks()) {
            // A result from another address is ignored: no connection is made and scanning goes
            // on.
            callback.onLeScan(plugin.bluetoothAdapter.getRemoteDevice("66:55:44:33:22:11"), -60, ADVERTISEMENT);
        }
        assertTrue(plugin.connections.isEmpty());

        deliverScanResult(0);
        // The shadow reports the link up with status 0 for the connection that was just made.
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        // Idling past the 5000 ms scan timeout shows that the cancelled stop task sends no
        // scanTimeout.
        idle(5000);

        assertEquals(1, events.size());
        assertEquals("connected", lastEvent().get("eventName"));
        assertEquals(ADDRESS, lastEvent().get("id"));
        assertEquals(2, plugin.connections.get(ADDRESS).state);
        assertFalse(plugin.connectByScan);
        // connectScannedDevice stopped the legacy scan itself, before any timeout.
        assertTrue(shadowOf(plugin.bluetoothAdapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanToConnectWithoutTheDeviceEndsByTimeout() {
        plugin.connectByScan = true;
        plugin.connectDeviceId = ADDRESS;
        plugin.connectTimeout = 3000;
        plugin.startScan(1, 5000);
        // No device turns up; with connectByScan still set, the scan timeout reports
        // connectTimeout for a connectTimeout of 3000.
        idle(5000);
        assertEquals("connectTimeout", lastEvent().get("eventName"));

        // With connectTimeout 0 the same timeout, this time in legacy mode, reports disConnected
        // carrying connectDeviceId instead.
        plugin.connectTimeout = 0;
        plugin.startScan(0, 5000);
        idle(5000);
        assertEquals("disConnected", lastEvent().get("eventName"));
        assertEquals(ADDRESS, lastEvent().get("id"));
        // One event per timed-out scan and nothing else.
        assertEquals(2, events.size());
    }

    @Test
    public void connectAttemptGivesUpAfterItsTimeout() {
        // A 3000 ms connect timeout with no answer from the device.
        GattConnection connection = scanToConnect(3000);
        BluetoothGatt gatt = connection.gatt;

        // Exactly the connect timeout elapses, so the posted timeout task runs.
        idle(3000);

        assertEquals(1, events.size());
        assertEquals("connectTimeout", lastEvent().get("eventName"));
        assertEquals(ADDRESS, lastEvent().get("id"));
        assertEquals(0, connection.state);
        assertNull(connection.gatt);
        // The field is cleared, yet the handle captured earlier was closed, as the shadow records.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void status133RetriesThreeTimesBeforeGivingUp() {
        GattConnection connection = scanToConnect(0);

        for (int attempt = 1; attempt <= 4; attempt++) {
            // Before the n-th failure the device holds n BluetoothGatt objects: each of the first
            // three failures opens a new one.
            assertEquals(attempt, shadowOf(device).getBluetoothGatts().size());
            BluetoothGatt gatt = connection.gatt;
            // Status 133 while disconnected triggers a retry until the attempts run out.
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        }

        // The fourth failure gives up: no new gatt, state 0, the gatt cleared and no event sent.
        assertEquals(4, shadowOf(device).getBluetoothGatts().size());
        assertEquals(0, connection.state);
        assertNull(connection.gatt);
        assertTrue(events.isEmpty());
    }

    @Test
    public void disconnectReportsWhoEndedTheLink() {
        GattConnection connection = connect();
        // A disconnect callback with status 8 reports disConnected and resets the state to 0.
        shadowOf(connection.gatt).getGattCallback().onConnectionStateChange(connection.gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("disConnected", lastEvent().get("eventName"));
        assertEquals(0, connection.state);

        // Reconnects the same connection object, then marks the next disconnect as one this side
        // asked for.
        connection.connect(0, false);
        connection.gatt.connect();
        connection.notifyOnDisconnect = true;
        connection.gatt.disconnect();
        assertEquals("initiativeDisConnected", lastEvent().get("eventName"));
        assertEquals(ADDRESS, lastEvent().get("id"));
        // After this disconnect the connection has released its gatt.
        assertNull(connection.gatt);
    }

    @Test
    public void discoverServiceSendsEachServiceWithItsCharacteristics() {
        GattConnection connection = connect();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(characteristic);
        // One primary service with one readable characteristic and one descriptor, made
        // discoverable on the shadow.
        shadowOf(connection.gatt).addDiscoverableService(service);

        // Discovery completes before this call returns, so the event is already recorded.
        connection.gatt.discoverServices();

        Map<?, ?> event = lastEvent();
        assertEquals("discoverService", event.get("eventName"));
        assertEquals(SERVICE.toString(), event.get("serviceUuid"));
        // Each service event lists its characteristics as maps with uuid, properties and
        // descriptors.
        Map<?, ?> characteristicMap = (Map<?, ?>) ((List<?>) event.get("characteristic")).get(0);
        assertEquals(CHARACTERISTIC.toString(), characteristicMap.get("uuid"));
        assertEquals(BluetoothGattCharacteristic.PROPERTY_READ, characteristicMap.get("properties"));
        assertEquals(DESCRIPTOR.toString(), ((Map<?, ?>) ((List<?>) characteristicMap.get("descriptors")).get(0)).get("uuid"));
        // After discovery, getCharacteristic finds the same object by the service and
        // characteristic UUID strings.
        assertSame(characteristic, connection.getCharacteristic(SERVICE.toString(), CHARACTERISTIC.toString()));
    }

    @Test
    public void deviceSignalCarriesTypeOutcomeAndData() {
        GattConnection connection = connect();
        BluetoothGatt gatt = connection.gatt;
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(new byte[] {7});
        // The service is only built here and is never added to the gatt.
        new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(characteristic);
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_READ);
        descriptor.setValue(new byte[] {8});
        GattCallback callback = connection.gattCallback;

        // The shadow answers readCharacteristic at once through the callback, giving the first
        // signal with status 0.
        gatt.readCharacteristic(characteristic);
        callback.onCharacteristicRead(gatt, characteristic, 1);
        callback.onCharacteristicWrite(gatt, characteristic, 0);
        callback.onCharacteristicWrite(gatt, characteristic, 1);
        callback.onCharacteristicChanged(gatt, characteristic);
        callback.onDescriptorRead(gatt, descriptor, 0);
        callback.onDescriptorRead(gatt, descriptor, 1);
        callback.onDescriptorWrite(gatt, descriptor, 0);
        callback.onDescriptorWrite(gatt, descriptor, 1);

        // subList(1, ...) skips the connected event that connect() left behind.
        List<Map<?, ?>> signals = events.subList(1, events.size());
        short[] types = {0, 0, 1, 1, 2, 3, 3, 4, 4};
        boolean[] outcomes = {true, false, true, false, true, true, false, true, false};
        // Index by index: read success then failure, write success then failure, a change, then
        // descriptor read and write pairs; failures carry null data.
        byte[][] data = {{7}, null, {7}, null, {7}, {8}, null, {8}, null};
        assertEquals(types.length, signals.size());
        for (int i = 0; i < types.length; i++) {
            Map<?, ?> signal = signals.get(i);
            assertEquals("deviceSignal", signal.get("eventName"));
            assertEquals(types[i], signal.get("type"));
            assertEquals(outcomes[i], signal.get("isSuccess"));
            assertArrayEquals(data[i], (byte[]) signal.get("data"));
            // The first five signals concern the characteristic and the last four the descriptor.
            assertEquals(i < 5 ? CHARACTERISTIC.toString() : DESCRIPTOR.toString(), signal.get("uuid"));
        }
    }

    @Test
    public void mtuChangeReportsTheMtuAndOutcome() {
        GattConnection connection = connect();
        // The shadow answers requestMtu with success, so the event carries the requested 185.
        connection.gatt.requestMtu(185);
        assertEquals(Arrays.asList("mtuChange", 185, true), Arrays.asList(lastEvent().get("eventName"), lastEvent().get("newMtu"), lastEvent().get("isSuccess")));

        // A direct callback with status 4 reports the new mtu 23 with isSuccess false.
        connection.gattCallback.onMtuChanged(connection.gatt, 23, 4);
        assertEquals(Arrays.asList("mtuChange", 23, false), Arrays.asList(lastEvent().get("eventName"), lastEvent().get("newMtu"), lastEvent().get("isSuccess")));
    }

    @Test
    public void rssiPollingReportsOnlyChanges() {
        GattConnection connection = connect();
        BluetoothGatt gatt = connection.gatt;
        // Polling is on; the readings below come straight through gattCallback.
        connection.rssiReadEnabled = true;
        // The stand-in answers readRemoteRssi at once; without its callback each reading comes
        // from here, as the device would send it.
        shadowOf(gatt).setGattCallback(null);
        // Two equal readings and then a change: only -60 and -70 produce events.
        for (int rssi : new int[] {-60, -60, -70}) {
            connection.gattCallback.onReadRemoteRssi(gatt, rssi, 0);
        }
        // A reading with a non-zero status is not reported, even though -80 differs from the last
        // value.
        connection.gattCallback.onReadRemoteRssi(gatt, -80, 1);

        List<Map<?, ?>> changes = events.subList(1, events.size());
        assertEquals(2, changes.size());
        assertEquals("rssiChange", changes.get(0).get("eventName"));
        assertEquals(-60, changes.get(0).get("newRssi"));
        assertEquals(-70, changes.get(1).get("newRssi"));
    }

    @Test
    public void permissionResultsForCodesTwoAndFive() {
        String[] permissions = {"p"};
        // With one denied result among the granted ones, code 2 reports denyLocationPermission.
        assertTrue(plugin.permissionResultHandler.onPermissionsResult(2, permissions, new int[] {0, -1}));
        assertEquals("denyLocationPermission", lastEvent().get("eventName"));
        assertTrue(plugin.permissionResultHandler.onPermissionsResult(5, permissions, new int[] {0}));
        assertEquals("allowBluetoothPermission", lastEvent().get("eventName"));
        // An empty results array on code 5 counts as denied.
        assertTrue(plugin.permissionResultHandler.onPermissionsResult(5, permissions, new int[0]));
        assertEquals("denyBluetoothPermission", lastEvent().get("eventName"));
        // Code 7 is not handled: false and no event, so three events in all.
        assertFalse(plugin.permissionResultHandler.onPermissionsResult(7, permissions, new int[] {0}));
        assertEquals(3, events.size());
    }

    @Test
    public void activityResultsForCodesThreeAndFour() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
        // Both providers are off, so location counts as off.
        shadowOf(locationManager).setProviderEnabled("network", false);
        shadowOf(locationManager).setProviderEnabled("gps", false);
        // Code 3 reads the providers and not resultCode: -1 gives deny while both are off, and 0
        // gives allow once gps is on.
        assertTrue(plugin.enableResultHandler.onActivityResult(3, -1, null));
        assertEquals("denyLocationFunction", lastEvent().get("eventName"));
        shadowOf(locationManager).setProviderEnabled("gps", true);
        assertTrue(plugin.enableResultHandler.onActivityResult(3, 0, null));
        assertEquals("allowLocationFunction", lastEvent().get("eventName"));

        // Code 4 follows resultCode: -1 (RESULT_OK) allows and 0 (RESULT_CANCELED) denies.
        assertTrue(plugin.enableResultHandler.onActivityResult(4, -1, null));
        assertEquals("allowOpenBluetooth", lastEvent().get("eventName"));
        assertTrue(plugin.enableResultHandler.onActivityResult(4, 0, null));
        assertEquals("denyOpenBluetooth", lastEvent().get("eventName"));
        // Code 1 is not handled: false and no fifth event.
        assertFalse(plugin.enableResultHandler.onActivityResult(1, -1, null));
        assertEquals(4, events.size());
    }
}
