/*
 * Receives Android GATT callbacks for one GattConnection and turns each into a plugin event,
 * reading and updating that connection's public fields. Connection-state changes set the
 * connection's state codes (2 connected, 0 idle) and cancel the pending timeout task. On status
 * 133 before the first connect, the callback retries up to three times. While enabled and
 * connected, each RSSI result requests the next one, so a single readRemoteRssi call starts a
 * polling loop. Characteristic and descriptor results go to signalListener with type codes 0 to 4,
 * service discovery goes to serviceListener, and MTU results go to mtuListener.
 */
package bluetooth.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps no state besides the connection reference. Every callback works on that connection's
 * shared fields.
 */
public final class GattCallback extends BluetoothGattCallback implements Serializable {

    public final GattConnection connection;

    public GattCallback(GattConnection connection){
        this.connection = connection;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState){
        // Setting connected blocks later 133 retries and lets a drop emit a disconnected event.
        // removeCallbacks cancels the still-pending timeout task so it cannot run against a live
        // link.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connection.connected = true;
            connection.handler.removeCallbacks(connection.connectTimeoutTask);
            connection.state = 2;
            // The connected event goes through the eventChannel's plugin rather than an
            // EventEmitter, and holds only eventName and the device address as id.
            ConnectionStreamHandler eventChannel = connection.eventChannel;
            String address = connection.device.getAddress();
            HashMap<String, Object> map = new HashMap<>(2);
            map.put("eventName", "connected");
            map.put("id", address);
            eventChannel.plugin.sendEvent(map);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Closes and drops the old client before any retry, so the new connectGatt call does
            // not leave the previous one open.
            if (connection.gatt != null) {
                connection.gatt.close();
                connection.gatt = null;
            }

            // On error 133 before a connection was made, reconnect automatically
            if (status == 133 && !connection.connected && connection.retryCount++ < 3) {
                // retryCount++ compares before incrementing. Since connect resets it to 0, retries
                // run at counts 0, 1 and 2, and a fourth 133 falls to the else branch. A retry
                // always uses autoConnect false, whatever the original call used.
                connection.gatt = connection.device.connectGatt(connection.context, false, connection.gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                // Back to state 0 so connect can run again. A disconnected event is sent only if
                // the link had connected, so a failed first attempt emits nothing here.
                connection.handler.removeCallbacks(connection.connectTimeoutTask);
                connection.state = 0;
                if (connection.connected) {
                    connection.eventChannel.notifyDisconnected(connection.device.getAddress(), connection.notifyOnDisconnect);
                }
            }
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status){
        super.onReadRemoteRssi(gatt, rssi, status);
        // Polling continues only while rssiReadEnabled is set. An event is sent only on a
        // successful read that differs from lastRssi: -60 followed by -60 emits once.
        if (connection.rssiReadEnabled) {
            if (status == BluetoothGatt.GATT_SUCCESS && rssi != connection.lastRssi) {
                String address = connection.device.getAddress();
                HashMap<String, Object> map = new HashMap<>(3);
                map.put("eventName", "rssiChange");
                map.put("id", address);
                map.put("newRssi", rssi);
                connection.rssiListener.plugin.sendEvent(map);
                connection.lastRssi = rssi;
            }

            // Requests the next reading even after a failed read. The loop ends once the state
            // leaves 2, gatt is nulled, or polling is disabled.
            if (connection.state == 2 && connection.gatt != null) {
                connection.gatt.readRemoteRssi();
            }
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        // The mtu value is forwarded in both branches. Only the success flag differs.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            connection.mtuListener.notifyMtuChanged(mtu, connection.device.getAddress(), true);
        } else {
            connection.mtuListener.notifyMtuChanged(mtu, connection.device.getAddress(), false);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        // Emits one discoverService event per service rather than one overall. A failed discovery
        // emits nothing.
        if (connection.gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> services = connection.gatt.getServices();
            for (int s = 0; s < services.size(); s++) {
                Map<String, BluetoothGattCharacteristic> characteristicMap = new HashMap<>();
                BluetoothGattService service = services.get(s);
                String serviceUuid = service.getUuid().toString();
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                List<HashMap<String, Object>> charsMapList = new ArrayList<>(characteristics.size());
                for (int c = 0; c < characteristics.size(); c++) {
                    // Each entry holds the uuid, the properties bitmask from getProperties, and a
                    // descriptors list of uuid-only maps. The list is attached after charsMap was
                    // added to charsMapList, which works because the list holds the same map
                    // object.
                    HashMap<String,Object> charsMap = new HashMap<>(2);
                    BluetoothGattCharacteristic characteristic = characteristics.get(c);
                    String characteristicUuid = characteristic.getUuid().toString();
                    characteristicMap.put(characteristicUuid,characteristic);
                    charsMap.put("uuid",characteristicUuid);
                    charsMap.put("properties",characteristic.getProperties());
                    charsMapList.add(charsMap);
                    List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                    List<HashMap<String, Object>> descsMapList = new ArrayList<>(descriptors.size());
                    for (int d = 0; d < descriptors.size(); d++) {
                        HashMap<String, Object> descsMap = new HashMap<>(1);
                        descsMap.put("uuid", descriptors.get(d).getUuid().toString());
                        descsMapList.add(descsMap);
                    }
                    charsMap.put("descriptors", descsMapList);
                }
                // The characteristic list is stored under the singular key characteristic.
                String address = connection.device.getAddress();
                HashMap<String, Object> serviceMap = new HashMap<>(4);
                serviceMap.put("eventName", "discoverService");
                serviceMap.put("id", address);
                serviceMap.put("serviceUuid", serviceUuid);
                serviceMap.put("characteristic", charsMapList);
                connection.serviceListener.plugin.sendEvent(serviceMap);
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // On a failed read, data is null rather than whatever value the characteristic still
        // holds.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            connection.signalListener.notifySignal((short) 0, connection.device.getAddress(), characteristic.getUuid().toString(), true, characteristic.getValue());
        } else {
            connection.signalListener.notifySignal((short) 0, connection.device.getAddress(), characteristic.getUuid().toString(), false, null);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // On success, the payload is whatever getValue returns at callback time.
            connection.signalListener.notifySignal((short) 1, connection.device.getAddress(), characteristic.getUuid().toString(), true, characteristic.getValue());
        } else {
            connection.signalListener.notifySignal((short) 1, connection.device.getAddress(), characteristic.getUuid().toString(), false, null);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        // This callback has no status, so a change is always reported as a success.
        connection.signalListener.notifySignal((short) 2, connection.device.getAddress(), characteristic.getUuid().toString(), true, characteristic.getValue());
    }


    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);

        // Descriptor results are keyed by the descriptor's own UUID, not by their
        // characteristic's.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            connection.signalListener.notifySignal((short) 3, connection.device.getAddress(), descriptor.getUuid().toString(), true, descriptor.getValue());
        } else {
            connection.signalListener.notifySignal((short) 3, connection.device.getAddress(), descriptor.getUuid().toString(), false, null);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            connection.signalListener.notifySignal((short) 4, connection.device.getAddress(), descriptor.getUuid().toString(), true, descriptor.getValue());
        } else {
            connection.signalListener.notifySignal((short) 4, connection.device.getAddress(), descriptor.getUuid().toString(), false, null);
        }
    }
}
